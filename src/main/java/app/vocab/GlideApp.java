package app.vocab;

import android.app.Activity;

/** Entry point in the style of Glide's generated GlideApp: Glide.with(activity) as an ImageRequestManager. */
public final class GlideApp {
    private GlideApp() {
    }

    public static ImageRequestManager with(Activity activity) {
        return RequestManagers.getManagerFromActivity(activity);
    }
}
