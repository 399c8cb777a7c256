package com.jalrerix.shiavoice.utils;

import android.content.Context;

import java.io.File;

/**
 * Downloaded images under the app's cache folder, one file a URL.
 */
public class FileCache {

    private File cacheDir;

    public FileCache(Context context) {
        cacheDir = new File(context.getCacheDir(), "images");
        cacheDir.mkdirs();
    }

    public File getFile(String url) {
        return new File(cacheDir, String.valueOf(url.hashCode()));
    }
}
