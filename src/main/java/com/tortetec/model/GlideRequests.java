/*
 * A RequestManager subclass that hands out GlideRequest builders and returns its own type from its
 * configuration methods, so chains such as load(...).centerCrop() stay typed as GlideRequest.
 * Everything goes through as(), which builds a GlideRequest; the superclass's asBitmap,
 * asDrawable, load and download methods build their requests through as(), so casting their
 * results here holds. setRequestOptions converts any plain RequestOptions to GlideOptions before
 * storing them, so the manager's default options always have that type.
 */
package com.tortetec.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RawRes;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.net.URL;

@SuppressWarnings("ALL")
public class GlideRequests extends RequestManager {

    public GlideRequests(@NonNull Glide glide, @NonNull Lifecycle lifecycle,
                         @NonNull RequestManagerTreeNode treeNode, @NonNull Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    /**
     * Called by the inherited asBitmap, asGif, asDrawable, asFile and load methods, so every
     * request this manager makes is a GlideRequest bound to this manager and its lifecycle.
     */
    @CheckResult
    @SuppressWarnings({"unchecked", "unused"})
    @Override
    @NonNull
    public <ResourceType> com.tortetec.model.GlideRequest<ResourceType> as(
            @NonNull Class<ResourceType> resourceClass) {
        return new com.tortetec.model.GlideRequest<>(glide, this, resourceClass, context);
    }

    /**
     * Merges the options into the current defaults for later requests; setDefaultRequestOptions
     * below replaces them instead.
     */
    @NonNull
    @SuppressWarnings("CheckResult")
    @Override
    public synchronized com.tortetec.model.GlideRequests applyDefaultRequestOptions(
            @NonNull RequestOptions options) {
        return (com.tortetec.model.GlideRequests) super.applyDefaultRequestOptions(options);
    }

    @NonNull
    @SuppressWarnings("CheckResult")
    @Override
    public synchronized com.tortetec.model.GlideRequests setDefaultRequestOptions(
            @NonNull RequestOptions options) {
        return (com.tortetec.model.GlideRequests) super.setDefaultRequestOptions(options);
    }

    /**
     * The listener is called for every request this manager starts, in addition to listeners set
     * on single requests.
     */
    @NonNull
    @Override
    public com.tortetec.model.GlideRequests addDefaultRequestListener(
            RequestListener<Object> requestListener) {
        return (com.tortetec.model.GlideRequests) super.addDefaultRequestListener(requestListener);
    }

    /**
     * asBitmap and asGif decode only to the named type; a GIF model loaded with asBitmap gives its
     * first frame.
     */
    @CheckResult
    @Override
    @NonNull
    public com.tortetec.model.GlideRequest<Bitmap> asBitmap() {
        return (com.tortetec.model.GlideRequest<Bitmap>) super.asBitmap();
    }

    @CheckResult
    @Override
    @NonNull
    public com.tortetec.model.GlideRequest<GifDrawable> asGif() {
        return (com.tortetec.model.GlideRequest<GifDrawable>) super.asGif();
    }

    @CheckResult
    @Override
    @NonNull
    public com.tortetec.model.GlideRequest<Drawable> asDrawable() {
        return (com.tortetec.model.GlideRequest<Drawable>) super.asDrawable();
    }

    /**
     * These load shortcuts are asDrawable().load(model), so each result is a GlideRequest of
     * Drawable.
     */
    @SuppressWarnings("CheckResult")
    @Override
    @NonNull
    public com.tortetec.model.GlideRequest<Drawable> load(@Nullable Bitmap bitmap) {
        return (com.tortetec.model.GlideRequest<Drawable>) super.load(bitmap);
    }

    @SuppressWarnings("CheckResult")
    @Override
    @NonNull
    public com.tortetec.model.GlideRequest<Drawable> load(@Nullable Drawable drawable) {
        return (com.tortetec.model.GlideRequest<Drawable>) super.load(drawable);
    }

    @SuppressWarnings("CheckResult")
    @Override
    @NonNull
    public com.tortetec.model.GlideRequest<Drawable> load(@Nullable String string) {
        return (com.tortetec.model.GlideRequest<Drawable>) super.load(string);
    }

    @SuppressWarnings("CheckResult")
    @Override
    @NonNull
    public com.tortetec.model.GlideRequest<Drawable> load(@Nullable Uri uri) {
        return (com.tortetec.model.GlideRequest<Drawable>) super.load(uri);
    }

    @SuppressWarnings("CheckResult")
    @Override
    @NonNull
    public com.tortetec.model.GlideRequest<Drawable> load(@Nullable File file) {
        return (com.tortetec.model.GlideRequest<Drawable>) super.load(file);
    }

    @SuppressWarnings("CheckResult")
    @Override
    @NonNull
    public com.tortetec.model.GlideRequest<Drawable> load(@RawRes @DrawableRes @Nullable Integer resourceId) {
        return (com.tortetec.model.GlideRequest<Drawable>) super.load(resourceId);
    }

    @SuppressWarnings({"CheckResult", "deprecation"})
    @Deprecated
    @Override
    @NonNull
    public com.tortetec.model.GlideRequest<Drawable> load(@Nullable URL url) {
        return (com.tortetec.model.GlideRequest<Drawable>) super.load(url);
    }

    @SuppressWarnings("CheckResult")
    @Override
    @NonNull
    public com.tortetec.model.GlideRequest<Drawable> load(@Nullable byte[] model) {
        return (com.tortetec.model.GlideRequest<Drawable>) super.load(model);
    }

    @SuppressWarnings("CheckResult")
    @Override
    @NonNull
    public com.tortetec.model.GlideRequest<Drawable> load(@Nullable Object model) {
        return (com.tortetec.model.GlideRequest<Drawable>) super.load(model);
    }

    /**
     * downloadOnly and download return the cached source file rather than a decoded image.
     */
    @CheckResult
    @Override
    @NonNull
    @SuppressWarnings("unused")
    public com.tortetec.model.GlideRequest<File> downloadOnly() {
        return (com.tortetec.model.GlideRequest<File>) super.downloadOnly();
    }

    @CheckResult
    @Override
    @NonNull
    @SuppressWarnings("unused")
    public com.tortetec.model.GlideRequest<File> download(@Nullable Object model) {
        return (com.tortetec.model.GlideRequest<File>) super.download(model);
    }

    @CheckResult
    @Override
    @NonNull
    public com.tortetec.model.GlideRequest<File> asFile() {
        return (com.tortetec.model.GlideRequest<File>) super.asFile();
    }

    /**
     * The superclass constructor and setDefaultRequestOptions route through here, so stored
     * defaults always have GlideOptions' type.
     */
    @SuppressWarnings("CheckResult")
    @Override
    protected void setRequestOptions(@NonNull RequestOptions toSet) {
        if (toSet instanceof com.tortetec.model.GlideOptions) {
            super.setRequestOptions(toSet);
        } else {
            // A plain RequestOptions is copied into a fresh GlideOptions by apply, keeping every
            // setting it carries.
            super.setRequestOptions(new com.tortetec.model.GlideOptions().apply(toSet));
        }
    }
}
