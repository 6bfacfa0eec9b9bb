/*
 * Runs as an Android service that keeps one in-memory audio cache map current, starts helper
 * services to download audio, load, save and update cache files, and relays their results as local
 * broadcasts. Bound clients call it through CacheController, and started clients send actions
 * through onStartCommand. startDownload marks an item QUEUED, launches FileDownloader, puts the
 * service in the foreground and counts the download. Four receivers registered in onCreate handle
 * the helper broadcasts: they update item status, send AudioCache broadcasts, and when the active
 * count reaches zero they save the cache if it changed and leave the foreground. The fields
 * savingFilename, loadingFilename and queuedFilename track which save and which load are in
 * flight, and which load runs once a save ends.
 */
package com.beltenor.roro;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.beltenor.roro.CacheItem.Status;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each CacheController query or mutation is passed on to currentCache. Because onDestroy sets
 * currentCache to null, every delegate has a fallback: false, an empty string or
 * CacheItem.empty(), or for setters nothing at all.
 */
public class AudioCacheService extends Service implements CacheController {
    /**
     * Used as the name of the private SharedPreferences file that markNotFound writes to.
     */
    private static final String AUDIO_CACHE_SERVICE = "AudioCacheService";
    private static final String FILE_DOWNLOADER_BROADCAST_ERROR = "com.beltenor.roro.FileDownloader.broadcast.ERROR";
    private static final String FILE_DOWNLOADER_BROADCAST_PROGRESS = "com.beltenor.roro.FileDownloader.broadcast.PROGRESS";
    /**
     * Capacity passed to every AudioCacheMap this service creates; getDefaultCacheSize returns the
     * same value.
     */
    private static final int MAX_CACHE_SIZE = 1024;
    /**
     * Static registry of cache maps keyed by cache filename, so a map outlives any one service
     * instance. It is created lazily by registerCache, which means getCache returns null until the
     * first registration.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * Number of downloads holding the service in the foreground: startForegroundNotification adds
     * one, and each finished, cancelled or failed pending download takes one away. It is clamped
     * at zero, and reaching zero saves the cache and stops the foreground. Example: two downloads
     * start, giving 2; the first DOWNLOADED gives 1 and the service stays in the foreground; the
     * second gives 0.
     */
    private int activeDownloads;
    /**
     * Turns the map's delete result into a DELETED broadcast, or into an ERROR broadcast whose
     * localized message names the path.
     */
    private AudioCacheMap.DeleteListener cacheListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDelete(String fromUrl, String toPath, boolean success) {
            if (success) {
                broadcastDeleted(fromUrl, toPath);
            } else {
                broadcastErrorMessage(fromUrl,
                        getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };
    /**
     * Name of the cache file that currentCache belongs to; it stays empty until loadCache runs.
     * Receivers compare the AUDIO_CACHE_FILENAME extra of a broadcast with it to decide whether
     * the event belongs to the current cache.
     */
    String currentFilename = "";
    /**
     * onCreate replaces this map if it is null or AudioCacheMap.EMPTY, and attaches statusCallback
     * to it.
     */
    AudioCacheMap currentCache = new AudioCacheMap(MAX_CACHE_SIZE, cacheListener);
    /**
     * Assigned in onCreate; every broadcast helper and receiver registration depends on it being
     * set first.
     */
    LocalBroadcastManager localBroadcastManager;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * When not empty, this file is loaded as soon as a save in progress reports SAVED, CANCELLED
     * or ERROR. startLoad clears it once that file's load starts.
     */
    private String queuedFilename = "";
    private StatusListener externalListener;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Set on every item status change and on every load; it is compared with lastSaveTime to
     * decide whether a save is needed.
     */
    private long lastChangeTime;
    /**
     * Set only when the saver reports SAVED for the file in savingFilename.
     */
    private long lastSaveTime;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URLs whose download was started here or was reported as DOWNLOADING. It is created lazily
     * and set back to null whenever it empties, so isPending treats null and empty the same way.
     */
    private Set<String> pendingDownloads;
    /**
     * Filename of the save in flight. startSaver ignores a second request for the same name until
     * a saver broadcast for that name clears this back to an empty string.
     */
    private String savingFilename;
    /**
     * Filename of the load in flight. startLoad ignores a repeat request for the same name, and
     * loader broadcasts are acted on only when their filename matches this value.
     */
    private String loadingFilename;
    /**
     * Records the change time, so that hasChangedSinceSave becomes true. It then broadcasts
     * STATUS_CHANGE carrying the status enum name and the URL, and passes the event on to
     * externalListener if one is set.
     */
    private StatusListener statusCallback = new StatusListener() {
        @Override
        public final void onStatusChanged(String fromUrl, Status status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.beltenor.roro.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.beltenor.roro.extra.STATUS", status.name());
            intent.putExtra("com.beltenor.roro.extra.FILE", fromUrl);
            localBroadcastManager.sendBroadcast(intent);
            if (externalListener != null) {
                externalListener.onStatusChanged(fromUrl, status);
            }
        }
    };

    static int getDefaultCacheSize() {
        return MAX_CACHE_SIZE;
    }

    /**
     * Stores true under the key "notfound_" plus the filename, so "a.cache" gives
     * "notfound_a.cache". A null or empty filename writes nothing. apply() commits the value to
     * disk asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && !filename.isEmpty()) {
            SharedPreferences prefs = context.getSharedPreferences(AUDIO_CACHE_SERVICE, Context
                    .MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * A null map removes the entry for that filename, and a null or empty filename is ignored. The
     * registry is created here on first use.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (cache != null) {
                caches.put(filename, cache);
            } else {
                caches.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything has been registered, or when no map
     * is registered under that name.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length() > 0 &&
                caches != null) {
            return caches.get(filename);
        }
        return null;
    }

    /**
     * Every call counts one more active download. Each call posts under the same notification id,
     * so several downloads share a single foreground notification.
     */
    private void startForegroundNotification(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Nothing happens for an empty name, a null map, or a name already being saved. The intent
     * carries only the filename, so the map is first registered in the static registry under that
     * name, where getCache can find it. ContextCompat.startForegroundService uses
     * startForegroundService on Android O and later, and startService before that.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && !filename.isEmpty() &&
                cache != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, cache);
            intent.putExtra("com.beltenor.roro.extra.FILENAME", filename);
            savingFilename = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * loadingFilename is set before the loader starts, so a second request for the same file is
     * dropped until a loader broadcast clears it.
     */
    final void startLoad(String filename) {
        if (filename != null && !filename.isEmpty() && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.beltenor.roro.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    /**
     * Starts a save of the current file only when a status change or load happened after the last
     * confirmed save.
     */
    private void saveCurrentCache() {
        if (hasChangedSinceSave()) {
            startSaver(currentFilename, currentCache);
        }
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.beltenor.roro.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.beltenor.roro.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with an empty FILE extra and no message, for failures that are not tied to one
     * item.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.beltenor.roro.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.beltenor.roro.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * key is the item URL, or an empty string, and message is the text passed along to listeners.
     */
    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.beltenor.roro.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.beltenor.roro.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.beltenor.roro.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.beltenor.roro.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.beltenor.roro.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUrl, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.beltenor.roro.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.beltenor.roro.extra.FROM_URI", fromUrl);
        intent.putExtra("com.beltenor.roro.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUrl, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.beltenor.roro.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.beltenor.roro.extra.FROM_URI", fromUrl);
        intent.putExtra("com.beltenor.roro.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUrl, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.beltenor.roro.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.beltenor.roro.extra.FROM_URI", fromUrl);
        intent.putExtra("com.beltenor.roro.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Both timestamps start at 0, so a fresh service with no changes reports false. Example: a
     * change at 5000 after a save at 4000 gives true; a SAVED arriving at 6000 makes it false
     * again until the next change.
     */
    private boolean hasChangedSinceSave() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Built once and reused; callers change only the content text and progress. The channel id
     * "audio_cache" matches the channel that onCreate creates on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    @Override
    public final boolean isTracked(String url) {
        if (currentCache != null) {
            return currentCache.isTracked(url);
        }
        return false;
    }

    @Override
    public final boolean isCached(String url) {
        if (currentCache != null) {
            return currentCache.isCached(url);
        }
        return false;
    }

    /**
     * Returns CacheItem.empty() rather than null when no cache is attached.
     */
    @Override
    public final CacheItem getItem(String url) {
        if (currentCache != null) {
            return currentCache.getItem(url);
        }
        return CacheItem.empty();
    }

    @Override
    public final String getFileName(String url) {
        if (currentCache != null) {
            return currentCache.getFileName(url);
        }
        return "";
    }

    @Override
    public final String getFilePath(String url) {
        if (currentCache != null) {
            return currentCache.getFilePath(url);
        }
        return "";
    }

    @Override
    public final String getCacheDirectory() {
        if (currentCache != null) {
            return currentCache.getDirectory();
        }
        return "";
    }

    /**
     * This setter and the setters after it do nothing while currentCache is null.
     */
    @Override
    public final void setItemStatus(String url, Status status) {
        if (currentCache != null) {
            currentCache.setStatus(url, status);
        }
    }

    @Override
    public final void setItemPriority(String url, int priority) {
        if (currentCache != null) {
            currentCache.setPriority(url, priority);
        }
    }

    @Override
    public final void setItemPriorityStatus(String url, int priority, Status status) {
        if (currentCache != null) {
            currentCache.setPriorityStatus(url, priority, status);
        }
    }

    @Override
    public final void setItemFlag(String url, boolean flag) {
        if (currentCache != null) {
            currentCache.setFlag(url, flag);
        }
    }

    /**
     * The set keeps each URL once, so a repeated DOWNLOADING broadcast adds no duplicate.
     */
    private void addPendingDownload(String url) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(url);
    }

    /**
     * If no map is registered under filename, this starts a new empty map, registers it and asks
     * AudioCacheLoader to fill it. When the loader reports LOADED for the current file, its
     * receiver calls this method again; that call finds the registered map and, if it is a
     * different object from currentCache and mergeCurrent is true, merges the current entries into
     * it. Both paths reattach this service's listeners.
     */
    final void loadCache(String filename, boolean mergeCurrent) {
        AudioCacheMap cache = getCache(filename);
        if (cache == null) {
            currentCache = new AudioCacheMap(MAX_CACHE_SIZE, cacheListener);
            currentCache.statusListener = statusCallback;
            registerCache(filename, currentCache);
            startLoad(filename);
        } else {
            cache.deleteListener = cacheListener;
            cache.statusListener = statusCallback;
            if (mergeCurrent) {
                if (currentCache != null && cache != currentCache) {
                    cache.mergeFrom(currentCache);
                }
            }
            currentCache = cache;
        }
        // Set on both paths, so downloads started from now on name this file as their
        // AUDIO_CACHE_FILENAME.
        currentFilename = filename;
    }

    final void saveCache(String filename) {
        startSaver(filename, currentCache);
    }

    /**
     * Returns true when the URL is already pending, when it is cached and its file exists, or when
     * a download starts. Returns false when there is no cache, the URL is empty, or there is no
     * network connection.
     */
    @Override
    public final boolean startDownload(String fromUrl, boolean overwrite, boolean autoplay,
                                 PendingIntent pendingIntent) {
        // Checked first, so that a repeated request starts no second download and does not count
        // the same URL twice in activeDownloads.
        if (isPending(fromUrl)) {
            return true;
        }
        if (currentCache != null) {
            if (fromUrl != null && fromUrl.length() > 0) {
                // When overwrite is true this check is skipped. When the map lists the URL as
                // cached but its file is gone, the code falls through and downloads it again.
                if (!overwrite) {
                    if (currentCache.isCached(fromUrl)) {
                        String path = currentCache.getFilePath(fromUrl);
                        File file = new File(path);
                        if (file.exists()) {
                            currentCache.setStatus(fromUrl, Status.READY);
                            broadcastAlreadyInCache(fromUrl, path);
                            return true;
                        }
                    }
                }
                if (NetworkChecker.isConnected()) {
                    // The status is set before the downloader starts, so status listeners see
                    // QUEUED before any DOWNLOADING broadcast.
                    currentCache.setStatus(fromUrl, Status.QUEUED);
                    File dir = new File(currentCache.getDirectory());
                    // mkdirs() returns false when the directory already exists; the result is not
                    // used.
                    dir.mkdirs();
                    String path = currentCache.getDownloadPath(fromUrl);
                    // The computed download path is stored in the map before TO_PATH is read back
                    // from it through getFilePath.
                    currentCache.setDownloadPath(fromUrl, path);
                    Intent startIntent = new Intent(this, FileDownloader.class);
                    startIntent.putExtra("com.beltenor.roro.extra.FROM_URI",
                            fromUrl);
                    startIntent.putExtra("com.beltenor.roro.extra.TO_PATH",
                            currentCache.getFilePath(fromUrl));
                    startIntent.putExtra("com.beltenor.roro.extra.ACCEPT_HEADER",
                            "audio/*");
                    startIntent.putExtra("com.beltenor.roro.extra.AUTOPLAY",
                            autoplay);
                    // FileDownloaderReceiver reads this extra to tell whether the finished
                    // download belongs to the cache that is current at that time.
                    startIntent.putExtra("com.beltenor.roro.extra.AUDIO_CACHE_FILENAME",
                            currentFilename);
                    startIntent.putExtra("com.beltenor.roro.extra.TIMESTAMP", System.currentTimeMillis());
                    if (pendingIntent != null) {
                        startIntent.putExtra("com.beltenor.roro.extra.AUTOPLAY_INTENT",
                                pendingIntent);
                    }
                    startIntent.putExtra("com.beltenor.roro.extra.OVERWRITE", overwrite);
                    // The downloader receives text/html as a MIME type it must not accept.
                    ArrayList<String> excludedTypes = new ArrayList<>();
                    excludedTypes.add("text/html");
                    startIntent.putStringArrayListExtra(
                            "com.beltenor.roro.extra.UNACCEPTABLE_MIME_TYPES",
                            excludedTypes);
                    startService(startIntent);
                    // The notification starts without text; progress broadcasts fill in the file
                    // name later.
                    Notification notification = getNotificationBuilder().setContentText("").build();
                    startForegroundNotification(notification);
                    addPendingDownload(fromUrl);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * false for a null URL and while no download is pending.
     */
    final boolean isPending(String url) {
        return pendingDownloads != null && url != null && pendingDownloads.contains(url);
    }

    /**
     * Downloads without overwrite, autoplay or a callback intent, so an already cached file with
     * an existing path is reported as ALREADY_IN_CACHE.
     */
    public final boolean download(String url) {
        return startDownload(url, false, false, null);
    }

    /**
     * Returns false when there is no cache, the URL is empty, there is no network connection, or
     * the URL is not cached. Otherwise it returns true at once, and the outcome arrives later as a
     * DELETED or ERROR broadcast.
     */
    @Override
    public final boolean delete(String fromUrl) {
        if (currentCache != null && fromUrl != null && fromUrl.length() > 0 &&
                NetworkChecker.isConnected()) {
            if (currentCache.isCached(fromUrl)) {
                String path = currentCache.getFilePath(fromUrl);
                if (path != null && path.length() > 0) {
                    File f = new File(path);
                    if (f.exists()) {
                        // The file is deleted on the FileDeleteTask, which reports back through
                        // onDeleteComplete. On success the item's flag is cleared and its status
                        // reset to READY before DELETED is broadcast.
                        FileDeleteTask task = new FileDeleteTask(
                                new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public void onDeleteComplete(boolean success) {
                                        if (success) {
                                            currentCache.setFlag(fromUrl, false);
                                            currentCache.setStatus(fromUrl, Status.READY);
                                            broadcastDeleted(fromUrl, path);
                                        } else {
                                            broadcastErrorMessage(fromUrl,
                                                    getString(R.string.unable_to_delete_file, path));
                                        }
                                    }

                                }
                        );
                        task.execute(path);
                    } else {
                        // The file is already gone, so the entry is reset directly and no
                        // broadcast is sent.
                        currentCache.setFlag(fromUrl, false);
                        currentCache.setStatus(fromUrl, Status.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    /**
     * The order matters here. localBroadcastManager must exist before the receivers are
     * registered, and on Android O and later the "audio_cache" channel must exist before
     * startForeground posts a notification on it. Each receiver is registered only while its field
     * is null, so a receiver is never registered twice.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Makes sure the service works on a real map, never the shared EMPTY instance, before the
        // status listener is attached to it.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(MAX_CACHE_SIZE, cacheListener);
        }
        currentCache.statusListener = statusCallback;
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.beltenor.roro.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction(
                    "com.beltenor.roro.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction(
                    FILE_DOWNLOADER_BROADCAST_PROGRESS);
            filter.addAction(
                    "com.beltenor.roro.FileDownloader.broadcast.CANCELLED");
            filter.addAction(
                    FILE_DOWNLOADER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.beltenor.roro.AudioCacheSaver.broadcast.SAVED");
            filter.addAction(
                    "com.beltenor.roro.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction(
                    "com.beltenor.roro.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, filter);
            // No save can be in flight for this service yet, so the guard starts out clear.
            savingFilename = "";
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.beltenor.roro.AudioCacheLoader.broadcast.LOADED");
            filter.addAction(
                    "com.beltenor.roro.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction(
                    "com.beltenor.roro.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction(
                    "com.beltenor.roro.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFilename = "";
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.beltenor.roro.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction(
                    "com.beltenor.roro.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction(
                    "com.beltenor.roro.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }

    }

    /**
     * The receivers are unregistered first, so that no late broadcast changes state while the
     * service shuts down. saveCurrentCache must run before currentCache is set to null, because
     * startSaver registers that map for the saver. Detaching the listeners keeps a map that stays
     * in the static registry from calling back into this instance.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCurrentCache();
        if(currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind when a client binds again after every client
        // has unbound.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action. START and SET_ITEM do nothing. SAVE_CACHE and LOAD_CACHE
     * use currentFilename when the intent gives no name. START_NOT_STICKY means the system does
     * not restart the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.beltenor.roro.AudioCache.action.START")) {
        } else if (action.equals("com.beltenor.roro.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.beltenor.roro.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null &&
                    currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED set and no change since the last save, nothing is saved.
            // Without that flag saveCache always runs, although startSaver still drops a request
            // for the file already being saved.
            if (!intent.getBooleanExtra("com.beltenor.roro.extra.ONLY_IF_CHANGED",
                    false) || hasChangedSinceSave()) {
                saveCache(filename);
            }
        } else if (action.equals("com.beltenor.roro.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.beltenor.roro.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null &&
                    currentFilename.length() > 0) {
                filename = currentFilename;
            }
            startLoad(filename);
        } else if (action.equals("com.beltenor.roro.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.beltenor.roro.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.beltenor.roro.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.beltenor.roro.extra.OVERWRITE",
                    false);
            boolean autoplay = intent.getBooleanExtra("com.beltenor.roro.extra.AUTOPLAY",
                    false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(
                    "com.beltenor.roro.extra.AUTOPLAY_INTENT");
            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.beltenor.roro.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.beltenor.roro.extra.FROM_URI");
            delete(fromUri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * An event applies to currentCache when its AUDIO_CACHE_FILENAME matches currentFilename, or
     * when the URL is tracked in currentCache. DOWNLOADING is tested in a separate if, but an
     * intent has only one action, so at most one branch runs.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.beltenor.roro.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = filename != null && filename.equals(currentFilename);
            if ("com.beltenor.roro.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.beltenor.roro.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || currentCache.isTracked(fromUri)) {
                        String toPath = intent.getStringExtra("com.beltenor.roro.extra.TO_PATH");
                        currentCache.setStatus(fromUri, Status.DOWNLOADING);
                        // A download started by another component also becomes pending here, so
                        // its later end is counted against activeDownloads.
                        addPendingDownload(fromUri);
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.beltenor.roro.AudioCache.broadcast.DOWNLOADING");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.beltenor.roro.extra.FROM_URI", fromUri);
                        broadcast.putExtra("com.beltenor.roro.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                }
            }
            if ("com.beltenor.roro.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.beltenor.roro.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean countDown = false;
                    if (isCurrent || currentCache.isTracked(fromUri)) {
                        String toPath = intent.getStringExtra("com.beltenor.roro.extra.TO_PATH");
                        currentCache.setFlag(fromUri, true);
                        currentCache.setStatus(fromUri, Status.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.beltenor.roro.extra.AUTOPLAY",
                                false);
                        if (autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.beltenor.roro.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                }
                            }
                        }
                        // Computed before the URL is removed from pendingDownloads, because
                        // isPending would return false afterwards.
                        countDown = isCurrent || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // Only downloads that belong to the current file or are pending take one
                        // off the counter. The last one to finish saves the cache and removes the
                        // foreground notification.
                        if (countDown) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                    if (!isCurrent) {
                        // The download belongs to another cache file, so update that file in the background.
                        String toPath = intent.getStringExtra("com.beltenor.roro.extra.TO_PATH");
                        // The updater needs a cache filename, a URL and a path, so a broadcast
                        // missing any of them is not forwarded.
                        if (filename != null && filename.length() > 0 && fromUri != null &&
                                fromUri.length() > 0 && toPath != null && toPath.length() > 0) {
                            Intent updaterIntent = new Intent(
                                    "com.beltenor.roro.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All the downloader's extras are copied over, including AUTOPLAY
                                // and AUTOPLAY_INTENT. That lets the updater's SAVED broadcast
                                // trigger autoplay later.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.beltenor.roro.extra.AUDIO_CACHE_FILENAME",
                                    filename);
                            updaterIntent.putExtra("com.beltenor.roro.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.beltenor.roro.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if (FILE_DOWNLOADER_BROADCAST_PROGRESS.equals(action)) {
                String fromUri = intent.getStringExtra("com.beltenor.roro.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || currentCache.isTracked(fromUri)) {
                        // Both extras default to 0 when they are missing.
                        long progressBytes = intent.getLongExtra("com.beltenor.roro.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.beltenor.roro.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.beltenor.roro.extra.TO_PATH");
                        String title;
                        if (toPath != null) {
                            title = toPath;
                            // Takes the text after the last '/' or, when there is none, after the
                            // last '\\'. Example: "/data/x/song.mp3" gives index 7, then 8, and so
                            // "song.mp3".
                            int index = title.lastIndexOf('/');
                            if (index < 0) {
                                index = title.lastIndexOf('\\');
                            }
                            if (index >= 0) {
                                ++index;
                                title = title.substring(index);
                            }
                        } else {
                            title = "";
                        }
                        Notification notification = getNotificationBuilder().setContentText(title)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Posting under the foreground notification's id updates that notification
                        // instead of adding a new one.
                        notificationManager.notify(R.id.audio_download_notification,
                                notification);
                    }
                }
            } else if ("com.beltenor.roro.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.beltenor.roro.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || currentCache.isTracked(fromUri)) {
                        currentCache.setStatus(fromUri, Status.CANCELLED);
                        // Pending bookkeeping and the count-down happen only for downloads that
                        // belong to the current file or are pending.
                        boolean countDown = isCurrent || isPending(fromUri);
                        if (countDown) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if (FILE_DOWNLOADER_BROADCAST_ERROR.equals(action)) {
                String fromUri = intent.getStringExtra("com.beltenor.roro.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || currentCache.isTracked(fromUri)) {
                        currentCache.setStatus(fromUri, Status.ERROR);
                        String error = intent.getStringExtra("com.beltenor.roro.extra.ERROR_MESSAGE");
                        // An error with a message is reported for its URL; an error without one
                        // becomes the generic ERROR with an empty FILE extra.
                        if (error != null && error.length() > 0) {
                            broadcastErrorMessage(fromUri, error);
                        } else {
                            broadcastError();
                        }
                        boolean countDown = isCurrent || isPending(fromUri);
                        if (countDown) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only on broadcasts whose filename matches savingFilename, so results of other or
     * earlier saves are ignored. All three outcomes clear savingFilename and then start the queued
     * load, if there is one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.beltenor.roro.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.beltenor.roro.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Recording the save time here makes hasChangedSinceSave false until the next
                    // status change.
                    lastSaveTime = System.currentTimeMillis();
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.beltenor.roro.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.beltenor.roro.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(broadcast);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoad(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.beltenor.roro.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.beltenor.roro.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoad(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.beltenor.roro.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.beltenor.roro.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoad(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles a loader's LOADED, FILE_NOT_FOUND, CANCELLED and ERROR broadcasts. For an ordinary
     * load, LOADED is acted on only when the filename is still currentFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.beltenor.roro.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.beltenor.roro.extra.FILENAME");
                if (filename != null && !filename.isEmpty()) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.beltenor.roro.extra.MERGE_AND_DELETE",
                            false);
                    if (mergeAndDelete) {
                        // Merge the loaded cache with the current one, then delete the loaded file.
                        AudioCacheMap cache = !filename.equals(currentFilename) ? getCache(filename) : null;
                        if (cache != null) {
                            cache.deleteListener = cacheListener;
                            cache.statusListener = statusCallback;
                            if (cache != currentCache && currentCache != null) {
                                cache.mergeFrom(currentCache);
                            }
                            currentCache = cache;
                            registerCache(currentFilename, currentCache);
                            File file = getFileStreamPath(filename);
                            String path = file.getAbsolutePath();
                            if (file.exists()) {
                                FileDeleteTask task = new FileDeleteTask(
                                        new FileDeleteTask.DeleteCallback() {
                                            @Override
                                            public void onDeleteComplete(boolean success) {
                                                // The result is not needed.
                                            }

                                        }
                                );
                                task.execute(path);
                            }
                            markNotFound(AudioCacheService.this, filename);
                            if (caches != null) {
                                caches.remove(filename);
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            return;
                        }
                    } else {
                        if (filename.equals(currentFilename)) {
                            // Calling loadCache with mergeCurrent true attaches the registered map
                            // and keeps any entries added to currentCache while the file was
                            // loading.
                            loadCache(filename, true);
                            if (filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.beltenor.roro.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.beltenor.roro.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.beltenor.roro.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.beltenor.roro.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.beltenor.roro.extra.MERGE_AND_DELETE",
                        false);
                // In merge mode a missing file is only marked not found, and no error is
                // broadcast.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.beltenor.roro.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.beltenor.roro.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.beltenor.roro.extra.MERGE_AND_DELETE",
                        false);
                // Loader errors in merge mode are dropped, and only a failure of the load in
                // flight is broadcast.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Receives AudioCacheUpdater's results for downloads that belonged to a cache file other than
     * the current one. On SAVED it triggers autoplay if it was requested, and always broadcasts
     * DOWNLOADED. In all three cases, a URL still pending is removed and counted down like a
     * finished download.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.beltenor.roro.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.beltenor.roro.extra.KEY");
                if (fromUrl != null && fromUrl.length() > 0) {
                    String path = intent.getStringExtra("com.beltenor.roro.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.beltenor.roro.extra.AUTOPLAY",
                            false);
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.beltenor.roro.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }
                    if (isPending(fromUrl)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUrl);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUrl, path);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUrl, path);
                    }
                }
            } else if ("com.beltenor.roro.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.beltenor.roro.extra.KEY");
                if (fromUrl != null && fromUrl.length() > 0) {
                    boolean countDown = isPending(fromUrl);
                    if (countDown) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUrl);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.beltenor.roro.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUrl = intent.getStringExtra("com.beltenor.roro.extra.KEY");
                if (fromUrl != null && fromUrl.length() > 0) {
                    boolean countDown = isPending(fromUrl);
                    if (countDown) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUrl);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
