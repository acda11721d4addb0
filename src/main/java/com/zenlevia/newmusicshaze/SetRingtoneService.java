/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent reads the item,
 * asset folder and sound type from the extras, refuses live streams, then copies the audio through
 * open into the public folder that directoryFor picks for the type. It inserts a MediaStore row
 * flagging the copy as that one kind of sound and makes the row the default for the type. Success
 * ends in a RINGTONE_SET local broadcast; a live stream, a failed insert or an IOException ends in
 * an ERROR broadcast carrying a message.
 */
package com.zenlevia.newmusicshaze;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a playlist item as the ringtone, notification or alarm sound: copies its audio into the
 * shared folder for that kind of sound, registers the copy with MediaStore and makes it the
 * default, then tells the screens how it went.
 */
public class SetRingtoneService extends IntentService {

    private static final String EXTRA_AUDIO_ITEM = "com.zenlevia.newmusicshaze.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.zenlevia.newmusicshaze.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.zenlevia.newmusicshaze.SetRingtoneService.RINGTONE_TYPE";
    private static final String EXTRA_ERROR_MESSAGE = "com.zenlevia.newmusicshaze.SetRingtoneService.ERROR_MESSAGE";

    private static final String BROADCAST_RINGTONE_SET = "com.zenlevia.newmusicshaze.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_ERROR = "com.zenlevia.newmusicshaze.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Without the extra the type is TYPE_RINGTONE.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        // Checked before anything touches storage, so a live stream leaves no file behind.
        if (item.kind.isLiveStream()) {
            broadcastError(getString(R.string.set_ringtone_live_stream));
            return;
        }

        try {
            File dir = Environment.getExternalStoragePublicDirectory(directoryFor(type));
            dir.mkdirs();
            File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());

            // The source is opened before the output file is created, so a source that can't be
            // opened creates no empty file.
            InputStream in = open(item, folder);
            try {
                OutputStream out = new FileOutputStream(file);
                try {
                    // Copies in 8 KB chunks until read returns -1 at end of stream.
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    // The nested finally blocks close the output, then the input, even when the
                    // copy throws.
                    out.close();
                }
            } finally {
                in.close();
            }

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE,
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName())));
            // For each of the three known types exactly one of these flags is true.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                broadcastError(getString(R.string.set_ringtone_failed));
                return;
            }

            // Points the system default for this type at the new MediaStore row.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_RINGTONE_SET));
        } catch (IOException e) {
            // IOException from opening, copying or closing all ends in the same generic message.
            broadcastError(getString(R.string.set_ringtone_failed));
        }
    }

    /**
     * An asset is read from the playlist's asset folder, a url over HTTP, anything else as a file path.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // A non-empty folder prefixes the asset path, e.g. folder "ambient" and uri "rain.ogg"
            // open "ambient/rain.ogg".
            return getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
        }
        if (item.hasUrl()) {
            return new URL(item.uri).openStream();
        }
        return new FileInputStream(item.uri);
    }

    /**
     * Any type other than notification or alarm falls through to the ringtones folder.
     */
    private static String directoryFor(int type) {
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            return Environment.DIRECTORY_NOTIFICATIONS;
        }
        if (type == RingtoneManager.TYPE_ALARM) {
            return Environment.DIRECTORY_ALARMS;
        }
        return Environment.DIRECTORY_RINGTONES;
    }

    private void broadcastError(String message) {
        // A local broadcast, so it reaches only this app's receivers; the message rides in
        // EXTRA_ERROR_MESSAGE.
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
