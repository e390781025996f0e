/*
 * Holds a named list of tracks and offers two ways to produce one. PlaylistLoader reads or writes
 * it as a JSON file in the app's private files, and PlaylistExpander assembles it from parallel
 * arrays. Both helpers carry a volatile status that another thread can set to CANCELLED. Once
 * cancelled, a helper no longer moves its status on, and the expander stops adding tracks and
 * builds nothing. A built playlist's track list cannot be changed, while its descriptive fields
 * stay public and writable.
 */
package net.evrito.laura.adam;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its description and its tracks. A PlaylistLoader reads and writes it in the app's
 * files; a PlaylistExpander builds it from string-array resources.
 */
public class Playlist {
    /**
     * One sound: the file that the player takes (a path or a URI), its title, description and
     * type.
     */
    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        public Track(final String file, final String title, final String description, final String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    public String id;
    public String name;
    public String description;
    public String category;
    public String author;
    public String artwork;
    public final List<Track> tracks;

    /**
     * Copies the tracks into an unmodifiable list, so later changes to the given list, such as an
     * expander adding more, do not reach this playlist.
     */
    private Playlist(final String id, final String name, final List<Track> tracks) {
        this.id = id;
        this.name = name;
        this.tracks = Collections.unmodifiableList(new ArrayList<>(tracks));
    }

    public Playlist(final PlaylistLoader loader, final Context context) {
        // Copies the loader's current playlist, so the loader must have been given one or have
        // finished a load first.
        this(loader.playlist.id, loader.playlist.name, loader.playlist.tracks);
        description = loader.playlist.description;
        category = loader.playlist.category;
        author = loader.playlist.author;
        artwork = loader.playlist.artwork;
    }

    /**
     * Reads a playlist from a file in the app's files, or writes one there.
     */
    public static class PlaylistLoader {
        public enum LoaderStatus {
            PENDING,
            RUNNING,
            CANCELLED,
            ERROR,
            FINISHED
        }

        /**
         * Volatile so that a cancellation written on another thread is seen by the thread running
         * load or save.
         */
        public volatile LoaderStatus status = LoaderStatus.PENDING;
        /**
         * When the playlist was saved, in milliseconds since the epoch.
         */
        public long timestamp;
        /**
         * Replaced only after a complete parse in load, so a failed load keeps whatever playlist
         * was there before.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(final Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the playlist and its save time from the file; FileNotFoundException when it is
         * missing, IOException when its content is no playlist.
         */
        public void load(final Context context, final String filename) throws IOException {
            setUnlessCancelled(LoaderStatus.RUNNING);
            try {
                // A missing file throws FileNotFoundException here; the IOException catch marks
                // ERROR and rethrows it unchanged.
                final InputStream in = context.openFileInput(filename);
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    final byte[] buffer = new byte[4096];
                    for(int n; (n = in.read(buffer)) != -1; ) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                final JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                final JSONArray array = json.getJSONArray("tracks");
                final List<Track> tracks = new ArrayList<>();
                for(int i = 0; i < array.length(); i++) {
                    final JSONObject track = array.getJSONObject(i);
                    // optString with a null fallback leaves absent fields null instead of turning
                    // them into empty strings.
                    tracks.add(new Track(track.optString("file", null),
                            track.optString("title", null), track.optString("description", null),
                            track.optString("type", null)));
                }
                final Playlist loaded = new Playlist(json.optString("id", null),
                        json.optString("name", null), tracks);
                loaded.description = json.optString("description", null);
                loaded.category = json.optString("category", null);
                loaded.author = json.optString("author", null);
                loaded.artwork = json.optString("artwork", null);
                // Besides "tracks", this is the only required key: without it getLong throws and
                // the whole load fails, leaving playlist unchanged.
                timestamp = json.getLong("timestamp");
                playlist = loaded;
                setUnlessCancelled(LoaderStatus.FINISHED);
            } catch(IOException e) {
                setUnlessCancelled(LoaderStatus.ERROR);
                throw e;
            } catch(JSONException e) {
                setUnlessCancelled(LoaderStatus.ERROR);
                // JSON errors are wrapped so that callers only have to handle IOException.
                throw new IOException(e);
            }
        }

        /**
         * Writes the playlist and the time of saving to the file.
         */
        public void save(final Context context, final String filename) throws IOException {
            setUnlessCancelled(LoaderStatus.RUNNING);
            try {
                // Taken before writing, so a save that fails still leaves timestamp at the time of
                // the attempt.
                timestamp = System.currentTimeMillis();
                final JSONArray tracks = new JSONArray();
                // Needs a playlist, either from the constructor or from an earlier load.
                for(final Track track : playlist.tracks) {
                    tracks.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("type", track.type));
                }
                // org.json's put removes a key whose value is null, so null fields are left out
                // and load reads them back as null through optString.
                final JSONObject json = new JSONObject().put("id", playlist.id)
                        .put("name", playlist.name).put("description", playlist.description)
                        .put("category", playlist.category).put("author", playlist.author)
                        .put("artwork", playlist.artwork).put("tracks", tracks)
                        .put("timestamp", timestamp);
                // MODE_PRIVATE replaces any existing file of that name.
                final OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                setUnlessCancelled(LoaderStatus.FINISHED);
            } catch(IOException e) {
                setUnlessCancelled(LoaderStatus.ERROR);
                throw e;
            } catch(JSONException e) {
                setUnlessCancelled(LoaderStatus.ERROR);
                throw new IOException(e);
            }
        }

        /**
         * A cancellation, set from outside, is kept.
         */
        private void setUnlessCancelled(final LoaderStatus result) {
            // Once CANCELLED, the status is not overwritten by RUNNING, FINISHED or ERROR, and
            // nothing in this class clears it. The read or write itself still goes ahead.
            if(!isCancelled()) {
                status = result;
            }
        }

        public boolean isCancelled() {
            return status == LoaderStatus.CANCELLED;
        }
    }

    /**
     * Builds a playlist with the tracks of four parallel arrays.
     */
    public static class PlaylistExpander {
        public enum ExpanderStatus {
            PENDING,
            RUNNING,
            CANCELLED,
            FINISHED
        }

        /**
         * Volatile so that cancel from another thread stops the loop in addTracks between two
         * tracks.
         */
        public volatile ExpanderStatus status = ExpanderStatus.PENDING;
        public String description;
        public String category;
        public String author;
        public String artwork;
        private final String id;
        private final String name;
        private final List<Track> tracks = new ArrayList<>();

        public PlaylistExpander(final String id, final String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds a track for each file; a title, description or type that an array lacks is empty.
         */
        public PlaylistExpander addTracks(final String[] files, final String[] titles,
                final String[] descriptions, final String[] trackTypes) {
            // A cancelled expander ignores the call; otherwise the status becomes RUNNING and
            // stays so until build.
            if(!isCancelled()) {
                status = ExpanderStatus.RUNNING;
                for(int i = 0; i < files.length && !isCancelled(); i++) {
                    // files sets the count: with three files and two titles, the third track gets
                    // the title "". Extra entries in the other arrays are ignored.
                    tracks.add(new Track(files[i], at(titles, i), at(descriptions, i), at(trackTypes, i)));
                }
            }
            return this;
        }

        private static String at(final String[] values, final int i) {
            return values != null && i < values.length ? values[i] : "";
        }

        /**
         * The playlist, or null when the expansion was cancelled.
         */
        public Playlist build() {
            // Returns null without touching the status.
            if(isCancelled()) {
                return null;
            }
            // The constructor copies tracks, so later additions to the expander's list do not
            // reach this playlist.
            final Playlist playlist = new Playlist(id, name, tracks);
            playlist.description = description;
            playlist.category = category;
            playlist.author = author;
            playlist.artwork = artwork;
            status = ExpanderStatus.FINISHED;
            return playlist;
        }

        public void cancel() {
            status = ExpanderStatus.CANCELLED;
        }

        public boolean isCancelled() {
            return status == ExpanderStatus.CANCELLED;
        }
    }
}
