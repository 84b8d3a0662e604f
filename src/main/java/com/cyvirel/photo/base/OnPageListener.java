package com.cyvirel.photo.base;

import android.support.v4.view.ViewPager;

/**
 * A page listener for callers that only need onPageSelected.
 */
public class OnPageListener implements ViewPager.OnPageChangeListener {

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
