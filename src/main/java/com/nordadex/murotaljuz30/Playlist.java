/*
 * Holds a playlist's metadata and its ordered tracks, and offers two ways to produce one.
 * PlaylistLoader reads or writes a playlist as one JSON object in an app-private file. While it
 * does so, a volatile state moves through LOADING or SAVING to a final state, unless a cancel has
 * already set CANCELLED. PlaylistExpander fills a new Playlist from its own fields and from
 * parallel arrays of file names, titles, descriptions and types. It stops early and returns null
 * once cancelled. toJson and fromJson use the same keys, so a saved playlist loads back with the
 * same fields.
 */
package com.nordadex.murotaljuz30;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * A playlist: its metadata and tracks. Saved as JSON in the app's files folder.
 */
public class Playlist {
    String playlistId;
    String folder;
    String title;
    String author;
    String description;
    String coverUrl;
    String artist;
    String category;
    String album;
    String language;
    int flags;
    /**
     * Order matters: toJson writes the tracks and fromJson reads them back by position in the
     * "tracks" array.
     */
    final List<AudioItem> tracks = new ArrayList<>();

    /**
     * Loads a playlist from a file, or saves one to it. A cancel sets state to CANCELLED, which
     * the running load or save keeps.
     */
    static class PlaylistLoader {
        enum PlaylistFileState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /**
         * Volatile so that a CANCELLED written by another thread is seen by a load or save already
         * running.
         */
        volatile PlaylistFileState state = PlaylistFileState.IDLE;
        /** The loaded file's modification time, in milliseconds. */
        long lastModified;
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** A missing file throws FileNotFoundException; a file that is no playlist fails. */
        void load(Context context, String name) throws IOException {
            state = PlaylistFileState.LOADING;
            InputStream in = context.openFileInput(name);
            try {
                // Read before parsing, so it is set even when the JSON later fails.
                lastModified = context.getFileStreamPath(name).lastModified();
                // The \A delimiter matches only at the start of input, so next() returns the whole
                // stream as one token.
                Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
                // An empty file has no token and becomes "". JSONObject rejects "", so the load
                // ends FAILED rather than giving an empty playlist.
                playlist = fromJson(new JSONObject(scanner.hasNext() ? scanner.next() : ""));
                finish(PlaylistFileState.LOADED);
            } catch (JSONException e) {
                // Drops any playlist given to the constructor or kept from an earlier load, so
                // toPlaylist returns null after a failed load.
                playlist = null;
                finish(PlaylistFileState.FAILED);
            } finally {
                // Closed in finally, so the stream is released on success, on a parse failure and
                // on any other exception.
                in.close();
            }
        }

        void save(Context context, String name) throws IOException {
            state = PlaylistFileState.SAVING;
            // MODE_PRIVATE replaces the file's old contents rather than appending to them.
            OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
            try {
                // The whole JSON text is built in memory and written in one call, as UTF-8, the
                // same encoding load reads.
                out.write(toJson(playlist).toString().getBytes("UTF-8"));
                finish(PlaylistFileState.SAVED);
            } catch (JSONException e) {
                // JSON errors reach the caller as IOException, so save has a single exception
                // type.
                throw new IOException(e);
            } finally {
                out.close();
            }
        }

        Playlist toPlaylist(Context context) {
            return playlist;
        }

        /**
         * A state of CANCELLED is never replaced, so a cancel made while the work ran survives its
         * completion.
         */
        private void finish(PlaylistFileState done) {
            if (state != PlaylistFileState.CANCELLED) {
                state = done;
            }
        }

        boolean isLoading() {
            return state == PlaylistFileState.LOADING;
        }

        boolean isSaving() {
            return state == PlaylistFileState.SAVING;
        }

        boolean isCancelled() {
            return state == PlaylistFileState.CANCELLED;
        }

        boolean hasFailed() {
            return state == PlaylistFileState.FAILED;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONArray tracks = new JSONArray();
            for (AudioItem track : playlist.tracks) {
                // org.json removes a key whose value is null, so a null title, description or type
                // is left out of the file. fromJson then reads it back as null.
                tracks.put(new JSONObject().put("title", track.title).put("url", track.url)
                        .put("description", track.description).put("type", track.type));
            }
            // Null metadata fields are left out in the same way; flags, an int, is always written.
            return new JSONObject().put("playlistId", playlist.playlistId).put("folder", playlist.folder)
                    .put("title", playlist.title).put("author", playlist.author)
                    .put("description", playlist.description).put("coverUrl", playlist.coverUrl)
                    .put("artist", playlist.artist).put("category", playlist.category)
                    .put("album", playlist.album).put("language", playlist.language)
                    .put("flags", playlist.flags).put("tracks", tracks);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            // playlistId is required: a missing id throws JSONException and the load ends FAILED.
            // The other text fields fall back to null.
            playlist.playlistId = json.getString("playlistId");
            playlist.folder = json.optString("folder", null);
            playlist.title = json.optString("title", null);
            playlist.author = json.optString("author", null);
            playlist.description = json.optString("description", null);
            playlist.coverUrl = json.optString("coverUrl", null);
            playlist.artist = json.optString("artist", null);
            playlist.category = json.optString("category", null);
            playlist.album = json.optString("album", null);
            playlist.language = json.optString("language", null);
            // A missing flags value reads as 0.
            playlist.flags = json.optInt("flags");
            // The "tracks" array is required, though it may be empty.
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                // Each track must have a url; any other missing field becomes null.
                playlist.tracks.add(new AudioItem(track.optString("title", null), track.getString("url"),
                        track.optString("description", null), track.optString("type", null)));
            }
            return playlist;
        }
    }

    /**
     * Builds a playlist from track arrays; a file name without a scheme is taken relative to the
     * folder.
     */
    static class PlaylistExpander {
        final String playlistId;
        final String folder;
        String title;
        String author;
        String description;
        String coverUrl;
        String artist;
        String category;
        String album;
        String language;
        int flags;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] trackTypes;
        /**
         * Volatile so that isRunning, isPending, isCancelled and cancel can be used from another
         * thread while build runs.
         */
        private volatile boolean running;
        private volatile boolean cancelled;

        PlaylistExpander(String playlistId, String folder) {
            this.playlistId = playlistId;
            this.folder = folder;
        }

        /**
         * The arrays are stored, not copied. Only files sets the track count; the other arrays may
         * be shorter or null.
         */
        PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        /** Returns null when cancelled. */
        Playlist build() {
            running = true;
            Playlist playlist = new Playlist();
            playlist.playlistId = playlistId;
            playlist.folder = folder;
            playlist.title = title;
            playlist.author = author;
            playlist.description = description;
            playlist.coverUrl = coverUrl;
            playlist.artist = artist;
            playlist.category = category;
            playlist.album = album;
            playlist.language = language;
            playlist.flags = flags;
            // Makes sure exactly one slash joins folder and file name: "juz30" and "juz30/" both
            // give "juz30/", and a null folder adds nothing.
            String base = folder == null ? "" : folder.endsWith("/") ? folder : folder + "/";
            // cancelled is checked before each track, so a cancel takes effect at the next track.
            // A null files array adds no tracks.
            for (int i = 0; files != null && i < files.length && !cancelled; i++) {
                String url = files[i].contains("://") ? files[i] : base + files[i];
                playlist.tracks.add(new AudioItem(entry(titles, i), url, entry(descriptions, i), entry(trackTypes, i)));
            }
            // Clearing files makes isPending false until setTracks is called again, whether the
            // build finished or was cancelled.
            files = null;
            running = false;
            // When cancelled, the partly filled playlist is thrown away.
            return cancelled ? null : playlist;
        }

        private static String entry(String[] values, int index) {
            // A null or short array gives "" for that track instead of throwing. For example, two
            // titles for three files give the third track the title "".
            return values != null && index < values.length ? values[index] : "";
        }

        /**
         * True only when tracks have been set and build has not started; during and after a build
         * it is false.
         */
        boolean isPending() {
            return files != null && !running;
        }

        boolean isRunning() {
            return running;
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }
    }
}
