/*
 * Narrows the return type of Glide's fluent RequestBuilder methods to ImageRequestBuilder, so a
 * chain started from ImageRequestManager keeps that type to the end. Every override here only
 * delegates to the superclass and casts the result; it stores and changes no option itself. The
 * casts rely on the superclass handing back this builder, or a copy with the same runtime class.
 */
package app.vocab;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;

public class ImageRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> {
    /**
     * Package-private. ImageRequestManager.as creates these builders, passing itself as the
     * request manager and the requested resource class.
     */
    ImageRequestBuilder(final Glide glide, final RequestManager requestManager, final Class<TranscodeType> transcodeClass, final Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    /**
     * Adds a listener to any already set. listener below replaces them instead.
     */
    @Override
    public ImageRequestBuilder<TranscodeType> addListener(RequestListener<TranscodeType> listener) {
        return (ImageRequestBuilder) super.addListener(listener);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> apply(BaseRequestOptions<?> options) {
        return (ImageRequestBuilder) super.apply(options);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> clone() {
        return (ImageRequestBuilder) super.clone();
    }

    @Override
    public ImageRequestBuilder<TranscodeType> decode(Class<?> cls) {
        return (ImageRequestBuilder) super.decode(cls);
    }

    /**
     * Option setters like this one only record the setting on the builder. Nothing loads until the
     * request is started through the superclass.
     */
    @Override
    public ImageRequestBuilder<TranscodeType> diskCacheStrategy(DiskCacheStrategy strategy) {
        return (ImageRequestBuilder) super.diskCacheStrategy(strategy);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> dontAnimate() {
        return (ImageRequestBuilder) super.dontAnimate();
    }

    @Override
    public ImageRequestBuilder<TranscodeType> downsample(DownsampleStrategy strategy) {
        return (ImageRequestBuilder) super.downsample(strategy);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> error(int value) {
        return (ImageRequestBuilder) super.error(value);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> listener(RequestListener<TranscodeType> listener) {
        return (ImageRequestBuilder) super.listener(listener);
    }

    /**
     * The four load overloads are picked at compile time by argument type. Uri, Integer resource
     * id, String and any other Object each go to the matching superclass load, so a caller's
     * choice of type decides which source handling Glide uses.
     */
    @Override
    public ImageRequestBuilder<TranscodeType> load(Uri uri) {
        return (ImageRequestBuilder) super.load(uri);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> load(Integer num) {
        return (ImageRequestBuilder) super.load(num);
    }

    /**
     * Catch-all for sources without a typed overload. A Uri or String passed as Object still binds
     * here, not to the typed versions.
     */
    @Override
    public ImageRequestBuilder<TranscodeType> load(Object obj) {
        return (ImageRequestBuilder) super.load(obj);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> load(String str) {
        return (ImageRequestBuilder) super.load(str);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> optionalCenterCrop() {
        return (ImageRequestBuilder) super.optionalCenterCrop();
    }

    @Override
    public ImageRequestBuilder<TranscodeType> optionalCenterInside() {
        return (ImageRequestBuilder) super.optionalCenterInside();
    }

    @Override
    public ImageRequestBuilder<TranscodeType> optionalCircleCrop() {
        return (ImageRequestBuilder) super.optionalCircleCrop();
    }

    @Override
    public ImageRequestBuilder<TranscodeType> optionalFitCenter() {
        return (ImageRequestBuilder) super.optionalFitCenter();
    }

    /**
     * Fixes the requested width and height for this load instead of taking them from the target.
     */
    @Override
    public ImageRequestBuilder<TranscodeType> override(int width, int height) {
        return (ImageRequestBuilder) super.override(width, height);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> placeholder(int value) {
        return (ImageRequestBuilder) super.placeholder(value);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> priority(Priority priority) {
        return (ImageRequestBuilder) super.priority(priority);
    }

    /**
     * The type parameter Y ties the value to the option's declared type, so a mismatched pair
     * fails to compile.
     */
    @Override
    public <Y> ImageRequestBuilder<TranscodeType> set(Option<Y> option, Y value) {
        return (ImageRequestBuilder) super.set(option, value);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> signature(Key key) {
        return (ImageRequestBuilder) super.signature(key);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> sizeMultiplier(float multiplier) {
        return (ImageRequestBuilder) super.sizeMultiplier(multiplier);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> skipMemoryCache(boolean flag) {
        return (ImageRequestBuilder) super.skipMemoryCache(flag);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> theme(Resources.Theme theme) {
        return (ImageRequestBuilder) super.theme(theme);
    }

    /**
     * Accepts only Bitmap transformations, matching the Bitmap-typed overload of the superclass.
     */
    @Override
    public ImageRequestBuilder<TranscodeType> transform(Transformation<Bitmap> transformation) {
        return (ImageRequestBuilder) super.transform(transformation);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> useUnlimitedSourceGeneratorsPool(boolean flag) {
        return (ImageRequestBuilder) super.useUnlimitedSourceGeneratorsPool(flag);
    }
}
