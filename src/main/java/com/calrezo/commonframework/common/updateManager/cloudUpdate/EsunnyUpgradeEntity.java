package com.calrezo.commonframework.common.updateManager.cloudUpdate;

import java.io.Serializable;

/**
 * A new version from the cloud check: mode "1" forced, "2" normal; content (the notes); url of the APK.
 */
public class EsunnyUpgradeEntity implements Serializable {
    public String mode;
    public String content;
    public String url;
}
