/*
 * Tests the ping flow end to end through AppHarness, using real pings to the loopback address, and
 * checks the service's reader and statistics directly. The reader test feeds canned ping output
 * through readers from PingReaderFactory, run on the test thread, to check how replies, time outs,
 * errors and the error stream are told apart and counted. The other tests cover stopping with
 * statistics, statistics with no replies, auto stop of a long background ping, and a screen
 * recreated after a stop.
 */
package com.solrarex.pingtool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;

import settings.AppSettings;
import utils.NumberUtils;

@RunWith(RobolectricTestRunner.class)
public class PingTest {
    /**
     * The reader cases put this header before the lines they test, except the error stream and
     * usage error cases.
     */
    private static final String HEADER = "PING localhost (127.0.0.1) 56(84) bytes of data.\n";
    @Rule
    public final AppHarness app = new AppHarness();

    @Test
    public void pingShowsRepliesAndStopShowsStatistics() {
        app.ping("127.0.0.1");
        app.run(2500);
        String console = app.console();
        // Starting ... is printed before ping's own header.
        assertTrue(console, console.contains("{Android} $ ping 127.0.0.1\nStarting ... \nPING 127.0.0.1 (127.0.0.1)"));
        assertTrue(console, console.contains("Reply from 127.0.0.1: icmp_seq=2 "));
        assertEquals("STOP", app.button());
        assertEquals("127.0.0.1", AppSettings.getLastDomain());

        app.activity.findViewById(R.id.pingButton).performClick();
        app.run(0);
        console = app.console();
        // The backreference \1 makes Received equal Sent, and Lost 0 gives 0.0% loss.
        assertTrue(console, console.matches("(?s).*Packets: Sent = (\\d+), Received = \\1, Lost = 0 \\(0.0% loss\\),\n.*Average = .*ms\nPing stopped !\n"));
        assertEquals("PING", app.button());

        app.type("localhost");
        ((TextView) app.activity.findViewById(R.id.inputDomain)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        app.run(1500);
        assertTrue(app.console().contains("{Android} $ ping localhost\n"));
        app.type("localhost2");
        app.run(0);
        // Typing a new host while a ping runs stops it.
        assertTrue(app.console().endsWith("Ping stopped !\n"));
        assertEquals("PING", app.button());
    }

    @Test
    public void readerTellsRepliesTimeOutsErrorsAndErrorStreamApart() {
        PingService service = app.service;
        // A reply is rewritten as Reply from the address taken from the header's parentheses, and
        // its icmp_seq comes out as the attempt number, 3, not ping's 1.
        read("TYPE_RESULT", HEADER + "64 bytes from localhost (127.0.0.1): icmp_seq=1 ttl=64 time=0.5 ms\n", 3);
        // Statistics with no reply before them print as a time out, and a header followed only by
        // a blank line prints Unknown error.
        read("TYPE_RESULT", HEADER + "\n--- localhost ping statistics ---\n1 packets transmitted, 0 received, 100% packet loss, time 0ms\n", 4);
        read("TYPE_RESULT", HEADER + "\n", 5);
        read("TYPE_RESULT", HEADER + "From 127.0.0.1 icmp_seq=1 Destination Host Unreachable\n", 6);
        read("TYPE_ERROR", "ping: nosuchhost: Name or service not known\n", 7);
        read("TYPE_RESULT", "ping: usage error\n", 8);

        assertEquals("Reply from 127.0.0.1: icmp_seq=3 ttl=64 time=0.5 ms\nRequest time out.\nUnknown error.\n"
                + "From 127.0.0.1 icmp_seq=1 Destination Host Unreachable\nping: nosuchhost: Name or service not known\n"
                + "ping: usage error\n", service.outputView.getText().toString());
        // Only the one reply counts as received; four of the other five cases count as lost, and
        // minTime takes that reply's 0.5.
        assertEquals(1, service.receivedCount);
        assertEquals(4, service.lostCount);
        assertEquals(0.5, service.minTime, 0);
    }

    @Test
    public void statisticsWithNoRepliesPrintWithoutCrash() {
        app.service.lostCount = 2;
        // pingRunning is set so that the stop event is acted on. With 2 lost and none received,
        // loss is 2 of 2, or 100.0%, the minimum and maximum stay 0.0, and the average is 0
        // divided by 0, printed as NaN.
        PingService.pingRunning = true;
        EventBus.getDefault().post("EVENT_APP_PING_STOPPED");
        String output = app.service.outputView.getText().toString();
        assertTrue(output, output.contains("Packets: Sent = 2, Received = 0, Lost = 2 (100.0% loss),\n"));
        assertTrue(output, output.contains("Minimum = 0.0ms, Maximum = 0.0ms, Average = NaNms\nPing stopped !"));
    }

    @Test
    public void autoStopEndsALongBackgroundPingOnlyWhenOn() {
        app.ping("127.0.0.1");
        app.controller.pause();
        // Setting startTime 901 s back while paused makes the ping older than 15 minutes, so auto
        // stop ends it during the run.
        ReflectionHelpers.setField(app.service, "startTime", NumberUtils.now() - 901);
        app.run(2500);
        assertTrue(app.console().endsWith("Ping stopped !\n"));
        assertEquals("PING", app.button());

        app.controller.resume();
        app.ping("127.0.0.1");
        AppSettings.setAutoStop(false);
        // With auto stop off and the service told by event, the same old start time no longer ends
        // the ping, and replies keep coming.
        EventBus.getDefault().post("EVENT_SETTING_DISABLE_AUTO_STOP");
        app.controller.pause();
        ReflectionHelpers.setField(app.service, "startTime", NumberUtils.now() - 901);
        app.run(2500);
        app.controller.resume();
        assertEquals("STOP", app.button());
        // split gives one more piece than there are replies; only the growth matters.
        int replies = app.console().split("Reply from").length;
        app.run(1500);
        assertTrue("lines go on reaching the console", app.console().split("Reply from").length > replies);
    }

    @Test
    public void aScreenCreatedAfterAStopFromTheAppShowsPing() {
        app.ping("127.0.0.1");
        app.run(1200);
        app.activity.findViewById(R.id.pingButton).performClick();
        app.controller.pause().stop().destroy();
        app.launch();
        // A stop made from the app, followed by a new activity, must show PING rather than a stale
        // STOP.
        assertEquals("PING", app.button());

        app.ping("127.0.0.1");
        app.run(1500);
        assertEquals("STOP", app.button());
        // A new ping starts again from icmp_seq=1.
        assertTrue(app.console(), app.console().contains("Reply from 127.0.0.1: icmp_seq=1 "));
    }

    private void read(String type, String output, int attempt) {
        // The inner factory needs the service instance. Calling run directly keeps the reader on
        // the test thread, so its output is in place when run returns.
        Thread reader = app.service.new PingReaderFactory().createReader(new ByteArrayInputStream(output.getBytes()), type, attempt, app.service.sessionId);
        reader.run();
    }
}
