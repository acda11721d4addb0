/*
 * Saves a cache map on the IntentService's worker thread. onHandleIntent looks up the map
 * AudioCacheService holds under the request's file name, write serialises it as JSON into the
 * app's private file of that name, and a local broadcast ending in SAVED or ERROR answers with the
 * request's extras. startForeground is shared with AudioCacheUpdater, so both services run in the
 * foreground under one notification channel.
 */
package com.zenlevia.newmusicshaze;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Writes the cache map AudioCacheService holds under a file name to that file in the app's files
 * folder, in the background.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before the first onHandleIntent, so the service is in the foreground
        // before any writing begins.
        startForeground(this, R.id.audio_cache_save_notification);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result = "SAVED";
        try {
            write(this, filename, AudioCacheService.getCacheMap(filename));
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.zenlevia.newmusicshaze.AudioCacheSaver.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(intent));
    }

    /**
     * Writes a map as a JSON object of items by url.
     */
    static void write(Context _context, String _filename, AudioCacheMap _map) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        // The field names and the state's name() form are exactly what AudioCacheLoader.read
        // expects, so a map written here reads back item for item.
        for (Map.Entry<String, CacheItem> entry : _map.items.entrySet()) {
            CacheItem item = entry.getValue();
            json.put(entry.getKey(), new JSONObject()
                    .put("cached", item.cached)
                    .put("fileName", item.fileName)
                    .put("state", item.state.name())
                    .put("progress", item.progress));
        }
        // MODE_PRIVATE without MODE_APPEND replaces the whole file, so afterwards the file holds
        // just this map.
        OutputStream out = _context.openFileOutput(_filename, Context.MODE_PRIVATE);
        try {
            out.write(json.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /**
     * Makes a cache-writing service foreground, as its start through startForegroundService
     * requires, on AudioCacheService's notification channel.
     */
    static void startForeground(Service _service, int _id) {
        // Notification channels exist from API 26 on; creating a channel that already exists under
        // the same id does not add a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) _service.getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel("audio_cache",
                    _service.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // The channel id matches the one created above; NotificationCompat ignores it on older
        // versions.
        _service.startForeground(_id, new NotificationCompat.Builder(_service, "audio_cache")
                .setContentTitle(_service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
    }
}
