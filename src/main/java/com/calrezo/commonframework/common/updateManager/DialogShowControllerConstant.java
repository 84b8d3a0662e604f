package com.calrezo.commonframework.common.updateManager;

/**
 * Upgrade dialog state: 1 while the forced dialog shows, 2 once it is closed.
 */
public class DialogShowControllerConstant {
    public static int isShowUpgrade;
}
