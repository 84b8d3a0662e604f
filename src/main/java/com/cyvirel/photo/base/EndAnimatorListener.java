package com.cyvirel.photo.base;

import android.animation.Animator;

/**
 * An AnimatorListener for callers that only need onAnimationEnd.
 */
public abstract class EndAnimatorListener implements Animator.AnimatorListener {

    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }
}
