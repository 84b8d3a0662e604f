package com.cyvirel.mobileoa.web.webcloud;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.cyvirel.mobileoa.web.webcloud";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = -1;
  public static final String VERSION_NAME = "";
  public static final int ENVIRONMENT = 0;
  public static final boolean LOG_DEBUG = true;
}
