package com.google.android.gms.ads.interstitial;

/**
 * Stand-in for Google Mobile Ads' load callback of a full-screen ad, which no registry here serves.
 */
public abstract class InterstitialAdLoadCallback {
    public abstract void onAdLoaded(InterstitialAd ad);
}
