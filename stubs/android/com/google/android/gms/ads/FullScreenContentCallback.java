// Stand-in for Google Mobile Ads (com.google.android.gms.ads.FullScreenContentCallback); not the
// real SDK. Only the members this app needs. Never called here, since no full-screen ad loads.
package com.google.android.gms.ads;

/** Receives the events of a shown full-screen ad. Every method does nothing unless overridden. */
public abstract class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {}

    public void onAdFailedToShowFullScreenContent(AdError adError) {}

    public void onAdShowedFullScreenContent() {}
}
