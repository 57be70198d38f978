package com.elnerel.blogapp.util;

import android.content.Context;

import com.elnerel.blogapp.RippleApplication;

import java.io.File;
import java.util.Locale;

/**
 * Everything the app caches lives under its cache directory: the article data (FileDataCache's
 * "data"), Glide's "images" and the WebView's "webview".
 */
public class CacheUtils {

    /**
     * Set when this class is first used, which is after RippleApplication.onCreate.
     */
    public static String webCacheDir = new File(RippleApplication.getContext().getCacheDir(), "webview").getAbsolutePath();

    /**
     * The total size of the cache directory as text: "0B", "512B", "3.4KB", "1.2MB", "1.1GB".
     */
    public static String getCacheSize(Context context) {
        long size = sizeOf(context.getCacheDir());
        if (size < 1024) {
            return size + "B";
        }
        double value = size / 1024.0;
        String[] units = {"KB", "MB", "GB"};
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f%s", value, units[unit]);
    }

    /**
     * Deletes every file under the cache directory. The directories stay, so the caches that own
     * them keep working.
     */
    public static void clearCache(Context context) {
        deleteFiles(context.getCacheDir());
    }

    private static long sizeOf(File file) {
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += sizeOf(child);
            }
        }
        return size;
    }

    private static void deleteFiles(File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    deleteFiles(child);
                } else {
                    child.delete();
                }
            }
        }
    }
}
