/*
 * Mirrors the app's asset tree into the cache folder by walking it depth-first and streaming each
 * file to the same relative path.
 */
package cn.renvinex.cordova.plugins.xpgdevice;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AssertsUtils {

    /** Copies every file under the app's assets into its cache folder, keeping the folders. */
    public static void copyAllAssertToCacheFolder(Context context) throws IOException {
        for (String name : context.getAssets().list("")) {
            copy(context.getAssets(), name, context.getCacheDir());
        }
    }

    private static void copy(AssetManager assets, String path, File cacheFolder) throws IOException {
        // A path with entries is treated as a folder and recursed into; an empty listing means a
        // file. For example "www/index.html" lands at cacheDir/www/index.html.
        String[] names = assets.list(path);
        if (names.length > 0) {
            for (String name : names) {
                copy(assets, path + "/" + name, cacheFolder);
            }
            return;
        }
        Log.d("Renvinex-AssertsUtils", "copy : " + path);
        File file = new File(cacheFolder, path);
        // Creates the intermediate folders the nested path needs. An existing file is overwritten,
        // since FileOutputStream truncates it.
        file.getParentFile().mkdirs();
        try (InputStream in = assets.open(path); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream, which ends the loop. The try closes both
            // streams even if a read throws.
            for (int read; (read = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, read);
            }
        }
    }
}
