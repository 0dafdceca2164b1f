// Stand-in for Google Mobile Ads (com.google.android.gms.ads.AdError); not the real SDK.
// Only the members this app needs.
package com.google.android.gms.ads;

/** An error from loading or showing an ad: a code, a message and the domain it comes from. */
public class AdError {
    private final int code;
    private final String message;
    private final String domain;
    private final AdError cause;

    public AdError(int code, String message, String domain) {
        this(code, message, domain, null);
    }

    public AdError(int code, String message, String domain, AdError cause) {
        this.code = code;
        this.message = message;
        this.domain = domain;
        this.cause = cause;
    }

    public int getCode() { return code; }

    public String getMessage() { return message; }

    public String getDomain() { return domain; }

    /** The underlying error, or null. */
    public AdError getCause() { return cause; }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{code=" + code + ", message=" + message + ", domain=" + domain + "}";
    }
}
