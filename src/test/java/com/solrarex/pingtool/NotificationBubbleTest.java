/*
 * Exercises PingService's notification and overlay bubble from outside, through AppHarness. One
 * test sends the notification's action PendingIntents by title and follows the running, stopped
 * and closed states, including a restart from the background and reopening the app with the
 * service's kept output. The other turns the bubble on in the settings dialog, feeds lines
 * straight to appendOutput to check the shown value and colour, drags the bubble, and turns it off
 * again.
 */
package com.solrarex.pingtool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import utils.NumberUtils;

@RunWith(RobolectricTestRunner.class)
public class NotificationBubbleTest {
    @Rule
    public final AppHarness app = new AppHarness();

    @Test
    public void notificationActionsStopPingOpenAndClose() throws Exception {
        app.ping("127.0.0.1");
        // 2.5 s of real time lets enough replies arrive for the third text line to be a reply.
        app.run(2500);
        Notification running = notification();
        assertEquals("Ping host: 127.0.0.1", running.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        CharSequence[] lines = running.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        assertEquals(3, lines.length);
        assertTrue(lines[2].toString().startsWith("Reply: icmp_seq="));
        assertEquals(Arrays.asList("Stop"), actions());
        // The ongoing flag is set while pinging; once stopped, the actions change to three.
        assertTrue((running.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        send("Stop");
        assertTrue(app.console().endsWith("Ping stopped !\n"));
        assertEquals("PING", app.button());
        assertEquals(Arrays.asList("Ping now", "Open app", "Close"), actions());

        app.controller.pause();
        ReflectionHelpers.setField(app.service, "defaultHost", "127.0.0.1");
        // startTime is set 901 s back before Ping now, yet the button reads STOP afterwards, so
        // the restarted ping is not ended by the old start time.
        ReflectionHelpers.setField(app.service, "startTime", NumberUtils.now() - 901);
        send("Ping now");
        app.run(1500);
        app.controller.resume();
        assertEquals("STOP", app.button());
        assertTrue(app.console().contains("{Android} $ ping 127.0.0.1\n"));
        send("Stop");

        // The service's output is taken before Open app. The relaunched activity shows it after
        // the prompt without its final newline, which is why it must end in Ping stopped ! with
        // nothing after.
        String output = app.service.outputView.getText().toString();
        send("Open app");
        Intent open = shadowOf(app.app).getNextStartedActivity();
        app.controller.pause().stop().destroy();
        app.launch(open);
        assertEquals("{Android} $ " + output.substring(0, output.length() - 1), app.console());
        assertTrue(app.console().endsWith("Ping stopped !"));

        send("Close");
        // Close removes every notification.
        assertTrue(app.notifications().getAllNotifications().isEmpty());
    }

    @Test
    public void bubbleShowsColouredTimesMovesAndGoes() {
        // Robolectric reports the overlay permission as granted, so the bubble can be attached.
        ShadowSettings.setCanDrawOverlays(true);
        app.activity.findViewById(R.id.settingButton).performClick();
        // showStatusBunnle is the bubble switch in the settings dialog; clicking it again further
        // down turns the bubble off.
        app.activity.settingDialog.findViewById(R.id.showStatusBunnle).performClick();
        app.ping("127.0.0.1");
        app.run(1500);
        assertTrue(app.service.isOverlayAttached());
        TextView value = app.service.overlayView.findViewById(R.id.txt_value_ping);
        TextView unit = app.service.overlayView.findViewById(R.id.txt_don_vi);
        assertTrue(value.getText().toString().matches("\\d+\\.\\d+"));
        assertEquals("ms", unit.getText().toString());
        assertEquals(color(R.color.colorGood), value.getCurrentTextColor());

        // Readers are created with their session's sessionId, so raising it here sets the running
        // ping's readers apart, and the lines fed in below decide what the bubble shows.
        app.service.sessionId++;
        app.run(1200);
        // These cases show that 250 ms is drawn in the normal colour and 1500 ms in the bad one,
        // so one colour boundary lies between them. A time out and an unreachable error show a
        // word with a trailing space in the bad colour, and the start line shows Start in the good
        // colour.
        assertBubble("Reply from 127.0.0.1: icmp_seq=9 ttl=64 time=250 ms", "250", R.color.colorNormal);
        assertBubble("Reply from 127.0.0.1: icmp_seq=9 ttl=64 time=1500 ms", "1500", R.color.colorBad);
        assertBubble("Request time out.", "Time out ", R.color.colorBad);
        assertBubble("Starting ... ", "Start", R.color.colorGood);
        assertBubble("Network is unreachable", "Unreachable ", R.color.colorBad);

        View frame = app.service.overlayView.findViewById(R.id.layout_value);
        int[] at = new int[2];
        frame.getLocationOnScreen(at);
        // The drag starts at the frame's on-screen position, so a move to (100, 200) puts the
        // window's x and y there. 5000 is past the screen's width, and x stays at 100.
        touch(frame, MotionEvent.ACTION_DOWN, at[0], at[1]);
        touch(frame, MotionEvent.ACTION_MOVE, 100, 200);
        assertEquals(100, app.service.layoutParams.x);
        assertEquals(200, app.service.layoutParams.y);
        touch(frame, MotionEvent.ACTION_MOVE, 5000, 200);
        assertEquals("a move off the screen is refused", 100, app.service.layoutParams.x);

        app.activity.findViewById(R.id.settingButton).performClick();
        app.activity.settingDialog.findViewById(R.id.showStatusBunnle).performClick();
        // Turning the switch off again detaches the bubble from its window.
        assertNull(app.service.overlayView.getParent());
    }

    private void assertBubble(String line, String shown, int color) {
        app.service.appendOutput(line);
        // run(0) idles the main looper, so any update posted there lands before the view is read.
        app.run(0);
        TextView value = app.service.overlayView.findViewById(R.id.txt_value_ping);
        assertEquals(shown, value.getText().toString());
        assertEquals(color(color), value.getCurrentTextColor());
    }

    private void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A plain event at the given x and y with no meta state; recycle hands it back once it has
        // been dispatched.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private int color(int id) {
        return app.app.getColor(id);
    }

    private void send(String action) throws PendingIntent.CanceledException {
        for (Notification.Action a : notification().actions) {
            if (a.title.toString().equals(action)) {
                // The PendingIntent only records the service start; the run(0) below hands it to
                // PingService through AppHarness.
                a.actionIntent.send();
            }
        }
        app.run(0);
    }

    private List<String> actions() {
        List<String> titles = new ArrayList<>();
        for (Notification.Action a : notification().actions) {
            titles.add(a.title.toString());
        }
        return titles;
    }

    private Notification notification() {
        // The first posted notification; every check here reads only this one.
        return app.notifications().getAllNotifications().get(0);
    }
}
