/*
 * Wraps one instance of the app's module, made in the constructor, and forwards Glide's setup
 * callbacks for options, component registration and the manifest-parsing choice to it unchanged.
 * Glide is told to exclude no module classes. Its request manager factory builds a GlideRequests
 * for each lifecycle Glide asks about.
 */
package com.bumptech.glide;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.tortetec.model.GlideModule;
import com.tortetec.model.GlideRequests;

import java.util.Collections;
import java.util.Set;

/**
 * The registration Glide looks up by this name (through its Context constructor) in place of the
 * annotation processor's output: it hands Glide the app's com.tortetec.model.GlideModule and a
 * request-manager factory that makes GlideRequests, which GlideApp.with relies on.
 */
@SuppressWarnings("deprecation")
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
    /**
     * The one delegate every override forwards to, so options and registrations come from the same
     * instance.
     */
    private final GlideModule appGlideModule;

    public GeneratedAppGlideModuleImpl(Context context) {
        appGlideModule = new GlideModule();
        // The line is written only when the "Glide" tag is loggable at DEBUG level.
        if (Log.isLoggable("Glide", Log.DEBUG)) {
            Log.d("Glide", "Discovered AppGlideModule from annotation: com.tortetec.model.GlideModule");
        }
    }

    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide,
                                   @NonNull Registry registry) {
        appGlideModule.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return appGlideModule.isManifestParsingEnabled();
    }

    @NonNull
    @Override
    public Set<Class<?>> getExcludedModuleClasses() {
        // An empty set, so no module class is excluded.
        return Collections.emptySet();
    }

    @NonNull
    @Override
    RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
        return new RequestManagerRetriever.RequestManagerFactory() {
            @NonNull
            @Override
            public RequestManager build(@NonNull Glide glide, @NonNull Lifecycle lifecycle,
                                        @NonNull RequestManagerTreeNode treeNode, @NonNull Context context) {
                // A new GlideRequests is made on each call; code that casts the returned
                // RequestManager to GlideRequests depends on this factory.
                return new GlideRequests(glide, lifecycle, treeNode, context);
            }
        };
    }
}
