/*
 * Writes a registered cache map to the app-private file of the same name on the IntentService
 * worker, then broadcasts SAVED or ERROR together with the file name. The map is looked up under
 * the name it is written to, so only maps registered with AudioCacheService can be saved, and the
 * service puts itself in the foreground while it runs.
 */
package com.nordadex.murotaljuz30;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under FILENAME to that file in the app's files folder.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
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
        String fileName = intent.getStringExtra("com.nordadex.murotaljuz30.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.findCache(fileName);
        // Stays ERROR unless writeTo returns normally; a name with no registered map never touches
        // the file.
        String result = "ERROR";
        if (map != null) {
            try {
                // MODE_PRIVATE replaces whatever the file held before.
                OutputStream out = openFileOutput(fileName, MODE_PRIVATE);
                try {
                    map.writeTo(out);
                    result = "SAVED";
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                // The error is only logged, and the broadcast still goes out as ERROR.
                e.printStackTrace();
            }
        }
        Intent resultIntent = new Intent("com.nordadex.murotaljuz30.AudioCacheSaver.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The name is echoed so receivers can match the result to their request.
        resultIntent.putExtra("com.nordadex.murotaljuz30.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
