/*
 * A RequestBuilder subclass that overrides each chainable option and load method so it returns
 * GlideRequest instead of the base builder, letting a call chain keep this type to the end. Each
 * override only calls the superclass and casts the result. The cast holds because Glide's option
 * methods return either this builder or a clone of it, and cloning keeps the runtime class.
 * GlideRequests creates these builders through its as() method, and getDownloadOnlyRequest derives
 * a File-typed one from an existing builder.
 */
package com.tortetec.model;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RawRes;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.TransitionOptions;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;

import java.io.File;
import java.net.URL;

@SuppressWarnings("ALL")
public class GlideRequest<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {
    /**
     * Copies the model and options of an existing builder into a new one with a different result
     * class; getDownloadOnlyRequest uses it to make a File request.
     */
    GlideRequest(Class<TranscodeType> transcodeClass, RequestBuilder<?> other) {
        super(transcodeClass, other);
    }

    /**
     * Used by GlideRequests.as to start a fresh request bound to that manager and the app context.
     */
    GlideRequest(Glide glide, RequestManager requestManager, Class<TranscodeType> transcodeClass,
                 Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    /**
     * Builds a File-typed copy of this request and layers Glide's download-only options over the
     * copied settings.
     */
    @SuppressWarnings("unused")
    @CheckResult
    @NonNull
    @Override
    protected com.tortetec.model.GlideRequest<File> getDownloadOnlyRequest() {
        return new com.tortetec.model.GlideRequest<>(File.class, this).apply(DOWNLOAD_ONLY_OPTIONS);
    }

    /**
     * Glide rejects values outside 0 to 1; for example 0.5 loads at half the target view's size.
     */
    @CheckResult
    @Override
    @NonNull
    public com.tortetec.model.GlideRequest<TranscodeType> sizeMultiplier(float value) {
        return (com.tortetec.model.GlideRequest<TranscodeType>) super.sizeMultiplier(value);
    }

    /**
     * With true, this load uses Glide's unlimited pool instead of the one-thread source executor
     * set up in GlideModule, so it does not wait behind other source loads.
     */
    @CheckResult
    @Override
    @NonNull
    public com.tortetec.model.GlideRequest<TranscodeType> useUnlimitedSourceGeneratorsPool(boolean flag) {
        return (com.tortetec.model.GlideRequest<TranscodeType>) super.useUnlimitedSourceGeneratorsPool(flag);
    }

    @CheckResult
    @Override
    @NonNull
    public com.tortetec.model.GlideRequest<TranscodeType> useAnimationPool(boolean flag) {
        return (com.tortetec.model.GlideRequest<TranscodeType>) super.useAnimationPool(flag);
    }

    /**
     * With true, a resource missing from the memory and disk caches makes the load fail instead of
     * being fetched.
     */
    @CheckResult
    @Override
    @NonNull
    public com.tortetec.model.GlideRequest<TranscodeType> onlyRetrieveFromCache(boolean flag) {
        return (com.tortetec.model.GlideRequest<TranscodeType>) super.onlyRetrieveFromCache(flag);
    }

    @CheckResult
    @Override
    @NonNull
    public com.tortetec.model.GlideRequest<TranscodeType> diskCacheStrategy(DiskCacheStrategy strategy) {
        return (com.tortetec.model.GlideRequest<TranscodeType>) super.diskCacheStrategy(strategy);
    }

    @CheckResult
    @Override
    @NonNull
    public com.tortetec.model.GlideRequest<TranscodeType> priority(Priority priority) {
        return (com.tortetec.model.GlideRequest<TranscodeType>) super.priority(priority);
    }

    /**
     * The Drawable and resource-id overloads share one placeholder setting, so the later call of
     * the two wins.
     */
    @CheckResult
    @Override
    @NonNull
    public com.tortetec.model.GlideRequest<TranscodeType> placeholder(Drawable drawable) {
        return (com.tortetec.model.GlideRequest<TranscodeType>) super.placeholder(drawable);
    }

    @CheckResult
    @Override
    @NonNull
    public com.tortetec.model.GlideRequest<TranscodeType> placeholder(int resourceId) {
        return (com.tortetec.model.GlideRequest<TranscodeType>) super.placeholder(resourceId);
    }

    /**
     * The fallback is shown when the model passed to load is null, in place of the error image.
     */
    @CheckResult
    @Override
    @NonNull
    public com.tortetec.model.GlideRequest<TranscodeType> fallback(Drawable drawable) {
        return (com.tortetec.model.GlideRequest<TranscodeType>) super.fallback(drawable);
    }

    @CheckResult
    @Override
    @NonNull
    public com.tortetec.model.GlideRequest<TranscodeType> fallback(int resourceId) {
        return (com.tortetec.model.GlideRequest<TranscodeType>) super.fallback(resourceId);
    }

    /**
     * The error image is shown after a load fails; error(RequestBuilder) further down runs a whole
     * second request instead.
     */
    @CheckResult
    @Override
    @NonNull
    public com.tortetec.model.GlideRequest<TranscodeType> error(Drawable drawable) {
        return (com.tortetec.model.GlideRequest<TranscodeType>) super.error(drawable);
    }

    @CheckResult
    @Override
    @NonNull
    public com.tortetec.model.GlideRequest<TranscodeType> error(int resourceId) {
        return (com.tortetec.model.GlideRequest<TranscodeType>) super.error(resourceId);
    }

    @CheckResult
    @Override
    @NonNull
    public com.tortetec.model.GlideRequest<TranscodeType> theme(Resources.Theme theme) {
        return (com.tortetec.model.GlideRequest<TranscodeType>) super.theme(theme);
    }

    /**
     * With true, the result is neither read from nor written to the memory cache; the disk cache
     * is still governed by diskCacheStrategy.
     */
    @CheckResult
    @Override
    @NonNull
    public com.tortetec.model.GlideRequest<TranscodeType> skipMemoryCache(boolean skip) {
        return (com.tortetec.model.GlideRequest<TranscodeType>) super.skipMemoryCache(skip);
    }

    @CheckResult
    @Override
    @NonNull
    public com.tortetec.model.GlideRequest<TranscodeType> override(int width, int height) {
        return (com.tortetec.model.GlideRequest<TranscodeType>) super.override(width, height);
    }

    /**
     * Square shortcut: override(200) equals override(200, 200).
     */
    @CheckResult
    @Override
    @NonNull
    public com.tortetec.model.GlideRequest<TranscodeType> override(int size) {
        return (com.tortetec.model.GlideRequest<TranscodeType>) super.override(size);
    }

    /**
     * The key is mixed into the cache key, so a new key makes Glide ignore entries cached under
     * the old one.
     */
    @CheckResult
    @Override
    @NonNull
    public com.tortetec.model.GlideRequest<TranscodeType> signature(Key key) {
        return (com.tortetec.model.GlideRequest<TranscodeType>) super.signature(key);
    }

    /**
     * Sets a per-request Glide option; the value type must match the option's type parameter.
     */
    @CheckResult
    @Override
    @NonNull
    public <Y> com.tortetec.model.GlideRequest<TranscodeType> set(@NonNull Option<Y> option, @NonNull Y value) {
        return (com.tortetec.model.GlideRequest<TranscodeType>) super.set(option, value);
    }

    /**
     * Limits decoding to resources of the given class.
     */
    @CheckResult
    @Override
    @NonNull
    public com.tortetec.model.GlideRequest<TranscodeType> decode(@NonNull Class<?> clazz) {
        return (com.tortetec.model.GlideRequest<TranscodeType>) super.decode(clazz);
    }

    @CheckResult
    @Override
    @NonNull
    public com.tortetec.model.GlideRequest<TranscodeType> encodeFormat(Bitmap.CompressFormat format) {
        return (com.tortetec.model.GlideRequest<TranscodeType>) super.encodeFormat(format);
    }

    @CheckResult
    @Override
    @NonNull
    public com.tortetec.model.GlideRequest<TranscodeType> encodeQuality(int quality) {
        return (com.tortetec.model.GlideRequest<TranscodeType>) super.encodeQuality(quality);
    }

    /**
     * For video models, the value is the target frame time in microseconds.
     */
    @CheckResult
    @Override
    @NonNull
    public com.tortetec.model.GlideRequest<TranscodeType> frame(long value) {
        return (com.tortetec.model.GlideRequest<TranscodeType>) super.frame(value);
    }

    /**
     * PREFER_RGB_565, for example, uses 2 bytes per pixel instead of 4, halving bitmap memory.
     */
    @CheckResult
    @Override
    @NonNull
    public com.tortetec.model.GlideRequest<TranscodeType> format(@NonNull DecodeFormat format) {
        return (com.tortetec.model.GlideRequest<TranscodeType>) super.format(format);
    }

    /**
     * Keeps bitmaps out of the hardware config so their pixels stay readable in software.
     */
    @CheckResult
    @Override
    @NonNull
    public com.tortetec.model.GlideRequest<TranscodeType> disallowHardwareConfig() {
        return (com.tortetec.model.GlideRequest<TranscodeType>) super.disallowHardwareConfig();
    }

    @CheckResult
    @Override
    @NonNull
    public com.tortetec.model.GlideRequest<TranscodeType> downsample(DownsampleStrategy strategy) {
        return (com.tortetec.model.GlideRequest<TranscodeType>) super.downsample(strategy);
    }

    /**
     * Glide reads this value as a network timeout in milliseconds.
     */
    @CheckResult
    @Override
    @NonNull
    public com.tortetec.model.GlideRequest<TranscodeType> timeout(int value) {
        return (com.tortetec.model.GlideRequest<TranscodeType>) super.timeout(value);
    }

    /**
     * The optional forms skip resource types with no matching transformation; the plain forms
     * throw for them.
     */
    @CheckResult
    @Override
    @NonNull
    public com.tortetec.model.GlideRequest<TranscodeType> optionalCenterCrop() {
        return (com.tortetec.model.GlideRequest<TranscodeType>) super.optionalCenterCrop();
    }

    @CheckResult
    @Override
    @NonNull
    public com.tortetec.model.GlideRequest<TranscodeType> centerCrop() {
        return (com.tortetec.model.GlideRequest<TranscodeType>) super.centerCrop();
    }

    @CheckResult
    @Override
    @NonNull
    public com.tortetec.model.GlideRequest<TranscodeType> optionalFitCenter() {
        return (com.tortetec.model.GlideRequest<TranscodeType>) super.optionalFitCenter();
    }

    @CheckResult
    @Override
    @NonNull
    public com.tortetec.model.GlideRequest<TranscodeType> fitCenter() {
        return (com.tortetec.model.GlideRequest<TranscodeType>) super.fitCenter();
    }

    @CheckResult
    @Override
    @NonNull
    public com.tortetec.model.GlideRequest<TranscodeType> optionalCenterInside() {
        return (com.tortetec.model.GlideRequest<TranscodeType>) super.optionalCenterInside();
    }

    @CheckResult
    @Override
    @NonNull
    public com.tortetec.model.GlideRequest<TranscodeType> centerInside() {
        return (com.tortetec.model.GlideRequest<TranscodeType>) super.centerInside();
    }

    /**
     * Crops to a circle after center-cropping to a square.
     */
    @CheckResult
    @Override
    @NonNull
    public com.tortetec.model.GlideRequest<TranscodeType> optionalCircleCrop() {
        return (com.tortetec.model.GlideRequest<TranscodeType>) super.optionalCircleCrop();
    }

    @CheckResult
    @Override
    @NonNull
    public com.tortetec.model.GlideRequest<TranscodeType> circleCrop() {
        return (com.tortetec.model.GlideRequest<TranscodeType>) super.circleCrop();
    }

    @CheckResult
    @Override
    @NonNull
    public com.tortetec.model.GlideRequest<TranscodeType> transform(@NonNull Transformation<Bitmap> transformation) {
        return (com.tortetec.model.GlideRequest<TranscodeType>) super.transform(transformation);
    }

    /**
     * Several transformations are applied in the given order, one after another.
     */
    @CheckResult
    @Override
    @NonNull
    public com.tortetec.model.GlideRequest<TranscodeType> transform(@NonNull Transformation<Bitmap>... transformations) {
        return (com.tortetec.model.GlideRequest<TranscodeType>) super.transform(transformations);
    }

    @CheckResult
    @Override
    @Deprecated
    @NonNull
    public com.tortetec.model.GlideRequest<TranscodeType> transforms(@NonNull Transformation<Bitmap>... transformations) {
        return (com.tortetec.model.GlideRequest<TranscodeType>) super.transforms(transformations);
    }

    @CheckResult
    @Override
    @NonNull
    public com.tortetec.model.GlideRequest<TranscodeType> optionalTransform(@NonNull Transformation<Bitmap> transformation) {
        return (com.tortetec.model.GlideRequest<TranscodeType>) super.optionalTransform(transformation);
    }

    /**
     * Binds a transformation to one resource class; the optional form skips other classes instead
     * of failing.
     */
    @CheckResult
    @Override
    @NonNull
    public <Y> com.tortetec.model.GlideRequest<TranscodeType> optionalTransform(@NonNull Class<Y> clazz,
                                                                           @NonNull Transformation<Y> transformation) {
        return (com.tortetec.model.GlideRequest<TranscodeType>) super.optionalTransform(clazz, transformation);
    }

    @CheckResult
    @Override
    @NonNull
    public <Y> com.tortetec.model.GlideRequest<TranscodeType> transform(@NonNull Class<Y> clazz,
                                                                   @NonNull Transformation<Y> transformation) {
        return (com.tortetec.model.GlideRequest<TranscodeType>) super.transform(clazz, transformation);
    }

    /**
     * Removes every transformation set so far on this builder.
     */
    @CheckResult
    @Override
    @NonNull
    public com.tortetec.model.GlideRequest<TranscodeType> dontTransform() {
        return (com.tortetec.model.GlideRequest<TranscodeType>) super.dontTransform();
    }

    @CheckResult
    @Override
    @NonNull
    public com.tortetec.model.GlideRequest<TranscodeType> dontAnimate() {
        return (com.tortetec.model.GlideRequest<TranscodeType>) super.dontAnimate();
    }

    /**
     * Merges the given options over this builder's options; settings in the argument win where
     * both set a value.
     */
    @CheckResult
    @Override
    @NonNull
    public com.tortetec.model.GlideRequest<TranscodeType> apply(@NonNull BaseRequestOptions<?> options) {
        return (com.tortetec.model.GlideRequest<TranscodeType>) super.apply(options);
    }

    @CheckResult
    @Override
    @NonNull
    public com.tortetec.model.GlideRequest<TranscodeType> transition(
            @NonNull TransitionOptions<?, ? super TranscodeType> transitionOptions) {
        return (com.tortetec.model.GlideRequest<TranscodeType>) super.transition(transitionOptions);
    }

    /**
     * Replaces any listeners already set, while addListener below appends to them.
     */
    @CheckResult
    @Override
    @NonNull
    public com.tortetec.model.GlideRequest<TranscodeType> listener(
            @Nullable RequestListener<TranscodeType> listener) {
        return (com.tortetec.model.GlideRequest<TranscodeType>) super.listener(listener);
    }

    @CheckResult
    @Override
    @NonNull
    public com.tortetec.model.GlideRequest<TranscodeType> addListener(
            @Nullable RequestListener<TranscodeType> listener) {
        return (com.tortetec.model.GlideRequest<TranscodeType>) super.addListener(listener);
    }

    /**
     * If this request fails, the given builder runs as its error request.
     */
    @CheckResult
    @Override
    @NonNull
    public com.tortetec.model.GlideRequest<TranscodeType> error(
            @Nullable RequestBuilder<TranscodeType> builder) {
        return (com.tortetec.model.GlideRequest<TranscodeType>) super.error(builder);
    }

    /**
     * The thumbnail request runs in parallel, and its result shows until the main result arrives.
     */
    @CheckResult
    @Override
    @NonNull
    public com.tortetec.model.GlideRequest<TranscodeType> thumbnail(@Nullable RequestBuilder<TranscodeType> builder) {
        return (com.tortetec.model.GlideRequest<TranscodeType>) super.thumbnail(builder);
    }

    @CheckResult
    @SafeVarargs
    @Override
    @NonNull
    public final com.tortetec.model.GlideRequest<TranscodeType> thumbnail(
            @Nullable RequestBuilder<TranscodeType>... builders) {
        return (com.tortetec.model.GlideRequest<TranscodeType>) super.thumbnail(builders);
    }

    /**
     * Loads the same model at the given size fraction, which must lie between 0 and 1, as a
     * thumbnail.
     */
    @CheckResult
    @Override
    @NonNull
    public com.tortetec.model.GlideRequest<TranscodeType> thumbnail(float sizeMultiplier) {
        return (com.tortetec.model.GlideRequest<TranscodeType>) super.thumbnail(sizeMultiplier);
    }

    /**
     * Load methods set the model on this builder itself, so the result is not checked; the caller
     * then calls into() or submit().
     */
    @SuppressWarnings("CheckResult")
    @Override
    @NonNull
    public com.tortetec.model.GlideRequest<TranscodeType> load(@Nullable Object model) {
        return (com.tortetec.model.GlideRequest<TranscodeType>) super.load(model);
    }

    /**
     * Glide stores an in-memory Bitmap or Drawable model with the disk cache strategy set to none.
     */
    @SuppressWarnings("CheckResult")
    @Override
    @NonNull
    public com.tortetec.model.GlideRequest<TranscodeType> load(@Nullable Bitmap bitmap) {
        return (com.tortetec.model.GlideRequest<TranscodeType>) super.load(bitmap);
    }

    @SuppressWarnings("CheckResult")
    @Override
    @NonNull
    public com.tortetec.model.GlideRequest<TranscodeType> load(@Nullable Drawable drawable) {
        return (com.tortetec.model.GlideRequest<TranscodeType>) super.load(drawable);
    }

    @SuppressWarnings("CheckResult")
    @Override
    @NonNull
    public com.tortetec.model.GlideRequest<TranscodeType> load(@Nullable String string) {
        return (com.tortetec.model.GlideRequest<TranscodeType>) super.load(string);
    }

    @SuppressWarnings("CheckResult")
    @Override
    @NonNull
    public com.tortetec.model.GlideRequest<TranscodeType> load(@Nullable Uri uri) {
        return (com.tortetec.model.GlideRequest<TranscodeType>) super.load(uri);
    }

    @SuppressWarnings("CheckResult")
    @Override
    @NonNull
    public com.tortetec.model.GlideRequest<TranscodeType> load(@Nullable File file) {
        return (com.tortetec.model.GlideRequest<TranscodeType>) super.load(file);
    }

    /**
     * A resource id model is cache-keyed together with the app's resource configuration, so a
     * configuration change does not reuse stale results.
     */
    @SuppressWarnings("CheckResult")
    @Override
    @NonNull
    public com.tortetec.model.GlideRequest<TranscodeType> load(@RawRes @DrawableRes @Nullable Integer resourceId) {
        return (com.tortetec.model.GlideRequest<TranscodeType>) super.load(resourceId);
    }

    @SuppressWarnings({"deprecation", "CheckResult"})
    @Deprecated
    @Override
    @NonNull
    public com.tortetec.model.GlideRequest<TranscodeType> load(@Nullable URL url) {
        return (com.tortetec.model.GlideRequest<TranscodeType>) super.load(url);
    }

    /**
     * Byte-array models skip the disk cache and the memory cache unless the caller has set those
     * options explicitly.
     */
    @SuppressWarnings("CheckResult")
    @Override
    @NonNull
    public com.tortetec.model.GlideRequest<TranscodeType> load(@Nullable byte[] model) {
        return (com.tortetec.model.GlideRequest<TranscodeType>) super.load(model);
    }

    /**
     * The copy keeps this runtime class, so later changes to the copy leave this builder
     * untouched.
     */
    @SuppressWarnings("CheckResult")
    @Override
    @NonNull
    public com.tortetec.model.GlideRequest<TranscodeType> clone() {
        return (com.tortetec.model.GlideRequest<TranscodeType>) super.clone();
    }
}
