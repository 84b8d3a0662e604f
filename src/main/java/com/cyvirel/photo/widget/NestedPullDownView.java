package com.cyvirel.photo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * A container that, while the listener's canPullDown() holds, takes over a downward one-finger drag
 * from its children and follows it. On release past a sixth of its height the page is closed,
 * otherwise it settles back.
 */
public class NestedPullDownView extends FrameLayout {

    public interface OnPullDownListener {
        void closeCurrentPage();

        void onPullDown(float deltaY);

        void stopPullDown();

        boolean canPullDown();
    }

    private OnPullDownListener listener;
    private final int touchSlop;
    private float downX, downY;
    private boolean pulling;

    public NestedPullDownView(Context context) {
        this(context, null);
    }

    public NestedPullDownView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnPullDownListener(OnPullDownListener listener) {
        this.listener = listener;
    }

    /**
     * Works in dispatchTouchEvent, because zoomable children forbid their parents to intercept.
     * Raw coordinates are used, since the view itself moves.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getRawX();
                downY = ev.getRawY();
                pulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float deltaY = ev.getRawY() - downY;
                if (!pulling && listener != null && ev.getPointerCount() == 1 && deltaY > touchSlop
                        && deltaY > Math.abs(ev.getRawX() - downX) && listener.canPullDown()) {
                    pulling = true;
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                }
                if (pulling) {
                    deltaY = Math.max(0, deltaY);
                    setTranslationY(deltaY);
                    listener.onPullDown(deltaY);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pulling) {
                    pulling = false;
                    if (getTranslationY() > getHeight() / 6f) {
                        listener.closeCurrentPage();
                    } else {
                        listener.stopPullDown();
                        animate().translationY(0).setDuration(200).start();
                    }
                    return true;
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }
}
