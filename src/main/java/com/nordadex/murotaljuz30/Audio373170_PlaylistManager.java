/*
 * Runs playlist loading, expanding and saving on an IntentService worker thread, one queued intent
 * at a time, and reports each outcome by local broadcast. Every step also writes a status into
 * shared preferences, which the static getters read back for other components. A load reads a file
 * through PlaylistLoader, drops it if it is older than a maximum age, and keeps the result in the
 * static currentPlaylist. Expand and save both start from currentPlaylist, so they need an earlier
 * load or setCurrentPlaylist call. Cancel intents are seen in onStartCommand on the main thread,
 * so they can stop the loader or expander while a job is running.
 */
package com.nordadex.murotaljuz30;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.nordadex.murotaljuz30.Playlist.PlaylistExpander;
import com.nordadex.murotaljuz30.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio373170_PlaylistManager extends IntentService
{
	/**
	 * Action strings share the getPrefix value, while the extras below use a different fixed
	 * prefix, so senders and receivers must use these constants.
	 */
	static final	String	ACTION_LOAD				= getPrefix()+"action.LOAD";
	static final	String	ACTION_EXPAND			= getPrefix()+"action.EXPAND";
	static final	String  ACTION_SAVE				= getPrefix()+"action.SAVE";
	static final	String  ACTION_CANCEL			= getPrefix()+"action.CANCEL";

	static final	String	EXTRA_STATUS					= "com.example.murotaljuz30.PlaylistManager.extra.STATUS";
	
	static final	String	EXTRA_FILENAME					= "com.example.murotaljuz30.PlaylistManager.extra.FILENAME";

	// Loading and expanding
	static final	String	EXTRA_MAX_AGE_MILLISECS			= "com.example.murotaljuz30.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final	String	EXTRA_FILES_RES_ID				= "com.example.murotaljuz30.PlaylistManager.extra.FILES_RES_ID";
	static final	String	EXTRA_TITLES_RES_ID				= "com.example.murotaljuz30.PlaylistManager.extra.TITLES_RES_ID";
	static final	String	EXTRA_DESCRIPTIONS_RES_ID		= "com.example.murotaljuz30.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final	String	EXTRA_TRACK_TYPES_RES_ID		= "com.example.murotaljuz30.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final	String	EXTRA_PLAYLIST_ID				= "com.example.murotaljuz30.PlaylistManager.extra.PLAYLIST_ID";
	static final	String	EXTRA_SAVE_AFTER_EXPANDING		= "com.example.murotaljuz30.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Loading
	static final	String	BROADCAST_PLAYLIST_LOADED		= getPrefix()+"broadcast.PLAYLIST_LOADED";
	static final	String	BROADCAST_PLAYLIST_NOT_LOADED	= getPrefix()+"broadcast.PLAYLIST_NOT_LOADED";

	// Expanding
	static final	String	BROADCAST_PLAYLIST_EXPANDED		= getPrefix()+"broadcast.PLAYLIST_EXPANDED";

	// Saving
	static final	String	BROADCAST_PLAYLIST_SAVED		= getPrefix()+"broadcast.PLAYLIST_SAVED";

	// Error or cancellation
	static final	String	BROADCAST_ERROR					= getPrefix()+"broadcast.ERROR";

	/**
	 * Fallback when no max-age extra is sent: 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in
	 * int arithmetic before widening to long.
	 */
	static final	int	DefaultMaxAgeInHours = 24;

	public static String getPrefix() {
		return "com.example.murotaljuz30.Audio373170.PlaylistManager.";
	}

	/**
	 * Static so the playlist outlives each service instance, which an IntentService destroys once
	 * its queue is empty; shared by load, expand, save and the static accessors.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Set only by a cancel intent and never cleared, so after a cancel every later intent on this
	 * instance stops at its cancellation check.
	 */
	private volatile boolean cancelled;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	@Override
	public void onCreate()
    {
        super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

	@Override
	public void onDestroy()
    {
        // A save in progress is left to finish; otherwise an active load or save is marked
        // cancelled and a running or pending expansion is cancelled.
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
            loader.state = PlaylistLoader.PlaylistFileState.CANCELLED;

		if(expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();

		super.onDestroy();
    }

	/**
	 * Returns UNKNOWN when no status has been stored yet; otherwise it parses the stored enum name
	 * written by saveStatus.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		final String PLAYLIST_STATUS = "STATUS";

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = contextWrapper.getSharedPreferences("com.example.murotaljuz30.Audio373170.PlaylistManager", Context.MODE_PRIVATE);
		if(preferences != null)
		{
			if(preferences.contains(PLAYLIST_STATUS))
				status = PlaylistStatus.valueOf(preferences.getString(PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * EXPANDING counts as loading too, because an expansion produces the playlist that follows a
	 * load.
	 */
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * LOADING is not counted as busy; only saving and expanding are.
	 */
	static boolean isBusy(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so a file of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio373170_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent == null)
			return;

		String action = intent.getAction();

		if(ACTION_LOAD.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DefaultMaxAgeInHours * 60 * 60 * 1000);

			if(filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

			// Checked after loading so that a cancel overrides whatever status loadPlaylist set,
			// including a successful FRESH.
			if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if(playlist != null)
			{
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

				currentPlaylist = playlist;

				broadcastIntent.putExtra(EXTRA_FILENAME, filename).
						putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
			else
			{
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status tells receivers why nothing loaded, for example STALE, NOT_FOUND or
				// ERROR_LOADING.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name()).putExtra(EXTRA_FILENAME, filename);

				broadcastManager.sendBroadcast(broadcastIntent);
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);

			Playlist srcPlaylist = currentPlaylist;
			if(srcPlaylist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String srcPlaylistId = srcPlaylist.playlistId;

			int	filesResId				= intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int	titlesResId				= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int	descriptionsResId		= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int	trackTypesResId			= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String	targetFilename		= intent.getStringExtra(EXTRA_FILENAME);
			// Saving needs both a non-empty target filename and the extra set to true; an empty
			// filename turns saving off even when the extra is true.
			boolean	saveAfterExpanding	= !"".equals(targetFilename);
			saveAfterExpanding = saveAfterExpanding && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			Playlist destPlaylist = null;

			if(cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, srcPlaylist.playlistId);
				return;
			}
			else if (srcPlaylist != null)
			{
				Resources resources = getResources();

				if(resources != null)
				{
					// The field is set before the build so that a cancel arriving in
					// onStartCommand can reach this expander while it works.
					expander = new PlaylistExpander(srcPlaylist.playlistId, srcPlaylist.folder);
					String[] files			= resources.getStringArray(filesResId);
					String[] titles			= resources.getStringArray(titlesResId);
					String[] descriptions	= resources.getStringArray(descriptionsResId);
					String[] trackTypes		= resources.getStringArray(trackTypesResId);
					// The new playlist keeps the source's descriptive metadata; only the tracks
					// come from the resource arrays.
					expander.title = srcPlaylist.title;
					expander.artist = srcPlaylist.artist;
					expander.category = srcPlaylist.category;
					expander.album = srcPlaylist.album;
					expander.language = srcPlaylist.language;

					destPlaylist = expander.setTracks(files, titles, descriptions, trackTypes).build();
				}
			}

			// Checked before destPlaylist so that a cancel wins even when build still returned a
			// playlist.
			if(expander != null && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, srcPlaylistId);
			}
			else if(destPlaylist != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService gets the playlist before receivers are told and before
				// currentPlaylist is replaced.
				AudioService.onPlaylistExpanded(destPlaylist);

				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

				currentPlaylist = destPlaylist;

				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, destPlaylist.playlistId);
				broadcastManager.sendBroadcast(broadcastIntent);

				// Runs after the EXPANDED broadcast, so receivers see that broadcast before the
				// SAVED or ERROR one.
				if(saveAfterExpanding)
					savePlaylist(destPlaylist, targetFilename);
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, srcPlaylistId);
			}
		}
		else if(ACTION_SAVE.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			// If no playlist has been loaded or expanded, currentPlaylist is null and savePlaylist
			// reports ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}
		else if(ACTION_CANCEL.equals(action))
		{
			// Cancelling is handled in onStartCommand
		}

		return;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread while the worker may be busy, so the cancel takes effect at
		// once rather than after the queued jobs.
		if(intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if(loader != null)
				loader.state = PlaylistLoader.PlaylistFileState.CANCELLED;

			if(expander != null)
				expander.cancel();

			stopSelf();
		}

		// The cancel intent is still queued by super; onHandleIntent then does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long	maxAgeMilliseconds)
	{
		Playlist playlist = null;

		// Stored in the field so that onStartCommand and onDestroy can cancel this load.
		loader = new PlaylistLoader();
		try {
			// The clock is read before loading, so the file's age is measured from the start of
			// the load.
			long currentMilliseconds = System.currentTimeMillis();
			loader.load(this, filename);

			if(loader.isCancelled() || loader.hasFailed()) {
				// A cancel is reported as CANCELLED_LOADING by the caller.
				setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}

			long loadedMilliseconds	= loader.lastModified;

			// A playlist older than the maximum age is not used
			long deltaMilliseconds = currentMilliseconds - loadedMilliseconds;
			// With the 24-hour default of 86,400,000 ms, a file modified 25 hours ago gives a
			// delta of 90,000,000 and is STALE; a modification time in the future gives a negative
			// delta and is also STALE; a max age of 0 skips the check.
			if(maxAgeMilliseconds > 0 && (deltaMilliseconds < 0 || deltaMilliseconds > maxAgeMilliseconds))
			{
				setStatus(PlaylistStatus.STALE);
				return null;
			}

			playlist = loader.toPlaylist(this);

			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so it must be caught first to
			// report NOT_FOUND rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// An invalid playlist or filename is reported at once, without creating a loader or
		// touching storage.
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);

			// Saving also replaces loader, so a cancel during a save sets this loader to CANCELLED.
			loader = new PlaylistLoader(playlist);
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The broadcast carries the current status field, so callers set the status before calling
	 * this; a null filename or id is left out of the intent.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_STATUS, status.name());

		if(filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);

		if(playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Keeps the in-memory field and the stored copy in step; the field is what broadcasts report,
	 * and the stored copy is what getStatus reads.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void saveStatus(String name, PlaylistStatus status)
	{
		SharedPreferences preferences = getSharedPreferences("com.example.murotaljuz30.Audio373170.PlaylistManager", Context.MODE_PRIVATE);
		if(preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null)
			{
				editor.putString(name, status.name());
				// commit writes synchronously, so a getStatus call from another component sees the
				// new value as soon as this returns.
				editor.commit();
			}
		}
	}

	public Audio373170_PlaylistManager()
	{
		// The name is passed to IntentService, which uses it to name its worker thread.
		super("Audio373170_PlaylistManager");
	}

	/**
	 * Returns the playlist from the last successful load or expansion, or whatever
	 * setCurrentPlaylist stored; it is null until then.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Lets other code supply the source playlist for a later expand or save without loading a
	 * file.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

}
