package com.zenlevia.newmusicshaze;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache's items by url, with the cache folder their files are downloaded to.
 */
public class AudioCacheMap {

    /**
     * Told when a cached file was deleted, or could not be.
     */
    public interface DeleteListener {
        void onFileDeleted(String key, String path, boolean deleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    // Loaders and updaters fill maps on worker threads while the service reads them.
    final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    public AudioCacheListener.StatusListener statusListener;
    public AudioCacheMap.DeleteListener deleteListener;

    public AudioCacheMap(DeleteListener _deleteListener) {
        deleteListener = _deleteListener;
    }

    /**
     * Takes over the items of another map; they replace items held here under the same url.
     */
    public void mergeFrom(AudioCacheMap _other) {
        items.putAll(_other.items);
    }

    public boolean hasItem(String _url) {
        return items.containsKey(_url);
    }

    public CacheItem getItem(String _url) {
        CacheItem item = items.get(_url);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The item for a url, added to the map if it isn't there yet.
     */
    private CacheItem item(String _url) {
        CacheItem item = items.get(_url);
        if (item == null) {
            item = new CacheItem();
            CacheItem previous = items.putIfAbsent(_url, item);
            if (previous != null) {
                item = previous;
            }
        }
        return item;
    }

    public void setStatus(String _url, CacheItem.CacheState _status) {
        item(_url).state = _status;
        if (statusListener != null) {
            statusListener.onStatusChanged(_url, _status);
        }
    }

    public CacheItem.CacheState getStatus(String _url) {
        return getItem(_url).state;
    }

    public void setFlag(String _url, boolean _cached) {
        item(_url).cached = _cached;
    }

    public void setProgress(String _url, int _progress) {
        item(_url).progress = _progress;
    }

    public boolean isCached(String _url) {
        return getItem(_url).cached;
    }

    /**
     * The full path of the item's file in the cache folder, or "" when it has none.
     */
    public String getItemPath(String _url) {
        String fileName = getItem(_url).fileName;
        return fileName.length() > 0 ? new File(getCacheDir(), fileName).getPath() : "";
    }

    /**
     * The app's own folder on external storage, which needs no permission to write.
     */
    public String getCacheDir() {
        return Environment.getExternalStorageDirectory() + "/Android/data/com.zenlevia.newmusicshaze/files/audio_cache";
    }

    /**
     * The path a url is downloaded to: its last path segment, prefixed with the url's hash so
     * that urls ending in the same name keep apart.
     */
    public String getDownloadPath(String _url) {
        String name = Uri.parse(_url).getLastPathSegment();
        return new File(getCacheDir(), Integer.toHexString(_url.hashCode()) + (name != null ? "_" + name : "")).getPath();
    }

    /**
     * Stores the name of the item's file; the folder is always the cache folder.
     */
    public void setPath(String _url, String _path) {
        item(_url).fileName = new File(_path).getName();
    }
}
