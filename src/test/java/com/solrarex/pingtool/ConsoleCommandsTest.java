/*
 * Checks the commands typed into the domain field and sent with PING, through AppHarness, which
 * launches the app before each test. The tests cover help, cls and clear, and off and on with
 * their effect on the stored setting and the service's notification. They also cover an empty
 * field, the suggestion list with reset and the settings dialog's clear history, and trimming of
 * long console output.
 */
package com.solrarex.pingtool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import settings.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class ConsoleCommandsTest {
    @Rule
    public final AppHarness app = new AppHarness();

    @Test
    public void commandsChangeConsoleSettingsAndService() {
        app.ping("127.0.0.1");
        // A ping runs for half a second first. After help, the button reads PING and the field
        // still holds the host rather than the command.
        app.run(500);
        app.ping("help");
        assertTrue(app.console().endsWith("List of commands : \n \ton --> Show Notification\n \toff --> Hide Notification\n"
                + " \tcls|clear --> Clear console\n \treset --> Reset all ping history\n \thelp --> Show help\n{Android} $ \n"));
        assertEquals("PING", app.button());
        assertEquals("127.0.0.1", field().getText().toString());

        app.ping("cls");
        // cls leaves only the prompt, with no newline after it.
        assertEquals("{Android} $ ", app.console());
        app.ping("help");
        app.ping("clear");
        assertEquals("{Android} $ ", app.console());

        app.ping("off");
        assertTrue(app.console().endsWith("turnOffNotify\n{Android} $ \n"));
        assertFalse(AppSettings.isNotifyEnabled());
        // With notifications off, a fresh ping must still reach the console but post no
        // notification.
        app.ping("127.0.0.1");
        app.run(1200);
        assertTrue(app.console().contains("Reply from 127.0.0.1"));
        assertTrue("no notification after off", app.notifications().getAllNotifications().isEmpty());

        app.ping("on");
        assertTrue(app.console().endsWith("turnOnNotify\n{Android} $ \n"));
        assertTrue(AppSettings.isNotifyEnabled());
        // After on, a notification is present again without a new ping being started.
        assertFalse(app.notifications().getAllNotifications().isEmpty());

        String console = app.console();
        app.ping("");
        app.run(1200);
        // Even after 1.2 s of real time, an empty field adds nothing to the console.
        assertEquals("an empty field starts nothing", console, app.console());
        assertEquals("PING", app.button());
    }

    @Test
    public void suggestionsOfferPingedHostsUntilHistoryIsCleared() {
        List<String> defaults = Arrays.asList(AppSettings.getDefaultDomains());
        app.ping("127.0.0.1");
        app.ping("localhost");
        field().performClick();
        assertTrue(field().isPopupShowing());
        List<String> expected = new ArrayList<>(defaults);
        expected.addAll(Arrays.asList("127.0.0.1", "localhost"));
        // The suggestions are the defaults followed by the recent domains, oldest first.
        assertEquals(expected, shown());

        app.ping("reset");
        assertTrue(app.console().contains("data reset\n"));
        // reset drops the pinged hosts from domainSuggestions and leaves only the defaults.
        assertEquals(defaults, app.activity.domainSuggestions);

        app.ping("127.0.0.1");
        app.activity.findViewById(R.id.settingButton).performClick();
        // The settings dialog's clear history has the same effect and also empties the stored
        // list.
        app.activity.settingDialog.findViewById(R.id.clearHistory).performClick();
        assertEquals(defaults, app.activity.domainSuggestions);
        assertTrue(AppSettings.getRecentDomains().isEmpty());
    }

    @Test
    public void consoleKeepsItsNewestLinesPast300() {
        // 320 one-line appends go past the limit, so the oldest lines are dropped while the newest
        // is kept.
        for (int i = 0; i < 320; i++) {
            app.activity.appendConsole("line " + i, true);
        }
        String console = app.console();
        assertFalse(console.contains("\nline 0\n"));
        assertTrue(console.endsWith("line 319\n"));
        assertTrue(((TextView) app.activity.findViewById(R.id.console)).getLineCount() < 300);
    }

    private AutoCompleteTextView field() {
        return app.activity.findViewById(R.id.inputDomain);
    }

    private List<String> shown() {
        // Reads the adapter's items in order, for comparison with the expected list.
        ListAdapter adapter = field().getAdapter();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add((String) adapter.getItem(i));
        }
        return items;
    }
}
