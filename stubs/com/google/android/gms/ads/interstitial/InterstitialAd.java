// Stand-in for the ad service (Google Mobile Ads): every load succeeds with an ad that shows nothing.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;

public class InterstitialAd {

    private final String adUnitId;

    private InterstitialAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** Hands the callback a stand-in ad at once. */
    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
        callback.onAdLoaded(new InterstitialAd(adUnitId));
    }

    /** Shows nothing; logs that an interstitial would be shown. */
    public void show(Activity activity) {
        Log.i("InterstitialAd", "An interstitial of " + adUnitId + " would be shown over " + activity.getClass().getSimpleName());
    }
}
