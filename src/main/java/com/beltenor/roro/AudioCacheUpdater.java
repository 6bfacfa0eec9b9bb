/*
 * Marks a URL as downloaded to a given path in the cache file named by the request, then writes
 * that file back. It runs as a foreground IntentService task. It uses the map registered under
 * that name, changing it in place, or else loads a fresh map from the file. It broadcasts SAVED,
 * ERROR or CANCELLED.
 */
package com.beltenor.roro;

import android.content.Intent;

import com.beltenor.roro.CacheItem.Status;

import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one, and saves that file.
 */
public class AudioCacheUpdater extends AudioCacheTask {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground();
        String filename = intent.getStringExtra("com.beltenor.roro.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.beltenor.roro.extra.KEY");
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String action;
        try {
            // A missing file throws FileNotFoundException, which is an IOException, so that case
            // ends as ERROR.
            if (cache == null) {
                cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                cache.load(this, filename);
            }
            cache.setFlag(key, true);
            cache.setDownloadPath(key, intent.getStringExtra("com.beltenor.roro.extra.PATH"));
            cache.setStatus(key, Status.DOWNLOADED);
            cache.save(this, filename);
            action = "com.beltenor.roro.AudioCacheUpdater.broadcast.SAVED";
        } catch (IOException ex) {
            ex.printStackTrace();
            action = "com.beltenor.roro.AudioCacheUpdater.broadcast.ERROR";
        }
        reply(action, "com.beltenor.roro.AudioCacheUpdater.broadcast.CANCELLED", intent);
    }
}
