package com.calrezo.commonframework.common.updateManager;

/**
 * Told when a version check is over (no update, declined, or failed).
 */
public interface ICallBackForAutoUpdate {
    void callBackForAutoUpdated();
}
