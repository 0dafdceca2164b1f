package app.vocab;

import a2.m_2;

import android.content.res.Resources;
import android.graphics.Bitmap;

import com.bumptech.glide.Priority;

import i2.a_2;
import i2.i_2;

/**
 * Narrows the return type of each chainable option so chained calls keep the ImageRequestOptions
 * type. Each cast requires the superclass call to return an instance of this class, or it throws
 * ClassCastException.
 */
public final class ImageRequestOptions extends i_2 {
    @Override
    public ImageRequestOptions R() {
        return (ImageRequestOptions) super.R();
    }

    @Override
    public ImageRequestOptions U(int width, int height) {
        return (ImageRequestOptions) super.U(width, height);
    }

    @Override
    public ImageRequestOptions V(int value) {
        return (ImageRequestOptions) super.V(value);
    }

    @Override
    public ImageRequestOptions W(Priority priority) {
        return (ImageRequestOptions) super.W(priority);
    }

    @Override
    public <Y> ImageRequestOptions b0(r1.g_2<Y> option, Y value) {
        return (ImageRequestOptions) super.b0(option, value);
    }

    @Override
    public ImageRequestOptions c0(r1.f_2 key) {
        return (ImageRequestOptions) super.c0(key);
    }

    @Override
    public ImageRequestOptions d0(float multiplier) {
        return (ImageRequestOptions) super.d0(multiplier);
    }

    @Override
    public ImageRequestOptions e0(boolean flag) {
        return (ImageRequestOptions) super.e0(flag);
    }

    @Override
    public ImageRequestOptions f0(Resources.Theme theme) {
        return (ImageRequestOptions) super.f0(theme);
    }

    @Override
    public ImageRequestOptions i0(r1.l_2<Bitmap> transformation) {
        return (ImageRequestOptions) super.i0(transformation);
    }

    @Override
    public ImageRequestOptions k0(boolean flag) {
        return (ImageRequestOptions) super.k0(flag);
    }

    /**
     * ImageRequestManager calls this on a fresh instance to turn options of another type into this
     * one.
     */
    @Override
    public ImageRequestOptions b(a_2<?> options) {
        return (ImageRequestOptions) super.b(options);
    }

    @Override
    public ImageRequestOptions d() {
        return (ImageRequestOptions) super.d();
    }

    @Override
    public ImageRequestOptions e() {
        return (ImageRequestOptions) super.e();
    }

    /**
     * The cast holds only if the clone is itself an ImageRequestOptions.
     */
    @Override
    public ImageRequestOptions clone() {
        return (ImageRequestOptions) super.clone();
    }

    @Override
    public ImageRequestOptions g(Class<?> cls) {
        return (ImageRequestOptions) super.g(cls);
    }

    @Override
    public ImageRequestOptions h(t1.j_2 strategy) {
        return (ImageRequestOptions) super.h(strategy);
    }

    @Override
    public ImageRequestOptions j(m_2 strategy) {
        return (ImageRequestOptions) super.j(strategy);
    }

    @Override
    public ImageRequestOptions k(int value) {
        return (ImageRequestOptions) super.k(value);
    }

    @Override
    public ImageRequestOptions O() {
        return (ImageRequestOptions) super.O();
    }

    @Override
    public ImageRequestOptions P() {
        return (ImageRequestOptions) super.P();
    }

    @Override
    public ImageRequestOptions Q() {
        return (ImageRequestOptions) super.Q();
    }
}
