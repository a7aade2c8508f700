/*
 * Keeps the download state of cached audio files in an access-ordered, capacity-bounded map keyed
 * by URL, and converts it to and from a JSON array. Status, progress, downloaded flag and file
 * name are set per key, and setStatus then notifies statusListener outside the lock. Eviction
 * happens inside put: the map's hook deletes the evicted item's file and reports to
 * deleteListener. readFrom and writeTo carry the map to and from the files used by the loader,
 * saver and updater services, and mergeFrom folds one map into another.
 */
package com.nordadex.murotaljuz30;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;

/**
 * Cache items keyed by URL, in access order and at most capacity of them: the eldest item past
 * the capacity is dropped and its file deleted. The files live in the folder "audio" of
 * java.io.tmpdir, which Android sets to the app's cache folder. Used from the service's main
 * thread and the saver's worker, so every access holds the map's lock.
 */
public class AudioCacheMap {
    interface DeleteListener {
        void onFileDeleted(String key, String path, boolean deleted);
    }

    /**
     * With capacity 0, each put evicts the entry it just added, so EMPTY never holds an item.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public DeleteListener deleteListener;
    public AudioCacheInterface.StatusListener statusListener;
    /**
     * Items store only a file name, and pathOf resolves it under this folder.
     */
    private final String directory = new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    private final LinkedHashMap<String, CacheItem> items;

    AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // Access order (true) makes get and put move a key to the end, so the eldest entry is the
        // least recently used one; containsKey does not count as access.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each put of a new key; e.g. with capacity 2, adding a third key
                // removes the least recently used of the first two.
                if (size() <= capacity) {
                    return false;
                }
                String path = pathOf(eldest.getValue());
                // An item with no file name has nothing on disk, so only its entry is dropped.
                if (path.length() > 0) {
                    File file = new File(path);
                    file.delete();
                    if (AudioCacheMap.this.deleteListener != null) {
                        // deleted reflects whether the file is absent afterwards, so a file that
                        // was already gone also reports true.
                        AudioCacheMap.this.deleteListener.onFileDeleted(eldest.getKey(), path, !file.exists());
                    }
                }
                return true;
            }
        };
    }

    private String pathOf(CacheItem item) {
        // An empty string, not null, means no file; callers test length() > 0.
        return item == null || item.fileName.length() == 0 ? "" : new File(directory, item.fileName).getPath();
    }

    private CacheItem itemFor(String key) {
        // An unknown key gets a blank item that is inserted, and that insert may evict another
        // item and delete its file.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    synchronized CacheItem getItem(String key) {
        // An unknown key yields a throwaway blank item that is not added; a known key's get counts
        // as access and moves it to the end.
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    synchronized CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            itemFor(key).status = status;
        }
        // The listener field is read once into a local, so a concurrent reset to null between the
        // check and the call cannot throw.
        AudioCacheInterface.StatusListener listener = statusListener;
        if (listener != null) {
            // Called after the lock is released, so a listener that calls back into the map or
            // blocks does not hold the map's lock.
            listener.onStatusChanged(key, status);
        }
    }

    void setStatus(String key, int progress, CacheItem.Status status) {
        synchronized (this) {
            // Progress is written before the status change, so the listener already sees the new
            // progress.
            itemFor(key).progress = progress;
        }
        setStatus(key, status);
    }

    synchronized void setProgress(String key, int progress) {
        // Unlike setFileName and setStatus, this ignores unknown keys instead of creating them.
        CacheItem item = items.get(key);
        if (item != null) {
            item.progress = progress;
        }
    }

    synchronized void setDownloaded(String key, boolean downloaded) {
        CacheItem item = items.get(key);
        if (item != null) {
            item.downloaded = downloaded;
        }
    }

    synchronized boolean isDownloaded(String key) {
        return getItem(key).downloaded;
    }

    synchronized void setFileName(String key, String fileName) {
        itemFor(key).fileName = fileName;
    }

    /** A name unique to the URL: its hash, with the extension of its last path segment. */
    String createFileName(String url) {
        String name = url.replaceFirst("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return Integer.toHexString(url.hashCode()) + Integer.toHexString(url.length()) + (dot >= 0 ? name.substring(dot) : "");
    }

    synchronized String getFilePath(String key) {
        return pathOf(items.get(key));
    }

    synchronized String getTempPath(String key) {
        // The path with .tmp appended, the same name DownloadHelper writes to before renaming.
        String path = getFilePath(key);
        return path.length() > 0 ? path + ".tmp" : "";
    }

    String getDirectory() {
        return directory;
    }

    /** Adds the other map's items that this one lacks, or holds as not downloaded. */
    void mergeFrom(AudioCacheMap other) {
        LinkedHashMap<String, CacheItem> copy;
        synchronized (other) {
            // The other map is copied under its own lock and this map is changed under its own
            // lock, so the two locks are never held at once.
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
                CacheItem item = items.get(entry.getKey());
                // E.g. an item here that is not downloaded is replaced by the other map's
                // downloaded one, while a downloaded item here is kept. The CacheItem objects
                // themselves are put, so both maps then share them.
                if (item == null || (!item.downloaded && entry.getValue().downloaded)) {
                    // Each put of a new key may evict this map's least recently used item and
                    // delete its file.
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    synchronized void writeTo(OutputStream out) throws IOException {
        try {
            JSONArray array = new JSONArray();
            // Iterating entrySet does not reorder an access-ordered map, so entries are written
            // least recent first, and readFrom reinserts them in that same order.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject().put("key", entry.getKey()).put("file", item.fileName)
                        .put("status", item.status.name()).put("progress", item.progress)
                        .put("downloaded", item.downloaded));
            }
            // The whole array is written as one UTF-8 string, and the stream is left for the
            // caller to close.
            out.write(array.toString().getBytes("UTF-8"));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    synchronized void readFrom(InputStream in) throws IOException {
        // The \A delimiter makes the first token the entire input; an empty input becomes "",
        // which JSONArray rejects, and that surfaces as IOException.
        Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
        try {
            JSONArray array = new JSONArray(scanner.hasNext() ? scanner.next() : "");
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                // Loaded values overwrite any existing item for the same key, each new key may
                // evict the eldest item once capacity is passed, and statusListener is not
                // notified.
                CacheItem item = itemFor(object.getString("key"));
                item.fileName = object.getString("file");
                // An unknown status name throws IllegalArgumentException, which is turned into
                // IOException along with JSON errors.
                item.status = CacheItem.Status.valueOf(object.getString("status"));
                item.progress = object.getInt("progress");
                item.downloaded = object.getBoolean("downloaded");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
