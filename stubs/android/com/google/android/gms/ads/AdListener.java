// Stand-in for Google Mobile Ads (com.google.android.gms.ads.AdListener); not the real SDK.
// Only the members this app needs.
package com.google.android.gms.ads;

/** Receives the outcome of AdView.loadAd. Both methods do nothing unless overridden. */
public abstract class AdListener {
    public void onAdLoaded() {}

    public void onAdFailedToLoad(LoadAdError adError) {}
}
