package com.solrarex.pingtool;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs the app under Robolectric as Android would: the manifest's application, each service it
 * starts created and given its start commands, the launcher activity, and the main looper kept
 * running while the service's threads work in real time. As a test rule, it launches the app
 * before each test and stops what the test started after it, so that no ping thread outlives it.
 */
class AppHarness extends ExternalResource {
    Application app;
    PingService service;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    private int startId;

    @Override
    protected void before() {
        app = RuntimeEnvironment.getApplication();
        // the event bus and the activity's flag are static: each test starts them afresh
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        MainActivity.pinging = false;
        deliverStartedServices();
        launch();
    }

    void launch() {
        launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    void launch(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
    }

    /**
     * Creates PingService on its first start, and hands it each start command.
     */
    void deliverStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(PingService.class, intent).create().get();
            }
            service.onStartCommand(intent, 0, ++startId);
        }
    }

    /**
     * Lets the given real time pass, running what reaches the main looper meanwhile.
     */
    void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            deliverStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while (System.currentTimeMillis() < end);
        deliverStartedServices();
        shadowOf(Looper.getMainLooper()).idle();
    }

    void ping(String host) {
        type(host);
        activity.findViewById(R.id.pingButton).performClick();
        run(0);
    }

    void type(String text) {
        ((TextView) activity.findViewById(R.id.inputDomain)).setText(text);
    }

    String console() {
        return ((TextView) activity.findViewById(R.id.console)).getText().toString();
    }

    String button() {
        return ((TextView) activity.findViewById(R.id.pingButton)).getText().toString();
    }

    ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Override
    protected void after() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (service != null) {
            service.onStartCommand(new Intent(app, PingService.class).setAction("START_NOTIFY_CLOSE"), 0, ++startId);
            service.onDestroy();
        }
        run(0);
    }
}
