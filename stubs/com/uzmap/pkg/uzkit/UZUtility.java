// Stand-in of the engine's path and file helpers: widget://, fs:// and cache:// paths as the engine resolves them.
package com.uzmap.pkg.uzkit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class UZUtility {

    private static final String ASSET = "file:///android_asset/";

    static Context appContext;

    public static String makeRealPath(String path, UZWidgetInfo widgetInfo) {
        if (path == null) {
            return null;
        }
        if (path.startsWith("widget://")) {
            return ASSET + "widget/" + path.substring("widget://".length());
        }
        if (path.startsWith("fs://")) {
            return new File(widgetInfo.context.getFilesDir(), path.substring("fs://".length())).getPath();
        }
        if (path.startsWith("cache://")) {
            String rest = path.substring("cache://".length());
            File cache = widgetInfo.context.getCacheDir();
            return rest.isEmpty() ? cache.getPath() : new File(cache, rest).getPath();
        }
        return path;
    }

    public static InputStream guessInputStream(String path) {
        try {
            if (path.startsWith(ASSET)) {
                return appContext.getAssets().open(path.substring(ASSET.length()));
            }
            File file = new File(path.startsWith("file://") ? path.substring("file://".length()) : path);
            return file.isFile() ? new FileInputStream(file) : null;
        } catch (IOException e) {
            return null;
        }
    }

    public static Bitmap getLocalImage(String path) {
        InputStream in = path == null ? null : guessInputStream(path);
        if (in == null) {
            return null;
        }
        try {
            return BitmapFactory.decodeStream(in);
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }
}
