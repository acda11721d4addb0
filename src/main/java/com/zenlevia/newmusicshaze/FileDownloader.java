package com.zenlevia.newmusicshaze;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads a url to a file on a worker thread, one request at a time, and broadcasts its
 * progress. A CANCEL for a url stops its download, running or queued.
 */
public class FileDownloader extends IntentService {

    public static final String ACTION_CANCEL = "com.zenlevia.newmusicshaze.FileDownloader.action.CANCEL";

    private static final String BROADCAST = "com.zenlevia.newmusicshaze.FileDownloader.broadcast.";

    // Urls queued or downloading; a cancel takes its url out, which the worker notices.
    private final Set<String> active = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here on the main thread, because the worker is busy with the download.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            active.remove(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        } else {
            active.add(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String from = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        File to = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        HttpURLConnection connection = null;
        OutputStream out = null;
        try {
            if (!active.contains(from)) {
                send(reply("CANCELLED", intent));
                return;
            }
            connection = (HttpURLConnection) new URL(from).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER));
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (type != null && refused != null && refused.contains(type.split(";")[0].trim())) {
                throw new IOException(getString(R.string.download_refused_type, type));
            }
            InputStream in = connection.getInputStream();
            long total = connection.getContentLength();
            send(reply("DOWNLOADING", intent));

            out = new FileOutputStream(to);
            byte[] buffer = new byte[8192];
            long done = 0;
            long lastProgress = 0;
            int count;
            while ((count = in.read(buffer)) > 0) {
                if (!active.contains(from)) {
                    out.close();
                    to.delete();
                    send(reply("CANCELLED", intent));
                    return;
                }
                out.write(buffer, 0, count);
                done += count;
                // At most one progress update a second, which is as often as a notification shows one.
                if (System.currentTimeMillis() - lastProgress >= 1000) {
                    lastProgress = System.currentTimeMillis();
                    send(reply("PROGRESS", intent)
                            .putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, done)
                            .putExtra(AudioCacheService.EXTRA_TOTAL_BYTES, total));
                }
            }
            out.close();
            send(reply("DOWNLOADED", intent));
        } catch (IOException e) {
            // Only a file this download began writing is removed.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                    // the file is removed anyway
                }
                to.delete();
            }
            send(reply("ERROR", intent).putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.getMessage()));
        } finally {
            active.remove(from);
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * A broadcast carrying the request's extras: url, path, cache file name and autoplay intent.
     */
    private static Intent reply(String _what, Intent _request) {
        return new Intent(BROADCAST + _what).addCategory(Intent.CATEGORY_DEFAULT).putExtras(_request);
    }

    private void send(Intent _broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(_broadcast);
    }
}
