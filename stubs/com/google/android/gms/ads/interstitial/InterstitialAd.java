package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;

/**
 * Stand-in for Google Mobile Ads' full-screen ad, which no registry here serves: no ad network is
 * reached; loading always succeeds, and the ad is a full-screen grey page reading "Ad" that a tap
 * closes.
 */
public class InterstitialAd {

    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
        callback.onAdLoaded(new InterstitialAd());
    }

    public void show(Activity activity) {
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        TextView page = new TextView(activity);
        page.setText("Ad");
        page.setGravity(Gravity.CENTER);
        page.setBackgroundColor(Color.LTGRAY);
        page.setTextColor(Color.BLACK);
        page.setOnClickListener(view -> dialog.dismiss());
        dialog.setContentView(page);
        dialog.show();
    }
}
