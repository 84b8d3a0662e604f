/*
 * Groups one item view model per toolbar slot. BaseCommonActivity builds it from the views it
 * found by id, and the getters hand each slot's model to callers that set text or visibility.
 */
package com.calrezo.commonframework.common.base.vm;

import android.view.View;

/**
 * The toolbar's three items, each through its own view model.
 */
public class ToolBarBaseViewModel {
    private final ToolBarItemViewModel left;
    private final ToolBarItemViewModel center;
    private final ToolBarItemViewModel right;

    /**
     * Any view may be null; that item's model then ignores its calls.
     */
    public ToolBarBaseViewModel(View leftView, View centerView, View rightView) {
        left = new ToolBarItemViewModel(leftView);
        center = new ToolBarItemViewModel(centerView);
        right = new ToolBarItemViewModel(rightView);
    }

    public ToolBarItemViewModel getToolBarLeftViewModel() {
        return left;
    }

    public ToolBarItemViewModel getToolBarCenterViewModel() {
        return center;
    }

    public ToolBarItemViewModel getToolBarRightViewModel() {
        return right;
    }
}
