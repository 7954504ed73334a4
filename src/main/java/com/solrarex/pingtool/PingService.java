/*
 * Runs a repeated ping against one host as an Android service, starting a single-packet system
 * ping process per attempt on a background thread and parsing its output into a text log, an
 * ongoing notification and an optional floating bubble. A session id shared by the attempt loop
 * and its reader threads decides which output still counts: pingHost, finishPing and onDestroy
 * bump it, and threads holding an older id drop their lines and counts. Commands arrive as intent
 * actions from notification buttons in onStartCommand and as String events on the EventBus in
 * serviceEventBusHandler. Static flags hold the settings and app state read along these paths.
 * setPingRunning ties the running-to-stopped transition to a notification refresh.
 */
package com.solrarex.pingtool;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import settings.AppSettings;
import core.OverlayView;

import events.PingData;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import utils.AppUtils;
import utils.ConsoleUtils;
import utils.EventTracker;
import utils.NumberUtils;
import utils.StringUtils;

public class PingService extends Service {

    /**
     * The flags are static, so they keep their values across service instances; loadSettings and
     * the bus handler reload the first three from AppSettings.
     */
    public static boolean notifyEnabled = true;
    public static boolean drawOverEnabled = false;
    public static boolean autoStop = true;
    /**
     * Set by the app's lifecycle and settings events; while it is true, isSessionActive renews the
     * auto-stop start time on every attempt.
     */
    public static boolean appForeground = false;
    public static boolean pingRunning = false;
    /**
     * Set each time the app is reported in the foreground and cleared only on EVENT_APP_DESTROYED;
     * while set, appendOutput also posts every line as a PingData event.
     */
    public static boolean busPostPending = false;

    /**
     * Display size in pixels; the last* pair holds the size from the previous updateScreenSize
     * call, so a width change can rescale the bubble position.
     */
    public static int screenWidth;
    public static int screenHeight;
    public static int lastScreenWidth;
    public static int lastScreenHeight;
    /**
     * 25 dp in pixels, set in createOverlay; the drag listener refuses any move that puts the
     * bubble's top at or above it.
     */
    private static int topMargin;

    /**
     * Null until createOverlay runs; whether it is on screen is judged by isOverlayAttached, not
     * by null.
     */
    OverlayView overlayView;

    /**
     * Bumped by pingHost, finishPing and onDestroy. Readers and the attempt loop compare their own
     * copy with it to drop stale output.
     */
    int sessionId = 0;
    /**
     * Empty at the start of each ping thread and filled once from the first header line; after
     * that, attempts ping this address instead of the name.
     */
    private String resolvedAddress = "";
    private String hostName = "";
    /**
     * Host used by the notification's "Ping now" action.
     */
    private String defaultHost = "google.com";
    /**
     * Baseline for auto-stop, read through getElapsedTime.
     */
    private long startTime = 0L;
    /**
     * Rolling window of the last three notification summaries, oldest first; it is shifted only
     * inside the runnable posted to the main looper.
     */
    String[] recentLines = {"", "", ""};

    /**
     * Process of the current attempt; it is destroyed before the next exec and when the loop
     * exits.
     */
    Process pingProcess;
    Thread pingThread;
    WindowManager windowManager;
    WindowManager.LayoutParams layoutParams;
    NotificationManager notificationManager;
    TextView outputView;
    Context appContext;
    PingReader resultReader;
    PingReader errorReader;

    /**
     * Per-ping statistics: attemptCount starts at 1 for each ping thread, the readers add to the
     * received and lost counts, recordRoundTrip keeps the times, and finishPing prints them.
     */
    int attemptCount = 0;
    int receivedCount = 0;
    int lostCount = 0;
    double totalTime = 0.0;
    double minTime = 0.0;
    double maxTime = 0.0;

    // Reads one output stream of a single ping run and reports its lines for the given session.
    private class PingReader extends Thread {
        /**
         * Every line after the second is appended here with no separator; it is only searched for
         * "100% packet loss".
         */
        String tail = "";
        InputStream stream;
        /**
         * "TYPE_RESULT" selects stdout parsing; any other value makes the first line an error that
         * counts one lost packet.
         */
        String streamType;
        /**
         * Replaces icmp_seq=1 in the reply text and decides whether the header line is shown.
         */
        int attempt;
        int session;

        PingReader(InputStream stream, String streamType, int attempt, int session) {
            this.stream = stream;
            this.streamType = streamType;
            this.attempt = attempt;
            this.session = session;
        }

        /**
         * Output from a run whose session has ended is dropped, and its counts too, so it cannot
         * leak into a newer ping's output or statistics.
         */
        private void emit(String line) {
            if (this.session != sessionId) {
                return;
            }
            appendLine(line);
        }

        @Override
        public void run() {
            // A reader started after its session ended reads nothing.
            if (this.session != sessionId)
                return;

            BufferedReader reader;
            boolean networkError = false;
            String buffLine = "";
            String message = "";
            int seq = 1;

            try {
                reader = new BufferedReader(new InputStreamReader(this.stream));

                while ((buffLine = reader.readLine()) != null) {
                    // The error stream is reported and counted after its first line, and the rest
                    // of it is not read.
                    if (!streamType.equals("TYPE_RESULT")) {
                        emit(buffLine);
                        if (this.session == sessionId) lostCount++;
                        break;
                    }
                    if (seq == 1) {
                        // A first line that is not a header, such as a resolver message, is shown
                        // as is and counts as neither received nor lost.
                        if (!isHeaderLine(buffLine)) {
                            emit(buffLine);
                            break;
                        } else {
                            // The address is taken only once per ping; the header is shown only if
                            // that happens on the first attempt.
                            if (resolvedAddress.equals("")) {
                                resolvedAddress = StringUtils.extractAddress(buffLine);
                                if (attempt == 1) {
                                    emit(buffLine);
                                }
                            }
                        }
                    } else if (seq == 2) {
                        int wpos = buffLine.indexOf("bytes from");
                        if (wpos < 0) {
                            networkError = true;
                            message = buffLine;
                        } else {
                            if (this.session == sessionId) receivedCount++;
                            wpos = buffLine.indexOf("(");
                            if (wpos > 0)
                                message = ("Reply from " + buffLine.substring(wpos + 1)).replace(")", "");
                            else {
                                message = "Reply from" + buffLine.substring(buffLine.indexOf("bytes from") +
                                        "bytes from".length());
                            }
                            // Each process sends one packet, so its sequence is always 1; the
                            // attempt number is put in its place, e.g. attempt 7 shows icmp_seq=7.
                            message = message.replace("icmp_seq=1", "icmp_seq=" + attempt);
                            emit(message);
                            if (this.session == sessionId) recordRoundTrip(message);
                            // After a reply, the summary lines that follow are not read.
                            break;
                        }
                    } else {
                        tail = tail + buffLine;
                    }
                    seq++;
                }
                // A timeout prints a blank second line, then statistics such as "1 packets
                // transmitted, 0 received, 100% packet loss"; the blank line sets networkError
                // with an empty message, and tail turns it into "Request time out.". An error with
                // no such tail shows the second line itself, or "Unknown error." if it was empty.
                if (networkError) {
                    if (tail.indexOf("100% packet loss") > 0) {
                        message = "Request time out.";
                    } else if (message.isEmpty()) {
                        message = "Unknown error.";
                    }
                    emit(message);
                    if (this.session == sessionId) lostCount++;
                }
            } catch (IOException e) {
                e.printStackTrace();
                if (this.session == sessionId) lostCount++;
            }
        }
    }

    /**
     * Each attempt builds a new factory and gets one reader per stream from it.
     */
    public class PingReaderFactory {
        public PingReader createReader(InputStream stream, String streamType, int attempt, int session) {
            return new PingReader(stream, streamType, attempt, session);
        }
    }

    /**
     * Called from the reader threads, the ping thread and the main thread alike; it updates the
     * log view directly, while the notification part is posted to the main looper. The log text is
     * what onStartCommand hands to MainActivity as VALUE_PING.
     */
    public void appendOutput(String line) {
        AppUtils.log("handlePingMessage-->" + line);
        // Past 300 lines, the log is replaced by the result of ConsoleUtils.trimLines before the
        // new line is added.
        if (outputView.getLineCount() > 300) {
            CharSequence currentText = outputView.getText();
            StringBuilder trimmed = ConsoleUtils.trimLines(new StringBuilder(currentText.length()).append(currentText), 40);
            outputView.setText(trimmed);
        }

        if (isBusPostPending()) {
            EventBus.getDefault().post(new PingData(line, true));
        }

        // Runs of newlines collapse until no two remain in a row, e.g. "a\n\n\nb" becomes "a\n\nb"
        // on the first pass and "a\nb" on the second. The blank line that pingHost puts before its
        // command echo therefore survives only until the next line is appended.
        String s = outputView.getText().toString();
        if (!s.isEmpty()) {
            boolean hasBlankLines = s.contains("\n\n");
            while (hasBlankLines) {
                s = s.replace("\n\n", "\n").replace("\n\n\n", "\n").replace("\n\n\n\n", "\n");
                hasBlankLines = s.contains("\n\n") || s.contains("\n\n\n") || s.contains("\n\n\n\n");
            }
        }

        outputView.setText(s + line + "\n");
        // With notifications off, the line goes only to the log and the bus.
        if (!this.isNotifyEnabled()) {
            return;
        }

        try {
            // Notification work runs on the main thread even when a reader thread calls this
            // method, and recentLines is touched only there.
            Handler handler = new Handler(getApplicationContext().getMainLooper());
            handler.post(new Runnable() {
                public void run() {
                    String s = line.replace("\n", "");
                    if (!s.equals("")) {
                        // A reply's summary keeps the text after the first ": ", so "Reply from
                        // IP: icmp_seq=3 time=12.3 ms" becomes "Reply: icmp_seq=3 time=12.3 ms".
                        // Other lines are kept whole.
                        String[] parts = s.split(": ", 2);
                        String summary;
                        if (parts.length == 1 || !s.startsWith("Reply from"))
                            summary = s;
                        else
                            summary = "Reply: " + parts[1];
                        if (s.startsWith("PING")) {
                            String[] hostParts = s.split(" \\(", 2);
                            String[] addressParts = hostParts[1].split("\\) ", 3);
                            summary = hostParts[0] + " " + addressParts[2];
                        }
                        recentLines[0] = recentLines[1];
                        recentLines[1] = recentLines[2];
                        recentLines[2] = summary;
                        String title = "Ping host: " + hostName;

                        try {
                            // A failure here is recorded rather than thrown on the main thread.
                            updateNotification(title, recentLines);
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                }
            });
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * The service is only started, never bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * AppSettings is set up before loadSettings reads it, and settings load before registering
     * because EventBus hands the latest sticky String event to the sticky subscriber during
     * register.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        AppSettings.init(this);
        loadSettings();
        EventBus.getDefault().register(this);
    }

    /**
     * Entry point the readers and the ping loop use to add a line.
     */
    public void appendLine(String s) {
        appendOutput(s);
    }

    /**
     * The interrupt flag is restored, so a later sleep on the same thread returns at once.
     */
    public void sleepMillis(int t) {
        try {
            Thread.sleep(t);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The phrase must appear after position 0, so a line starting with it does not count as a
     * header.
     */
    public boolean isHeaderLine(String s) {
        return s.indexOf("bytes of data") > 0;
    }

    public double parseTime(String s) {
        String result = "";
        int wpos = s.indexOf("time=");
        if (wpos > 0) {
            wpos += "time=".length();
            String t = s.substring(wpos);
            result = t.substring(0, t.indexOf(" ") + 1);
        }

        return NumberUtils.parseDouble(result);
    }

    /**
     * A minTime of 0 counts as unset, so the first sample always sets it; samples 12.3 then 9.8
     * give min 9.8, max 12.3 and total 22.1.
     */
    public void recordRoundTrip(String s) {
        double time = parseTime(s);
        if (time <= minTime || minTime == 0) {
            minTime = time;
        }
        if (time >= maxTime) {
            maxTime = time;
        }
        totalTime += time;
    }

    /**
     * Checked before every attempt. A stale session always ends the loop; with auto-stop on, the
     * timer is renewed while the app is in the foreground, so it runs only while the app is away,
     * and past 900 it stops the ping. Because stopPing bumps sessionId, later checks by this
     * thread also return false.
     */
    public boolean isSessionActive(int session) {
        if (session != sessionId) {
            return false;
        }

        if (isAutoStopEnabled()) {
            if (isForeground()) {
                updateStartTime();
            }
            if (getElapsedTime() > 900) {
                EventTracker.logEvent(PingService.this, "zz_PING_STOP_BY_TIMEOUT");
                stopPing();
                return false;
            }
        }

        return true;
    }

    /**
     * In the units of NumberUtils.now, which also sets startTime.
     */
    private long getElapsedTime() {
        return NumberUtils.now() - startTime;
    }

    /**
     * A view added through WindowManager gets a parent, and removeView detaches it, so the parent
     * marks whether the bubble is on screen.
     */
    public boolean isOverlayAttached() {
        if (overlayView == null)
            return false;
        if (overlayView.getParent() != null)
            return true;
        return false;
    }

    /**
     * The guard keeps removeView from being called for a view that was never added or is already
     * removed.
     */
    public void removeOverlay() {
        if (isOverlayAttached())
            windowManager.removeView(overlayView);
    }

    /**
     * Posts the running-ping notification under the same id, 112365, that showNotification uses,
     * so each update replaces the previous one. The distinct request codes and actions keep the
     * PendingIntents apart, and they all come back to onStartCommand.
     */
    @SuppressLint({"NotificationTrampoline", "UnspecifiedImmutableFlag"})
    private void updateNotification(String title, String[] lines) {
        try {

            if (!this.isNotifyEnabled()) {
                return;
            }

            Intent intentClose = new Intent(PingService.this, PingService.class);
            intentClose.setAction("START_NOTIFY_CLOSE");
            PendingIntent pendingIntentClose;
            pendingIntentClose = PendingIntent.getService(this, 1, intentClose, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            PendingIntent pendingIntentOpen;
            Intent intentOpen = new Intent(this, PingService.class);
            intentOpen.setAction("START_NOTIFY_OPEN_APP");
            pendingIntentOpen = PendingIntent.getService(this, 2, intentOpen, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            PendingIntent pendingIntentDef;
            Intent intentDef = new Intent(this, PingService.class);
            intentDef.setAction("START_NOTIFY_DEFAULT");
            pendingIntentDef = PendingIntent.getService(this, 3, intentDef, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            String contentTitle = "Ping IP Network";
            NotificationCompat.InboxStyle messageStyle = new NotificationCompat.InboxStyle();

            // When the newest summary is the command echo of a new ping, the title stays "Ping IP
            // Network" and "Ping was stopped!" follows up to two earlier lines; those lines are
            // shown only if the middle one is non-empty and is not itself an echo.
            if (lines[2].contains("{Android} $")) {
                if (!lines[1].equals("") && !lines[1].contains("{Android} $")) {
                    messageStyle.addLine(lines[0]);
                    messageStyle.addLine(lines[1]);
                }
                messageStyle.addLine("Ping was stopped!");
            } else {
                messageStyle.addLine(lines[0]);
                messageStyle.addLine(lines[1]);
                messageStyle.addLine(lines[2]);
                contentTitle = title;
            }

            if (notificationManager == null) {
                notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            }
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "Id notifi")
                    .setContentTitle(contentTitle)
                    .setSmallIcon(R.drawable.ping_notification)
                    .setContentText(lines[0])
                    .setAutoCancel(false)
                    .setStyle(messageStyle)
                    .setContentIntent(pendingIntentDef)
                    .setOngoing(true)
                    .setOnlyAlertOnce(true)
                    .setShowWhen(false);

            // From Android O the channel is created once, on first use; older versions set the
            // priority on the builder instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (notificationManager.getNotificationChannel("Id notifi") == null) {
                    int importance = NotificationManager.IMPORTANCE_DEFAULT;
                    String channelId = "Id notifi";
                    NotificationChannel notificationChannel = new NotificationChannel(channelId,
                            "Ping Ip NetWork", importance);
                    notificationChannel.enableVibration(false);
                    notificationChannel.setShowBadge(false);
                    notificationManager.createNotificationChannel(notificationChannel);
                }
            } else {
                builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            }

            Intent intentAction = new Intent(appContext, PingService.class);

            PendingIntent actionIntent;
            // While idle the notification offers Ping now, Open app and Close; while a ping runs
            // it offers only Stop.
            if (isIdle()) {
                intentAction.setAction("START_NOTIFY_RUN_NOW");
                actionIntent = PendingIntent.getService(appContext, 0, intentAction, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                builder.addAction(R.drawable.quantum_ic_play_arrow_white_24, "Ping now", actionIntent)
                        .addAction(R.drawable.ic_play_in_app, "Open app", pendingIntentOpen)
                        .addAction(R.drawable.places_ic_clear, "Close", pendingIntentClose);
            } else {

                intentAction.setAction("START_NOTIFY_STOP");
                actionIntent = PendingIntent.getService(appContext, 0, intentAction, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                builder.addAction(R.drawable.quantum_ic_pause_white_24, "Stop", actionIntent);
            }

            notificationManager.notify(112365, builder.build());

            // Colouring and the bubble apply only while a ping runs with the bubble enabled.
            if (!isDrawOverEnabled() || isIdle())
                return;

            int colorCode = 1;
            // "Reply: icmp_seq=3 ttl=57 time=12.3 ms" splits at the first "e=" into "...tim" and
            // "12.3 ms", then at " m" into "12.3"; 12.3 is under 200, so it gets code 1 and the
            // good colour. A value from 200 to under 1000 gets code 2, and 1000 or more gets code
            // 3. Text that is not a number throws into the catch below.
            String[] parts = lines[2].split("e=", 2);
            if (parts.length == 2) {
                String[] valueParts = parts[1].split(" m", 2);
                if (valueParts.length == 2) {
                    float v = Float.valueOf(valueParts[0]);
                    if (v < 200) {
                        builder.setColor(ContextCompat.getColor(getApplicationContext(),
                                R.color.colorGood));
                    } else if (v < 1000) {
                        colorCode = 2;
                        builder.setColor(ContextCompat.getColor(getApplicationContext(),
                                R.color.colorNormal));
                    } else {
                        colorCode = 3;
                        builder.setColor(ContextCompat.getColor(getApplicationContext(),
                                R.color.colorBad));
                    }
                    showOverlayResult(String.valueOf(v), colorCode);
                }
            } else {

                // Lines without a time fall back to keyword matches: start lines show "Start",
                // timeouts and unreachable networks show their own labels, and anything else shows
                // "...", all in the bad colour except the start.
                if (lines[2].contains("Starting") || lines[2].contains("PING") || lines[2].contains("$ ping")) {
                    showOverlayResult("Start", 1);
                    builder.setColor(ContextCompat.getColor(getApplicationContext(),
                            R.color.colorNormal));

                } else if (lines[2].contains("Request")) {
                    showOverlayResult("Time out ", 3);
                    builder.setColor(ContextCompat.getColor(getApplicationContext(),
                            R.color.colorBad));

                } else if (lines[2].contains("Network is unre")) {
                    showOverlayResult("Unreachable ", 3);
                    builder.setColor(ContextCompat.getColor(getApplicationContext(),
                            R.color.colorBad));
                } else {
                    showOverlayResult("...", 3);
                    builder.setColor(ContextCompat.getColor(getApplicationContext(),
                            R.color.colorBad));
                }
            }
            // posted again, so the notification takes the colour set above
            notificationManager.notify(112365, builder.build());
        } catch (Exception e) {
            // When the stored setting shows notifications are off, the flag is cleared, so later
            // calls return early.
            if (!AppSettings.isNotifyEnabled()) {
                setNotifyEnabled(false);
                FirebaseCrashlytics.getInstance().log("User revoked permission Show Notify");
            }
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Each step has its own try, so a failure in one does not skip the rest. stopForeground(true)
     * drops foreground state along with its notification, cancelAll removes every notification the
     * app posted, and the bubble is taken down last.
     */
    private void removeNotification() {
        AppUtils.log("removeNotification");
        try {
            try {
                stopForeground(true);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            try {
                NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
                notificationManager.cancelAll();
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            removeOverlay();

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Colour codes 1, 2 and 3 map to the good, normal and bad colours, and any other code leaves
     * the text colours unchanged. Screen size and clamping run on the calling thread, and the view
     * update is posted to the main looper.
     */
    public void showOverlayResult(String text, final int colorID) {
        if (!isDrawOverEnabled()) {
            return;
        }
        if (!isOverlayAttached()) {
            return;
        }

        updateScreenSize();
        clampOverlayPosition();
        try {

            Handler handler = new Handler(getApplicationContext().getMainLooper());
            handler.post(new Runnable() {
                public void run() {

                    if (overlayView == null) {
                        overlayView = new OverlayView(getApplicationContext());
                    }

                    TextView txtvalueView = overlayView.findViewById(R.id.txt_value_ping);
                    TextView txtUnitView = overlayView.findViewById(R.id.txt_don_vi);

                    // The labels are matched in order; "Start" is checked only after "Time out "
                    // and "Stop".
                    if (text.contains("Time out ")) {
                        txtvalueView.setText(text);
                        txtvalueView.setVisibility(View.VISIBLE);
                        txtUnitView.setVisibility(View.GONE);
                    } else if (text.contains("Stop")) {
                        txtvalueView.setText("");
                        txtUnitView.setText("");
                        txtvalueView.setVisibility(View.GONE);
                        txtUnitView.setVisibility(View.GONE);
                    } else if (text.contains("Start")) {
                        txtvalueView.setText(text);
                        txtvalueView.setVisibility(View.VISIBLE);
                        txtUnitView.setVisibility(View.VISIBLE);
                        txtUnitView.setText("...");
                    } else if (text.contains("Unreachable")) {
                        txtvalueView.setText(text);
                        txtvalueView.setVisibility(View.VISIBLE);
                        txtUnitView.setVisibility(View.VISIBLE);
                        txtUnitView.setText("error");
                    } else {
                        // A number below 10 is rounded by NumberUtils.round to 2 places, one below
                        // 100 to 1 place, and larger ones keep the integer part, so 250.7 shows as
                        // 250. Any other text, such as "...", is parsed too, and a result of 0
                        // shows "error".
                        double t = NumberUtils.parseDouble(text);
                        if (t == 0) {
                            txtvalueView.setText("error");
                            txtvalueView.setVisibility(View.VISIBLE);
                            txtUnitView.setVisibility(View.GONE);
                        } else {
                            String txtT = String.valueOf((int) t);
                            if (t < 10)
                                txtT = String.valueOf(NumberUtils.round(t, 2));
                            else if (t < 100)
                                txtT = String.valueOf(NumberUtils.round(t, 1));

                            txtvalueView.setText(txtT);
                            txtvalueView.setVisibility(View.VISIBLE);
                            txtUnitView.setVisibility(View.VISIBLE);
                            txtUnitView.setText("ms");
                        }
                    }

                    switch (colorID) {
                        case 1:
                            txtvalueView.setTextColor(ContextCompat.getColor(appContext,
                                    R.color.colorGood));
                            txtUnitView.setTextColor(ContextCompat.getColor(appContext,
                                    R.color.colorGood));
                            break;
                        case 2:
                            txtvalueView.setTextColor(ContextCompat.getColor(appContext,
                                    R.color.colorNormal));
                            txtUnitView.setTextColor(ContextCompat.getColor(appContext,
                                    R.color.colorNormal));
                            break;
                        case 3:
                            txtvalueView.setTextColor(ContextCompat.getColor(appContext,
                                    R.color.colorBad));
                            txtUnitView.setTextColor(ContextCompat.getColor(appContext,
                                    R.color.colorBad));
                            break;
                    }

                    if (overlayView == null) {
                        overlayView = new OverlayView(getApplicationContext());
                    }
                    // The bubble may have been removed before this task ran; it then stays removed.
                    if (!isOverlayAttached())
                        return;
                    // Applies any position change made by updateScreenSize or
                    // clampOverlayPosition.
                    windowManager.updateViewLayout(overlayView, layoutParams);
                }
            });

        } catch (Exception e) {
            // When the stored bubble setting is off, drawing over other apps is disabled here as
            // well.
            if (!AppSettings.isBubbleEnabled()) {
                setDrawOverEnabled(false);
                FirebaseCrashlytics.getInstance().log("User revoked permission Draw Over");
            }

            FirebaseCrashlytics.getInstance().recordException(e);
        }

    }

    /**
     * Does nothing when the bubble is disabled or already on screen. Failures, such as a missing
     * overlay permission, are caught below.
     */
    public void createOverlay() {
        try {
            if (!isDrawOverEnabled()) {
                return;
            }

            if (isOverlayAttached()) {
                return;
            }

            final float density = getResources().getDisplayMetrics().density;
            // For example, a density of 2.0 gives 50 px.
            topMargin = (int) Math.ceil(25 * density);

            overlayView = new OverlayView(this);

            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

            Point size = new Point();
            windowManager.getDefaultDisplay().getSize(size);

            screenWidth = size.x;
            screenHeight = size.y;

            TextView txtvalueView = overlayView.findViewById(R.id.txt_value_ping);
            txtvalueView.setText("0.0");
            TextView txtUnitView = overlayView.findViewById(R.id.txt_don_vi);
            txtUnitView.setText("ms");

            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            float dpWidth = displayMetrics.widthPixels / displayMetrics.density;
            // Screens wider than 500 dp use 17 for both texts.
            if (dpWidth > 500) {
                txtvalueView.setTextSize(17);
                txtUnitView.setTextSize(17);
            }

            // Android O and later require TYPE_APPLICATION_OVERLAY for windows over other apps,
            // and earlier versions use TYPE_PHONE. FLAG_NOT_FOCUSABLE keeps keys and focus with
            // the app underneath.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                layoutParams = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                        PixelFormat.TRANSLUCENT);
            } else {
                layoutParams = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_PHONE,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                        PixelFormat.TRANSLUCENT);
            }

            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;

            if (overlayView != null) {
                // The view is not laid out yet, so its width and height are 0, and the bubble
                // starts at half the screen height with x at screenWidth - 5. The first
                // clampOverlayPosition call moves it back to 5 px from the right edge.
                layoutParams.y = (screenHeight - overlayView.getHeight()) / 2;
                layoutParams.x = screenWidth - overlayView.getWidth() - 5;
                LinearLayout layoutValue = overlayView.findViewById(R.id.layout_value);
                layoutValue.setBackgroundResource(R.drawable.frame_widget);
                setupDragListener();
            } else {
                layoutParams.x = 0;
                layoutParams.y = 0;
            }

            windowManager.addView(overlayView, layoutParams);

            // The last* values are set equal to the current size after adding, so the next
            // updateScreenSize moves the bubble only if the display really changed.
            updateScreenSize();
            lastScreenWidth = screenWidth;
            lastScreenHeight = screenHeight;

        } catch (Exception e) {
            if (!AppSettings.isBubbleEnabled()) {
                setDrawOverEnabled(false);
                FirebaseCrashlytics.getInstance().log("User revoked permission Draw Over");
            }
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Notify loads before overlay because the overlay setting depends on it; setPingRunning(false)
     * runs the stop transition if a ping was marked running.
     */
    private void loadSettings() {
        setPingRunning(false);
        loadNotifySetting();
        loadOverlaySetting();
        loadAutoStopSetting();
    }

    /**
     * The bubble is allowed only while notifications are enabled.
     */
    private void loadOverlaySetting() {
        drawOverEnabled = AppSettings.isBubbleEnabled();
        if (drawOverEnabled && !this.isNotifyEnabled())
            drawOverEnabled = false;
    }

    private void loadAutoStopSetting() {
        autoStop = AppSettings.isAutoStop();
    }

    /**
     * Turning notifications off also turns the bubble off.
     */
    private void loadNotifySetting() {
        notifyEnabled = AppSettings.isNotifyEnabled();
        if (!notifyEnabled)
            drawOverEnabled = false;
    }

    /**
     * Marking the ping stopped first means an already running ping goes through the
     * running-to-stopped transition, which renews the notification before the new ping begins. A
     * host that pingHost rejects starts nothing, and the ping stays stopped.
     */
    private void startPing(String newHost) {
        setPingRunning(false);
        if (!pingHost(newHost))
            return;
        setPingRunning(true);
        // Sticky, so a screen that registers later still learns the ping is running.
        EventBus.getDefault().postSticky("EVENT_SERVICE_PINGING");
    }

    private void setupDragListener() {

        if (overlayView == null) {
            return;
        }

        final View widgetView = overlayView.findViewById(R.id.layout_value);

        // Drags the bubble by its value layout.
        widgetView.setOnTouchListener(new View.OnTouchListener() {

            int[] location = new int[2];

            private float touchRawX, touchRawY;
            private float viewX, viewY;
            int offsetX, offsetY;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                int action = event.getAction();

                if (view.getId() == R.id.layout_value) {
                    switch (action) {
                        // Keeps the distance between the touch point and the view's top-left
                        // corner, so the bubble does not jump under the finger.
                        case MotionEvent.ACTION_DOWN:
                            overlayView.findViewById(R.id.layout_value).getLocationOnScreen(location);
                            viewX = location[0];
                            viewY = location[1];
                            touchRawX = event.getRawX();
                            touchRawY = event.getRawY();
                            offsetX = (int) Math.abs(viewX - touchRawX);
                            offsetY = (int) Math.abs(viewY - touchRawY);
                            break;
                        // New top-left corner = raw touch minus that distance, e.g. a touch at x
                        // 300 with offset 10 puts the bubble at 290. Moves that would cross any
                        // screen edge or the top margin are refused and leave the bubble where it
                        // is.
                        case MotionEvent.ACTION_MOVE:
                            int windowWidth = overlayView.getWidth();
                            int windowHeight = overlayView.getHeight();
                            int newX = (int) event.getRawX();
                            int newY = (int) event.getRawY();

                            if (newX - offsetX <= 0 || windowWidth + newX - offsetX >= screenWidth
                                    || (newY - offsetY) <= (topMargin) || windowHeight + newY - offsetY >= screenHeight) {
                                return false;
                            }
                            layoutParams.x = newX - offsetX;
                            layoutParams.y = newY - offsetY;
                            windowManager.updateViewLayout(overlayView, layoutParams);
                            break;
                        default:
                            break;
                    }
                }
                // Consuming ACTION_DOWN is what lets the view receive the move events that follow.
                return true;
            }
        });
    }

    /**
     * Posts the idle notification, with Ping now, Open app and Close, on channel "0" under id
     * 112365. Its Open app action uses START_NOTIFY_DEFAULT, which onStartCommand treats the same
     * as START_NOTIFY_OPEN_APP.
     */
    private void showNotification() {
        AppUtils.log("showNotification");
        try {
            if (!this.isNotifyEnabled()) {
                return;
            }

            Intent intentClose = new Intent(PingService.this, PingService.class);
            intentClose.setAction("START_NOTIFY_CLOSE");
            PendingIntent pendingIntentClose;
            pendingIntentClose = PendingIntent.getService(this, 1, intentClose, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);

            PendingIntent pendingIntentOpen;
            Intent intentOpen = new Intent(this, PingService.class);
            intentOpen.setAction("START_NOTIFY_DEFAULT");
            pendingIntentOpen = PendingIntent.getService(this, 2, intentOpen, PendingIntent.FLAG_IMMUTABLE);

            PendingIntent pendingIntentDef;
            Intent intentDef = new Intent(this, PingService.class);
            intentDef.setAction("START_NOTIFY_DEFAULT");
            pendingIntentDef = PendingIntent.getService(this, 3, intentDef, PendingIntent.FLAG_IMMUTABLE);

            PendingIntent pendingIntent;
            Intent intentAction = new Intent(PingService.this, PingService.class);
            intentAction.setAction("START_NOTIFY_RUN_NOW");
            pendingIntent = PendingIntent.getService(this, 0, intentAction, PendingIntent.FLAG_IMMUTABLE);

            if (notificationManager == null) {
                notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String id = "0";
                CharSequence name = "Ping Ip NetWork";

                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel channel = new NotificationChannel(id, name, importance);
                channel.enableVibration(false);
                channel.setShowBadge(false);
                notificationManager.createNotificationChannel(channel);
            }

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "0");

            builder.setContentTitle("Ping IP Network")
                    .setSmallIcon(R.drawable.ping_notification)
                    .setContentText(getString(R.string.app_name))
                    .setAutoCancel(false)
                    .setContentIntent(pendingIntentDef)
                    .addAction(R.drawable.quantum_ic_play_arrow_white_24, "Ping now", pendingIntent)
                    .addAction(R.drawable.ic_play_in_app, "Open app", pendingIntentOpen)
                    .addAction(R.drawable.places_ic_clear, "Close", pendingIntentClose)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setOngoing(true)
                    .setOnlyAlertOnce(true)
                    .setShowWhen(false);

            Notification myNotification = builder.build();

            // On Android 12 and later, a service in the background may not start foreground, so
            // while the app is away the notification is only posted; otherwise startForeground
            // makes the service foreground.
            if (!isForeground() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                notificationManager.notify(112365, myNotification);
            } else {
                startForeground(112365, myNotification);
            }

        } catch (Exception e) {
            if (!AppSettings.isNotifyEnabled()) {
                setNotifyEnabled(false);
                FirebaseCrashlytics.getInstance().log("User revoked permission Show Notify");
            }
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Stops the ping but keeps the service, and posts the sticky stopped event.
     */
    private void stopPing() {
        finishPing(false);
    }

    /**
     * The session id is bumped before anything else, so readers and the attempt loop still holding
     * the old id drop their output and counts, and the loop exits after its current attempt.
     * Statistics are printed only if a ping was marked running. The arithmetic is in doubles, so
     * with no replies the average is NaN rather than an exception.
     */
    private void finishPing(boolean stopServiceNow) {
        sessionId++;

        if (isPingRunning()) {
            // For example, 8 received and 2 lost give Sent = 10 and 20.0% loss, with the average
            // being totalTime / 8.
            int packetSend = lostCount + receivedCount;
            double lossPerc = NumberUtils.round((lostCount * 1.0 / packetSend * 100.0), 1);
            double avrTime = NumberUtils.round(totalTime / (receivedCount * 1.0), 2);

            appendOutput("----- " + hostName + " ping statistics -----");
            appendOutput("  Packets: Sent = " + packetSend +
                    ", Received = " + receivedCount +
                    ", Lost = " + lostCount + " (" + lossPerc + "% loss),");
            appendOutput("Approximate round trip times in milli-seconds:");
            appendOutput("  Minimum = " + minTime +
                    "ms, Maximum = " + maxTime +
                    "ms, Average = " + avrTime + "ms");
            appendOutput("Ping stopped !");
        }

        // If a ping was running, this triggers the notification refresh in setPingRunning.
        setPingRunning(false);

        // Only the stopPing path posts the stopped event.
        if (!stopServiceNow) {
            EventBus.getDefault().postSticky("EVENT_SERVICE_STOPPED");
        }
    }

    /**
     * Returns false, and starts nothing, when the host has no usable characters; otherwise it
     * shows the notification and bubble, then starts a new ping thread under a fresh session.
     */
    public boolean pingHost(final String node) {

        // Only letters, digits, dots and hyphens are kept, e.g. " my-host.net/x" becomes
        // "my-host.netx". With no whitespace left, the host stays a single argument when
        // Runtime.exec splits the command line.
        final String sanitizedHost = node.replaceAll("[^a-zA-Z0-9.-]", "");

        if (sanitizedHost.equals("")) {
            setPingRunning(false);
            return false;
        }

        if (isNotifyEnabled()) {
            try {
                showNotification();
                if (isDrawOverEnabled()) {
                    createOverlay();
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        // Unlike startPing's post, this one is not sticky.
        EventBus.getDefault().post("EVENT_SERVICE_PINGING");
        outputView.setText("");
        // The old thread is woken from join or sleep, and it leaves its loop at its next session
        // check once the id below has been bumped.
        if (pingThread != null) {
            pingThread.interrupt();
            pingThread = null;
        }

        // The new thread and its readers keep this value to test whether their session is still
        // current.
        final int session = ++sessionId;
        hostName = sanitizedHost;
        pingThread = new Thread(new Runnable() {
            public void run() {
                String host = sanitizedHost;
                // The counters and the auto-stop start time are reset at the start of every ping
                // thread. A minTime of 0 means no sample has been recorded yet.
                updateStartTime();
                resolvedAddress = "";
                attemptCount = 1;
                receivedCount = 0;
                lostCount = 0;
                totalTime = 0.0;
                minTime = 0.0;
                maxTime = 0.0;

                while (true) {
                    PingReaderFactory readerFactory;
                    if (!isSessionActive(session)) {
                        break;
                    }
                    // The command echo and "Starting ..." are shown only on the first attempt of
                    // each ping.
                    if (attemptCount == 1) {
                        appendLine("\n{Android} $ ping " + host);
                        appendLine("Starting ... ");
                    }

                    // Once the first header has given an address, later attempts skip name
                    // resolution.
                    if (!resolvedAddress.equals("")) {
                        host = resolvedAddress;
                    }

                    try {
                        if (pingProcess != null) {
                            pingProcess.destroy();
                        }
                        readerFactory = new PingReaderFactory();
                        // "-c 1" sends one request per process and "-W 5" limits the wait for its
                        // reply, so the loop, not ping, does the repeating.
                        pingProcess = Runtime.getRuntime().exec("ping -W 5 -c 1 " + host);
                        errorReader = readerFactory.createReader(pingProcess.getErrorStream(), "TYPE_ERROR", attemptCount, session);
                        resultReader = readerFactory.createReader(pingProcess.getInputStream(), "TYPE_RESULT", attemptCount, session);
                        errorReader.start();
                        resultReader.start();

                        // Both readers finish before waitFor, so an attempt's output is fully
                        // handled before the next attempt starts.
                        errorReader.join();
                        resultReader.join();
                        pingProcess.waitFor();

                    } catch (IOException | InterruptedException e) {

                    }

                    // A thread whose session has ended leaves the shared counter to the newer one.
                    if (session != sessionId)
                        break;
                    // Attempts are about one second apart, plus the time the ping itself takes.
                    attemptCount++;
                    sleepMillis(1000);
                }

                // Once a newer ping's thread has started, the process field holds its process.
                if (pingProcess != null && pingThread == Thread.currentThread()) {
                    pingProcess.destroy();
                }
            }
        });

        if (pingThread.getState() == Thread.State.NEW) {
            pingThread.start();
        }
        return true;

    }

    private boolean isIdle() {
        return !pingRunning;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Refreshed on every start command; the log view is created once and kept.
        appContext = getApplicationContext();

        if (outputView == null) {
            outputView = new TextView(appContext);
        }

        if (intent != null && intent.getAction() != null) {

            switch (intent.getAction()) {
                // Stop ends the ping and removes the bubble, while Close also removes the
                // notification and foreground state.
                case "START_NOTIFY_STOP":
                    stopPing();
                    removeOverlay();
                    EventTracker.logEvent(this, "zz_NOTIFY_STOP");
                    break;
                case "START_NOTIFY_CLOSE":
                    stopPing();
                    removeNotification();
                    EventTracker.logEvent(this, "zz_NOTIFY_CLOSE");
                    break;
                case "START_NOTIFY_RUN_NOW":
                    startPing(defaultHost);
                    EventTracker.logEvent(this, "zz_NOTIFY_PING");
                    break;
                case "START_NOTIFY_OPEN_APP":
                case "START_NOTIFY_DEFAULT":
                    // Opens MainActivity in a new task, passing the current log text so the screen
                    // can show it.
                    Intent intentOpen = new Intent(this, MainActivity.class);
                    intentOpen.setAction("START_FROM_NOTIFY");
                    intentOpen.putExtra("VALUE_PING", outputView.getText().toString());
                    intentOpen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intentOpen);
                    EventTracker.logEvent(this, "zz_NOTIFY_OPEN_APP");
                    break;


                default:
                    break;
            }

            // Registering again makes EventBus deliver the latest sticky String event to
            // serviceEventBusHandler once more.
            if (EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().unregister(this);
            }
            EventBus.getDefault().register(this);

            return START_STICKY;
        } else {
            // A start without an intent or action, such as a sticky restart after the process was
            // killed, stops the service.
            stopSelf();
            return START_NOT_STICKY;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // After this, no bus events reach the destroyed instance.
        EventBus.getDefault().unregister(this);
        // the ping loop ends with the service, destroying its process as it exits, and so does the
        // bubble
        sessionId++;
        if (pingThread != null)
            pingThread.interrupt();
        removeOverlay();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    private void updateStartTime() {
        startTime = NumberUtils.now();
    }

    /**
     * Works only while the bubble is attached. When the width changes, as on rotation, the
     * bubble's bottom-right corner is scaled to the new size, e.g. on 1080x2340 to 2340x1080 a
     * 100x60 bubble at (900,1000) has its corner (1000,1060) moved to (2166,489), putting it at
     * (2066,429). A change of height alone does not move it.
     */
    private void updateScreenSize() {
        if (!isOverlayAttached()) {
            return;
        }

        Point size = new Point();
        windowManager.getDefaultDisplay().getSize(size);
        lastScreenWidth = screenWidth;
        lastScreenHeight = screenHeight;
        screenWidth = size.x;
        screenHeight = size.y;

        if (lastScreenWidth != screenWidth) {
            int newX, newY;
            newX = (layoutParams.x + overlayView.getWidth());
            newY = (layoutParams.y + overlayView.getHeight());
            if (lastScreenHeight != 0) {
                newY = newY * screenHeight / lastScreenHeight;
            }

            if (lastScreenWidth != 0) {
                newX = newX * screenWidth / lastScreenWidth;
            }

            newX -= overlayView.getWidth();
            newY -= overlayView.getHeight();
            // The result is kept 5 px inside the right edge and at least 5 px from the left.
            if (newX >= screenWidth - overlayView.getWidth() - 5) {
                newX = screenWidth - overlayView.getWidth() - 5;
            }
            if (newX <= 0) {
                newX = 5;
            }

            // A bubble whose bottom falls within 58 px of the screen bottom is lifted to 83 px
            // above it.
            if (newY + overlayView.getHeight() >= screenHeight - 58) {
                newY = screenHeight - overlayView.getHeight() - 83;
            }
            if (newY <= 0) {
                newY = 5;
            }
            if (isOverlayAttached()) {
                layoutParams.x = newX;
                layoutParams.y = newY;
                windowManager.updateViewLayout(overlayView, layoutParams);
            }
        }
    }

    /**
     * Keeps the bubble at least 2 px from the left and top, 5 px from the right and 13 px from the
     * bottom, e.g. on a 1080 px wide screen a 100 px bubble at x 1000 moves to 975.
     */
    private void clampOverlayPosition() {
        if (!isOverlayAttached()) {
            return;
        }

        if (layoutParams != null) {
            if (layoutParams.x < 2) {
                layoutParams.x = 2;
            }
            if (layoutParams.x + overlayView.getWidth() >= screenWidth - 5) {
                layoutParams.x = screenWidth - overlayView.getWidth() - 5;
            }
            if (layoutParams.y < 2) {
                layoutParams.y = 2;
            }
            if (layoutParams.y + overlayView.getHeight() > screenHeight - 13) {
                layoutParams.y = screenHeight - overlayView.getHeight() - 13;
            }
        }
    }

    /**
     * Tells a resumed screen that a ping is still running.
     */
    private void postPingingEvent() {
        if (isPingRunning()) {
            EventBus.getDefault().postSticky("EVENT_SERVICE_PINGING");
        }
    }

    /**
     * Sticky and on the main thread, so the latest sticky String is delivered during register. The
     * service's own EVENT_SERVICE_* posts arrive here too and match no case.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void serviceEventBusHandler(String message) {
        AppUtils.log("serviceEventBusHandler-> " + message);
        switch (message) {
            case "EVENT_APP_DESTROYED":
                // Once the app is gone, lines are no longer posted on the bus.
                setAppForeground(false);
                clearBusPostPending();
                break;
            case "EVENT_APP_STOPPED":
            case "EVENT_APP_PAUSED":
                setAppForeground(false);
                break;
            case "EVENT_APP_STARTED":
                setAppForeground(true);
                break;
            case "EVENT_APP_PING_RUNNING":
                setAppForeground(true);
                // Pings the last domain saved in AppSettings, replacing any ping that is already
                // running.
                startPing(AppSettings.getLastDomain());
                break;
            case "EVENT_APP_PING_STOPPED":
                setAppForeground(true);

                // The app already knows the ping stopped, so no EVENT_SERVICE_STOPPED is posted
                // back; the sticky EVENT_SERVICE_PINGING is removed, so a screen created later
                // shows PING.
                EventBus.getDefault().removeStickyEvent("EVENT_SERVICE_PINGING");
                finishPing(true);
                break;
            case "EVENT_APP_RESUMED":
                setAppForeground(true);
                postPingingEvent();
                break;

            // user change setting
            case "EVENT_SETTING_DISABLE_KEEP_SCREEN":
            // Settings events come from the visible app, so each of them also marks it as in the
            // foreground.
            case "EVENT_SETTING_ENABLE_KEEP_SCREEN":
                setAppForeground(true);
                break;

            case "EVENT_SETTING_DISABLE_AUTO_STOP":
            case "EVENT_SETTING_ENABLE_AUTO_STOP":
                setAppForeground(true);
                loadAutoStopSetting();
                break;
            case "EVENT_SETTING_ENABLE_NOTIFY":
                setAppForeground(true);
                loadNotifySetting();
                // The idle notification appears at once; while a ping runs, its next line replaces
                // it through updateNotification.
                if (isNotifyEnabled()) {
                    showNotification();
                }
                break;
            case "EVENT_SETTING_DISABLE_NOTIFY":
                setAppForeground(true);
                // loadNotifySetting already clears the bubble flag, and loadOverlaySetting keeps
                // it off as long as notifications stay disabled.
                loadNotifySetting();
                loadOverlaySetting();

                removeNotification();
                break;
            case "EVENT_SETTING_ENABLE_BUBBLE":
                setAppForeground(true);
                // The bubble itself is created by the next pingHost.
                loadNotifySetting();
                loadOverlaySetting();
                break;
            case "EVENT_SETTING_DISABLE_BUBBLE":
                setAppForeground(true);
                loadOverlaySetting();
                removeOverlay();
                break;
            case "EVENT_SETTING_ENABLE_REMOVE_ADS":
                setAppForeground(true);
                break;
            case "EVENT_SETTING_DISABLE_REMOVE_ADS":
                setAppForeground(true);
                break;
        }
    }

    private void setAppForeground(boolean foreground) {
        appForeground = foreground;
        // Going to the background does not clear busPostPending; only clearBusPostPending does.
        if (foreground) {
            busPostPending = true;
        }
    }

    private void clearBusPostPending() {
        busPostPending = false;
    }

    /**
     * Only a running-to-stopped change acts: it removes the notification and bubble, then posts
     * the idle notification.
     */
    private void setPingRunning(boolean running) {
        boolean old = pingRunning;
        pingRunning = running;
        if (old && !pingRunning) {
            EventTracker.logEvent(this, "zz_PING_STOP_REMOVE_NOTIFY");
            removeNotification();
            EventTracker.logEvent(this, "zz_PING_STOP_RENEW_NOTIFY");
            showNotification();
        }
    }

    /**
     * Cleared when posting a notification fails and the stored setting is off.
     */
    private void setNotifyEnabled(boolean enabled) {
        notifyEnabled = enabled;
    }

    /**
     * Cleared when an overlay call fails and the stored bubble setting is off.
     */
    private void setDrawOverEnabled(boolean enabled) {
        drawOverEnabled = enabled;
    }

    private boolean isPingRunning() {
        return pingRunning;
    }

    private boolean isForeground() {
        return appForeground;
    }

    private boolean isBusPostPending() {
        return busPostPending;
    }

    private boolean isNotifyEnabled() {
        return notifyEnabled;
    }

    private boolean isDrawOverEnabled() {
        return drawOverEnabled;
    }

    private boolean isAutoStopEnabled() {
        return autoStop;
    }
}
