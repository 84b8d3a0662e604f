/*
 * Reports whether a push bind or an unbind call succeeded, with one method for each direction.
 */
package com.calrezo.commonframework.push.pushInterface;

/**
 * Result of PushUtils.bindPush / unBindPush.
 */
public interface IBindOrUnBindCallBack {
    void bindCallBack(boolean isSuccess);

    void unBindCallBack(boolean isSuccess);
}
