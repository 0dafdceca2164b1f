package app.vocab;

import android.content.Context;

import androidx.fragment.app.e_2;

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
     * Retrieves an overridden {@link ImageRequestManager} from a {@link e_2}.
     *
     * @param fragment the fragment
     */
    public static ImageRequestManager getManagerFromFragment(final e_2 fragment) {
        // The cast has the same requirement as the context version.
        return (ImageRequestManager) Glide.with(fragment);
    }
}
