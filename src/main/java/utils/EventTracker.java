/*
 * Sends named events to Firebase Analytics, getting its instance from the given context on every
 * call. logEventWithValue attaches one string parameter under the key value.
 */
package utils;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Hands the app's events to the analytics service.
 */
public class EventTracker {

    public static void logEvent(Context context, String eventName) {
        FirebaseAnalytics.getInstance(context).logEvent(eventName, null);
    }

    public static void logEventWithValue(Context context, String eventName, String value) {
        Bundle params = new Bundle();
        params.putString("value", value);
        FirebaseAnalytics.getInstance(context).logEvent(eventName, params);
    }
}
