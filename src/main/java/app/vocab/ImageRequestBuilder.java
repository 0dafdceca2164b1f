package app.vocab;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;

import i2.a_2;

/**
 * Builder subclass whose overrides only narrow return types, so chained calls keep returning
 * ImageRequestBuilder. Each cast holds only if the superclass returns an instance of this class.
 * ImageRequestManager.as is what creates these builders.
 */
public class ImageRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> {
    /**
     * Package-private: instances come from ImageRequestManager.as, not from callers outside
     * app.vocab.
     */
    ImageRequestBuilder(final Glide glide, final RequestManager requestManager, final Class<TranscodeType> transcodeClass, final Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> l0(i2.h_2<TranscodeType> listener) {
        return (ImageRequestBuilder) super.l0(listener);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> b(a_2<?> options) {
        return (ImageRequestBuilder) super.b(options);
    }

    /**
     * The cast relies on the clone being an ImageRequestBuilder as well.
     */
    @Override
    public ImageRequestBuilder<TranscodeType> clone() {
        return (ImageRequestBuilder) super.clone();
    }

    @Override
    public ImageRequestBuilder<TranscodeType> g(Class<?> cls) {
        return (ImageRequestBuilder) super.g(cls);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> h(t1.j_2 strategy) {
        return (ImageRequestBuilder) super.h(strategy);
    }

    /**
     * This is not an override. It gives the inherited i() another name, keeping the narrowed
     * return type.
     */
    public ImageRequestBuilder<TranscodeType> extraOption() {
        return (ImageRequestBuilder) super.i();
    }

    @Override
    public ImageRequestBuilder<TranscodeType> j(a2.m_2 strategy) {
        return (ImageRequestBuilder) super.j(strategy);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> k(int value) {
        return (ImageRequestBuilder) super.k(value);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> z0(i2.h_2<TranscodeType> listener) {
        return (ImageRequestBuilder) super.z0(listener);
    }

    /**
     * The three load overloads keep the transcode type. Only the model source differs: Uri,
     * resource id or string.
     */
    @Override
    public ImageRequestBuilder<TranscodeType> load(Uri uri) {
        return (ImageRequestBuilder) super.load(uri);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> load(Integer num) {
        return (ImageRequestBuilder) super.load(num);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> C0(Object obj) {
        return (ImageRequestBuilder) super.C0(obj);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> load(String str) {
        return (ImageRequestBuilder) super.load(str);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> O() {
        return (ImageRequestBuilder) super.O();
    }

    @Override
    public ImageRequestBuilder<TranscodeType> P() {
        return (ImageRequestBuilder) super.P();
    }

    @Override
    public ImageRequestBuilder<TranscodeType> Q() {
        return (ImageRequestBuilder) super.Q();
    }

    @Override
    public ImageRequestBuilder<TranscodeType> R() {
        return (ImageRequestBuilder) super.R();
    }

    @Override
    public ImageRequestBuilder<TranscodeType> U(int width, int height) {
        return (ImageRequestBuilder) super.U(width, height);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> V(int value) {
        return (ImageRequestBuilder) super.V(value);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> W(Priority priority) {
        return (ImageRequestBuilder) super.W(priority);
    }

    @Override
    public <Y> ImageRequestBuilder<TranscodeType> b0(r1.g_2<Y> option, Y value) {
        return (ImageRequestBuilder) super.b0(option, value);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> c0(r1.f_2 key) {
        return (ImageRequestBuilder) super.c0(key);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> d0(float multiplier) {
        return (ImageRequestBuilder) super.d0(multiplier);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> e0(boolean flag) {
        return (ImageRequestBuilder) super.e0(flag);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> f0(Resources.Theme theme) {
        return (ImageRequestBuilder) super.f0(theme);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> i0(r1.l_2<Bitmap> transformation) {
        return (ImageRequestBuilder) super.i0(transformation);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> k0(boolean flag) {
        return (ImageRequestBuilder) super.k0(flag);
    }
}
