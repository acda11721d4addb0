/*
 * Loads a saved cache map on the IntentService's worker thread. onHandleIntent takes the file name
 * from the request, read parses the file's JSON into a new AudioCacheMap, and
 * AudioCacheService.putCacheMap stores the map under that name. A local broadcast whose action
 * ends in LOADED, FILE_NOT_FOUND or ERROR then answers the request, and on failure nothing is
 * stored.
 */
package com.zenlevia.newmusicshaze;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

/**
 * Reads a cache map file from the app's files folder in the background and hands the map to
 * AudioCacheService under the file's name.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result = "LOADED";
        try {
            AudioCacheService.putCacheMap(filename, read(this, filename));
        } catch (FileNotFoundException e) {
            // The FileNotFoundException catch must come before the IOException one because it is a
            // subclass; openFileInput throws it when no map has been saved under the name yet.
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }
        // The request's extras (file name, merge flag) go back with the answer.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.zenlevia.newmusicshaze.AudioCacheLoader.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(intent));
    }

    /**
     * Reads a map written by AudioCacheSaver.write: a JSON object of items by url.
     */
    static AudioCacheMap read(Context _context, String _filename) throws IOException, JSONException {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        InputStream in = _context.openFileInput(_filename);
        try {
            byte[] buffer = new byte[8192];
            int count;
            // Reads until read returns -1 at end of file; with a non-empty buffer, read never
            // returns 0.
            while ((count = in.read(buffer)) > 0) {
                text.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }

        JSONObject json = new JSONObject(text.toString("UTF-8"));
        AudioCacheMap map = new AudioCacheMap(null);
        for (Iterator<String> urls = json.keys(); urls.hasNext(); ) {
            String url = urls.next();
            JSONObject entry = json.getJSONObject(url);
            CacheItem item = new CacheItem();
            item.cached = entry.getBoolean("cached");
            item.fileName = entry.getString("fileName");
            // The state was written with name(), so valueOf gets the exact constant back; each
            // getX throws JSONException when its field is missing.
            item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
            item.progress = entry.getInt("progress");
            map.items.put(url, item);
        }
        return map;
    }
}
