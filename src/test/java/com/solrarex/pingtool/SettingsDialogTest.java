/*
 * Exercises the settings dialog opened by the settings button, checking how its check boxes,
 * AppSettings values, window flags and permission flows depend on each other. Each test gets a
 * fresh AppHarness with the dialog already open. Helpers find boxes inside that dialog, scan the
 * shown alerts for a message prefix, and walk the notification permission explanation through to
 * the activity's result callback. Assertions read both box state and AppSettings, so a tick that
 * is not stored is caught.
 */
package com.solrarex.pingtool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import settings.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class SettingsDialogTest {
    @Rule
    public final AppHarness app = new AppHarness();

    @Before
    public void start() {
        // Opening the dialog first is needed because box() looks views up in
        // activity.settingDialog.
        app.activity.findViewById(R.id.settingButton).performClick();
    }

    @Test
    public void boxesAndButtonsFollowTheRules() {
        assertTrue(app.activity.settingDialog.isShowing());
        // The expected defaults are notifications on, bubble off, auto stop on and keep screen on
        // off.
        assertTrue(box(R.id.checkBoxNotify).isChecked());
        assertFalse(box(R.id.showStatusBunnle).isChecked());
        assertTrue(box(R.id.checkBoxLimitTime).isChecked());
        assertFalse(box(R.id.checkKeepScreenOn).isChecked());

        // With the bubble already off, turning notifications off leaves auto stop as the only
        // guard, so the next click must be refused with an alert.
        box(R.id.checkBoxNotify).performClick();
        box(R.id.checkBoxLimitTime).performClick();
        assertTrue("auto stop stays on while notifications and bubble are off", AppSettings.isAutoStop());
        assertTrue(box(R.id.checkBoxLimitTime).isChecked());
        assertTrue(messageShown("\"Auto stop\" must be enabled"));

        box(R.id.checkKeepScreenOn).performClick();
        assertTrue(AppSettings.isKeepScreenOn());
        assertTrue((app.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        box(R.id.checkKeepScreenOn).performClick();
        assertFalse(AppSettings.isKeepScreenOn());
        // Masking both flags at once requires unticking to clear FLAG_KEEP_SCREEN_ON and
        // FLAG_DISMISS_KEYGUARD together.
        assertEquals("unticking lets the screen sleep and lock", 0, app.activity.getWindow().getAttributes().flags
                & (WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD));

        // Running "help" fills the console, so clearing it has something to remove and only the
        // prompt should remain.
        app.ping("help");
        app.activity.findViewById(R.id.settingButton).performClick();
        app.activity.settingDialog.findViewById(R.id.clearConsole).performClick();
        assertEquals("{Android} $ ", app.console());

        app.activity.findViewById(R.id.settingButton).performClick();
        app.activity.settingDialog.findViewById(R.id.reviewUs).performClick();
        assertEquals("market://details?id=com.solrarex.pingtool", shadowOf(app.app).getNextStartedActivity().getDataString());
    }

    @Test
    public void permissionsTurnNotificationsAndBubbleOn() {
        ShadowActivity activity = shadowOf(app.activity);
        // The first click turns notifications off, and the second tries to turn them on, which
        // should show the permission explanation answered below.
        box(R.id.checkBoxNotify).performClick();
        box(R.id.checkBoxNotify).performClick();
        answerNotifyPermission(PackageManager.PERMISSION_DENIED);
        assertTrue(messageShown("Grant failure!"));
        assertFalse(AppSettings.isNotifyEnabled());

        box(R.id.checkBoxNotify).performClick();
        // Granting on the shadow application makes the app's own permission check pass, not just
        // the callback result.
        shadowOf(app.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        answerNotifyPermission(PackageManager.PERMISSION_GRANTED);
        assertTrue(AppSettings.isNotifyEnabled());
        assertTrue(box(R.id.checkBoxNotify).isChecked());
        assertTrue(PingService.notifyEnabled);

        // Turning notifications off again lets the next step show that ticking the bubble turns
        // them back on.
        box(R.id.checkBoxNotify).performClick();
        box(R.id.showStatusBunnle).performClick();
        assertTrue("the bubble turns notifications on", AppSettings.isNotifyEnabled());
        ShadowDialog.getLatestDialog().findViewById(R.id.goGrantDrawOver).performClick();
        Intent overlay = activity.getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        assertEquals("package:com.solrarex.pingtool", overlay.getDataString());
        ShadowSettings.setCanDrawOverlays(true);
        // The result code is RESULT_CANCELED, yet the bubble must still come on, because the
        // overlay ability reported by the shadow settings is true.
        activity.receiveResult(overlay, Activity.RESULT_CANCELED, null);
        assertTrue(AppSettings.isBubbleEnabled());
        assertTrue(box(R.id.showStatusBunnle).isChecked());

        // With auto stop off, turning notifications off must also drop the bubble and force auto
        // stop back on.
        box(R.id.checkBoxLimitTime).performClick();
        assertFalse(AppSettings.isAutoStop());
        box(R.id.checkBoxNotify).performClick();
        assertFalse(AppSettings.isBubbleEnabled());
        assertTrue(AppSettings.isAutoStop());
        assertFalse(box(R.id.showStatusBunnle).isChecked());
    }

    /**
     * Presses the grant button on the latest dialog, checks that POST_NOTIFICATIONS was requested,
     * and passes the chosen result straight to onRequestPermissionsResult.
     */
    private void answerNotifyPermission(int result) {
        Dialog explanation = ShadowDialog.getLatestDialog();
        explanation.findViewById(R.id.goGrantNotify).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(app.activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        app.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {result});
    }

    /**
     * Searches every dialog shown during the test, not only the latest, and matches by prefix so
     * the rest of the text may vary.
     */
    private boolean messageShown(String start) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && String.valueOf(shadowOf((AlertDialog) dialog).getMessage()).startsWith(start)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A missing id gives null, and the generic findViewById returns the view typed as CheckBox.
     */
    private CheckBox box(int id) {
        return app.activity.settingDialog.findViewById(id);
    }
}
