/*
 * Runs playlist loading, expanding and saving as queued background work and reports each outcome
 * by local broadcast. Callers build an intent for one action, and createLoadIntent does this for
 * loading. onHandleIntent then dispatches the intent on the worker thread. A cancel request is
 * seen at once by onStartCommand on the main thread, which flags the running loader or expander.
 * Progress is written both to the in-memory status field and to shared preferences, so other
 * components can query it through readStatus without a service instance. The loaded or expanded
 * playlist is kept in a static field shared within the process, and it is set before the matching
 * broadcast goes out.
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

public class Audioplayer_1630987487_5f4b28066d_PlaylistManager extends IntentService {
    /**
     * Also names the shared-preferences file that holds the status. With a dot appended, it
     * prefixes the action and broadcast names.
     */
    private static final String PACKAGE_NAME = "com.example.murotaljuz30.Audioplayer_1630987487_5f4b28066d.PlaylistManager";

    // prefix of the intent extras
    private static final String EXTRA_KEY_PREFIX = "com.example.murotaljuz30.PlaylistManager.";

    // load playlist from given file
    private static final String ACTION_LOAD = getKeyPrefix() + "action.LOAD";

    // expand current playlist according to supplied list of tracks
    private static final String ACTION_EXPAND = getKeyPrefix() + "action.EXPAND";

    // save current playlist to supplied file
    private static final String ACTION_SAVE = getKeyPrefix() + "action.SAVE";

    // cancel either loading, expanding or saving
    private static final String ACTION_CANCEL = getKeyPrefix() + "action.CANCEL";

    // load:
    //   successful:     PLAYLIST_LOADED
    //   not successful: PLAYLIST_NOT_LOADED
    // save:
    //   successful:     PLAYLIST_SAVED
    //   not successful: ERROR
    // any:
    //   errors:         ERROR
    // expanding:
    //   successful:     PLAYLIST_EXPANDED
    //   not successful: ERROR
    static final String BROADCAST_PLAYLIST_LOADED     = getKeyPrefix() + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = getKeyPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED      = getKeyPrefix() + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_EXPANDED   = getKeyPrefix() + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_ERROR               =  getKeyPrefix() + "broadcast.ERROR";

    // input extras
    static final String PLAYLIST_FILENAME_EXTRA        = EXTRA_KEY_PREFIX + "extra.FILENAME";
    /**
     * Resource ids of string arrays read by the expand action. The four arrays are passed together
     * to the expander as tracks, titles, descriptions and track types.
     */
    static final String FILES_RES_ID_EXTRA             = EXTRA_KEY_PREFIX + "extra.FILES_RES_ID";
    static final String TITLES_RES_ID_EXTRA            = EXTRA_KEY_PREFIX + "extra.TITLES_RES_ID";
    static final String DESCRIPTIONS_RES_ID_EXTRA      = EXTRA_KEY_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static final String TRACK_TYPES_RES_ID_EXTRA       = EXTRA_KEY_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when the filename passes the expand branch's empty-string test; see that
     * branch.
     */
    static final String SAVE_AFTER_EXPANDING_EXTRA     = EXTRA_KEY_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    // max file age to still be used as is
    static final String MAX_AGE_MILLISECS_EXTRA = EXTRA_KEY_PREFIX + "extra.MAX_AGE_MILLISECS";

    // output extras
    static final String PLAYLIST_ID_EXTRA = EXTRA_KEY_PREFIX + "extra.PLAYLIST_ID";
    static final String STATUS_EXTRA = EXTRA_KEY_PREFIX + "extra.STATUS";


    /**
     * Key in the preferences file under which the status enum's name is stored.
     */
    private static final String STATUS_PREFERENCE = "STATUS";

    /**
     * Static so it outlives each service instance. An IntentService stops when its queue drains,
     * but the last loaded or expanded playlist stays readable through getCurrentPlaylist and is
     * the input of the expand and save actions.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcaster;

    /**
     * Changed only through setStatus, so the field and the stored copy agree. broadcastError reads
     * it, so the error status must be set before an error is reported.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Loader of the current load or save. It is volatile because onStartCommand and onDestroy mark
     * it cancelled from the main thread while the worker thread uses it.
     */
    private volatile Playlist.PlaylistLoader playlistFile;

    /**
     * Expander of the current expansion, volatile for the same cross-thread cancellation as the
     * loader.
     */
    private volatile Playlist.PlaylistExpander playlistBuilder;

    /**
     * Set by a cancel request. The load branch checks it after its work and the expand branch
     * checks it before building.
     */
    private volatile boolean cancelled;

    public Audioplayer_1630987487_5f4b28066d_PlaylistManager() {
        super("Audioplayer_1630987487_5f4b28066d_PlaylistManager");
    }


    //--------------------------------------------------------------------
    //  create Intents
    //--------------------------------------------------------------------

    /**
     * Creates an explicit Intent that starts this service
     * to load a playlist from a file.
     */
        static Intent createLoadIntent(
                Context context,
                String filename) {
            Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1630987487_5f4b28066d_PlaylistManager.class);
            intent.putExtra(PLAYLIST_FILENAME_EXTRA,  filename);
            // Zero disables the age check in loadPlaylist, so a file of any age is accepted.
            // Without this extra the load branch would fall back to one day.
            intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
            return intent;
        }

    //--------------------------------------------------------------------
    //  preferences
    //--------------------------------------------------------------------

    public static String getKeyPrefix() {
        return PACKAGE_NAME+".";
    }

    //-----------------------------------------------------------
    //  status
    //-----------------------------------------------------------
    private void setStatus(PlaylistStatus status) {
        // The field serves this instance's broadcasts, and the stored copy serves the static
        // queries, which have no instance.
        this.status = status;

        // store status to SharedPreferences
        persistStatus(STATUS_PREFERENCE, status);

    }

    //-----------------------------------------------------------
    //  set current Playlist
    //-----------------------------------------------------------
    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1630987487_5f4b28066d_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * @return current Playlist or null
     */
    static Playlist getCurrentPlaylist() {
        return Audioplayer_1630987487_5f4b28066d_PlaylistManager.currentPlaylist;
    }

    //-----------------------------------------------------------
    //  status queries based on the stored status
    //-----------------------------------------------------------
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // These queries read the stored status rather than the field, so any component with a
        // context can use them even when no service instance exists.
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    //-----------------------------------------------------------
    //  lifecycle
    //-----------------------------------------------------------
    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because broadcasts are sent from onHandleIntent, which only runs after
        // onCreate.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels a running load (unless saving) and a running expansion
     * when the service is destroyed.
     */
    @Override
    public void onDestroy() {
        // A save in progress is left to finish. Loads and expansions are stopped by setting the
        // loader state or cancelling the expander.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null) {
                if (playlistFile.isLoading() || playlistFile.isSaving()) {
                    playlistFile.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
                }
            }
        }
        if (playlistBuilder != null) {
            if (playlistBuilder.isPending() || playlistBuilder.isRunning()) {
                playlistBuilder.cancel();
            }
        }

        super.onDestroy();
    }

    //-----------------------------------------------------------
    //  handle intent
    //-----------------------------------------------------------

    /**
     * Handles the load, expand and save actions in the background thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(PLAYLIST_FILENAME_EXTRA);
                // Defaults to one day in milliseconds when the extra is absent. createLoadIntent
                // always sends zero, which means any age.
                long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 86400000L);

                // An empty or missing filename fails without creating a loader. The error
                // broadcast carries ERROR_LOADING, plus the filename extra when the name is empty
                // rather than null.
                if (filename == null || "".equals(filename)) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                        broadcastError(filename, null);
                } else {
                    // loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING and returns null
                    // for every status except FRESH. That status then travels in the not-loaded
                    // broadcast.
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Cancellation is checked before the result, so a load cancelled after it
                    // completed still reports CANCELLED_LOADING and its playlist is not broadcast.
                    if (cancelled
                            || (playlistFile != null && playlistFile.isCancelled())
                            || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        // loading was cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // loading was not cancelled
                        broadcastPlaylistLoaded(playlist, filename);
                    } else {
                        // loading failed
                        broadcastPlaylistNotLoaded(filename, status);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // get current playlist
                Playlist playlist = getCurrentPlaylist();

                // Expansion builds on the current playlist, so an expand with none set fails at
                // once, with neither a filename nor an id in the error.
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId = playlist.playlistId;

                    int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                    int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                    int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                    int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                    String filename = intent.getStringExtra(PLAYLIST_FILENAME_EXTRA);
                    // A missing filename gives null here, which passes this test. savePlaylist
                    // then rejects it and reports ERROR_SAVING after the expansion succeeded.
                    boolean saveAfterExpanding = !("".equals(filename))
                            && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);

                    Playlist newPlaylist;

                    // A cancel that arrived before this point skips building entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.playlistId);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources == null) {
                            newPlaylist = null;
                        } else {
                            // Assigned to the field before building, so a cancel or onDestroy
                            // during the build can reach it.
                            playlistBuilder =
                                    new Playlist.PlaylistExpander(playlist.playlistId, playlist.folder);

                            String[] tracks = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // The new playlist keeps the current playlist's id, folder and
                            // metadata, and its tracks are taken from the four arrays.
                            playlistBuilder.title = playlist.title;
                            playlistBuilder.author = playlist.author;
                            playlistBuilder.description = playlist.description;
                            playlistBuilder.coverUrl = playlist.coverUrl;
                            newPlaylist = playlistBuilder.setTracks(tracks, titles, descriptions, trackTypes).build();
                        }
                    }

                    // Checked after the build, so a cancel arriving mid-build discards the result
                    // even if build returned one.
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        // expanding was cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        // expanding was not cancelled
                        // update status
                        setStatus(PlaylistStatus.EXPANDED);
                        // The audio service is told first. broadcastPlaylistExpanded then replaces
                        // the current playlist with the expanded one before receivers are
                        // notified.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        // notify who ever wants to listen
                        broadcastPlaylistExpanded(newPlaylist);
                        // check to save
                        if (saveAfterExpanding) {
                            // Saving reports its own SAVED or ERROR_SAVING status and broadcast,
                            // replacing EXPANDED as the stored status.
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        // expanding failed
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is recorded first, which also tells onDestroy to leave the save alone.
                // savePlaylist sets it again once the inputs pass its checks.
                setStatus(PlaylistStatus.SAVING);


                String filename = intent.getStringExtra(PLAYLIST_FILENAME_EXTRA);
                // Saves whatever playlist is current. With none, savePlaylist reports
                // ERROR_SAVING.
                Playlist playlist = getCurrentPlaylist();

                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is acted on here because onStartCommand runs on the main thread as soon as
            // the intent arrives. onHandleIntent would only see it after the running task
            // finished.
            if (ACTION_CANCEL.equals(action)) {
                // flag checked while handling intents
                cancelled = true;

                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, and onHandleIntent then does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }


    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Uses the same preferences file and key that persistStatus writes. Without a stored entry
        // the status is UNKNOWN.
        SharedPreferences store = contextWrapper.getSharedPreferences(PACKAGE_NAME, Context.MODE_PRIVATE);
        if (store != null && store.contains(STATUS_PREFERENCE)) {
            status = PlaylistStatus.valueOf(store.getString(STATUS_PREFERENCE, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences store = getSharedPreferences(PACKAGE_NAME, Context.MODE_PRIVATE);
            if (store != null) {
                SharedPreferences.Editor editor = store.edit();
                if (editor != null) {
                    editor.putString(key, status.name());
                    // commit writes synchronously, so the stored status is in place before any
                    // broadcast that follows setStatus.
                    editor.commit();
                }
            }
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before sending, so a receiver calling getCurrentPlaylist sees this playlist.
        setCurrentPlaylist(playlist);
        intent.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
        intent.putExtra(PLAYLIST_ID_EXTRA, playlist.playlistId);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename, PlaylistStatus status) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS_EXTRA, status.name());
        intent.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            intent.putExtra(PLAYLIST_ID_EXTRA, playlist.playlistId);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status field, not an argument, supplies the reason, so each caller sets the error
        // status first. Filename and id extras are added only when non-null.
        intent.putExtra(STATUS_EXTRA, this.status.name());
        if (filename != null) {
            intent.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
        }
        if (playlistId != null) {
            intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Load playlist information from file
     * @param filename      The name of the file to be loaded
     * @param max_age   Max age of valid playlist; zero or less for any age.
     * @return  The newly populated {@link Playlist}
     *      or null if cancelled, stale or on error.
     */
    private Playlist loadPlaylist(String filename, long max_age) {
        Playlist playlist = null;

        playlistFile = new Playlist.PlaylistLoader();
        try {
            // Taken before loading, so the age compares the file's modification time with the
            // moment the load began.
            long now = System.currentTimeMillis();
            playlistFile.load(this, filename);
            // return null if cancelled or failed
            if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                // The caller reports a cancel as CANCELLED_LOADING.
                setStatus(PlaylistStatus.ERROR_LOADING);
            } else {
                // Example: with max_age of one day (86400000) and a file modified two hours
                // earlier, age is 7200000, within range, so the result is FRESH. A modification
                // time later than now gives a negative age, which is STALE unless max_age is zero
                // or less.
                long age = now - playlistFile.lastModified;
                if (max_age <= 0 || (age >= 0 && age <= max_age)) {
                    // Only a fresh playlist is converted and handed to the audio service. A stale
                    // file is read but discarded.
                    playlist = playlistFile.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            }
        } catch (FileNotFoundException fnfe) {
            // A missing file gets its own status and is caught before the general IOException, of
            // which it is a subclass.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Save the supplied Playlist to the supplied file
     * @param playlist  The {@link Playlist} to be saved
     * @param filename  The name of the file to be created
     *                  to store the provided {@link Playlist}.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips the write and falls through to the
        // error report.
        if (playlist != null
        && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a cancel during the save targets this writer.
            // onDestroy leaves it alone while the status is SAVING.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            try {
                playlistFile.save(this,filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returns early so that the error report below runs only on invalid input or a
                // failed write.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
}
