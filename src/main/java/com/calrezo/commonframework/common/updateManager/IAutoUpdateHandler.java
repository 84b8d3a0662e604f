package com.calrezo.commonframework.common.updateManager;

import android.app.Activity;

/**
 * Offers an update found by the version check, on the given or the current activity.
 */
public interface IAutoUpdateHandler<T> {
    void onUpdate(Activity activity);

    void onUpdate();
}
