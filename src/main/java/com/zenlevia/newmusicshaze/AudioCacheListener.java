package com.zenlevia.newmusicshaze;

/**
 * Marks an observer of the audio cache; its nested listener hears of status changes of cache items.
 */
public interface AudioCacheListener {

    /**
     * Told when the status of the cache item stored under a key (its url) changes.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}
