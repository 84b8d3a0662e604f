package com.calrezo.commonframework.net.rx;

import android.content.Context;
import android.text.TextUtils;

import com.cyvirel.baseframework.common.view.MyToast;
import com.ea.net.response.EADefaultSubscriber;

/**
 * Default subscriber of the app's requests: shows the error's message on the given context, if any.
 */
public abstract class SellerDefaultSubscriber<T> extends EADefaultSubscriber<T> {
    private final Context context;

    public SellerDefaultSubscriber(Context context) {
        this.context = context;
    }

    @Override
    public void onError(int code, String msg) {
        if (context != null && !TextUtils.isEmpty(msg)) {
            MyToast.show(context, msg);
        }
    }
}
