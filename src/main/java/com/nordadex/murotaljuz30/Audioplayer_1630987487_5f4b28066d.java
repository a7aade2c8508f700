/*
 * Launcher activity that lists the playlist's tracks, fetches a tapped track through the bound
 * cache service and hands the result to AudioService. On create it binds AudioCacheService,
 * registers for playlist broadcasts, then shows the current playlist or starts a load. NOT_LOADED
 * leads to expanding the base playlist from resources; LOADED or EXPANDED leads to showing it. A
 * long press reads the track's tags on a worker thread. Small helpers then fill the info fields on
 * the UI thread, build the text and swap dialog 3 for dialog 2.
 */
package com.nordadex.murotaljuz30;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.List;

/**
 * The player screen and the app's launcher: the playlist's tracks, one row each. A tap brings the
 * track into the audio cache and plays it; a long press shows its info.
 */
public class Audioplayer_1630987487_5f4b28066d extends Activity {
    static final String PLAYLIST_FILE = "playlist.json";
    static final String CACHE_FILE = "audio_cache.json";

    /**
     * Set by FetchCallback.onError and cleared at each fetch, so a toast shows only a message from
     * that fetch.
     */
    String lastErrorMessage;
    /**
     * The info fields are written on the UI thread by InfoListener or InfoFallback and joined into
     * infoText by buildInfoText.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoUrl;
    /**
     * Gate for dialog 2: onCreateDialog builds it only when this is true, and showInfo clears it
     * at the start of each lookup.
     */
    boolean infoLoaded;
    private String infoText;
    /**
     * The worker reading tags; endInfoLookup interrupts it and drops the reference.
     */
    private Thread infoThread;
    /**
     * Null until the binding connects and again after a disconnect; fetch and showInfo check it
     * before use.
     */
    private AudioCacheService cacheService;
    private RecyclerView trackList;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = ((LocalBinder<AudioCacheService>) binder).getService();
            // Downloads are recorded in a cache file of the player's own, so they persist.
            cacheService.setCurrentFile(CACHE_FILE);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any other action in the filter, LOADED or EXPANDED, means a current playlist exists
            // to show.
            if (Audioplayer_1630987487_5f4b28066d_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                expandBasePlaylist();
            } else {
                showPlaylist();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        trackList = (RecyclerView) findViewById(R.id.track_list);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        // Binding is asynchronous, so taps do nothing until onServiceConnected sets cacheService.
        bindService(new Intent(this, AudioCacheService.class), connection, BIND_AUTO_CREATE);
        IntentFilter filter = new IntentFilter(Audioplayer_1630987487_5f4b28066d_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1630987487_5f4b28066d_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Audioplayer_1630987487_5f4b28066d_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before any load is started, so the load's broadcast cannot arrive before the
        // receiver exists.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        // A playlist already in memory is shown at once without another load.
        if (Audioplayer_1630987487_5f4b28066d_PlaylistManager.getCurrentPlaylist() != null) {
            showPlaylist();
        } else {
            startService(Audioplayer_1630987487_5f4b28066d_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(connection);
        super.onDestroy();
    }

    /** No saved playlist: the base playlist from resources is expanded with the track arrays and saved. */
    private void expandBasePlaylist() {
        Playlist playlist = new Playlist();
        playlist.playlistId = getString(R.string.playlist_id);
        playlist.title = getString(R.string.playlist_title);
        playlist.folder = getString(R.string.playlist_folder);
        // Set as current before the expansion starts, so a current playlist exists while the
        // manager expands it.
        Audioplayer_1630987487_5f4b28066d_PlaylistManager.setCurrentPlaylist(playlist);
        Intent intent = new Intent(Audioplayer_1630987487_5f4b28066d_PlaylistManager.getKeyPrefix() + "action.EXPAND",
                null, this, Audioplayer_1630987487_5f4b28066d_PlaylistManager.class);
        // The four track arrays are passed by resource id; the activity never reads them itself.
        intent.putExtra(Audioplayer_1630987487_5f4b28066d_PlaylistManager.FILES_RES_ID_EXTRA, R.array.track_files);
        intent.putExtra(Audioplayer_1630987487_5f4b28066d_PlaylistManager.TITLES_RES_ID_EXTRA, R.array.track_titles);
        intent.putExtra(Audioplayer_1630987487_5f4b28066d_PlaylistManager.DESCRIPTIONS_RES_ID_EXTRA, R.array.track_descriptions);
        intent.putExtra(Audioplayer_1630987487_5f4b28066d_PlaylistManager.TRACK_TYPES_RES_ID_EXTRA, R.array.track_types);
        intent.putExtra(Audioplayer_1630987487_5f4b28066d_PlaylistManager.PLAYLIST_FILENAME_EXTRA, PLAYLIST_FILE);
        // With saving on, the expanded playlist is written to PLAYLIST_FILE, the same file
        // onCreate loads from.
        intent.putExtra(Audioplayer_1630987487_5f4b28066d_PlaylistManager.SAVE_AFTER_EXPANDING_EXTRA, true);
        startService(intent);
    }

    private void showPlaylist() {
        // The list is captured once; a later playlist change appears only when another
        // showPlaylist call replaces the adapter.
        final List<AudioItem> tracks = Audioplayer_1630987487_5f4b28066d_PlaylistManager.getCurrentPlaylist().tracks;
        trackList.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // The built-in one-TextView row layout is used, which is why itemView is cast to
                // TextView below.
                return new RecyclerView.ViewHolder(getLayoutInflater().inflate(android.R.layout.simple_list_item_1, parent, false)) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                // Listeners are set on every bind because a recycled row still holds the previous
                // item's listeners.
                final AudioItem item = tracks.get(position);
                ((TextView) holder.itemView).setText(item.title);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        fetch(item);
                    }
                });
                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        showInfo(item);
                        return true;
                    }
                });
            }

            @Override
            public int getItemCount() {
                return tracks.size();
            }
        });
    }

    private void fetch(AudioItem item) {
        // Taps before the service binds are dropped, not queued.
        if (cacheService == null) {
            return;
        }
        final FetchCallback fetched = new FetchCallback(this, item);
        // Cleared before the fetch so that onError toasts only a message this fetch produced.
        lastErrorMessage = null;
        TrackFetcher.fetch(this, cacheService, item, new TrackFetcher.Callback() {
            @Override
            public void onSuccess(FetchResult result) {
                fetched.onSuccess(result);
            }

            @Override
            public void onError(String message, int code) {
                // The toast depends on what FetchCallback stored, which is read right after it
                // runs.
                fetched.onError(message, code);
                if (lastErrorMessage != null) {
                    Toast.makeText(Audioplayer_1630987487_5f4b28066d.this, lastErrorMessage, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void play(AudioItem item, FetchResult result) {
        // AudioService gets the url, to find the next track on completion, and the local path, to
        // open the file.
        Intent intent = new Intent(this, AudioService.class);
        intent.putExtra("com.nordadex.murotaljuz30.extra.FROM_URI", item.url);
        intent.putExtra("com.nordadex.murotaljuz30.extra.TO_PATH", result.path);
        startService(intent);
    }

    /** Dialog 3 while the tags of a cached track are read off the main thread, then dialog 2. */
    private void showInfo(final AudioItem item) {
        // Cleared first, so dialog 2 cannot be built from the previous track's fields during the
        // lookup.
        infoLoaded = false;
        showDialog(3);
        // The path is decided on the UI thread before the worker starts; no service or an uncached
        // track gives null and leads to the fallback.
        final String path = cacheService != null && cacheService.isCached(item.url) ? cacheService.getFilePath(item.url) : null;
        infoThread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (path == null) {
                    runOnUiThread(new InfoFallback(Audioplayer_1630987487_5f4b28066d.this, item));
                    return;
                }
                try {
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    // A path the retriever cannot open throws a RuntimeException, which the catch
                    // below routes to InfoError.
                    retriever.setDataSource(path);
                    final TrackInfo trackInfo = new TrackInfo(
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
                    retriever.release();
                    // Results return through runOnUiThread because the fields and dialogs are
                    // touched only on the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new InfoListener(Audioplayer_1630987487_5f4b28066d.this, item).onTrackInfo(trackInfo);
                        }
                    });
                } catch (RuntimeException | IOException e) {
                    runOnUiThread(new InfoError(Audioplayer_1630987487_5f4b28066d.this));
                }
            }
        });
        infoThread.start();
    }

    private void endInfoLookup() {
        // Called from the UI-thread helpers once a result is applied, so the next showInfo starts
        // with no thread recorded.
        if (infoThread != null) {
            infoThread.interrupt();
            infoThread = null;
        }
    }

    private void buildInfoText() {
        // Arguments follow the placeholder order of R.string.track_info: artist, album, genre,
        // comment, url.
        infoText = getString(R.string.track_info, infoArtist, infoAlbum, infoGenre, infoComment, infoUrl);
    }

    /** Dialog 2 is built anew from the fields at its next showDialog. */
    private void updateInfoDialog() {
        // Dropping the cached dialog makes onCreateDialog run again with the new title and text.
        removeDialog(2);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 3 is the loading indicator shown during the tag lookup.
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.loading));
            return dialog;
        }
        // Without loaded info, id 2 falls through to super, which returns no dialog.
        if (id == 2 && infoLoaded) {
            return new AlertDialog.Builder(this).setTitle(infoTitle).setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null).create();
        }
        return super.onCreateDialog(id);
    }

    /**
     * Forwards a fetch result for one item back to the activity.
     */
    static final class FetchCallback implements TrackFetcher.Callback {
        final Audioplayer_1630987487_5f4b28066d activity;
        final AudioItem item;

        FetchCallback(Audioplayer_1630987487_5f4b28066d activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onSuccess(FetchResult result) {
            // Calls the activity's private play, which is reachable because this class is nested
            // in it.
            this.activity.play(this.item, result);
        }

        @Override
        public final void onError(String message, int code) {
            // Only codes -3 and -1 keep their message; other errors are dropped silently.
            if (code == -3 || code == -1) {
                this.activity.lastErrorMessage = message;
            }
        }
    }

    /**
     * Fills the activity's info fields for one item, then swaps dialog 3 for dialog 2.
     */
    static final class InfoListener implements TrackInfoListener {
        final Audioplayer_1630987487_5f4b28066d activity;
        final AudioItem item;

        InfoListener(Audioplayer_1630987487_5f4b28066d activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // The loading dialog is closed first, so it never stays open under dialog 2.
            this.activity.removeDialog(3);
            this.activity.endInfoLookup();
            this.activity.infoTitle = this.item.title;
            // Null track info leaves artist, album and genre as empty strings, never null.
            if (trackInfo != null) {
                this.activity.infoArtist = trackInfo.artist;
                this.activity.infoAlbum = trackInfo.album;
                this.activity.infoGenre = trackInfo.genre;
            } else {
                this.activity.infoArtist = "";
                this.activity.infoAlbum = "";
                this.activity.infoGenre = "";
            }
            this.activity.infoComment = "";
            this.activity.infoUrl = this.item.url;
            this.activity.buildInfoText();
            // infoLoaded is set before dialog 2 is shown, so the dialog finds every field filled.
            this.activity.infoLoaded = true;
            // Removing dialog 2 before showing it forces a rebuild instead of reusing the last
            // track's dialog.
            this.activity.updateInfoDialog();
            this.activity.showDialog(2);
        }
    }

    /**
     * Fallback when no track info is available: only title and url come from the item.
     */
    static final class InfoFallback implements Runnable {
        final Audioplayer_1630987487_5f4b28066d activity;
        final AudioItem item;

        InfoFallback(Audioplayer_1630987487_5f4b28066d activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            // Same steps as InfoListener but with every tag empty, so both paths leave the fields
            // in the same shape.
            this.activity.removeDialog(3);
            this.activity.endInfoLookup();
            this.activity.infoTitle = this.item.title;
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
            this.activity.infoComment = "";
            this.activity.infoUrl = this.item.url;
            this.activity.buildInfoText();
            this.activity.infoLoaded = true;
            this.activity.updateInfoDialog();
            this.activity.showDialog(2);
        }
    }

    /**
     * Closes dialog 3 and reports that track info could not be fetched.
     */
    static final class InfoError implements Runnable {
        final Audioplayer_1630987487_5f4b28066d activity;

        InfoError(Audioplayer_1630987487_5f4b28066d activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            // Only the loading dialog is closed; infoLoaded stays false from showInfo, so dialog 2
            // is not built for this lookup.
            this.activity.removeDialog(3);
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
