/*
 * Models a playlist as immutable metadata plus an unmodifiable track list. Store builds one by
 * reading JSON from an app-private file and writes it back. Expander builds one from another
 * playlist's id and name plus given track arrays. Both helpers keep a public volatile state that
 * stops their work once it reads CANCELLED. Each Playlist copies the track list it is handed, so
 * later changes to a helper's list do not reach it.
 */
package com.beltenor.roro;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist of the audio player: its metadata and its tracks.
 */
public class Playlist {
    /**
     * Immutable; a field read from JSON that lacks its key is null.
     */
    static final class Track {
        final String file;
        final String title;
        final String description;
        final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    public final String id;
    public final String name;
    public final String description;
    public final String category;
    public final String author;
    public final String coverImage;
    final List<Track> tracks;

    private Playlist(String id, String name, String description, String category, String author,
                     String coverImage, List<Track> tracks) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.category = category;
        this.author = author;
        this.coverImage = coverImage;
        // Copied and then wrapped, so later changes to the caller's list do not reach the
        // playlist.
        this.tracks = Collections.unmodifiableList(new ArrayList<>(tracks));
    }

    /**
     * Makes the playlist a store has loaded. The context, which the playlist manager passes, is
     * not needed here.
     */
    Playlist(Store store, Context context) {
        this(store.id, store.name, store.description, store.category, store.author,
                store.coverImage, store.tracks);
    }

    /**
     * Reads and writes a playlist as JSON in an app-private file.
     */
    public static final class Store {
        public enum State {
            PENDING, RUNNING, FINISHED, CANCELLED, FAILED
        }

        public volatile State state = State.PENDING;
        /**
         * When the loaded playlist was saved.
         */
        public long timestamp;
        private String id;
        private String name;
        private String description;
        private String category;
        private String author;
        private String coverImage;
        private List<Track> tracks = new ArrayList<>();

        public Store() {
        }

        public Store(Playlist playlist) {
            id = playlist.id;
            name = playlist.name;
            description = playlist.description;
            category = playlist.category;
            author = playlist.author;
            coverImage = playlist.coverImage;
            // Shares the playlist's unmodifiable list; save only reads it, and load replaces it
            // rather than adding to it.
            tracks = playlist.tracks;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * A missing file throws FileNotFoundException and other read errors IOException. Content
         * that cannot be read leaves the state FAILED. The load stops once the state turns
         * CANCELLED.
         */
        public void load(Context context, String filename) throws IOException {
            // A store cancelled before the call reads nothing and keeps its CANCELLED state.
            if (isCancelled()) {
                return;
            }
            state = State.RUNNING;
            // The buffer is sized from the file's length. For a missing file that length is 0 and
            // openFileInput then throws FileNotFoundException; if the file shrinks first,
            // readFully throws EOFException.
            byte[] data = new byte[(int) context.getFileStreamPath(filename).length()];
            try (DataInputStream in = new DataInputStream(context.openFileInput(filename))) {
                in.readFully(data);
            }
            try {
                JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
                // timestamp and tracks are required, so getLong or getJSONArray throws
                // JSONException when either is absent; fields assigned before the throw keep their
                // new values.
                timestamp = json.getLong("timestamp");
                // Absent keys fall back to null, which is how save's null fields, left out by put,
                // read back.
                id = json.optString("id", null);
                name = json.optString("name", null);
                description = json.optString("description", null);
                category = json.optString("category", null);
                author = json.optString("author", null);
                coverImage = json.optString("coverImage", null);
                JSONArray array = json.getJSONArray("tracks");
                // A fresh list, so a load cut short by a cancel holds only the tracks read up to
                // then.
                tracks = new ArrayList<>();
                for (int i = 0; i < array.length() && !isCancelled(); ++i) {
                    JSONObject track = array.getJSONObject(i);
                    tracks.add(new Track(track.optString("file", null), track.optString("title", null),
                            track.optString("description", null), track.optString("type", null)));
                }
                // A cancel during parsing leaves CANCELLED rather than FINISHED.
                if (!isCancelled()) {
                    state = State.FINISHED;
                }
            } catch (JSONException ex) {
                state = State.FAILED;
            }
        }

        /**
         * Writes the playlist with the time of saving.
         */
        public void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            try {
                JSONArray array = new JSONArray();
                for (Track track : tracks) {
                    array.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("type", track.type));
                }
                // The written timestamp is the current time; the timestamp field itself is not
                // changed. JSONObject.put with a null value leaves that key out.
                JSONObject json = new JSONObject().put("timestamp", System.currentTimeMillis())
                        .put("id", id).put("name", name).put("description", description)
                        .put("category", category).put("author", author)
                        .put("coverImage", coverImage).put("tracks", array);
                // MODE_PRIVATE replaces any earlier contents of the file.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                state = State.FINISHED;
            } catch (JSONException ex) {
                state = State.FAILED;
                // JSON errors reach the caller as IOException after the state is set to FAILED.
                throw new IOException(ex);
            }
        }
    }

    /**
     * Builds a playlist with another one's id and metadata and the tracks it is given.
     */
    public static final class Expander {
        public enum State {
            PENDING, RUNNING, FINISHED, CANCELLED
        }

        public volatile State state = State.PENDING;
        /**
         * Set these before build, which is the only place they are read.
         */
        public String description;
        public String category;
        public String author;
        public String coverImage;
        private final String id;
        private final String name;
        private final List<Track> tracks = new ArrayList<>();

        public Expander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public Expander addTracks(String[] files, String[] titles, String[] descriptions,
                                  String[] trackTypes) {
            // titles, descriptions and trackTypes must be at least as long as files, or
            // ArrayIndexOutOfBoundsException is thrown partway with the earlier tracks kept. Extra
            // entries in longer arrays are ignored.
            for (int i = 0; i < files.length; ++i) {
                tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        /**
         * Answers null when the expander is cancelled.
         */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            state = State.RUNNING;
            // The constructor copies tracks, so later addTracks calls do not change a playlist
            // already built.
            Playlist playlist = new Playlist(id, name, description, category, author, coverImage,
                    tracks);
            // Checked again so that a cancel landing while the playlist is built still yields
            // null.
            if (isCancelled()) {
                return null;
            }
            state = State.FINISHED;
            return playlist;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }
}
