/*
 * Runs an Android service that keeps a map of audio items keyed by source URI, downloads their
 * files in the background and stores the map in named cache files. Requests arrive as start
 * intents or as direct calls through the binder. Downloads, saves and loads are handed to the
 * FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater services. Their results
 * come back as local broadcasts caught by the four inner receivers, which update item status,
 * release the download count that holds the foreground notification, and re-broadcast under
 * AudioCache actions. A static registry maps cache file names to maps so a map can be found by
 * name across a save, load or merge. Switching from one current file to another saves the old map
 * before the new one is loaded or adopted.
 */
package com.nordadex.murotaljuz30;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheInterface {
  /**
   * Shared by every instance and created on the first registration; keyed by cache file name, with
   * at most one map per name.
   */
  private static Map<String, AudioCacheMap> cacheRegistry;
  private AudioCacheInterface.StatusListener externalStatusListener;
  /**
   * Name of the cache file the current map belongs to. It stays empty until setCurrentFile picks
   * one, and setCurrentFile treats empty as the case to merge instead of save.
   */
  private String currentFile = "";
  /**
   * Name of a load to start once the running save ends. The saver receiver starts it on SAVED,
   * CANCELLED or ERROR, and loadCache clears it when it starts that name itself.
   */
  private String queuedFile = "";
  /**
   * Name of the save in flight, or empty when none; startSave skips a second save of the same name
   * until the saver receiver clears this.
   */
  private String savingFile;
  /**
   * Guards loadCache the same way against starting the same load twice; the loader receiver clears
   * it when that load ends.
   */
  private String loadingFile;
  /**
   * Start time of the last save that completed, copied from saveStartTime by markSaved and
   * compared with lastChangeTime to decide whether the map needs saving.
   */
  private long lastSaveTime;
  private long saveStartTime;
  /**
   * Set on each item status change and after a load or merge has been applied.
   */
  private long lastChangeTime;
  private NotificationManager notificationManager;
  private NotificationCompat.Builder notificationBuilder;
  /**
   * Source URIs whose download has started and not yet finished, or null when there are none.
   */
  private Set<String> pendingDownloads;
  /**
   * Counts download calls that still hold the foreground notification. Each call adds one and
   * onDownloadDone takes one away, and the notification is removed only at zero.
   */
  private int activeDownloads;
  /**
   * Given to every map this service creates or adopts, so deletions a map performs itself are
   * reported as DELETED or as an error broadcast naming the path.
   */
  private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
    @Override
    public final void onFileDeleted(String key, String path, boolean deleted) {
      if(deleted) {
        AudioCacheService.this.sendDeleted(key, path);
        return;
      }
      AudioCacheService.this.sendErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
    }
  };
  /**
   * Built in the field initializer so the service has a map before onCreate; onCreate replaces it
   * only if it is null or the shared EMPTY map.
   */
  private AudioCacheMap cache = new AudioCacheMap(cacheSize(), this.deleteListener);
  /**
   * Each status change marks the map dirty, so the next saveIfChanged writes it. It is also
   * re-broadcast locally as STATUS_CHANGE before reaching externalStatusListener, when one is set.
   */
  private AudioCacheInterface.StatusListener statusListener = new AudioCacheInterface.StatusListener() {
    @Override
    public final void onStatusChanged(String key, CacheItem.Status status) {
      AudioCacheService.this.markChanged();
      AudioCacheService.this.localBroadcastManager.sendBroadcast(AudioCacheService.this.buildStatusChange(key, status));
      if(AudioCacheService.this.externalStatusListener != null) {
        AudioCacheService.this.externalStatusListener.onStatusChanged(key, status);
      }
    }
  };
  private AudioCacheSaverReceiver saverReceiver;
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  /**
   * Every broadcast this service sends or receives goes through this manager, so they stay inside
   * the app process.
   */
  LocalBroadcastManager localBroadcastManager;

  public AudioCacheService() {
  }

  /**
   * Every map this service creates uses this size, so the maps built in the field initializer,
   * onCreate and switchCache all match.
   */
  static int cacheSize() {
    return 1024;
  }

  /**
   * Each call raises the count before startForeground; later downloads reuse the same notification
   * id, so they update one notification instead of adding more.
   */
  private void startForegroundNotification(Notification notification) {
    ++this.activeDownloads;
    this.startForeground(R.id.audio_download_notification, notification);
  }

  private void markChanged() {
    this.lastChangeTime = System.currentTimeMillis();
  }

  // Hands a finished download of another cache file to the updater service.
  private void startUpdater(String cacheFileName, String key, String path, Intent source) {
    // All three values must be non-empty or nothing starts. The source extras are copied first and
    // the three explicit extras are written after them, so the values passed here win over
    // same-named extras from the downloader broadcast, such as its AUDIO_CACHE_FILENAME.
    if(cacheFileName != null && !cacheFileName.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
      Intent updaterIntent = new Intent("com.nordadex.murotaljuz30.AudioCacheUpdater.action.SET_DOWNLOADED", null, this.getApplicationContext(), AudioCacheUpdater.class);
      if(source != null) {
        updaterIntent.putExtras(source.getExtras());
      }
      updaterIntent.putExtra("com.nordadex.murotaljuz30.extra.AUDIO_CACHE_FILENAME", cacheFileName);
      updaterIntent.putExtra("com.nordadex.murotaljuz30.extra.KEY", key);
      updaterIntent.putExtra("com.nordadex.murotaljuz30.extra.PATH", path);
      ContextCompat.startForegroundService(this, updaterIntent);
    }
  }

  /**
   * A null map removes the entry for the name. A null or empty name is ignored, and the registry
   * is created for the first non-empty name.
   */
  public static void registerCache(String fileName, AudioCacheMap map) {
    if(fileName != null && fileName.length() > 0) {
      if(cacheRegistry == null) {
        cacheRegistry = new ConcurrentHashMap<>();
      }

      if(map != null) {
        cacheRegistry.put(fileName, map);
        return;
      }
      cacheRegistry.remove(fileName);
    }
  }

  /**
   * Returns null for a null or empty name, and also before anything has been registered.
   */
  public static AudioCacheMap findCache(String fileName) {
    return fileName != null && fileName.length() > 0 && cacheRegistry != null ? cacheRegistry.get(fileName) : null;
  }

  /**
   * The flag key is "notfound_" plus the name, in private preferences. A null or empty name is
   * never flagged.
   */
  private static void markNotFound(Context context, String fileName) {
    if(fileName != null && fileName.length() > 0) {
      SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if(preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if(editor != null) {
          editor.putBoolean("notfound_" + fileName, true);
          editor.apply();
        }
      }
    }
  }

  /**
   * Does nothing while a save of the same name runs. The map is registered under the name before
   * the saver starts, because the intent carries only the name. saveStartTime is taken here, at
   * the start, for markSaved to use.
   */
  private void startSave(String fileName, AudioCacheMap map) {
    if(fileName != null && fileName.length() > 0 && map != null && !fileName.equals(this.savingFile)) {
      Intent intent = new Intent(this, AudioCacheSaver.class);
      registerCache(fileName, map);
      intent.putExtra("com.nordadex.murotaljuz30.extra.FILENAME", fileName);
      this.savingFile = fileName;
      this.saveStartTime = System.currentTimeMillis();
      ContextCompat.startForegroundService(this, intent);
    }
  }

  /**
   * If no map is registered, a fresh one is registered before the load starts, so a later LOADED
   * for this name finds it through findCache. Merging copies the old cache's items into the fresh
   * or registered map.
   */
  private void switchCache(String fileName, boolean merge) {
    AudioCacheMap map = findCache(fileName);
    if(map == null) {
      AudioCacheMap previous = this.cache;
      this.cache = new AudioCacheMap(cacheSize(), this.deleteListener);
      this.cache.statusListener = this.statusListener;
      if(merge && previous != null) {
        this.cache.mergeFrom(previous);
      }
      registerCache(fileName, this.cache);
      this.loadCache(fileName);
    } else {
      // An adopted map gets this service's listeners, so its status changes and deletions are
      // broadcast like those of a map created here.
      map.deleteListener = this.deleteListener;
      map.statusListener = this.statusListener;
      // The identity check stops a map from being merged into itself when the registered map is
      // already current.
      if(merge && this.cache != null && map != this.cache) {
        map.mergeFrom(this.cache);
      }
      this.cache = map;
    }

    // currentFile is set in both branches; the loader receiver applies a plain LOADED result only
    // when it names this file.
    this.currentFile = fileName;
  }

  /**
   * Reads the flag markNotFound writes. A null or empty name, or a name never flagged, gives
   * false.
   */
  private static boolean isNotFound(Context context, String fileName) {
    boolean notFound = false;
    if(fileName != null && fileName.length() > 0) {
      SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if(preferences != null) {
        notFound = preferences.getBoolean("notfound_" + fileName, false);
      }
    }
    return notFound;
  }

  // Merges the current cache into the loaded one, makes it current and deletes the loaded file.
  private boolean deleteCachedFile(String fileName) {
    // The current file is refused, so the map in use is never merged into itself and its file is
    // never deleted. A name with no registered map gives false and changes nothing.
    if(fileName != null && fileName.length() > 0 && !fileName.equals(this.currentFile)) {
      AudioCacheMap map = findCache(fileName);
      if(map != null) {
        map.deleteListener = this.deleteListener;
        map.statusListener = this.statusListener;
        if(map != this.cache && this.cache != null) {
          map.mergeFrom(this.cache);
        }

        this.cache = map;
        // The merged map is registered under the current name, so findCache on the current file
        // now returns it.
        registerCache(this.currentFile, this.cache);

        File file = this.getFileStreamPath(fileName);
        String absolutePath = file.getAbsolutePath();
        // The deletion runs asynchronously and its result is ignored; a file that is already gone
        // is skipped.
        if(file.exists()) {
          (new FileDeleter(new FileDeleter.DeleteCallback() {
            @Override
            public final void onDeleteComplete(boolean deleted) {
            }
          })).execute(new String[]{absolutePath});
        }

        // Flagging the name stops mergeAndDelete from loading it again, and removing it from the
        // registry drops the map that was merged away.
        markNotFound(this, fileName);
        if(fileName != null && fileName.length() > 0 && cacheRegistry != null) {
          cacheRegistry.remove(fileName);
        }

        // True tells the loader receiver to mark the map changed and broadcast LOADED.
        return true;
      }
    }

    return false;
  }

  /**
   * Both values are wall-clock millis. A change at 1000 followed by a save started at 1500 counts
   * as unchanged. A later change at 1600 counts as changed again. A change and a save in the same
   * millisecond count as unchanged.
   */
  private boolean isChangedSinceSave() {
    return this.lastChangeTime > this.lastSaveTime;
  }

  /**
   * Called when the last download ends and in onDestroy, so a dirty map is written without an
   * explicit SAVE_CACHE request.
   */
  private void saveIfChanged() {
    if(this.isChangedSinceSave()) {
      this.startSave(this.currentFile, this.cache);
    }
  }

  /**
   * Always saves the current map, but under the given name, which may differ from currentFile when
   * SAVE_CACHE names another file.
   */
  private void saveCache(String fileName) {
    this.startSave(fileName, this.cache);
  }

  // A change made while the save ran stays unsaved.
  private void markSaved() {
    this.lastSaveTime = this.saveStartTime;
  }

  /**
   * The loader is started as an ordinary service, not a foreground one. A name is not requested
   * twice while its load runs, and a queued request for this name is cleared because this call
   * already covers it.
   */
  final void loadCache(String fileName) {
    if(fileName != null && fileName.length() > 0 && !fileName.equals(this.loadingFile)) {
      Intent intent = new Intent(this, AudioCacheLoader.class);
      intent.putExtra("com.nordadex.murotaljuz30.extra.FILENAME", fileName);
      this.loadingFile = fileName;
      this.startService(intent);
      if(fileName.equals(this.queuedFile)) {
        this.queuedFile = "";
      }
    }
  }

  /**
   * Built once and reused, so text and progress set by PROGRESS broadcasts persist between
   * updates. Its channel id matches the channel created in onCreate.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if(this.notificationBuilder == null) {
      this.notificationBuilder = (new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")).setContentTitle(this.getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
    }

    return this.notificationBuilder;
  }

  /**
   * DOWNLOADED, DELETED and ALREADY_IN_CACHE all carry the same two extras: the source URI and the
   * local path.
   */
  final void sendDownloaded(String fromUri, String toPath) {
    Intent intent = new Intent();
    intent.setAction("com.nordadex.murotaljuz30.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.nordadex.murotaljuz30.extra.FROM_URI", fromUri);
    intent.putExtra("com.nordadex.murotaljuz30.extra.TO_PATH", toPath);
    this.localBroadcastManager.sendBroadcast(intent);
  }

  final void sendDeleted(String fromUri, String toPath) {
    Intent intent = new Intent();
    intent.setAction("com.nordadex.murotaljuz30.AudioCache.broadcast.DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.nordadex.murotaljuz30.extra.FROM_URI", fromUri);
    intent.putExtra("com.nordadex.murotaljuz30.extra.TO_PATH", toPath);
    this.localBroadcastManager.sendBroadcast(intent);
  }

  private void sendAlreadyInCache(String fromUri, String toPath) {
    Intent intent = new Intent();
    intent.setAction("com.nordadex.murotaljuz30.AudioCache.broadcast.ALREADY_IN_CACHE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.nordadex.murotaljuz30.extra.FROM_URI", fromUri);
    intent.putExtra("com.nordadex.murotaljuz30.extra.TO_PATH", toPath);
    this.localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Unlike sendError, this carries a message and names the item.
   */
  final void sendErrorMessage(String file, String message) {
    this.localBroadcastManager.sendBroadcast(this.buildError(file, message));
  }

  /**
   * Sends a generic ERROR with an empty FILE extra and no ERROR_MESSAGE, used when a load, save or
   * download gives no message.
   */
  final void sendError() {
    Intent intent = new Intent();
    intent.setAction("com.nordadex.murotaljuz30.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.nordadex.murotaljuz30.extra.FILE", "");
    this.localBroadcastManager.sendBroadcast(intent);
  }

  final void sendLoaded(String fileName) {
    Intent intent = new Intent();
    intent.setAction("com.nordadex.murotaljuz30.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.nordadex.murotaljuz30.extra.FILENAME", fileName);
    this.localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Used for both cancelled loads and cancelled saves, so the file name alone does not tell which
   * one it was.
   */
  final void sendCancelled(String fileName) {
    Intent intent = new Intent();
    intent.setAction("com.nordadex.murotaljuz30.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.nordadex.murotaljuz30.extra.FILENAME", fileName);
    this.localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * The status goes out as its enum name, for example READY, so receivers compare strings.
   */
  private Intent buildStatusChange(String file, CacheItem.Status status) {
    Intent intent = new Intent();
    intent.setAction("com.nordadex.murotaljuz30.AudioCache.broadcast.STATUS_CHANGE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.nordadex.murotaljuz30.extra.STATUS", status.name());
    intent.putExtra("com.nordadex.murotaljuz30.extra.FILE", file);
    return intent;
  }

  private Intent buildError(String file, String message) {
    Intent intent = new Intent();
    intent.setAction("com.nordadex.murotaljuz30.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.nordadex.murotaljuz30.extra.ERROR_MESSAGE", message);
    intent.putExtra("com.nordadex.murotaljuz30.extra.FILE", file);
    return intent;
  }

  /**
   * The set is created on demand. Adding a key already present changes nothing, so the DOWNLOADING
   * broadcast can re-add a key that download already added.
   */
  private void addPending(String key) {
    if(this.pendingDownloads == null) {
      this.pendingDownloads = new ArraySet<>();
    }

    this.pendingDownloads.add(key);
  }

  /**
   * A key not in the set is ignored. The set goes back to null when its last key leaves, and
   * isPending treats null as empty.
   */
  private void removePending(String key) {
    if(this.pendingDownloads != null) {
      this.pendingDownloads.remove(key);
      if(this.pendingDownloads.isEmpty()) {
        this.pendingDownloads = null;
      }
    }
  }

  /**
   * The count is clamped at zero, so an extra call cannot push it negative. Reaching zero saves a
   * dirty map and then calls stopForeground(true), which also takes the notification off the
   * screen.
   */
  private void onDownloadDone() {
    --this.activeDownloads;
    if(this.activeDownloads <= 0) {
      this.activeDownloads = 0;
      this.saveIfChanged();
      this.stopForeground(true);
    }
  }

  /**
   * Gives false for a null key or a null set.
   */
  final boolean isPending(String key) {
    return this.pendingDownloads != null && key != null && this.pendingDownloads.contains(key);
  }

  /**
   * fileName must not be null, and an empty name does nothing. If there is a map but no current
   * file yet, the items gathered so far are merged into the file's map. If another file is
   * current, the old map is saved under its name first and the new file is switched to without
   * merging. For example, going from current "a" to "b" saves "a", then adopts "b" from the
   * registry or creates it empty and loads it.
   */
  public final void setCurrentFile(String fileName) {
    if(fileName.length() > 0) {
      if(this.cache != null) {
        if(fileName.equals(this.currentFile)) {
          return;
        }

        if(this.currentFile == null || this.currentFile.length() <= 0) {
          this.switchCache(fileName, true);
          return;
        }

        this.saveCurrent();
      }

      this.switchCache(fileName, false);
    }
  }

  /**
   * Registers the map before saving so it stays findable under the old name after switchCache
   * replaces this.cache.
   */
  private void saveCurrent() {
    registerCache(this.currentFile, this.cache);
    this.saveCache(this.currentFile);
  }

  /**
   * Only starts the load; the merge and the deletion happen in the loader receiver's LOADED branch
   * through deleteCachedFile. Names flagged not found and the current file are skipped, and
   * fileName must not be null. loadingFile is left untouched, so this can run beside an ordinary
   * load.
   */
  public final void mergeAndDelete(String fileName) {
    if(fileName.length() > 0 && !isNotFound(this, fileName) && !fileName.equals(this.currentFile)) {
      Intent intent = new Intent(this, AudioCacheLoader.class);
      intent.putExtra("com.nordadex.murotaljuz30.extra.FILENAME", fileName);
      intent.putExtra("com.nordadex.murotaljuz30.extra.MERGE_AND_DELETE", true);
      this.startService(intent);
    }
  }

  /**
   * These four setters delegate to the map and do nothing once onDestroy has cleared it.
   */
  public final void setItemProgress(String key, int progress) {
    if(this.cache != null) {
      this.cache.setProgress(key, progress);
    }
  }

  public final void setItemStatusWithProgress(String key, int progress, CacheItem.Status status) {
    if(this.cache != null) {
      this.cache.setStatus(key, progress, status);
    }
  }

  public final void setItemFlag(String key, boolean downloaded) {
    if(this.cache != null) {
      this.cache.setDownloaded(key, downloaded);
    }
  }

  public final void setItemStatus(String key, CacheItem.Status status) {
    if(this.cache != null) {
      this.cache.setStatus(key, status);
    }
  }

  /**
   * This returns false unless there is a cache and a non-empty key, and the item is marked
   * downloaded. The file is deleted asynchronously. The item
   * goes back to READY only after the deletion succeeds. A file already missing from disk is reset
   * at once, with no DELETED broadcast.
   */
  public final boolean deleteItem(final String key) {
    if(this.cache != null && key != null && key.length() > 0 && this.cache.isDownloaded(key)) {
      final String path = this.cache.getFilePath(key);
      if(path != null && path.length() > 0) {
        if(new File(path).exists()) {
          (new FileDeleter(new FileDeleter.DeleteCallback() {
            @Override
            public final void onDeleteComplete(boolean deleted) {
              // On failure the item stays marked downloaded and an error naming the path is
              // broadcast.
              if(deleted) {
                AudioCacheService.this.cache.setDownloaded(key, false);
                AudioCacheService.this.cache.setStatus(key, CacheItem.Status.READY);
                AudioCacheService.this.sendDeleted(key, path);
                return;
              }
              AudioCacheService.this.sendErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
          })).execute(new String[]{path});
        } else {
          this.cache.setDownloaded(key, false);
          this.cache.setStatus(key, CacheItem.Status.READY);
        }
      }

      // Also returns true when the stored path is empty, although nothing is done then; true
      // reports that the item was downloaded, not that its deletion succeeded.
      return true;
    }
    return false;
  }

  /**
   * A key already pending returns true at once, without touching the count. Otherwise the
   * foreground count is raised first, so every exit must either call onDownloadDone or leave the
   * key pending for a receiver to release. It returns false when there is no map, the URI is empty
   * or the network is unavailable.
   */
  public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
    if(this.isPending(fromUri)) {
      return true;
    }
    this.startForegroundNotification(this.getNotificationBuilder().setContentText("").build());
    if(this.cache != null && fromUri != null && fromUri.length() > 0) {
      // Without overwrite, a file recorded as downloaded and still on disk is reported as already
      // cached. If that file has vanished, the download goes ahead and replaces it.
      if(!overwrite && this.cache.isDownloaded(fromUri)) {
        String path = this.cache.getFilePath(fromUri);
        if(new File(path).exists()) {
          this.cache.setStatus(fromUri, CacheItem.Status.READY);
          this.sendAlreadyInCache(fromUri, path);
          this.onDownloadDone();
          return true;
        }
      }

      if(NetworkChecker.isAvailable()) {
        this.cache.setStatus(fromUri, CacheItem.Status.QUEUED);
        (new File(this.cache.getDirectory())).mkdirs();
        String fileName = this.cache.createFileName(fromUri);
        // TO_PATH is read from the map only after the new file name has been stored.
        this.cache.setFileName(fromUri, fileName);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.nordadex.murotaljuz30.extra.FROM_URI", fromUri);
        intent.putExtra("com.nordadex.murotaljuz30.extra.TO_PATH", this.cache.getFilePath(fromUri));
        intent.putExtra("com.nordadex.murotaljuz30.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.nordadex.murotaljuz30.extra.AUTOPLAY", autoplay);
        // The current cache file name travels with the download, so FileDownloaderReceiver can
        // tell whether the result belongs to the map still in use or must go to the updater.
        intent.putExtra("com.nordadex.murotaljuz30.extra.AUDIO_CACHE_FILENAME", this.currentFile);
        intent.putExtra("com.nordadex.murotaljuz30.extra.TIMESTAMP", System.currentTimeMillis());
        if(autoplayIntent != null) {
          intent.putExtra("com.nordadex.murotaljuz30.extra.AUTOPLAY_INTENT", autoplayIntent);
        }

        intent.putExtra("com.nordadex.murotaljuz30.extra.OVERWRITE", overwrite);
        ArrayList<String> unacceptableTypes = new ArrayList<>();
        unacceptableTypes.add("text/html");
        intent.putStringArrayListExtra("com.nordadex.murotaljuz30.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
        this.startService(intent);
        // The key is marked pending only after the downloader has been started. Its matching
        // onDownloadDone comes from a DOWNLOADED, CANCELLED or ERROR broadcast, or from the
        // updater's result.
        this.addPending(fromUri);
        return true;
      }
    }
    // Reached when there is no map, the URI is empty or there is no network; the count taken above
    // is released at once.
    this.onDownloadDone();
    return false;
  }

  public final boolean downloadItem(String fromUri) {
    return this.download(fromUri, false, false, null);
  }

  /**
   * Only QUEUED or DOWNLOADING items are cancelled. This only asks the downloader to stop; the
   * status and the pending count change only in FileDownloaderReceiver.
   */
  public final void cancelDownload(String fromUri) {
    if(this.cache != null && fromUri != null && fromUri.length() > 0) {
      CacheItem.Status status = this.cache.getStatus(fromUri);
      if(status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
        Intent intent = new Intent("com.nordadex.murotaljuz30.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
        intent.putExtra("com.nordadex.murotaljuz30.extra.FROM_URI", fromUri);
        intent.putExtra("com.nordadex.murotaljuz30.extra.TIMESTAMP", System.currentTimeMillis());
        intent.putExtra("com.nordadex.murotaljuz30.extra.AUDIO_CACHE_FILENAME", this.currentFile);
        this.startService(intent);
      }
    }
  }

  /**
   * These read-only accessors fall back to an empty item, false or an empty string once onDestroy
   * has cleared the map.
   */
  public final CacheItem getItem(String key) {
    return this.cache != null ? this.cache.getItem(key) : CacheItem.empty();
  }

  public final boolean hasItem(String key) {
    return this.cache != null ? this.cache.contains(key) : false;
  }

  public final boolean isCached(String key) {
    return this.cache != null ? this.cache.isDownloaded(key) : false;
  }

  public final String getFilePath(String key) {
    return this.cache != null ? this.cache.getFilePath(key) : "";
  }

  public final String getTempPath(String key) {
    return this.cache != null ? this.cache.getTempPath(key) : "";
  }

  public final String cacheDirectory() {
    return this.cache != null ? this.cache.getDirectory() : "";
  }

  private static String fileNameOf(String path) {
    if(path == null) {
      return "";
    }
    // For example, "a/b/c.mp3" gives "c.mp3" and "x\y.mp3" gives "y.mp3". A path with no
    // separator is returned unchanged. Null gives "".
    int index = path.lastIndexOf('/');
    // The backslash is tried only when there is no forward slash, so "a/b\c" gives "b\c".
    if(index < 0) {
      index = path.lastIndexOf('\\');
    }

    if(index >= 0) {
      path = path.substring(index + 1);
    }

    return path;
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Each bind gets a new LocalBinder wrapping this service, through which clients call its
    // public methods directly.
    return new LocalBinder<>(this);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    this.notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Downloads show without sound and are hidden on the lock screen.
      NotificationChannel channel = new NotificationChannel("audio_cache", this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      // Creating a channel whose id already exists does not reset the user's settings for that
      // channel.
      this.notificationManager.createNotificationChannel(channel);
    }

    // Replaces a null map or the shared EMPTY map, so items are not written into EMPTY.
    if(this.cache == null || this.cache == AudioCacheMap.EMPTY) {
      this.cache = new AudioCacheMap(cacheSize(), this.deleteListener);
    }

    // The map built by the field initializer got only the delete listener from its constructor, so
    // the status listener is attached here.
    this.cache.statusListener = this.statusListener;
    IntentFilter filter;
    // Each receiver is registered only while its field is null, so a repeated onCreate does not
    // register it twice. The filters include CATEGORY_DEFAULT so broadcasts carrying that category
    // still match.
    if(this.downloaderReceiver == null) {
      filter = new IntentFilter("com.nordadex.murotaljuz30.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.nordadex.murotaljuz30.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.nordadex.murotaljuz30.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.nordadex.murotaljuz30.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.nordadex.murotaljuz30.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.downloaderReceiver = new FileDownloaderReceiver();
      this.localBroadcastManager.registerReceiver(this.downloaderReceiver, filter);
    }

    if(this.saverReceiver == null) {
      filter = new IntentFilter("com.nordadex.murotaljuz30.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.nordadex.murotaljuz30.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.nordadex.murotaljuz30.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.saverReceiver = new AudioCacheSaverReceiver();
      this.localBroadcastManager.registerReceiver(this.saverReceiver, filter);
      // savingFile and loadingFile start empty once their receivers exist, and onDestroy resets
      // them when those receivers go.
      this.savingFile = "";
    }

    if(this.loaderReceiver == null) {
      filter = new IntentFilter("com.nordadex.murotaljuz30.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("com.nordadex.murotaljuz30.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction("com.nordadex.murotaljuz30.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.nordadex.murotaljuz30.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.loaderReceiver = new AudioCacheLoaderReceiver();
      this.localBroadcastManager.registerReceiver(this.loaderReceiver, filter);
      this.loadingFile = "";
    }

    if(this.updaterReceiver == null) {
      filter = new IntentFilter("com.nordadex.murotaljuz30.AudioCacheUpdater.broadcast.SAVED");
      filter.addAction("com.nordadex.murotaljuz30.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction("com.nordadex.murotaljuz30.AudioCacheUpdater.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.updaterReceiver = new AudioCacheUpdaterReceiver();
      this.localBroadcastManager.registerReceiver(this.updaterReceiver, filter);
    }
  }

  @Override
  public void onDestroy() {
    // Receivers are unregistered before the final save, so the SAVED result of that save is not
    // received here and markSaved does not run for it.
    if(this.downloaderReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
      this.downloaderReceiver = null;
    }

    if(this.saverReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
      this.saverReceiver = null;
      this.savingFile = "";
    }

    if(this.loaderReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
      this.loaderReceiver = null;
      this.loadingFile = "";
    }

    if(this.updaterReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
      this.updaterReceiver = null;
    }

    // startSave registers the map in the static registry, so the map stays reachable under
    // currentFile after this.cache is cleared below.
    this.saveIfChanged();
    // Detaching the listeners stops a map kept in the registry from calling back into this
    // destroyed service.
    if(this.cache != null) {
      this.cache.statusListener = null;
      this.cache.deleteListener = null;
    }

    // From here on the accessors return their fallbacks and the setters do nothing.
    this.cache = null;
    super.onDestroy();
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent.getAction();
    // START and SET_ITEM need no work here.
    if(!action.equals("com.nordadex.murotaljuz30.AudioCache.action.START")) {
      if(action.equals("com.nordadex.murotaljuz30.AudioCache.action.SAVE_CACHE")) {
        String fileName = intent.getStringExtra("com.nordadex.murotaljuz30.extra.FILENAME");
        // A missing or empty FILENAME falls back to currentFile; if there is no current file
        // either, startSave ignores the empty name. Unknown actions are ignored.
        if((fileName == null || fileName.length() == 0) && this.currentFile != null && this.currentFile.length() > 0) {
          fileName = this.currentFile;
        }

        // With ONLY_IF_CHANGED set, the save runs only if a change came after the start of the
        // last completed save.
        if(!intent.getBooleanExtra("com.nordadex.murotaljuz30.extra.ONLY_IF_CHANGED", false) || this.isChangedSinceSave()) {
          this.saveCache(fileName);
        }
      } else if(action.equals("com.nordadex.murotaljuz30.AudioCache.action.LOAD_CACHE")) {
        String fileName = intent.getStringExtra("com.nordadex.murotaljuz30.extra.FILENAME");
        // Uses the same fallback to currentFile, and loadCache ignores an empty name.
        this.loadCache((fileName == null || fileName.length() == 0) && this.currentFile != null && this.currentFile.length() > 0 ? this.currentFile : fileName);
      } else if(!action.equals("com.nordadex.murotaljuz30.AudioCache.action.SET_ITEM")) {
        if(action.equals("com.nordadex.murotaljuz30.AudioCache.action.DOWNLOAD")) {
          // The result of download is dropped here; a failed request only releases the foreground
          // count.
          this.download(intent.getStringExtra("com.nordadex.murotaljuz30.extra.FROM_URI"),
              intent.getBooleanExtra("com.nordadex.murotaljuz30.extra.OVERWRITE", false),
              intent.getBooleanExtra("com.nordadex.murotaljuz30.extra.AUTOPLAY", false),
              intent.getParcelableExtra("com.nordadex.murotaljuz30.extra.AUTOPLAY_INTENT"));
        } else if(action.equals("com.nordadex.murotaljuz30.AudioCache.action.DELETE")) {
          this.deleteItem(intent.getStringExtra("com.nordadex.murotaljuz30.extra.FROM_URI"));
        }
      }
    }

    // The system does not restart the service with a null intent after a kill, so getAction here
    // sees a delivered intent.
    return START_NOT_STICKY;
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Returning true makes the system call onRebind rather than onBind when a client binds again
    // after all clients have unbound.
    return true;
  }

  @Override
  public void onTaskRemoved(Intent intent) {
    super.onTaskRemoved(intent);
  }

  /**
   * Handles results for downloads handed to AudioCacheUpdater, which FileDownloaderReceiver does
   * for cache files other than the current one.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if("com.nordadex.murotaljuz30.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        String key = intent.getStringExtra("com.nordadex.murotaljuz30.extra.KEY");
        if(key != null && key.length() > 0) {
          String path = intent.getStringExtra("com.nordadex.murotaljuz30.extra.PATH");
          // Autoplay fires whether or not the key is still pending; a PendingIntent that was
          // cancelled is ignored.
          if(intent.getBooleanExtra("com.nordadex.murotaljuz30.extra.AUTOPLAY", false)) {
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.nordadex.murotaljuz30.extra.AUTOPLAY_INTENT");
            if(autoplayIntent != null) {
              try {
                autoplayIntent.send();
              } catch (PendingIntent.CanceledException e) {
              }
            }
          }

          // Only a key that is still pending releases the foreground count, so a download already
          // released by FileDownloaderReceiver is not counted down twice. DOWNLOADED is broadcast
          // either way.
          if(AudioCacheService.this.isPending(key)) {
            AudioCacheService.this.removePending(key);
            AudioCacheService.this.sendDownloaded(key, path);
            AudioCacheService.this.onDownloadDone();
          } else {
            AudioCacheService.this.sendDownloaded(key, path);
          }
        }
      } else if("com.nordadex.murotaljuz30.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        String key = intent.getStringExtra("com.nordadex.murotaljuz30.extra.KEY");
        // A cancelled or failed update only releases a pending key and sends no broadcast of its
        // own.
        if(key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
          AudioCacheService.this.removePending(key);
          AudioCacheService.this.onDownloadDone();
        }
      } else if("com.nordadex.murotaljuz30.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        String key = intent.getStringExtra("com.nordadex.murotaljuz30.extra.KEY");
        if(key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
          AudioCacheService.this.removePending(key);
          AudioCacheService.this.onDownloadDone();
        }
      }
    }
  }

  /**
   * Handles results of loads started by loadCache or by mergeAndDelete; the MERGE_AND_DELETE extra
   * on the broadcast tells the two apart.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if("com.nordadex.murotaljuz30.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        String fileName = intent.getStringExtra("com.nordadex.murotaljuz30.extra.FILENAME");
        if(fileName != null && fileName.length() > 0) {
          // A merge result goes only to deleteCachedFile and leaves loadingFile as it is.
          if(intent.getBooleanExtra("com.nordadex.murotaljuz30.extra.MERGE_AND_DELETE", false)) {
            if(AudioCacheService.this.deleteCachedFile(fileName)) {
              AudioCacheService.this.markChanged();
              AudioCacheService.this.sendLoaded(fileName);
            }

            return;
          }

          // A plain load is applied only if its file is still current, so a load that finishes
          // after another file became current is dropped. switchCache then adopts whatever map is
          // registered under the name and merges the present items into it if it is a different
          // map.
          if(fileName.equals(AudioCacheService.this.currentFile)) {
            AudioCacheService.this.switchCache(fileName, true);
            if(fileName.equals(AudioCacheService.this.queuedFile)) {
              AudioCacheService.this.queuedFile = "";
            }

            AudioCacheService.this.markChanged();
            AudioCacheService.this.sendLoaded(fileName);
            AudioCacheService.this.loadingFile = "";
          }
        }
      } else if("com.nordadex.murotaljuz30.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String fileName = intent.getStringExtra("com.nordadex.murotaljuz30.extra.FILENAME");
        if(fileName != null && fileName.equals(AudioCacheService.this.loadingFile)) {
          AudioCacheService.this.sendCancelled(fileName);
          AudioCacheService.this.loadingFile = "";
        }
      } else if("com.nordadex.murotaljuz30.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        String fileName = intent.getStringExtra("com.nordadex.murotaljuz30.extra.FILENAME");
        if(intent.getBooleanExtra("com.nordadex.murotaljuz30.extra.MERGE_AND_DELETE", false)) {
          // A missing merge source is flagged so mergeAndDelete will not try it again. A missing
          // plain load becomes a generic ERROR only if it is the load in flight.
          markNotFound(AudioCacheService.this, fileName);
        } else if(fileName != null && fileName.equals(AudioCacheService.this.loadingFile)) {
          AudioCacheService.this.sendError();
          AudioCacheService.this.loadingFile = "";
        }
      } else if("com.nordadex.murotaljuz30.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String fileName = intent.getStringExtra("com.nordadex.murotaljuz30.extra.FILENAME");
        // Errors from merge loads are dropped without a broadcast.
        if(!intent.getBooleanExtra("com.nordadex.murotaljuz30.extra.MERGE_AND_DELETE", false)) {
          if(fileName != null && fileName.equals(AudioCacheService.this.loadingFile)) {
            AudioCacheService.this.sendError();
            AudioCacheService.this.loadingFile = "";
          }
        }
      }
    }
  }

  /**
   * Only results naming the save in flight count; a result for any other name is ignored.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if("com.nordadex.murotaljuz30.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String fileName = intent.getStringExtra("com.nordadex.murotaljuz30.extra.FILENAME");
        if(fileName != null && fileName.equals(AudioCacheService.this.savingFile)) {
          // Only SAVED advances lastSaveTime. After CANCELLED or ERROR the map still counts as
          // changed, so the next saveIfChanged tries again.
          AudioCacheService.this.markSaved();
          Intent savedIntent = new Intent();
          savedIntent.setAction("com.nordadex.murotaljuz30.AudioCache.broadcast.SAVED");
          savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          savedIntent.putExtra("com.nordadex.murotaljuz30.extra.FILENAME", fileName);
          AudioCacheService.this.localBroadcastManager.sendBroadcast(savedIntent);
          // savingFile is cleared before the queued load starts, so a new save of the same name
          // can begin.
          AudioCacheService.this.savingFile = "";
          if(AudioCacheService.this.queuedFile != null && AudioCacheService.this.queuedFile.length() > 0) {
            AudioCacheService.this.loadCache(AudioCacheService.this.queuedFile);
            AudioCacheService.this.queuedFile = "";
          }
        }
      } else if("com.nordadex.murotaljuz30.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String fileName = intent.getStringExtra("com.nordadex.murotaljuz30.extra.FILENAME");
        if(fileName != null && fileName.equals(AudioCacheService.this.savingFile)) {
          AudioCacheService.this.sendCancelled(fileName);
          AudioCacheService.this.savingFile = "";
          if(AudioCacheService.this.queuedFile != null && AudioCacheService.this.queuedFile.length() > 0) {
            AudioCacheService.this.loadCache(AudioCacheService.this.queuedFile);
            AudioCacheService.this.queuedFile = "";
          }
        }
      } else if("com.nordadex.murotaljuz30.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String fileName = intent.getStringExtra("com.nordadex.murotaljuz30.extra.FILENAME");
        if(fileName != null && fileName.equals(AudioCacheService.this.savingFile)) {
          AudioCacheService.this.sendError();
          AudioCacheService.this.savingFile = "";
          if(AudioCacheService.this.queuedFile != null && AudioCacheService.this.queuedFile.length() > 0) {
            AudioCacheService.this.loadCache(AudioCacheService.this.queuedFile);
            AudioCacheService.this.queuedFile = "";
          }
        }
      }
    }
  }

  /**
   * An event is acted on when it belongs to the current cache file or when its URI is already in
   * the current map. On DOWNLOADED, results for another cache file also go to the updater.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      String cacheFileName = intent.getStringExtra("com.nordadex.murotaljuz30.extra.AUDIO_CACHE_FILENAME");
      // True when the download belongs to the cache file currently in use.
      boolean isCurrent = cacheFileName != null && cacheFileName.equals(AudioCacheService.this.currentFile);
      if("com.nordadex.murotaljuz30.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String fromUri = intent.getStringExtra("com.nordadex.murotaljuz30.extra.FROM_URI");
        if(fromUri != null && fromUri.length() > 0 && (isCurrent || AudioCacheService.this.cache.contains(fromUri))) {
          String toPath = intent.getStringExtra("com.nordadex.murotaljuz30.extra.TO_PATH");
          AudioCacheService.this.cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
          // addPending here does not raise activeDownloads; only download does that.
          AudioCacheService.this.addPending(fromUri);
          Intent downloadingIntent = new Intent();
          downloadingIntent.setAction("com.nordadex.murotaljuz30.AudioCache.broadcast.DOWNLOADING");
          downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
          downloadingIntent.putExtra("com.nordadex.murotaljuz30.extra.FROM_URI", fromUri);
          downloadingIntent.putExtra("com.nordadex.murotaljuz30.extra.TO_PATH", toPath);
          AudioCacheService.this.localBroadcastManager.sendBroadcast(downloadingIntent);
        }
      }

      if("com.nordadex.murotaljuz30.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        String fromUri = intent.getStringExtra("com.nordadex.murotaljuz30.extra.FROM_URI");
        if(fromUri != null && fromUri.length() > 0) {
          if(isCurrent || AudioCacheService.this.cache.contains(fromUri)) {
            String toPath = intent.getStringExtra("com.nordadex.murotaljuz30.extra.TO_PATH");
            AudioCacheService.this.cache.setDownloaded(fromUri, true);
            AudioCacheService.this.cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
            if(intent.getBooleanExtra("com.nordadex.murotaljuz30.extra.AUTOPLAY", false)) {
              PendingIntent autoplayIntent = intent.getParcelableExtra("com.nordadex.murotaljuz30.extra.AUTOPLAY_INTENT");
              if(autoplayIntent != null) {
                try {
                  autoplayIntent.send();
                } catch (PendingIntent.CanceledException e) {
                }
              }
            }

            // wasPending is read before removePending, which would otherwise make isPending false.
            // A result for the current file releases the count even when its key is no longer
            // pending.
            boolean wasPending = isCurrent || AudioCacheService.this.isPending(fromUri);
            AudioCacheService.this.removePending(fromUri);
            AudioCacheService.this.sendDownloaded(fromUri, toPath);
            if(wasPending) {
              AudioCacheService.this.onDownloadDone();
            }
          }

          // Results for another cache file go to the updater even after they have been applied to
          // the current map. When the count was already released above, the updater's SAVED then
          // finds the key no longer pending.
          if(!isCurrent) {
            String toPath = intent.getStringExtra("com.nordadex.murotaljuz30.extra.TO_PATH");
            AudioCacheService.this.startUpdater(cacheFileName, fromUri, toPath, intent);
          }
        }

        return;
      }

      if("com.nordadex.murotaljuz30.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String fromUri = intent.getStringExtra("com.nordadex.murotaljuz30.extra.FROM_URI");
        if(fromUri != null && fromUri.length() > 0 && (isCurrent || AudioCacheService.this.cache.contains(fromUri))) {
          long progressBytes = intent.getLongExtra("com.nordadex.murotaljuz30.extra.PROGRESS_BYTES", 0L);
          long totalBytes = intent.getLongExtra("com.nordadex.murotaljuz30.extra.TOTAL_BYTES", 0L);
          String toPath = intent.getStringExtra("com.nordadex.murotaljuz30.extra.TO_PATH");
          String fileName = toPath != null ? AudioCacheService.fileNameOf(toPath) : "";
          // A missing or zero TOTAL_BYTES gives setProgress(0, 0, false), which hides the bar.
          // Posting under the foreground notification's id updates that notification in place.
          Notification notification = AudioCacheService.this.getNotificationBuilder().setContentText(fileName).setProgress((int)totalBytes, (int)progressBytes, false).build();
          AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
        }

        return;
      }

      if("com.nordadex.murotaljuz30.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String fromUri = intent.getStringExtra("com.nordadex.murotaljuz30.extra.FROM_URI");
        if(fromUri != null && fromUri.length() > 0 && (isCurrent || AudioCacheService.this.cache.contains(fromUri))) {
          AudioCacheService.this.cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
          // As with DOWNLOADED, a cancellation for the current file always releases the count; for
          // another file's key, only while it is pending.
          if(isCurrent || AudioCacheService.this.isPending(fromUri)) {
            AudioCacheService.this.removePending(fromUri);
            AudioCacheService.this.onDownloadDone();
          }
        }

        return;
      }

      if("com.nordadex.murotaljuz30.FileDownloader.broadcast.ERROR".equals(action)) {
        String fromUri = intent.getStringExtra("com.nordadex.murotaljuz30.extra.FROM_URI");
        if(fromUri != null && fromUri.length() > 0 && (isCurrent || AudioCacheService.this.cache.contains(fromUri))) {
          AudioCacheService.this.cache.setStatus(fromUri, CacheItem.Status.ERROR);
          String errorMessage = intent.getStringExtra("com.nordadex.murotaljuz30.extra.ERROR_MESSAGE");
          // A non-empty message is forwarded with the URI; otherwise the generic ERROR with an
          // empty FILE extra is sent.
          if(errorMessage != null && errorMessage.length() > 0) {
            Intent errorIntent = new Intent();
            errorIntent.setAction("com.nordadex.murotaljuz30.AudioCache.broadcast.ERROR");
            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
            errorIntent.putExtra("com.nordadex.murotaljuz30.extra.FILE", fromUri);
            errorIntent.putExtra("com.nordadex.murotaljuz30.extra.ERROR_MESSAGE", errorMessage);
            AudioCacheService.this.localBroadcastManager.sendBroadcast(errorIntent);
          } else {
            AudioCacheService.this.sendError();
          }

          if(isCurrent || AudioCacheService.this.isPending(fromUri)) {
            AudioCacheService.this.removePending(fromUri);
            AudioCacheService.this.onDownloadDone();
          }
        }
      }
    }
  }
}
