/*
 * Lists what a bound caller can do with the audio cache: read an item's state, file name and path,
 * set its status, priority and downloaded flag, and start or delete downloads.
 */
package com.beltenor.roro;

import android.app.PendingIntent;

import com.beltenor.roro.CacheItem.Status;

/**
 * What bound callers of the audio cache can ask of it.
 */
public interface CacheController {
    /**
     * AudioCacheMap calls this after each status it sets, outside its lock.
     */
    interface StatusListener {
        void onStatusChanged(String fromUrl, Status status);
    }

    boolean isTracked(String url);

    boolean isCached(String url);

    CacheItem getItem(String url);

    String getFileName(String url);

    String getFilePath(String url);

    String getCacheDirectory();

    void setItemStatus(String url, Status status);

    void setItemPriority(String url, int priority);

    void setItemPriorityStatus(String url, int priority, Status status);

    void setItemFlag(String url, boolean flag);

    boolean startDownload(String fromUrl, boolean overwrite, boolean autoplay,
                          PendingIntent pendingIntent);

    boolean delete(String fromUrl);
}
