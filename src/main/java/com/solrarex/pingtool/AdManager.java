/*
 * Holds at most one loaded full-screen ad. The constructor starts a load, and the load callback
 * stores the ad. showAd shows that ad once, drops it and starts the next load. A call made before
 * any load has finished does nothing.
 */
package com.solrarex.pingtool;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

/**
 * Keeps one full-screen ad loaded, and loads the next once it has been shown.
 */
public class AdManager {
    private static final String AD_UNIT_ID = "ca-app-pub-3940256099942544/1033173712";

    private final Context context;
    /**
     * Null until a load succeeds, and null again right after each show, so one loaded ad is shown
     * at most once.
     */
    private InterstitialAd loadedAd;

    public AdManager(Context context) {
        this.context = context;
        loadAd();
    }

    private void loadAd() {
        InterstitialAd.load(context, AD_UNIT_ID, new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd ad) {
                loadedAd = ad;
            }
        });
    }

    public void showAd(Activity activity) {
        if (loadedAd == null) {
            return;
        }
        loadedAd.show(activity);
        loadedAd = null;
        loadAd();
    }
}
