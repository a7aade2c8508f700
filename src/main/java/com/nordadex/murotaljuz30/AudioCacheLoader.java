/*
 * Reads a saved cache file on the IntentService worker into a fresh map sized by
 * AudioCacheService.cacheSize(), then registers that map under the file name. It then broadcasts
 * LOADED, FILE_NOT_FOUND or ERROR. The broadcast always goes out and echoes the file name and the
 * MERGE_AND_DELETE flag, so the receiver decides what to do with the registered map.
 */
package com.nordadex.murotaljuz30;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME into a new map and registers it with AudioCacheService.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.nordadex.murotaljuz30.extra.FILENAME");
        String result = "LOADED";
        try {
            // No delete listener is given, so items evicted while reading have their files deleted
            // without any report.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.cacheSize(), null);
            InputStream in = openFileInput(fileName);
            try {
                map.readFrom(in);
            } finally {
                in.close();
            }
            // Registered only after a complete read, so a file that fails to parse leaves no map
            // registered under its name.
            AudioCacheService.registerCache(fileName, map);
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent resultIntent = new Intent("com.nordadex.murotaljuz30.AudioCacheLoader.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.nordadex.murotaljuz30.extra.FILENAME", fileName);
        resultIntent.putExtra("com.nordadex.murotaljuz30.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.nordadex.murotaljuz30.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
