package com.igexin.b.a.b.a.a;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.util.Log;

import com.igexin.b.a.b.e;
import com.igexin.sdk.PushManager;

import java.io.IOException;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The SDK connection's callback g. */
@RunWith(RobolectricTestRunner.class)
public class GCallbackTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final d connection = new d(app);

    @Before
    public void setUp() {
        shadowOf(app).clearBroadcastIntents(); // the app's start sent its client id
    }

    @Test
    public void frameReadThroughGReachesTheAppAsBroadcast() {
        byte[] payload = "{\"a\":1}".getBytes();
        connection.read(new k("t1", "m1", payload));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(1, sent.size());
        Intent intent = sent.get(0);
        assertEquals(PushManager.ACTION_MESSAGE, intent.getAction());
        assertEquals("t1", intent.getStringExtra("taskid"));
        assertEquals("m1", intent.getStringExtra("messageid"));
        assertArrayEquals(payload, intent.getByteArrayExtra("payload"));
    }

    @Test
    public void readResultPostsMessage3() {
        new g(connection).a(new e());
        assertTrue(connection.o.hasMessages(3));
    }

    @Test
    public void readErrorLogsAndResetsConnection() {
        g callback = new g(connection);
        callback.a(new e());
        callback.a(new IOException("closed"));
        ShadowLog.LogItem log = ShadowLog.getLogsForTag("PushSdk").get(0);
        assertEquals(Log.WARN, log.type);
        assertEquals(d.e_3 + "|w ex = java.io.IOException: closed", log.msg);
        assertFalse(connection.o.hasMessages(3));
        callback.a(new k("t2", "m2", new byte[0]));
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }
}
