/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action. Each step records a PlaylistStatus both in the status field and in
 * private shared preferences, so the static query methods can report progress to other components.
 * Each outcome is announced by a local broadcast carrying the filename, the playlist id or the
 * status name. A loaded or expanded playlist is kept in the static currentPlaylist, which EXPAND
 * and SAVE read, so a LOAD must succeed before either has anything to work on. Cancellation
 * arrives through onStartCommand on the main thread and reaches the worker through the volatile
 * flag, store and expander fields.
 */
package com.beltenor.roro;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1603216083_6cb07ee37b_PlaylistManager extends IntentService {
    /**
     * Set when a CANCEL intent arrives and never reset in this class, so every later LOAD or
     * EXPAND handled by the same service instance ends as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Shared by all instances and by other classes through the static accessors; LOAD and EXPAND
     * write it on the worker thread, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Mirrors the last value written to preferences; broadcastError and the not-loaded broadcast
     * read it to report why a request ended.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * These two fields hold whichever expander or store is in use, so onStartCommand and
     * onDestroy, running on the main thread, can cancel it mid-operation.
     */
    private volatile Playlist.Expander expander;
    private volatile Playlist.Store playlistStore;

    /**
     * Builds an explicit LOAD intent addressed to this service.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent("com.beltenor.roro.Audioplayer_1603216083_6cb07ee37b.PlaylistManager.action.LOAD", null, context, Audioplayer_1603216083_6cb07ee37b_PlaylistManager.class);
        intent.putExtra("com.beltenor.roro.PlaylistManager.extra.FILENAME", filename);
        // Zero disables the age check in loadPlaylist. An intent without this extra gets the
        // one-day default in onHandleIntent.
        intent.putExtra("com.beltenor.roro.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return Audioplayer_1603216083_6cb07ee37b_PlaylistManager.currentPlaylist;
    }

    /**
     * Matches the start of every action and broadcast name used in this class, though not the
     * extra keys.
     */
    public static String getPrefix() {
        return "com.beltenor.roro.Audioplayer_1603216083_6cb07ee37b.PlaylistManager.";
    }

    // The last status is persisted so that other components can query it.
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.beltenor.roro.Audioplayer_1603216083_6cb07ee37b.PlaylistManager", Context.MODE_PRIVATE);
        // Without a stored value UNKNOWN is returned; a stored name is turned back into the enum
        // by valueOf.
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", status.name()));
        }
        return status;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        // EXPANDING counts as loading here and as saving in isSaving, so both return true while an
        // expansion runs.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        // A new store replaces any earlier one, so a cancel from onStartCommand targets this load.
        this.playlistStore = new Playlist.Store();
        try {
            // The clock is read before loading, so the time spent reading the file does not count
            // toward the age.
            final long currentTimeMillis = System.currentTimeMillis();
            this.playlistStore.load(this, filename);
            // Cancelled or failed loads return null. A failed load sets ERROR_LOADING; for a
            // cancelled one the caller checks for cancellation next.
            if (this.playlistStore.isCancelled() || this.playlistStore.state == Playlist.Store.State.FAILED) {
                if (this.playlistStore.state == Playlist.Store.State.FAILED) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            // Example: with the one-day default of 86,400,000 ms and a store stamped two hours
            // before the load began, age is 7,200,000, within range, so the playlist is FRESH; a
            // stamp 25 hours old, or one later than the clock so that age is negative, gives STALE
            // and null.
            final long age = currentTimeMillis - this.playlistStore.timestamp;
            // A non-positive maximum age accepts a stored playlist of any age.
            if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
                playlist = new Playlist(this.playlistStore, this);
                this.setStatus(PlaylistStatus.FRESH);
                // AudioService is told before the caller publishes the playlist as currentPlaylist
                // and broadcasts it.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
            this.setStatus(PlaylistStatus.STALE);
            return playlist;
        } catch (FileNotFoundException ex) {
            // A missing file is reported as NOT_FOUND rather than ERROR_LOADING, so receivers can
            // tell the two apart.
            this.setStatus(PlaylistStatus.NOT_FOUND);
            return playlist;
        } catch (IOException ex) {
            ex.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
            return playlist;
        }
    }

    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audioplayer_1603216083_6cb07ee37b_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Carries the current status name so receivers learn which failure or cancellation occurred;
     * the filename and playlist id are added only when known.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.beltenor.roro.Audioplayer_1603216083_6cb07ee37b.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.beltenor.roro.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.beltenor.roro.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.beltenor.roro.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.beltenor.roro.Audioplayer_1603216083_6cb07ee37b.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.beltenor.roro.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void savePlaylist(final Playlist loadedPlaylist, final String filename) {
        // A null playlist or a null or empty filename skips straight to ERROR_SAVING, as does an
        // IOException from the store; success ends with SAVED and a PLAYLIST_SAVED broadcast.
        if (loadedPlaylist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            // The store is kept in the field; while status is SAVING, onDestroy does not mark it
            // cancelled.
            this.playlistStore = new Playlist.Store(loadedPlaylist);
            try {
                this.playlistStore.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastPlaylistSaved(filename);
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    private void saveStatus(final String key, final PlaylistStatus value) {
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.beltenor.roro.Audioplayer_1603216083_6cb07ee37b.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(key, value.name());
                // commit writes synchronously, so getStatus called from another component sees the
                // new status as soon as this returns.
                edit.commit();
            }
        }
    }

    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        this.saveStatus("STATUS", status);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running store is marked cancelled unless a save is under way, and a pending
        // or running expander is cancelled, so work still on the worker thread can stop after the
        // service is destroyed.
        if (this.status != PlaylistStatus.SAVING && this.playlistStore != null && (this.playlistStore.state == Playlist.Store.State.PENDING ||
                this.playlistStore.state == Playlist.Store.State.RUNNING)) {
            this.playlistStore.state = Playlist.Store.State.CANCELLED;
        }
        if (this.expander != null && (this.expander.state == Playlist.Expander.State.PENDING ||
                this.expander.state == Playlist.Expander.State.RUNNING)) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();

        if ("com.beltenor.roro.Audioplayer_1603216083_6cb07ee37b.PlaylistManager.action.LOAD".equals(action)) {

            // LOADING is stored before the filename is checked, so even a rejected request briefly
            // reports loading.
            this.setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra("com.beltenor.roro.PlaylistManager.extra.FILENAME");
            final long maxAgeMillis = intent.getLongExtra("com.beltenor.roro.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if (filename == null || "".equals(filename)) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            final Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
            // Cancellation is checked after the load returns, since onStartCommand may set the
            // flag or cancel the store during it; a cancelled load wins over any returned
            // playlist.
            if (this.cancelled || (this.playlistStore != null && this.playlistStore.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                final Intent broadcast = new Intent();
                broadcast.setAction("com.beltenor.roro.Audioplayer_1603216083_6cb07ee37b.PlaylistManager.broadcast.PLAYLIST_LOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // The playlist becomes currentPlaylist before the broadcast is sent, so receivers
                // calling getCurrentPlaylist see it.
                Audioplayer_1603216083_6cb07ee37b_PlaylistManager.currentPlaylist = playlist;
                broadcast.putExtra("com.beltenor.roro.PlaylistManager.extra.FILENAME", filename);
                broadcast.putExtra("com.beltenor.roro.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                this.broadcastManager.sendBroadcast(broadcast);
                return;
            }
            final Intent broadcast = new Intent();
            broadcast.setAction("com.beltenor.roro.Audioplayer_1603216083_6cb07ee37b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // When this point is reached, status is STALE, NOT_FOUND or ERROR_LOADING as set by
            // loadPlaylist.
            broadcast.putExtra("com.beltenor.roro.PlaylistManager.extra.STATUS", this.status.name());
            broadcast.putExtra("com.beltenor.roro.PlaylistManager.extra.FILENAME", filename);
            this.broadcastManager.sendBroadcast(broadcast);


        } else if ("com.beltenor.roro.Audioplayer_1603216083_6cb07ee37b.PlaylistManager.action.EXPAND".equals(action)) {

            this.setStatus(PlaylistStatus.EXPANDING);

            // EXPAND builds on the playlist left by an earlier successful LOAD; with none, it
            // fails at once with ERROR_EXPANDING and no id.
            final Playlist currentPlaylist = Audioplayer_1603216083_6cb07ee37b_PlaylistManager.currentPlaylist;

            if (currentPlaylist != null) {
                final String playlistId = currentPlaylist.id;
                // The four extras name string-array resources holding parallel track data; each
                // defaults to 0 when absent.
                final int filesResId = intent.getIntExtra("com.beltenor.roro.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.beltenor.roro.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.beltenor.roro.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.beltenor.roro.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.beltenor.roro.PlaylistManager.extra.FILENAME");
                boolean saveAfterExpanding = false;
                // A null filename passes this check; savePlaylist then rejects it with
                // ERROR_SAVING after the expansion has been broadcast.
                if (!"".equals(filename)
                        && intent.getBooleanExtra("com.beltenor.roro.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                    saveAfterExpanding = true;
                }
                Playlist expandedPlaylist;
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, currentPlaylist.id);
                    return;
                }
                final Resources resources = this.getResources();
                if (resources != null) {
                    // The new expander takes the current id and name, and the lines below copy the
                    // description, category, author and cover image from the current playlist.
                    this.expander = new Playlist.Expander(currentPlaylist.id, currentPlaylist.name);
                    final String[] files = resources.getStringArray(filesResId);
                    final String[] titles = resources.getStringArray(titlesResId);
                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                    final String[] trackTypes = resources.getStringArray(trackTypesResId);
                    final Playlist.Expander expander = this.expander;
                    expander.description = currentPlaylist.description;
                    expander.category = currentPlaylist.category;
                    expander.author = currentPlaylist.author;
                    expander.coverImage = currentPlaylist.coverImage;
                    expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                } else {
                    expandedPlaylist = null;
                }
                // Checked after build because onStartCommand or onDestroy may cancel the expander
                // while it runs.
                if (this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is notified before currentPlaylist is replaced and the
                    // broadcast is sent; a requested save follows the broadcast, so receivers hear
                    // of the expansion before PLAYLIST_SAVED or a save error.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    final Intent broadcast = new Intent();
                    broadcast.setAction("com.beltenor.roro.Audioplayer_1603216083_6cb07ee37b.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    Audioplayer_1603216083_6cb07ee37b_PlaylistManager.currentPlaylist = expandedPlaylist;
                    broadcast.putExtra("com.beltenor.roro.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                    this.broadcastManager.sendBroadcast(broadcast);
                    if (saveAfterExpanding) {
                        this.savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
            } else {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
            }
        } else if ("com.beltenor.roro.Audioplayer_1603216083_6cb07ee37b.PlaylistManager.action.SAVE".equals(action)) {
            // SAVE writes whatever currentPlaylist holds; with none, savePlaylist reports
            // ERROR_SAVING.
            this.setStatus(PlaylistStatus.SAVING);
            this.savePlaylist(Audioplayer_1603216083_6cb07ee37b_PlaylistManager.currentPlaylist, intent.getStringExtra("com.beltenor.roro.PlaylistManager.extra.FILENAME"));
        } else if ("com.beltenor.roro.Audioplayer_1603216083_6cb07ee37b.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread before the intent is queued, which lets CANCEL reach work that
        // onHandleIntent is doing on the worker thread; the intent still goes to super and later
        // reaches onHandleIntent, which ignores it, and stopSelf leads to onDestroy repeating the
        // cancellation.
        if (intent != null && "com.beltenor.roro.Audioplayer_1603216083_6cb07ee37b.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistStore != null) {
                this.playlistStore.state = Playlist.Store.State.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    public Audioplayer_1603216083_6cb07ee37b_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1603216083_6cb07ee37b_PlaylistManager");
    }
}
