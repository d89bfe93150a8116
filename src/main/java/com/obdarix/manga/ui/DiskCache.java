/*
 * Picks one cache directory when constructed and maps each URL to a file inside it. External cache
 * storage is used when it is mounted and available, otherwise the internal cache directory;
 * whichever is chosen is created if missing. clear deletes each entry directly inside that
 * directory.
 */
package com.obdarix.manga.ui;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class DiskCache {

    final Long maxAgeMillis = (1000L * 60 * 60 * 24);
    private File cacheDir;

    public DiskCache(Context context) {
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            // Try to use external storage
            cacheDir = context.getExternalCacheDir();
        } else {
            cacheDir = context.getCacheDir();
        }

        // Try to use internal storage if external isn't available
        if (cacheDir == null) {
            cacheDir = context.getCacheDir();
        }

        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
    }

    public File fileFor(String urlString) {
        // The file name is the decimal String.hashCode of the URL, so it can begin with a minus
        // sign.
        String hashCode = String.valueOf(urlString.hashCode());
        
        return new File(cacheDir, hashCode);
    }

    public void clear() {
        File[] files = cacheDir.listFiles();
        if (files == null) return;

        for(File file : files) {
            file.delete();
        }
    }
}
