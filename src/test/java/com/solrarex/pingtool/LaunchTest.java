/*
 * Checks startup through AppHarness. Launching creates PingService and a console showing its
 * prompt, and the first run stores the default switch values. Starting a ping shows the
 * full-screen ad only from the second launch on, and at most once per interval.
 */
package com.solrarex.pingtool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Rule
    public final AppHarness app = new AppHarness();

    @Test
    public void launcherShowsConsoleAndFirstRunStoresDefaults() {
        assertNotNull("MyApplication starts PingService", app.service);
        MainActivity activity = app.activity;

        assertEquals("{Android} $ ", app.console());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.inputDomain).getVisibility());
        assertEquals("PING", app.button());
        // Read straight from the settings file, so these prove the values were written, not just
        // that the getters return defaults.
        Map<String, ?> stored = app.app.getSharedPreferences("settings", 0).getAll();
        assertEquals(true, stored.get("notify_enabled"));
        assertEquals(false, stored.get("bubble_enabled"));
        assertEquals(true, stored.get("auto_stop"));
        assertEquals(false, stored.get("keep_screen_on"));
    }

    @Test
    public void pingStartShowsTheFullScreenAdOnlyWhenAllowed() {
        app.ping("127.0.0.1");
        assertFalse("no ad on the first run", isAdShowing());
        // Destroying and relaunching makes a second launch, which passes the open-count check.
        app.controller.pause().stop().destroy();

        app.launch();
        app.ping("127.0.0.1");
        assertTrue(isAdShowing());
        ShadowDialog.getLatestDialog().dismiss();

        // Stopping and starting again at once must not show a second ad, because the interval
        // since the last one has not passed.
        app.activity.findViewById(R.id.pingButton).performClick();
        app.activity.findViewById(R.id.pingButton).performClick();
        assertFalse("at most one ad in five minutes", isAdShowing());
    }

    private boolean isAdShowing() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing();
    }
}
