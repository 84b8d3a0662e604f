/*
 * Drives the permission helper under Robolectric against three kinds of host: an AppCompat
 * activity, whose requests reach the system directly; a plain platform Activity, whose requests go
 * through a headless fragment added under the tag LifeAttachManager; and a null context. Each test
 * hands the helper a Grant that records the reported list or the settings callback. It then
 * advances the main looper so posted work runs, fakes the system's answer, and checks what was
 * reported, what was requested, which dialog appeared or what was written to shared preferences.
 */
package com.cyvirel.permission;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EAPermissionsTest {

    /**
     * Records the last callback. result holds the list passed to onPermissionGranted and stays
     * null until one arrives; setting turns true once the settings screen returns.
     */
    static class Grant implements EAPermissions.PermissionGrant {
        List<PermissionModel> result;
        boolean setting;

        @Override
        public void onPermissionGranted(List<PermissionModel> permissionModels) {
            result = permissionModels;
        }

        @Override
        public void onActivityResultSetting() {
            setting = true;
        }

        /**
         * Renders result as NAME=granted pairs with the android.permission. prefix stripped,
         * separated by spaces. trim drops the trailing space, so a granted CAMERA and a denied
         * storage permission give CAMERA=true WRITE_EXTERNAL_STORAGE=false. Call it only after
         * result has been set.
         */
        String text() {
            StringBuilder sb = new StringBuilder();
            for (PermissionModel m : result) {
                sb.append(m.getPermissionName().replace("android.permission.", "")).append('=').append(m.isGranted()).append(' ');
            }
            return sb.toString().trim();
        }
    }

    public static class CompatActivity extends AppCompatActivity {
        @Override
        protected void onCreate(android.os.Bundle savedInstanceState) {
            // The theme has to be applied before super.onCreate, because AppCompatActivity refuses
            // to build its decor without an AppCompat theme.
            setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat);
            super.onCreate(savedInstanceState);
        }
    }

    private static void idle() {
        // Advances the main looper by 50 ms so that requests and dialogs posted by the helper run
        // before the test inspects them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    @Test
    public void fragmentActivityAsksTheSystemAndReportsEachAnswer() {
        AppCompatActivity activity = Robolectric.setupActivity(CompatActivity.class);
        // CAMERA is granted beforehand, so requestPermission answers at once: the assertion that
        // follows runs without idling the looper.
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        EAPermissions permissions = new EAPermissions(activity);
        Grant grant = new Grant();

        permissions.requestPermission(grant, CAMERA);
        assertEquals("CAMERA=true", grant.text());

        grant = new Grant();
        // Only the permissions not yet granted go to the system. Of CAMERA and storage, the
        // request holds storage alone, and nothing is reported until the answer comes back.
        permissions.requestMorePermission(grant, CAMERA, WRITE_EXTERNAL_STORAGE);
        idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        assertEquals(1, request.requestedPermissions.length);
        // The activity may pack extra bits above the low 16 of a request code, so the mask
        // recovers the code the helper chose.
        assertEquals(EAPermissions.CODE_MULTI_PERMISSION, request.requestCode & 0xffff);
        assertNull(grant.result);

        // the system answers: the storage permission denied with "don't ask again" (no rationale)
        activity.onRequestPermissionsResult(request.requestCode, new String[]{CAMERA, WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        // The report covers both permissions passed, the already granted one included, in the
        // order they were given.
        assertEquals("CAMERA=true WRITE_EXTERNAL_STORAGE=false", grant.text());

        // a permission never asked for still goes to the system, alone or with the denied one
        new EAPermissions(activity).requestPermission(new Grant(), RECORD_AUDIO);
        idle();
        assertEquals(RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Even paired with the permission denied without rationale, the never-asked RECORD_AUDIO
        // sends both to the system, so the request holds two names.
        new EAPermissions(activity).requestMorePermission(new Grant(), WRITE_EXTERNAL_STORAGE, RECORD_AUDIO);
        idle();
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);

        // the next request offers the settings screen instead of the system prompt
        grant = new Grant();
        // Asked alone, the permission denied earlier without rationale opens a dialog instead of
        // the system prompt.
        new EAPermissions(activity).requestPermission(grant, WRITE_EXTERNAL_STORAGE);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button starts the app details settings screen, with this package's package:
        // URI as its data.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
        // Returning from settings fires only onActivityResultSetting; no permission list is
        // reported.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertTrue(grant.setting);
        assertNull(grant.result);
    }

    @Test
    public void plainActivityAsksThroughThePlatformFragment() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        Grant grant = new Grant();
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        // The package manager is made to say a rationale should be shown for CAMERA before the
        // request goes out.
        new EAPermissions(activity).requestPermission(grant, CAMERA);
        idle();
        // A plain Activity has no support fragment manager, so the helper adds a platform fragment
        // under this tag. That fragment's onRequestPermissionsResult carries the answer back to
        // the Grant.
        android.app.Fragment fragment = activity.getFragmentManager().findFragmentByTag("LifeAttachManager");
        assertNotNull(fragment);
        fragment.onRequestPermissionsResult(EAPermissions.CODE_ONE_PERMISSION, new String[]{CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("CAMERA=false", grant.text());
        // After the denial, the key SP_KEY plus the permission name in the permission preferences
        // reads false. The default of true passed to getBoolean would show through if nothing had
        // been written.
        assertFalse(activity.getSharedPreferences("permission", 0).getBoolean(EAPermissionFragment.SP_KEY + CAMERA, true));
    }

    @Test
    public void nullContextDoesNothing() {
        Grant grant = new Grant();
        // With a null context neither request method reports anything, even after idling, and
        // neither throws.
        EAPermissions permissions = new EAPermissions(null);
        permissions.requestPermission(grant, CAMERA);
        permissions.requestMorePermission(grant, CAMERA, WRITE_EXTERNAL_STORAGE);
        idle();
        assertNull(grant.result);
    }

    @Test
    public void aRequestWhoseFragmentNeverAttachesGivesUp() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // The fragment helper is built on the activity but never attached to a fragment, so its
        // request has nothing to go through.
        EAPermissionFragment permissions = new EAPermissionFragment(activity);
        permissions.requestOnePermission(CAMERA, 1, new Grant());
        // After five seconds of looper time no task is left scheduled, so the helper stops
        // reposting its wait for a fragment.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());

        // a later request starts its own count
        android.app.Fragment fragment = new android.app.Fragment();
        activity.getFragmentManager().beginTransaction().add(fragment, "f").commitNow();
        // Once a fragment already added with commitNow is attached, a fresh request gets through
        // and starts an activity from the host within one idle.
        permissions.attach(fragment, true);
        permissions.requestOnePermission(CAMERA, 1, new Grant());
        idle();
        assertNotNull(shadowOf(activity).getNextStartedActivity());
    }
}
