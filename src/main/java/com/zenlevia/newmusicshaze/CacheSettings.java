package com.zenlevia.newmusicshaze;

/**
 * The app's fixed cache switches: downloads are cached, nothing is downloaded on its own.
 */
public final class CacheSettings {

    public static boolean isCachingEnabled() {
        return true;
    }

    public static boolean isAutoDownloadEnabled() {
        return false;
    }
}
