/*
 * Tests the Audioplayer_1603216083_6cb07ee37b_PlaylistManager service as it saves, loads, expands
 * from resource arrays and cancels, and checks the status it persists in shared preferences. setUp
 * records the manager's five broadcasts, installs a two-track playlist as current and clears
 * AudioService.playlist, so a test can check that a load or expand hands the same object on.
 * send() creates a new manager for each call, feeds it intents in order and waits for a given
 * number of broadcasts. Playlists are compared as text through describe().
 */
package com.beltenor.roro;

import static com.beltenor.roro.TestSupport.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions and broadcasts use this prefix, while extras use the separate EXTRA prefix below.
     */
    private static final String MANAGER = "com.beltenor.roro.Audioplayer_1603216083_6cb07ee37b.PlaylistManager.";
    private static final String EXTRA = "com.beltenor.roro.PlaylistManager.extra.";
    private List<Intent> broadcasts;

    @Before
    public void setUp() throws Exception {
        resetBroadcasts();
        broadcasts = record(MANAGER + "broadcast.PLAYLIST_LOADED", MANAGER + "broadcast.PLAYLIST_NOT_LOADED",
                MANAGER + "broadcast.PLAYLIST_EXPANDED", MANAGER + "broadcast.PLAYLIST_SAVED",
                MANAGER + "broadcast.ERROR");
        Audioplayer_1603216083_6cb07ee37b_PlaylistManager.setCurrentPlaylist(playlist());
        AudioService.playlist = null;
    }

    private static Playlist playlist() {
        // The fixture's second track has type "video", so describe() can tell it from the expanded
        // tracks, which are all "audio".
        Playlist.Expander expander = new Playlist.Expander("id1", "Name");
        expander.description = "Description";
        expander.category = "Category";
        expander.author = "Author";
        expander.coverImage = "cover.png";
        return expander.addTracks(new String[] {"a.mp3", "b.mp3"}, new String[] {"A", "B"},
                new String[] {"a", "b"}, new String[] {"audio", "video"}).build();
    }

    private static List<String> describe(Playlist playlist) {
        // One line per track as file|title|description|type, for example "a.mp3|A|a|audio", with
        // the header line inserted at index 0.
        List<String> lines = playlist.tracks.stream().map(track -> track.file + "|" + track.title + "|"
                + track.description + "|" + track.type).collect(Collectors.toList());
        lines.add(0, String.join("|", playlist.id, playlist.name, playlist.description,
                playlist.category, playlist.author, playlist.coverImage));
        return lines;
    }

    private static Intent action(String action, String filename) {
        // A null filename is put as is, which the failure tests rely on.
        return new Intent(MANAGER + "action." + action, null, app(),
                Audioplayer_1603216083_6cb07ee37b_PlaylistManager.class).putExtra(EXTRA + "FILENAME", filename);
    }

    private static Intent expand(String filename) {
        // EXPAND takes these four array resource ids to build the tracks.
        return action("EXPAND", filename)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audioplayer_1603216083_6cb07ee37b_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audioplayer_1603216083_6cb07ee37b_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1603216083_6cb07ee37b_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1603216083_6cb07ee37b_track_types);
    }

    /**
     * Hands the intents to one manager and answers the last of the broadcasts awaited.
     */
    private Intent send(int broadcastCount, Intent... intents) throws Exception {
        broadcasts.clear();
        Audioplayer_1603216083_6cb07ee37b_PlaylistManager manager =
                Robolectric.buildService(Audioplayer_1603216083_6cb07ee37b_PlaylistManager.class).create().get();
        for (int i = 0; i < intents.length; ++i) {
            // Start ids run 1, 2 and so on in order, so a CANCEL placed first is handled before
            // the LOAD or EXPAND after it.
            manager.onStartCommand(intents[i], 0, i + 1);
        }
        // Waits until exactly broadcastCount broadcasts have arrived and returns the last.
        await(() -> broadcasts.size() == broadcastCount);
        return broadcasts.get(broadcastCount - 1);
    }

    /**
     * The STATUS extra on the broadcast and the status the manager persisted must agree.
     */
    private static void assertStatus(String broadcast, PlaylistStatus status, Intent intent) {
        assertEquals(MANAGER + "broadcast." + broadcast, intent.getAction());
        assertEquals(status.name(), intent.getStringExtra(EXTRA + "STATUS"));
        assertEquals(status, Audioplayer_1603216083_6cb07ee37b_PlaylistManager.getStatus(app()));
    }

    @Test
    public void savesAPlaylistThatANewManagerLoadsAsFresh() throws Exception {
        List<String> saved = describe(playlist());
        assertEquals(MANAGER + "broadcast.PLAYLIST_SAVED", send(1, action("SAVE", "list")).getAction());
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1603216083_6cb07ee37b_PlaylistManager.getStatus(app()));
        // Clearing the current playlist means the comparison below depends on what the load read
        // back.
        Audioplayer_1603216083_6cb07ee37b_PlaylistManager.setCurrentPlaylist(null);

        // A load straight after a save must report FRESH and carry the playlist id as an extra.
        Intent loaded = send(1, Audioplayer_1603216083_6cb07ee37b_PlaylistManager.createLoadIntent(app(), "list"));
        assertEquals(MANAGER + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals("id1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist current = Audioplayer_1603216083_6cb07ee37b_PlaylistManager.getCurrentPlaylist();
        assertEquals(saved, describe(current));
        assertSame(current, AudioService.playlist);
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1603216083_6cb07ee37b_PlaylistManager.getStatus(app()));
    }

    @Test
    public void expandsTheCurrentPlaylistFromTheShippedArraysAndSavesIt() throws Exception {
        // With SAVE_AFTER_EXPANDING, one request gives two broadcasts, EXPANDED then SAVED.
        send(2, expand("expanded").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        assertEquals(MANAGER + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertEquals(MANAGER + "broadcast.PLAYLIST_SAVED", broadcasts.get(1).getAction());
        Playlist expanded = Audioplayer_1603216083_6cb07ee37b_PlaylistManager.getCurrentPlaylist();
        // The header is kept from the fixture while its two tracks are replaced by the two from
        // the shipped arrays.
        List<String> expected = Arrays.asList("id1|Name|Description|Category|Author|cover.png",
                "track1.mp3|Track 1|The first track.|audio", "track2.mp3|Track 2|The second track.|audio");
        assertEquals(expected, describe(expanded));
        assertSame(expanded, AudioService.playlist);

        Audioplayer_1603216083_6cb07ee37b_PlaylistManager.setCurrentPlaylist(null);
        // Loading the saved file must bring back the expanded tracks.
        send(1, action("LOAD", "expanded"));
        assertEquals(expected, describe(Audioplayer_1603216083_6cb07ee37b_PlaylistManager.getCurrentPlaylist()));
    }

    @Test
    public void reportsEachFailureWithItsStatus() throws Exception {
        send(1, action("SAVE", "list"));
        // Sleeping 5 ms makes the saved file older than the 1 ms maximum age below, so the load is
        // STALE.
        Thread.sleep(5);
        assertStatus("PLAYLIST_NOT_LOADED", PlaylistStatus.STALE,
                send(1, action("LOAD", "list").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L)));
        assertStatus("PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND, send(1, action("LOAD", "absent")));
        // An empty file must fail as ERROR_LOADING with a PLAYLIST_NOT_LOADED broadcast.
        app().openFileOutput("unreadable", 0).close();
        assertStatus("PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING, send(1, action("LOAD", "unreadable")));
        // An empty or null filename gives the ERROR broadcast rather than PLAYLIST_NOT_LOADED.
        assertStatus("ERROR", PlaylistStatus.ERROR_LOADING, send(1, action("LOAD", "")));
        assertStatus("ERROR", PlaylistStatus.ERROR_SAVING, send(1, action("SAVE", null)));
        // With no current playlist, expanding fails as ERROR_EXPANDING and saving as ERROR_SAVING.
        Audioplayer_1603216083_6cb07ee37b_PlaylistManager.setCurrentPlaylist(null);
        assertStatus("ERROR", PlaylistStatus.ERROR_EXPANDING, send(1, expand("expanded")));
        assertStatus("ERROR", PlaylistStatus.ERROR_SAVING, send(1, action("SAVE", "list")));
    }

    @Test
    public void cancelStopsALoadAndAnExpand() throws Exception {
        send(1, action("SAVE", "list"));
        // The CANCEL goes first in the same send, so the load that follows ends as
        // CANCELLED_LOADING, and in the same way the expand ends as CANCELLED_EXPANDING.
        assertStatus("ERROR", PlaylistStatus.CANCELLED_LOADING,
                send(1, action("CANCEL", null), action("LOAD", "list")));
        assertStatus("ERROR", PlaylistStatus.CANCELLED_EXPANDING,
                send(1, action("CANCEL", null), expand(null)));
    }

    @Test
    public void statusQueriesReadThePersistedStatus() {
        assertEquals(PlaylistStatus.UNKNOWN, Audioplayer_1603216083_6cb07ee37b_PlaylistManager.getStatus(app()));
        SharedPreferences preferences = app().getSharedPreferences(
                "com.beltenor.roro.Audioplayer_1603216083_6cb07ee37b.PlaylistManager", 0);
        // Writes the raw status under the STATUS key: EXPANDING must count as expanding, loading
        // and saving, while LOADING counts only as loading.
        preferences.edit().putString("STATUS", "EXPANDING").commit();
        assertTrue(Audioplayer_1603216083_6cb07ee37b_PlaylistManager.isExpanding(app()));
        assertTrue(Audioplayer_1603216083_6cb07ee37b_PlaylistManager.isLoading(app()));
        assertTrue(Audioplayer_1603216083_6cb07ee37b_PlaylistManager.isSaving(app()));
        preferences.edit().putString("STATUS", "LOADING").commit();
        assertTrue(Audioplayer_1603216083_6cb07ee37b_PlaylistManager.isLoading(app()));
        assertFalse(Audioplayer_1603216083_6cb07ee37b_PlaylistManager.isSaving(app()));
        assertFalse(Audioplayer_1603216083_6cb07ee37b_PlaylistManager.isExpanding(app()));
    }
}
