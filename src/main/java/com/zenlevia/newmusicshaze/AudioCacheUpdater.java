package com.zenlevia.newmusicshaze;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Marks a finished download in a cache map file other than the active one: the map held in
 * memory under that name, else the one read from the file, gets the item and is written back.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this, R.id.audio_cache_update_notification);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                map = AudioCacheLoader.read(this, filename);
            }
            map.setFlag(key, true);
            map.setPath(key, intent.getStringExtra(AudioCacheService.EXTRA_PATH));
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.write(this, filename, map);
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }
        // The request carries the key, path and autoplay extras the answer needs.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.zenlevia.newmusicshaze.AudioCacheUpdater.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(intent));
    }
}
