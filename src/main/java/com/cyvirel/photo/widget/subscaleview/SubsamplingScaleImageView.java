package com.cyvirel.photo.widget.subscaleview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The served subsampling view, plus a single-tap listener and a base-scale test.
 */
public class SubsamplingScaleImageView extends com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView {

    public interface OnSingleClickListener {
        void onSingleClick();
    }

    public SubsamplingScaleImageView(Context context) {
        super(context);
    }

    public SubsamplingScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The served view turns a confirmed single tap into performClick().
     */
    public void setOnSingleClickListener(final OnSingleClickListener listener) {
        setOnClickListener(listener == null ? null : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSingleClick();
            }
        });
    }

    /**
     * True while the image is not zoomed in past its minimum scale.
     */
    public boolean isOriginalScaleSize() {
        return getScale() <= getMinScale();
    }
}
