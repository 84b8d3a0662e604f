/*
 * Wraps one PushMessage so EventBus subscribers can receive it as an event.
 */
package com.calrezo.commonframework.push.model;

public class PushMessageEvent {
    public PushMessage mPushMsg;

    public PushMessageEvent(PushMessage pushMessage) {
        mPushMsg = pushMessage;
    }

}
