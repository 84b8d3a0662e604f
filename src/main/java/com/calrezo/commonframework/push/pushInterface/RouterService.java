/*
 * Implementations are found by ServiceLoader and asked to open a page for a push.
 */
package com.calrezo.commonframework.push.pushInterface;

import android.content.Context;

public interface RouterService {
    void jumpToTargetPage(Context context);
}
