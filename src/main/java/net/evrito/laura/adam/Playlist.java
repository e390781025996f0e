package net.evrito.laura.adam;

import android.content.Context;

import java.io.IOException;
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

    private Playlist(final String id, final String name, final List<Track> tracks) {
        this.id = id;
        this.name = name;
        this.tracks = Collections.unmodifiableList(new ArrayList<>(tracks));
    }

    public Playlist(final PlaylistLoader loader, final Context context) {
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

        public volatile LoaderStatus status = LoaderStatus.PENDING;
        /**
         * When the playlist was saved, in milliseconds since the epoch.
         */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(final Playlist playlist) {
            this.playlist = playlist;
        }

        public void load(final Context context, final String filename) throws IOException {
            throw new UnsupportedOperationException("TODO");
        }

        public void save(final Context context, final String filename) throws IOException {
            throw new UnsupportedOperationException("TODO");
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
            if(!isCancelled()) {
                status = ExpanderStatus.RUNNING;
                for(int i = 0; i < files.length && !isCancelled(); i++) {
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
            if(isCancelled()) {
                return null;
            }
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
