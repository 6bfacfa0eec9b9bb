/*
 * Saves the map registered under a filename on the IntentService worker, running in the
 * foreground, and broadcasts SAVED, or ERROR, or CANCELLED if the task was destroyed.
 */
package com.beltenor.roro;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map registered under a cache filename to the app-private file of that name.
 */
public class AudioCacheSaver extends AudioCacheTask {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground();
        String filename = intent.getStringExtra("com.beltenor.roro.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        // ERROR is the default, so it covers both a name with no registered map and a failed
        // write.
        String action = "com.beltenor.roro.AudioCacheSaver.broadcast.ERROR";
        if (cache != null) {
            try {
                cache.save(this, filename);
                action = "com.beltenor.roro.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        reply(action, "com.beltenor.roro.AudioCacheSaver.broadcast.CANCELLED", intent);
    }
}
