package com.calrezo.commonframework.view;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.calrezo.commonframework.R;

/**
 * A thin indeterminate bar across the top of an activity, hidden until shown. Made with an activity, it
 * adds itself to the activity's content (id net_progress_bar), so the page's handlers find it there.
 */
public class NetProgressBar extends ProgressBar {

    public NetProgressBar(Context context) {
        super(context, null, android.R.attr.progressBarStyleHorizontal);
        setId(R.id.net_progress_bar);
        setIndeterminate(true);
        setVisibility(View.GONE);
        if (context instanceof Activity) {
            ViewGroup content = (ViewGroup) ((Activity) context).findViewById(android.R.id.content);
            if (content != null) {
                int height = (int) (3 * getResources().getDisplayMetrics().density);
                content.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height, Gravity.TOP));
            }
        }
    }

    public void show() {
        setVisibility(View.VISIBLE);
        bringToFront();
    }

    public void hide() {
        setVisibility(View.GONE);
    }
}
