package com.solrarex.pingtool;

import android.app.Application;

import settings.AppSettings;

import utils.AppUtils;

public class MyApplication extends Application {
    public static AdManager adManager;

    /**
     * The service is started here so that it is registered on EventBus before MainActivity posts
     * its first EVENT_APP_PING_RUNNING.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        AppSettings.init(this);
        adManager = new AdManager(this);
        AppUtils.startPingService(this);
    }
}
