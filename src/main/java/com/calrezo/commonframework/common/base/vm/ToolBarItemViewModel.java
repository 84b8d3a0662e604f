package com.calrezo.commonframework.common.base.vm;

import android.view.View;
import android.widget.TextView;

/**
 * One item of the toolbar (left, center title or right); a missing view is ignored.
 */
public class ToolBarItemViewModel {
    private final View view;

    public ToolBarItemViewModel(View view) {
        this.view = view;
    }

    public void setContent(String content) {
        if (view instanceof TextView) {
            ((TextView) view).setText(content);
        }
    }

    public void setVisible(boolean visible) {
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
