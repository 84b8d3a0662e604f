package com.cyvirel.mobileoa.web.webcloud.router;

import android.content.Context;
import android.content.Intent;

import com.calrezo.commonframework.push.pushInterface.RouterService;

/**
 * Opens the app's home page for a push that arrives in the background (listed in
 * META-INF/services for ServiceLoader).
 */
public class HomeRouterService implements RouterService {
    @Override
    public void jumpToTargetPage(Context context) {
        Intent intent = new Intent("android.cyvirel.activity.WebCloudHomeActivity");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
