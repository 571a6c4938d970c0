/*
 * Configures Glide with a 10 MB disk cache in a "cache" folder under the app's external cache
 * directory, and a memory cache sized from the heap limit read once when the module is built.
 */
package com.quavonex.videocalllivechat.Others;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.engine.cache.ExternalCacheDiskCacheFactory;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.bumptech.glide.module.GlideModule;

public class ArgoGlideModule implements GlideModule {

    private final int DISK_CASH_SIZE = 1024 * 1024 * 10; // 10MB
    private final int maxMemory;
    private final int cacheSize;

    public ArgoGlideModule(){
        // Dividing by 1024 gives kilobytes: a 268435456-byte limit yields 262144, and one eighth
        // of it, 32768, is the value handed to LruResourceCache.
        maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        cacheSize = maxMemory / 8;
    }

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        builder.setDiskCache(new ExternalCacheDiskCacheFactory(context,"cache", DISK_CASH_SIZE ));
        builder.setMemoryCache(new LruResourceCache(cacheSize));
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
