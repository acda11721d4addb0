package com.zenlevia.newmusicshaze;

/**
 * One entry of the audio cache: whether its file is downloaded, the file's name in the cache
 * folder, its state and its play progress.
 */
public class CacheItem {

    /**
     * The states of a cached item, from its download to its playback.
     */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public boolean cached;
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    public int progress;

    /**
     * An item for a url the cache does not hold.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
