/*
 * Tests PushUtils against the push SDK's PushManager and BackendServer. The test class is itself
 * the bind/unbind callback and an EventBus subscriber, and it collects results as strings and
 * events in lists that the assertions read in order. Messages enter through deliver(), which hands
 * a task id, "m" and the payload bytes to the SDK classes d and k and idles the main looper. The
 * SDK's own SharedPreferences file is read to see acknowledgements, client id, alias and silent
 * time. setUp clears CID and the token and sends the HTTP host at a fresh BackendServer; tearDown
 * unregisters from EventBus, turns push off and stops the server.
 */
package com.calrezo.commonframework.push;

import static com.garsadex.ssl.l3vpn.service.VpnTests.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import backend.BackendServer;
import com.calrezo.commonframework.common.base.user.LocalInfoControlCenter;
import com.calrezo.commonframework.common.http.UrlBuilder;
import com.calrezo.commonframework.push.model.PushMessageEvent;
import com.calrezo.commonframework.push.pushInterface.IBindOrUnBindCallBack;
import com.calrezo.commonframework.push.untils.PushUtils;
import com.cyvirel.baseframework.common.ApiConstants;
import com.cyvirel.baseframework.common.utils.AppInstanceUtils;
import com.igexin.b.a.b.a.a.d;
import com.igexin.b.a.b.a.a.k;
import com.igexin.sdk.PushManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** PushUtils and GTPushSdkImpl on the push SDK stand-in, through PushReceiver, and the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PushTest implements IBindOrUnBindCallBack {
    /**
     * The outer JSON carries businessContentStr as a string that is itself JSON, with code 31301
     * and url /order, hence the double escaping.
     */
    private static final String TARGET = "{\"businessContentStr\":\"{\\\"code\\\":\\\"31301\\\",\\\"url\\\":\\\"/order\\\"}\"}";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keys read from this file include "clientid", "alias", "silent_begin", "silent_duration" and
     * "ack:<taskId>:m".
     */
    private final SharedPreferences sdk = app.getSharedPreferences(PushManager.PREFS, 0);
    private final PushUtils push = PushUtils.getIntance();
    private final List<String> results = new ArrayList<>();
    private final List<PushMessageEvent> events = new ArrayList<>();
    private BackendServer backend;

    @Override
    public void bindCallBack(boolean isSuccess) {
        // Results are kept as "bind true"/"bind false" text so a whole sequence can be compared
        // with one list.
        results.add("bind " + isSuccess);
    }

    @Override
    public void unBindCallBack(boolean isSuccess) {
        results.add("unbind " + isSuccess);
    }

    @Subscribe
    public void onEvent(PushMessageEvent event) {
        events.add(event);
    }

    @Before
    public void setUp() throws IOException {
        AppInstanceUtils.INSTANCE = app;
        PushUtils.CID = null;
        LocalInfoControlCenter.INSTANCES.setToken(null);
        backend = new BackendServer(0, new File("stubs/backend/backend.properties"));
        UrlBuilder.update(ApiConstants.HOST_HTTP_KEY, "http://127.0.0.1:" + backend.port());
        // Registers this object as the callback, so bind and unbind outcomes land in results.
        push.registerIBindOrUnBindCallBack(this);
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        PushManager.getInstance().turnOffPush(app);
        backend.stop();
    }

    @Test
    public void clientIdReachesPushUtilsAndIsBoundAndUnbound() throws Exception {
        push.registerPush(app);
        shadowOf(Looper.getMainLooper()).idle();
        // Registration has gone through the SDK and its delivery of the client id to PushUtils;
        // the id must be non-null and equal to CID.
        String cid = PushManager.getInstance().getClientid(app);
        assertNotNull(cid);
        assertEquals(cid, PushUtils.CID);
        LocalInfoControlCenter.INSTANCES.setToken("tok1");
        push.bindPush();
        // Binding is asynchronous, so the test waits for exactly one callback before checking the
        // server's map.
        await(() -> results.size() == 1);
        assertEquals(cid, backend.boundClients.get("tok1"));
        push.unBindPush();
        await(() -> results.size() == 2);
        assertEquals(Arrays.asList("bind true", "unbind true"), results);
        assertTrue(backend.boundClients.isEmpty());
    }

    @Test
    public void bindFailsWithoutClientIdAndOnFailureEnvelope() throws Exception {
        // With no client id, the failure is reported synchronously: results holds "bind false"
        // without any await.
        push.bindPush();
        assertEquals(Collections.singletonList("bind false"), results);
        push.setClientId("c1");
        push.bindPush(); // no token: the backend answers a failure envelope
        await(() -> results.size() == 2);
        assertEquals("bind false", results.get(1));
        assertTrue(backend.boundClients.isEmpty());
    }

    @Test
    public void messageIsDroppedWithoutTokenElseAcknowledgedAndPosted() {
        // No token is set, so the message is dropped and no acknowledgement key is written.
        deliver("t1", TARGET);
        assertFalse(sdk.contains("ack:t1:m"));
        LocalInfoControlCenter.INSTANCES.setToken("tok1");
        // With a token, even an unparsable payload is acknowledged with PushUtils.ACTION_ID, but
        // no event is posted.
        deliver("t2", "not json");
        assertEquals(PushUtils.ACTION_ID, sdk.getInt("ack:t2:m", 0));
        deliver("t3", TARGET);
        assertEquals(PushUtils.ACTION_ID, sdk.getInt("ack:t3:m", 0));
        // Of t2 and t3, only TARGET produced a PushMessageEvent, and in the foreground nothing was
        // started.
        assertEquals(1, events.size());
        assertEquals("/order", events.get(0).mPushMsg.getBusinessContentModel().getUrl());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void plainOrBackgroundMessageOpensHome() {
        LocalInfoControlCenter.INSTANCES.setToken("tok1");
        // A payload without businessContentStr opens the home instead of posting an event.
        deliver("t1", "{\"title\":\"x\"}");
        assertHome(shadowOf(app).getNextStartedActivity());
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
        // Marks the app's process as cached so it counts as in the background; then even TARGET
        // opens the home and no event is posted.
        info.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(info));
        deliver("t2", TARGET);
        assertHome(shadowOf(app).getNextStartedActivity());
        assertTrue(events.isEmpty());
    }

    @Test
    public void sdkCallsReachTheStandIn() {
        String category = PushUtils.PUSH_CATEGORY;
        // Clearing the SDK file removes the client id left by an earlier start, so setAlias fails
        // until registerPush runs.
        sdk.edit().clear().commit(); // no client id yet (the app's start gave one)
        assertFalse(push.setAlias(app, "u1", category));
        push.registerPush(app);
        assertEquals(sdk.getString("clientid", "none"), push.getRegistrationId(app));
        push.pausePush(app, category);
        // The SDK's private "connection" field is null while paused or unregistered and set again
        // after resume.
        assertNull(connection());
        push.resumePush(app, category);
        assertNotNull(connection());
        push.unregisterPush(app);
        assertNull(connection());
        assertTrue(push.setAlias(app, "u1", category));
        assertEquals("u1", sdk.getString("alias", null));
        // Unsetting an alias other than the stored one fails and keeps "u1".
        assertFalse(push.unsetAlias(app, "u2", category));
        assertTrue(push.unsetAlias(app, "u1", category));
        assertFalse(sdk.contains("alias"));
        // Accept window 8:30 to 22:00 becomes silence from hour 22 for 10 hours (24 - 22 + 8); the
        // minutes do not change these numbers.
        push.setAcceptTime(app, 8, 30, 22, 0, category);
        assertEquals(22, sdk.getInt("silent_begin", -1));
        assertEquals(10, sdk.getInt("silent_duration", -1));
        // Accept window 22:00 to 6:00 gives silence from 6 for 16 hours, up to 22.
        push.setAcceptTime(app, 22, 0, 6, 0, category); // across midnight
        assertEquals(6, sdk.getInt("silent_begin", -1));
        assertEquals(16, sdk.getInt("silent_duration", -1));
    }

    private void deliver(String taskId, String payload) {
        // Idling afterwards runs the main-thread work the delivery posts, so the checks that
        // follow see its effects.
        new d(app).read(new k(taskId, "m", payload.getBytes(StandardCharsets.UTF_8)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertHome(Intent intent) {
        assertEquals("android.cyvirel.activity.WebCloudHomeActivity", intent.getAction());
        // The home is started from the application context, so the intent must carry
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    private static Object connection() {
        return ReflectionHelpers.getField(PushManager.getInstance(), "connection");
    }
}
