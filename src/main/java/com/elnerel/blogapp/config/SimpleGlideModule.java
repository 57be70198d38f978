/*
 * Configures Glide at startup: bitmaps decode as full ARGB_8888, and the disk cache lives in the
 * app's internal cache directory under "images". No extra components are registered.
 */
package com.elnerel.blogapp.config;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;
import com.bumptech.glide.module.GlideModule;

public class SimpleGlideModule implements GlideModule {
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
        // The cap is 250 * 1024 * 1024 = 262,144,000 bytes.
        builder.setDiskCache(new InternalCacheDiskCacheFactory(context, "images",  250 * 1024 * 1024));
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
