/*
 * Replaces Glide's RequestManager so every builder it hands out is an ImageRequestBuilder and its
 * stored default options are ImageRequestOptions. The load helpers and the as* methods cast
 * superclass results to these types. Those casts hold only if the superclass builds its builders
 * through the as override.
 */
package app.vocab;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;

import com.bumptech.glide.request.RequestOptions;

public class ImageRequestManager extends RequestManager {
    public ImageRequestManager(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @Override
    protected void setRequestOptions(RequestOptions options) {
        if (options instanceof ImageRequestOptions) {
            super.setRequestOptions(options);
        } else {
            super.setRequestOptions(new ImageRequestOptions().apply(options));
        }
    }

    @Override
    public ImageRequestBuilder<Bitmap> asBitmap() {
        return (ImageRequestBuilder) super.asBitmap();
    }

    @Override
    public ImageRequestBuilder<Drawable> asDrawable() {
        return (ImageRequestBuilder) super.asDrawable();
    }

    /**
     * Casting the superclass result gives callers the ImageRequestBuilder return type without a
     * further cast. loadResourceId and loadFromString do the same for their argument types.
     */
    public ImageRequestBuilder<Drawable> loadUri(Uri uri) {
        return (ImageRequestBuilder) super.load(uri);
    }

    public ImageRequestBuilder<Drawable> loadResourceId(Integer num) {
        return (ImageRequestBuilder) super.load(num);
    }

    public ImageRequestBuilder<Drawable> loadFromString(String str) {
        return (ImageRequestBuilder) super.load(str);
    }

    @Override
    public <ResourceType> ImageRequestBuilder<ResourceType> as(Class<ResourceType> cls) {
        return new ImageRequestBuilder<>(glide, this, cls, context);
    }
}
