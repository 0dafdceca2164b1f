package app.vocab;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;

public final class RequestManagers {
    /**
     * Retrieves an overridden {@link ImageRequestManager} from a {@link Context}.
     *
     * @param context the context
     */
    public static ImageRequestManager getManagerFromContext(Context context) {
        // The cast holds only if Glide is set up to build ImageRequestManager instances; otherwise
        // it throws ClassCastException.
        return (ImageRequestManager) Glide.with(context);
    }

    /**
     * Retrieves an overridden {@link ImageRequestManager} from a {@link FragmentActivity}.
     *
     * @param activity the activity
     */
    public static ImageRequestManager getManagerFromFragment(final FragmentActivity activity) {
        // The cast has the same requirement as the context version.
        return (ImageRequestManager) Glide.with(activity);
    }

    /**
     * Retrieves an overridden {@link ImageRequestManager} from an {@link Activity}.
     *
     * @param activity the activity
     */
    public static ImageRequestManager getManagerFromActivity(final Activity activity) {
        return (ImageRequestManager) Glide.with(activity);
    }

    /**
     * Retrieves an overridden {@link ImageRequestManager} from a {@link Context}; the same as
     * {@link #getManagerFromContext(Context)}.
     *
     * @param context the context
     */
    public static ImageRequestManager with(final Context context) {
        return getManagerFromContext(context);
    }
}
