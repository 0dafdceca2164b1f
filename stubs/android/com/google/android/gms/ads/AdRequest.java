// Stand-in for Google Mobile Ads (com.google.android.gms.ads.AdRequest); not the real SDK.
// Only the members this app needs.
package com.google.android.gms.ads;

/** A request for an ad. It carries nothing here: the stand-in never fetches an ad. */
public class AdRequest {
    /** The load error code for "the request succeeded but no ad was returned". */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {}

    public static class Builder {
        public Builder() {}

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
