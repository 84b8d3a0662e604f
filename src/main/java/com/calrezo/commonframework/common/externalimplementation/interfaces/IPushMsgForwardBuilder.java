package com.calrezo.commonframework.common.externalimplementation.interfaces;

import android.content.Context;

import com.calrezo.commonframework.push.model.TargetCondition;

/**
 * Forwards a push message that arrives in the foreground to its target (the app supplies it).
 */
public interface IPushMsgForwardBuilder {
    void forward(Context context, TargetCondition targetCondition);
}
