package com.cyvirel.sdk.base.lifecycle;

import android.content.Intent;

/**
 * What a headless fragment of LifeAttachManager hands on; each method does nothing here.
 */
public class SimpleOnLifeListener {

    public void attach(android.app.Fragment fragment, boolean isAdded) {
    }

    public void attach(android.support.v4.app.Fragment fragment, boolean isAdded) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onDestroy() {
    }
}
