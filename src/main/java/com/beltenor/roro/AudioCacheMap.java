/*
 * Keeps per-URL cache items in an access-ordered LinkedHashMap. Once the map holds more than
 * maxSize items it evicts the least recently used one and deletes that item's downloaded file.
 * Reads and writes go through methods synchronized on the map object, and status changes are
 * reported to statusListener after the lock is released. load and save use the same binary layout,
 * so a saved map loads back with its statuses, priorities, flags and paths.
 */
package com.beltenor.roro;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import com.beltenor.roro.CacheItem.Status;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache's items by URL. It holds at most maxSize items: past that the least recently
 * used one is pushed out and its downloaded file deleted. The loader, saver and updater write it
 * to and read it from an app-private file.
 */
public class AudioCacheMap {
    /**
     * With maxSize 0 every insert is evicted again at once, so EMPTY never keeps an entry.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public interface DeleteListener {
        void onDelete(String fromUrl, String toPath, boolean success);
    }

    volatile CacheController.StatusListener statusListener;
    volatile DeleteListener deleteListener;
    /**
     * Access order means get refreshes an entry's recency, while containsKey and iteration do not.
     */
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int maxSize, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Called after every insert, and only the single eldest entry goes: with maxSize
                // 2, adding a third URL drops the one used least recently.
                if (size() <= maxSize) {
                    return false;
                }
                CacheItem item = eldest.getValue();
                File file = new File(item.path);
                // The file is deleted and reported only for an item marked downloaded whose file
                // still exists, but the entry is dropped either way. This runs inside the caller's
                // lock.
                if (item.downloaded && file.exists()) {
                    boolean success = file.delete();
                    DeleteListener listener = AudioCacheMap.this.deleteListener;
                    if (listener != null) {
                        listener.onDelete(eldest.getKey(), item.path, success);
                    }
                }
                return true;
            }
        };
    }

    /**
     * Callers hold the lock. An unknown URL gets a new READY item, and adding it may push out the
     * eldest entry.
     */
    private CacheItem track(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = CacheItem.empty();
            items.put(url, item);
        }
        return item;
    }

    /**
     * Runs after the map's lock is released, so the listener is called without that lock held.
     */
    private void notifyStatus(String url, Status status) {
        CacheController.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(url, status);
        }
    }

    synchronized boolean isTracked(String url) {
        return items.containsKey(url);
    }

    synchronized boolean isCached(String url) {
        CacheItem item = items.get(url);
        return item != null && item.downloaded;
    }

    /**
     * Returns the stored item itself rather than a copy, or for an unknown URL a fresh empty item
     * that is not added to the map.
     */
    synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        return item != null ? item : CacheItem.empty();
    }

    String getFileName(String url) {
        return new File(getFilePath(url)).getName();
    }

    synchronized String getFilePath(String url) {
        CacheItem item = items.get(url);
        return item != null ? item.path : "";
    }

    String getDirectory() {
        // Only names the AudioCache folder in the public Music directory; nothing here creates
        // that folder.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                "AudioCache").getAbsolutePath();
    }

    String getDownloadPath(String url) {
        return new File(getDirectory(), URLUtil.guessFileName(url, null, null)).getAbsolutePath();
    }

    synchronized void setDownloadPath(String url, String path) {
        track(url).path = path;
    }

    void setStatus(String url, Status status) {
        synchronized (this) {
            track(url).status = status;
        }
        notifyStatus(url, status);
    }

    synchronized void setPriority(String url, int priority) {
        track(url).priority = priority;
    }

    void setPriorityStatus(String url, int priority, Status status) {
        synchronized (this) {
            CacheItem item = track(url);
            item.priority = priority;
            item.status = status;
        }
        notifyStatus(url, status);
    }

    synchronized void setFlag(String url, boolean flag) {
        track(url).downloaded = flag;
    }

    /**
     * Adds the entries of the other map that this one lacks.
     */
    void mergeFrom(AudioCacheMap other) {
        // The other map is copied under its own lock and this map is filled under its own, so the
        // two locks are never held together. Items are shared, not copied, and this map's entries
        // win on a clash.
        List<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                items.putIfAbsent(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Adds the entries saved in the app-private file that this map lacks. A missing file throws
     * FileNotFoundException, content that cannot be read IOException.
     */
    final void load(Context context, String filename) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(
                context.openFileInput(filename)))) {
            // After a leading count, each entry holds its URL, status name, priority, downloaded
            // flag and path. A count of zero or less reads nothing. A truncated file throws
            // EOFException midway and keeps the entries read so far.
            for (int count = in.readInt(); count > 0; --count) {
                String url = in.readUTF();
                String status = in.readUTF();
                CacheItem item = CacheItem.empty();
                try {
                    item.status = Status.valueOf(status);
                } catch (IllegalArgumentException ex) {
                    throw new IOException("Unknown status " + status, ex);
                }
                item.priority = in.readInt();
                item.downloaded = in.readBoolean();
                item.path = in.readUTF();
                synchronized (this) {
                    items.putIfAbsent(url, item);
                }
            }
        }
    }

    final synchronized void save(Context context, String filename) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            // Entries are written least recently used first, so loading them into an empty map
            // rebuilds the same recency order.
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.status.name());
                out.writeInt(item.priority);
                out.writeBoolean(item.downloaded);
                out.writeUTF(item.path);
            }
        }
    }
}
