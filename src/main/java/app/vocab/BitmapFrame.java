/*
 * Holds one bitmap with its index and an enabled flag. After construction only the flag can
 * change, through setEnabled.
 */
package app.vocab;

import android.graphics.Bitmap;

import kotlin.jvm.internal.Intrinsics;

public final class BitmapFrame {
    private int index;

    private Bitmap bitmap;

    private boolean enabled;

    public BitmapFrame(final int index, final Bitmap bitmap, final boolean enabled) {
        // Rejects a null bitmap at once; the thrown exception names the parameter.
        Intrinsics.checkNotNullParameter(bitmap, "bitmap");
        this.index = index;
        this.bitmap = bitmap;
        this.enabled = enabled;
    }

    public final Bitmap getBitmap() {
        return bitmap;
    }

    public final boolean getEnabled() {
        return enabled;
    }

    public final int getIndex() {
        return index;
    }

    public final void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }
}
