package com.tortetec.model;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;

/**
 * Entry point for Glide requests typed as GlideRequests. Glide builds its request managers with
 * the factory of com.bumptech.glide.GeneratedAppGlideModuleImpl, so the manager it returns is a
 * GlideRequests.
 */
public final class GlideApp {
    private GlideApp() {
    }

    @NonNull
    public static GlideRequests with(@NonNull Context context) {
        return (GlideRequests) Glide.with(context);
    }
}
