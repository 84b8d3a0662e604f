package com.cyvirel.payment;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the payment service (none can be had here). It takes the order and always answers
 * unpaid, on the main thread: no payment is ever made or reported as made.
 */
public class PaymentService {

    public interface PayCallback {
        void onResult(boolean paid, String message);
    }

    public static void pay(Activity activity, final String orderInfo, final PayCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(false, "未支付：支付服务不可用（订单 " + orderInfo + "）");
            }
        });
    }
}
