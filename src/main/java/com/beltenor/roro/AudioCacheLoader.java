/*
 * Loads one audio cache file on the IntentService worker thread. It takes the map already
 * registered under the filename, or a new map of default size, and adds the saved entries that map
 * lacks. It registers the map unless the task was destroyed meanwhile. It answers with LOADED,
 * FILE_NOT_FOUND, ERROR or CANCELLED.
 */
package com.beltenor.roro;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file into the map registered under its name, registering one when none is.
 */
public class AudioCacheLoader extends AudioCacheTask {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.beltenor.roro.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        if (cache == null) {
            // A new map has no delete listener, so items pushed out during the load lose their
            // files unreported.
            cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        }
        String action;
        try {
            cache.load(this, filename);
            if (!cancelled) {
                AudioCacheService.registerCache(filename, cache);
            }
            action = "com.beltenor.roro.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException ex) {
            action = "com.beltenor.roro.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException ex) {
            ex.printStackTrace();
            action = "com.beltenor.roro.AudioCacheLoader.broadcast.ERROR";
        }
        reply(action, "com.beltenor.roro.AudioCacheLoader.broadcast.CANCELLED", intent);
    }
}
