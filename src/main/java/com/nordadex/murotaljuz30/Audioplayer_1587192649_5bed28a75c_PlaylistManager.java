/*
 * Runs one background worker that loads, expands and saves playlists, driven by LOAD, EXPAND and
 * SAVE intents that are queued to onHandleIntent, while CANCEL is caught earlier in onStartCommand
 * on the main thread. Each step records a PlaylistStatus both in the volatile field and in private
 * SharedPreferences, so other components can poll progress through the static getStatus,
 * isLoading, isExpanding and isSaving without holding the service. Results leave through
 * LocalBroadcastManager broadcasts, through AudioService callbacks and through the static
 * currentPlaylist, which EXPAND and SAVE read and which a successful LOAD or EXPAND replaces.
 */
package com.nordadex.murotaljuz30;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Intents are handled one at a time on the worker thread, so only one load, expansion or save runs
 * at once.
 */
public class Audioplayer_1587192649_5bed28a75c_PlaylistManager extends IntentService {

    /**
     * Serves as both the SharedPreferences file name and the root of the action and broadcast
     * names.
     */
    private static final String PREFS_NAME = "com.nordadex.murotaljuz30.Audioplayer_1587192649_5bed28a75c.PlaylistManager";
    private static final String PREFIX = PREFS_NAME + '.';
    private static final String ACTION_PREFIX = PREFIX + "action.";
    private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";
    /**
     * Extras use their own root rather than PREFIX, so senders and receivers must build extra keys
     * from this string.
     */
    private static final String EXTRA_PREFIX = "com.nordadex.murotaljuz30.PlaylistManager.extra.";

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * writes it on the worker thread; broadcastError reads it, so it must be set before an error
     * is broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it stays in the process after this service instance is destroyed and is shared
     * with the static accessors.
     */
    private static Playlist currentPlaylist;

    /**
     * Held in a field so a CANCEL or onDestroy on the main thread can mark the running load or
     * save as cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Only ever set to true, so every later LOAD or EXPAND handled by this same instance ends as
     * cancelled.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Reads the stored status instead of the field, so it works without a running service; it
     * gives UNKNOWN when nothing is stored, and valueOf needs the stored text to match a constant
     * name, which setStatus ensures by writing name().
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences =
                contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains(STATUS)) {
                String status = sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name());
                playlistStatus = PlaylistStatus.valueOf(status);
            }
        }

        return playlistStatus;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    private static final String STATUS = "STATUS";
    private static final String FILENAME = "FILENAME";

    private static final String PLAYLIST_ID = "PLAYLIST_ID";
    static final String TITLES_RES_ID = "TITLES_RES_ID";
    static final String DESCRIPTIONS_RES_ID = "DESCRIPTIONS_RES_ID";

    public Audioplayer_1587192649_5bed28a75c_PlaylistManager() {
        super("Audioplayer_1587192649_5bed28a75c_PlaylistManager");
    }

    /**
     * Lets other code seed the playlist that EXPAND and SAVE work from.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private static final String MAX_AGE_MILLISECS = "MAX_AGE_MILLISECS";
    /**
     * 86400000 ms is 24 hours; it applies only when a LOAD intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Returns null when the file is cancelled, failed, stale, missing or unreadable. It sets
     * FRESH, STALE, NOT_FOUND or ERROR_LOADING; the caller reports a cancel as CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {

        Playlist playlist = null;
        PlaylistStatus errorStatus = null;

        // Assigned to the field before load starts, so a cancel arriving during the read reaches
        // this loader.
        loader = new Playlist.PlaylistLoader();
        try {

            // Taken before reading, so the age is measured from the moment the load began.
            long loadTime = System.currentTimeMillis();

            loader.load(this, fileName);

            if (!loader.isCancelled() && !loader.hasFailed()) {

                long playlistAge = loadTime - loader.lastModified;
                // maxAge <= 0 skips the age check. Otherwise, with maxAge 86400000 and a file
                // saved 25 h earlier, age 90000000 > maxAge, so the file is STALE. A lastModified
                // later than now gives a negative age, which also counts as stale.
                if (maxAgeMillisecs <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMillisecs)) {
                    playlist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService is told before onHandleIntent checks for a cancel, so it can
                    // receive a playlist that is then reported as CANCELLED_LOADING.
                    AudioService.onPlaylistLoaded(playlist);
                }
                else {
                    setStatus(PlaylistStatus.STALE);
                }
            }
            else {
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }

        } catch (FileNotFoundException ex) {

            errorStatus = PlaylistStatus.NOT_FOUND;

        } catch (IOException ex) {

            ex.printStackTrace();
            errorStatus = PlaylistStatus.ERROR_LOADING;
        }

        if (errorStatus != null) {
            setStatus(errorStatus);
        }

        return playlist;
    }

    /**
     * EXPANDING counts as loading.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Keeps the in-memory and stored status in step; every status change goes through here.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        saveStatus(STATUS, playlistStatus);
    }

    private void saveStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPreferences =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                // commit writes synchronously, so a status poll made right after returns the new
                // value.
                editor.commit();
            }
        }
    }

    /**
     * Includes the current status, so the receiver learns which stage failed.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PREFIX + "ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // status is read here, so callers must call setStatus before this.
        intent.putExtra(EXTRA_PREFIX + STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_PREFIX + FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PREFIX + PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends max age 0, which makes loadPlaylist skip the age check, so a LOAD built here accepts a
     * file of any age.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_PREFIX + "LOAD", null, context, Audioplayer_1587192649_5bed28a75c_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + FILENAME, fileName);
        intent.putExtra(EXTRA_PREFIX + MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * EXPANDING counts as saving as well as loading.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private void broadcastPlaylistSaved(String filename) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PREFIX + "PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Success sets SAVED, broadcasts PLAYLIST_SAVED and returns early; a null playlist, a null or
     * empty name, or an IOException all fall through to ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null
                && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);
            try {

                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                broadcastPlaylistSaved(filename);

                return;

            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    public void onCreate() {

        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // While the status is SAVING the loader is left running; otherwise a loader still loading
        // or saving is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
            }
        }

        // An expander kept from an earlier EXPAND is cancelled only if it is still running or
        // pending.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent != null) {

            final String action = intent.getAction();
            if ((ACTION_PREFIX + "LOAD").equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                String fileName = intent.getStringExtra(EXTRA_PREFIX + FILENAME);
                // Without the extra the 24-hour default applies; createLoadIntent always sends 0,
                // which disables the limit.
                long maxAgeMillisecs =
                        intent.getLongExtra(EXTRA_PREFIX + MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                // The load runs before the cancel test, so a cancel is detected only after the
                // file has been read.
                Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
                // An expander left from an earlier EXPAND in this instance is also tested, so its
                // cancelled state turns this load into CANCELLED_LOADING.
                if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {

                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                if (playlist != null) {

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced only after the cancel test, so a cancelled load never becomes the
                    // shared playlist.
                    currentPlaylist = playlist;

                    broadcastIntent.putExtra(EXTRA_PREFIX + FILENAME, fileName);
                    broadcastIntent.putExtra(EXTRA_PREFIX + PLAYLIST_ID,
                            playlist.playlistId);

                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                else {

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Carries STALE, NOT_FOUND or ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_PREFIX + STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_PREFIX + FILENAME, fileName);

                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else if ((ACTION_PREFIX + "EXPAND").equals(action)) {

                // Needs a current playlist from an earlier LOAD or setCurrentPlaylist; without one
                // it ends at ERROR_EXPANDING with no id or file name.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;

                Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist != null) {

                    String playlistId = currentPlaylist.playlistId;

                    // All four extras must name string-array resources; with the default 0,
                    // getStringArray throws Resources.NotFoundException.
                    int trackFilesResId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra(EXTRA_PREFIX + TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);

                    String fileName = intent.getStringExtra(EXTRA_PREFIX + FILENAME);
                    // A missing file name gives null, and !"".equals(null) is true, so saving is
                    // still attempted; savePlaylist then rejects the null name and broadcasts
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = ((intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false))
                            && !"".equals(fileName));

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.playlistId);
                        return;
                    }
                    else if (currentPlaylist != null) {

                        Resources resources = getResources();
                        if (resources != null) {

                            // A new expander replaces any earlier one, so a later cancel reaches
                            // this run.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.playlistId, currentPlaylist.folder);

                            String[] trackFiles = resources.getStringArray(trackFilesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            expander.title = currentPlaylist.title;
                            expander.author = currentPlaylist.author;
                            expander.coverUrl = currentPlaylist.coverUrl;
                            expander.description = currentPlaylist.description;
                            expander.flags = currentPlaylist.flags;
                            // Metadata is copied to the expander before setTracks and build,
                            // so the built playlist carries it.
                            playlist = expander.setTracks(trackFiles, titles, descriptions, trackTypes).build();
                        }
                    }

                    // Skipped when getResources returned null, since the expander is then never
                    // created.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.playlistId);
                        return;
                    }

                    if (playlist != null) {

                        setStatus(PlaylistStatus.EXPANDED);
                        // Receives the expanded playlist; the static field is replaced only below.
                        AudioService.onPlaylistExpanded(playlist);

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced only after AudioService has received the
                        // expanded playlist.
                        Audioplayer_1587192649_5bed28a75c_PlaylistManager.currentPlaylist = playlist;

                        broadcastIntent.putExtra(EXTRA_PREFIX + PLAYLIST_ID,
                                playlist.playlistId);

                        broadcastManager.sendBroadcast(broadcastIntent);

                        // Saving runs after the EXPANDED broadcast, so receivers see EXPANDED
                        // first and then SAVED or an error.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, fileName); // broadcasts an error if the playlist could not be saved
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // No current playlist means there is no id to report, so both extras are left
                    // out.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ((ACTION_PREFIX + "SAVE").equals(action)) {

                // savePlaylist sets SAVING again; setting it here first covers the window while
                // the playlist and file name are read.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = getCurrentPlaylist();
                String fileName = intent.getStringExtra(EXTRA_PREFIX + FILENAME);

                savePlaylist(playlist, fileName);
            }
            else if ((ACTION_PREFIX + "CANCEL").equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {

            final String action = intent.getAction();
            // Runs on the main thread before the intent is queued, so it can stop work that
            // onHandleIntent is already running.
            if ((ACTION_PREFIX + "CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // Sets the loader's state directly; loadPlaylist and the LOAD branch then see
                    // isCancelled.
                    loader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service triggers onDestroy, which cancels any loader or expander
                // still running.
                stopSelf();
            }
        }

        // The CANCEL intent is still queued by the superclass; onHandleIntent takes no action for
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
