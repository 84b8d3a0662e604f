/*
 * Shared helpers: await runs the main looper until a condition holds or fails the test;
 * serveTimeQry registers a TimeQryService binder for the time query action; startTunnel finds the
 * TunnelService start the app requested and runs it. Robolectric only records startService calls,
 * so startTunnel is needed before any tunnel behaviour can be checked.
 */
package com.garsadex.ssl.l3vpn.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.garsadex.ssl.service.timeqry.TimeQryService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.function.BooleanSupplier;

/** The main looper, and what the system does for the VPN services. */
public class VpnTests {
    /**
     * Checks the condition before each round, so it returns at once if already true; up to 200
     * rounds with 10 ms sleeps.
     */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Binding the time query action hands over a real TimeQryService. */
    public static void serveTimeQry(Application app) {
        Intent intent = new Intent("com.garsadex.ssl.vpn.sdk.action.ACTION_TIMEQRY").setPackage(app.getPackageName());
        // The created service's onBind binder is what the app's bindService to that intent
        // receives.
        TimeQryService service = Robolectric.buildService(TimeQryService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, TimeQryService.class), service.onBind(intent));
    }

    /** Runs the TunnelService start that the app asks for. */
    public static ServiceController<TunnelService> startTunnel(Application app) throws InterruptedException {
        Intent[] start = new Intent[1];
        await(() -> {
            // getNextStartedService removes each recorded start, so every round drains the queue,
            // keeping the last TunnelService intent and dropping the others.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                if (new ComponentName(app, TunnelService.class).equals(intent.getComponent())) {
                    start[0] = intent;
                }
            }
            return start[0] != null;
        });
        return Robolectric.buildService(TunnelService.class, start[0]).create().startCommand(0, 1);
    }
}
