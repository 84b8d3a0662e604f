package com.cyvirel.photo.base;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;

/**
 * Base of the photo picker screens. The view interfaces reach the activity through getActivity().
 */
public abstract class BaseActivity extends FragmentActivity {

    public Activity getActivity() {
        return this;
    }
}
