package com.squareup.picasso;

import android.content.Context;

import java.io.File;

import okhttp3.Cache;

/**
 * Lives in Picasso's package to reach its package-private Utils, so the app's shared OkHttp client
 * gets the same disk cache that Picasso's own OkHttp3Downloader would create.
 */
public final class PicassoUtils {

    private PicassoUtils() {
    }

    /**
     * A cache in Picasso's default cache directory, sized by Picasso's rule for it.
     */
    public static Cache createDefaultCache(Context context) {
        // Utils is reachable only because this class is in com.squareup.picasso; moving it to
        // another package breaks both calls.
        File dir = Utils.createDefaultCacheDir(context);
        return new Cache(dir, Utils.calculateDiskCacheSize(dir));
    }
}
