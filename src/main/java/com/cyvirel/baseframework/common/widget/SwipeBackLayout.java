/*
 * Turns a rightward drag that starts at the left edge into moving the first child to the right.
 * onInterceptTouchEvent takes a gesture away from the children once it has moved past the touch
 * slop. onTouchEvent handles touches the children left alone, then moves the content or resets it.
 * The two methods share downX and dragging across the events of one gesture.
 */
package com.cyvirel.baseframework.common.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Holds an activity's content; a drag that starts at the left edge moves it right, and a release past a
 * third of the width finishes the activity.
 */
public class SwipeBackLayout extends FrameLayout {
    /**
     * The width of the edge zone in pixels: 20 dp scaled by density, for example 60 px at density
     * 3.0.
     */
    private final float edge;
    /**
     * When false, interception is off and onTouchEvent never starts a new drag from a down event.
     */
    private boolean enableSwipe = true;
    private boolean dragging;
    private float downX;

    public SwipeBackLayout(Context context) {
        this(context, null);
    }

    public SwipeBackLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        edge = 20 * getResources().getDisplayMetrics().density;
    }

    public void setEnableSwipe(boolean enableSwipe) {
        this.enableSwipe = enableSwipe;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!enableSwipe) {
            return false;
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            // Each new gesture clears dragging, so the state of an earlier gesture does not carry
            // over.
            dragging = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && downX <= edge
                && ev.getX() - downX > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
            // This is reached only when the down was inside the edge zone and the finger has moved
            // right by more than the touch slop. Taps and vertical scrolls therefore still reach
            // the children, and from here on the rest of the gesture goes to onTouchEvent.
            dragging = true;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // A down that gets here was not taken by any child. If it lies in the edge zone, the drag
        // starts at once, without the slop check.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && enableSwipe && ev.getX() <= edge) {
            downX = ev.getX();
            dragging = true;
        }
        if (!dragging || getChildCount() == 0) {
            return super.onTouchEvent(ev);
        }
        View content = getChildAt(0);
        // Clamped at 0 so that moving left of the start point never moves the content left. For
        // example, downX 10 and x 4 give 0.
        float dx = Math.max(0, ev.getX() - downX);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                content.setTranslationX(dx);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                // The content snaps back on both up and cancel, even when the activity is about to
                // finish.
                content.setTranslationX(0);
                // Finishes only on a real up whose drag passed a third of the width and only when
                // the context is an Activity. On a layout 1080 px wide, dx must exceed 360.
                if (ev.getActionMasked() == MotionEvent.ACTION_UP && dx > getWidth() / 3f
                        && getContext() instanceof Activity) {
                    ((Activity) getContext()).finish();
                }
                break;
            default:
                break;
        }
        return true;
    }
}
