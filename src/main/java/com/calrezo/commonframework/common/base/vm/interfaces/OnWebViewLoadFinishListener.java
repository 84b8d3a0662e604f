/*
 * Told by WebFragment each time its web view finishes loading a page.
 */
package com.calrezo.commonframework.common.base.vm.interfaces;

public interface OnWebViewLoadFinishListener {
    void onLoadFinish();
}
