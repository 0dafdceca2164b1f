/*
 * Pairs a name with an image name. Both strings are required non-null and fixed at construction.
 */
package app.vocab;

import kotlin.jvm.internal.Intrinsics;

public final class NamedImage {
    private final String name;

    private final String imageName;

    public NamedImage(final String name, final String imageName) {
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(imageName, "imageName");
        this.name = name;
        this.imageName = imageName;
    }

    public final String getImageName() {
        return imageName;
    }

    public final String getName() {
        return name;
    }
}
