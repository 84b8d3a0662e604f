package com.cyvirel.mobileoa.web.webcloud;
import static org.robolectric.Shadows.shadowOf;
import android.app.*;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.*;
import android.os.Looper;
import android.view.*;
import android.webkit.WebView;
import android.widget.TextView;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.function.BooleanSupplier;
import backend.BackendServer;

/**
 * The app's start in its host (README): the backend stand-in (data: system property backend.data) as the JVM's
 * HTTP proxy, the manifest's launcher activity started and the home it opens, the screen written to
 * target/app-start.png and its texts to target/app-start.txt.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    public static BackendServer backend;

    /** Before the launcher runs, so its config fetch reaches the stand-in. */
    @BeforeClass
    public static void startBackend() throws IOException {
        backend = new BackendServer(0, new File(System.getProperty("backend.data", "stubs/backend/backend.properties")));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(backend.port()));
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** Runs the main thread until done holds (5 s at most). */
    public static boolean await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return done.getAsBoolean();
    }

    /**
     * Starts the manifest's launcher activity as the launcher does, with these extras, runs the main thread until
     * it has opened the home, and starts that intent as the host does.
     */
    public static ActivityController<Activity> launch(Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        intent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(intent, 0).get(0);
        intent.setClassName(app, launcher.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Activity start = start(intent).get();
        await(start::isFinishing);
        Intent home = shadowOf(start).getNextStartedActivity();
        return start(home.setComponent(home.resolveActivity(app.getPackageManager())));
    }

    @SuppressWarnings("unchecked")
    private static ActivityController<Activity> start(Intent intent) throws ClassNotFoundException {
        return Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
    }

    @Test
    public void start() throws Exception {
        ActivityController<Activity> controller = launch(new Intent());
        Activity home = controller.get();
        await(() -> false); // the home's update check
        List<View> windows = new ArrayList<>();
        windows.add(home.getWindow().getDecorView());
        ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).forEach(d -> windows.add(d.getWindow().getDecorView()));
        View screen = windows.get(0);
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        StringBuilder texts = new StringBuilder(home.getClass().getName()).append('\n');
        for (View window : windows) {
            canvas.save();
            if (window != screen) { // a dialog over the dimmed screen, on a white ground
                canvas.drawColor(0x99000000);
                canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
                canvas.clipRect(0, 0, window.getWidth(), window.getHeight());
                canvas.drawColor(0xFFFFFFFF);
            }
            window.draw(canvas);
            canvas.restore();
            texts(window, texts);
        }
        try (FileOutputStream out = new FileOutputStream("target/app-start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Files.write(new File("target/app-start.txt").toPath(), texts.toString().getBytes(StandardCharsets.UTF_8));
        controller.pause().stop().destroy();
    }

    /** The texts shown under view, and the page a web view loaded. */
    private static void texts(View view, StringBuilder out) {
        if (view instanceof WebView && view.isShown()) {
            out.append("page: ").append(shadowOf((WebView) view).getLastLoadedUrl()).append('\n');
        } else if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
