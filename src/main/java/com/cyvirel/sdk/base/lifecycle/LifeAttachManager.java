package com.cyvirel.sdk.base.lifecycle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

/**
 * Adds a headless fragment to an activity or fragment. The fragment tells its listener when it is added
 * and hands on permission results, activity results and its destruction.
 */
public class LifeAttachManager {
    private static final String TAG = "LifeAttachManager";
    private static final LifeAttachManager INSTANCE = new LifeAttachManager();

    public static LifeAttachManager getInstance() {
        return INSTANCE;
    }

    public void attach(FragmentActivity activity, SimpleOnLifeListener listener) {
        attach(activity.getSupportFragmentManager(), listener);
    }

    public void attach(Activity activity, SimpleOnLifeListener listener) {
        attach(activity.getFragmentManager(), listener);
    }

    public void attach(android.app.Fragment fragment, SimpleOnLifeListener listener) {
        attach(fragment.getChildFragmentManager(), listener);
    }

    public void attach(android.support.v4.app.Fragment fragment, SimpleOnLifeListener listener) {
        attach(fragment.getChildFragmentManager(), listener);
    }

    private void attach(FragmentManager manager, SimpleOnLifeListener listener) {
        SupportLifeFragment fragment = new SupportLifeFragment();
        fragment.listener = listener;
        manager.beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
    }

    private void attach(android.app.FragmentManager manager, SimpleOnLifeListener listener) {
        LifeFragment fragment = new LifeFragment();
        fragment.listener = listener;
        manager.beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
    }

    public static class SupportLifeFragment extends android.support.v4.app.Fragment {
        SimpleOnLifeListener listener = new SimpleOnLifeListener();

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            listener.attach(this, isAdded());
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            listener.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            listener.onActivityResult(requestCode, resultCode, data);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            listener.onDestroy();
        }
    }

    public static class LifeFragment extends android.app.Fragment {
        SimpleOnLifeListener listener = new SimpleOnLifeListener();

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            listener.attach(this, isAdded());
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            listener.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            listener.onActivityResult(requestCode, resultCode, data);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            listener.onDestroy();
        }
    }
}
