// Stand-in for Google Mobile Ads (com.google.android.gms.ads.LoadAdError); not the real SDK.
// Only the members this app needs.
package com.google.android.gms.ads;

/** The error reported when an ad fails to load. This stand-in only ever reports "no fill". */
public class LoadAdError extends AdError {
    public LoadAdError(int code, String message, String domain, AdError cause) {
        super(code, message, domain, cause);
    }
}
