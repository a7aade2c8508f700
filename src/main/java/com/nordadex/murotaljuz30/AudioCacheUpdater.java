/*
 * Records a finished download in a cache file whether or not that file is loaded. The registered
 * map for AUDIO_CACHE_FILENAME is used when present; otherwise the file is read into a new map,
 * and a missing file gives an empty one. KEY then gets PATH's file name, the downloaded flag and
 * status DOWNLOADED, and the whole map is written back. A SAVED broadcast carries all incoming
 * extras, and ERROR carries only KEY.
 */
package com.nordadex.murotaljuz30;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download in a cache file that is no longer current: KEY is marked downloaded
 * at PATH in AUDIO_CACHE_FILENAME (the registered map, else the file), and the file is saved.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so it must enter the foreground.
        startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.nordadex.murotaljuz30.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.nordadex.murotaljuz30.extra.KEY");
        String path = intent.getStringExtra("com.nordadex.murotaljuz30.extra.PATH");
        Intent resultIntent = new Intent("com.nordadex.murotaljuz30.AudioCacheUpdater.broadcast.SAVED");
        try {
            AudioCacheMap map = AudioCacheService.findCache(fileName);
            if (map == null) {
                // A fresh map has no listeners, so the status change below notifies nobody.
                map = new AudioCacheMap(AudioCacheService.cacheSize(), null);
                try {
                    InputStream in = openFileInput(fileName);
                    try {
                        map.readFrom(in);
                    } finally {
                        in.close();
                    }
                } catch (FileNotFoundException e) {
                    // A cache file never saved starts empty.
                }
            }
            // This must come first, because setFileName creates the item while setDownloaded
            // ignores unknown keys. Only the name is kept, so the map resolves it under its own
            // audio folder.
            map.setFileName(key, new File(path).getName());
            map.setDownloaded(key, true);
            // On a registered map, this notifies that map's statusListener, if it has one.
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            OutputStream out = openFileOutput(fileName, MODE_PRIVATE);
            try {
                map.writeTo(out);
            } finally {
                out.close();
            }
            // Copies KEY, PATH and the cache file name back so receivers can match the update.
            resultIntent.putExtras(intent);
        } catch (IOException e) {
            e.printStackTrace();
            // The action is switched to ERROR, and KEY is the only extra attached.
            resultIntent.setAction("com.nordadex.murotaljuz30.AudioCacheUpdater.broadcast.ERROR");
            resultIntent.putExtra("com.nordadex.murotaljuz30.extra.KEY", key);
        }
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
