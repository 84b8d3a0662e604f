package com.calrezo.commonframework.handler.impl;

import android.text.TextUtils;

import com.calrezo.commonframework.common.base.vm.ToolBarBaseViewModel;

/**
 * Lets the page's handlers set the toolbar's title and its left and right items; an empty item is hidden.
 */
public class WebViewTopBarUiCallBack {
    private final ToolBarBaseViewModel viewModel;

    public WebViewTopBarUiCallBack(ToolBarBaseViewModel viewModel) {
        this.viewModel = viewModel;
    }

    public void setTitle(String title) {
        viewModel.getToolBarCenterViewModel().setContent(title);
    }

    public void setLeftText(String text) {
        viewModel.getToolBarLeftViewModel().setContent(text);
        viewModel.getToolBarLeftViewModel().setVisible(!TextUtils.isEmpty(text));
    }

    public void setRightText(String text) {
        viewModel.getToolBarRightViewModel().setContent(text);
        viewModel.getToolBarRightViewModel().setVisible(!TextUtils.isEmpty(text));
    }
}
