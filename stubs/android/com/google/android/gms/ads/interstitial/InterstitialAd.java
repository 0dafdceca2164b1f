// Stand-in for Google Mobile Ads (com.google.android.gms.ads.interstitial.InterstitialAd); not the
// real SDK. Only the members this app needs. No interstitial ever loads: load() always reports
// no fill, posted on the main looper, so callers go on without an ad.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

/** A full-screen ad. Abstract, as in the real SDK; this stand-in never creates one. */
public abstract class InterstitialAd {
    /** Reports onAdFailedToLoad (code AdRequest.ERROR_CODE_NO_FILL) on the main looper. */
    public static void load(Context context, String adUnitId, AdRequest adRequest,
                            InterstitialAdLoadCallback loadCallback) {
        new Handler(Looper.getMainLooper()).post(() -> loadCallback.onAdFailedToLoad(
                new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill.", "com.google.android.gms.ads", null)));
    }

    public abstract FullScreenContentCallback getFullScreenContentCallback();

    public abstract void setFullScreenContentCallback(FullScreenContentCallback callback);

    public abstract void show(Activity activity);
}
