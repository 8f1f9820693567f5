/*
 * Configures Glide app-wide: loads from source data share one worker thread, so they run one at a
 * time, and Glide logs at verbose level.
 */
package com.tortetec.model;

import android.content.Context;
import android.util.Log;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.engine.executor.GlideExecutor;
import com.bumptech.glide.module.AppGlideModule;

public class GlideModule extends AppGlideModule {

    private static final String DEFAULT_SOURCE_EXECUTOR_NAME = "source";

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        super.applyOptions(context, builder);
        // 单线程加载源数据
        builder.setSourceExecutor(GlideExecutor.newSourceExecutor(1,
                DEFAULT_SOURCE_EXECUTOR_NAME, GlideExecutor.UncaughtThrowableStrategy.DEFAULT));

        builder.setLogLevel(Log.VERBOSE);
    }
}
