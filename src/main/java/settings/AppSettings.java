/*
 * Wraps one SharedPreferences file, named settings, in static getters and setters, so init must
 * run before any call that reads or writes preferences, or preferences is still null. Besides
 * on/off switches with their defaults, it keeps the installed flag, the open count and the last ad
 * time, which together gate ads, and a recent domain list joined by newlines. Writes use apply, so
 * a read right after a write already sees the new value.
 */
package settings;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.solrarex.pingtool.AdManager;

import java.util.ArrayList;
import java.util.Arrays;

import utils.NumberUtils;

/**
 * The app's settings and domain history, kept in SharedPreferences. MainActivity writes them and
 * PingService reads them.
 */
public class AppSettings {
    public static final int START_MODE_FIRST_RUN = 1;
    private static final int START_MODE_INSTALLED = 0;

    private static final String KEY_INSTALLED = "installed";
    private static final String KEY_OPEN_COUNT = "open_count";
    private static final String KEY_LAST_AD_TIME = "last_ad_time";
    private static final String KEY_NOTIFY = "notify_enabled";
    private static final String KEY_BUBBLE = "bubble_enabled";
    private static final String KEY_AUTO_STOP = "auto_stop";
    private static final String KEY_KEEP_SCREEN_ON = "keep_screen_on";
    private static final String KEY_LAST_DOMAIN = "last_domain";
    private static final String KEY_RECENT_DOMAINS = "recent_domains";

    /**
     * At most one full-screen ad in this many seconds.
     */
    private static final long AD_INTERVAL = 300;
    private static final int MAX_RECENT_DOMAINS = 20;
    private static final String[] DEFAULT_DOMAINS = {"google.com", "facebook.com", "8.8.8.8", "1.1.1.1"};

    private static SharedPreferences preferences;

    public static void init(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public static int getStartMode() {
        return preferences.getBoolean(KEY_INSTALLED, false) ? START_MODE_INSTALLED : START_MODE_FIRST_RUN;
    }

    public static void setInstalled() {
        preferences.edit().putBoolean(KEY_INSTALLED, true).apply();
    }

    public static void onAppOpened() {
        preferences.edit().putInt(KEY_OPEN_COUNT, preferences.getInt(KEY_OPEN_COUNT, 0) + 1).apply();
    }

    /**
     * No ad during the first run of the app, and at most one every AD_INTERVAL seconds; a yes
     * starts the next interval.
     */
    public static boolean shouldShowAd(AdManager adManager) {
        long now = NumberUtils.now();
        // An open count under 2 blocks ads. Example with AD_INTERVAL 300: an ad at second 1000
        // blocks further ads until second 1300. With no stored time the gap is now minus 0, so the
        // first check that passes the count test says yes.
        if (adManager == null || preferences.getInt(KEY_OPEN_COUNT, 0) < 2
                || now - preferences.getLong(KEY_LAST_AD_TIME, 0) < AD_INTERVAL) {
            return false;
        }
        // The time is stored only on a yes, so a refusal never pushes the next interval back.
        preferences.edit().putLong(KEY_LAST_AD_TIME, now).apply();
        return true;
    }

    /**
     * Opens this app's page in the store app, or on the store's web site where there is none.
     */
    public static void openReviewPage(Context context) {
        String id = context.getPackageName();
        try {
            // A market: URI goes to an installed store app. Without one, startActivity throws
            // ActivityNotFoundException and the web page is opened instead.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id)));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + id)));
        }
    }

    /**
     * Notify and auto stop default to on, and bubble and keep screen on default to off, until they
     * are first set.
     */
    public static boolean isNotifyEnabled() {
        return preferences.getBoolean(KEY_NOTIFY, true);
    }

    public static void setNotifyEnabled(boolean enabled) {
        preferences.edit().putBoolean(KEY_NOTIFY, enabled).apply();
    }

    public static boolean isBubbleEnabled() {
        return preferences.getBoolean(KEY_BUBBLE, false);
    }

    public static void setBubbleEnabled(boolean enabled) {
        preferences.edit().putBoolean(KEY_BUBBLE, enabled).apply();
    }

    public static boolean isAutoStop() {
        return preferences.getBoolean(KEY_AUTO_STOP, true);
    }

    public static void setAutoStop(boolean enabled) {
        preferences.edit().putBoolean(KEY_AUTO_STOP, enabled).apply();
    }

    public static boolean isKeepScreenOn() {
        return preferences.getBoolean(KEY_KEEP_SCREEN_ON, false);
    }

    public static void setKeepScreenOn(boolean enabled) {
        preferences.edit().putBoolean(KEY_KEEP_SCREEN_ON, enabled).apply();
    }

    /**
     * Stores the domain as the last one and moves it to the end of the recent list, which keeps
     * the newest MAX_RECENT_DOMAINS.
     */
    public static void saveDomain(String domain) {
        ArrayList<String> recent = getRecentDomains();
        // Removing first moves a repeat to the end instead of listing it twice; for example,
        // saving a into [a, b, c] gives [b, c, a].
        recent.remove(domain);
        recent.add(domain);
        // Only one item was added, so at most one is over the limit, and dropping index 0, the
        // oldest, brings the list back to 20.
        if (recent.size() > MAX_RECENT_DOMAINS) {
            recent.remove(0);
        }
        // The last domain and the list go in one edit; getRecentDomains splits the list back on
        // newlines.
        preferences.edit().putString(KEY_LAST_DOMAIN, domain).putString(KEY_RECENT_DOMAINS, String.join("\n", recent)).apply();
    }

    public static String getLastDomain() {
        return preferences.getString(KEY_LAST_DOMAIN, "");
    }

    /**
     * Oldest first.
     */
    public static ArrayList<String> getRecentDomains() {
        String stored = preferences.getString(KEY_RECENT_DOMAINS, "");
        // Splitting an empty string would give one empty item, hence the explicit empty list.
        // Copying into an ArrayList makes the list resizable, which the remove and add in
        // saveDomain need.
        return stored.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(stored.split("\n")));
    }

    public static String[] getDefaultDomains() {
        // The clone keeps callers from changing the shared array.
        return DEFAULT_DOMAINS.clone();
    }

    public static void clearHistory() {
        // Only the recent list is cleared; the last domain stays.
        preferences.edit().remove(KEY_RECENT_DOMAINS).apply();
    }
}
