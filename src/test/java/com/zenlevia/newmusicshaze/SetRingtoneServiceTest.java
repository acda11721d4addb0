/*
 * Tests that SetRingtoneService, started with an audio item and a ringtone type, either saves a
 * downloaded file, makes it the default sound and broadcasts the RINGTONE_SET action, or
 * broadcasts the ERROR action with a message. MediaStoreProvider is registered under the media
 * store's authority and records every inserted row, so a test can follow the default sound's URI
 * back to the row the service wrote. Both actions are handed to device.listen together with one
 * shared list, so the successes and the errors of one test end up in that list.
 */
package com.zenlevia.newmusicshaze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Action strings the tests expect on the service's broadcasts; they have to match the
     * service's strings character for character.
     */
    private static final String SET = "com.zenlevia.newmusicshaze.SetRingtoneService.RINGTONE_SET";
    private static final String ERROR = "com.zenlevia.newmusicshaze.SetRingtoneService.ERROR";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Device device = new Device();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Created again in setUp for each test, so rows inserted by one test never show up in another.
     */
    private MediaStoreProvider mediaStore;

    @Before
    public void setUp() {
        // The device's media store; Robolectric has none behind MediaStore's authority.
        mediaStore = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // Runs in setUp, before any test starts the service, so the list is already registered for
        // both actions when the first broadcast can arrive.
        device.listen(broadcasts, SET, ERROR);
    }

    @Test
    public void downloadedFileBecomesTheDefaultNotificationSound() throws Exception {
        // The item's URL points at port 8000, and ensureRunning starts StationServer there once
        // per process; if another process already holds the port, that process serves the file.
        StationServer.ensureRunning();
        setAs(new AudioItem("http://localhost:8000/files/chime.wav", "Chime", "", AudioItem.Kind.FILE, null, null, null),
                RingtoneManager.TYPE_NOTIFICATION);
        // Exactly one broadcast is expected, because only one service start was made.
        device.waitFor(() -> broadcasts.size() == 1);

        assertEquals(SET, broadcasts.get(0).getAction());
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        // The provider's ids are positions counted from 1, since insert appends the id
        // rows.size(), so id 1 is list index 0.
        ContentValues entry = mediaStore.rows.get((int) ContentUris.parseId(sound) - 1);
        File file = new File(entry.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "chime.wav"), file);
        // StationServer.silentWav(8000) gives a 44-byte header plus 8000 sample bytes, so this
        // length shows that the whole download reached the file.
        assertEquals(44 + 8000, file.length());
        assertEquals("Chime", entry.getAsString(MediaStore.MediaColumns.TITLE));
        assertEquals("audio/x-wav", entry.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        // The service was asked for TYPE_NOTIFICATION, so only the notification flag may be true
        // and the other two are expected false.
        assertTrue(entry.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        assertFalse(entry.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertFalse(entry.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
    }

    @Test
    public void liveStreamsAndMissingFilesEndWithAnError() {
        setAs(new AudioItem("http://localhost:8000/jazz/1", "Jazz", "", AudioItem.Kind.STREAM, null, null, null),
                RingtoneManager.TYPE_ALARM);
        setAs(new AudioItem("/no/such/file.mp3", "Gone", "", AudioItem.Kind.FILE, null, null, null),
                RingtoneManager.TYPE_ALARM);
        // Two services were started, and the asserts below expect their broadcasts in the same
        // order: the stream's error first, then the missing file's.
        device.waitFor(() -> broadcasts.size() == 2);

        assertEquals(ERROR, broadcasts.get(0).getAction());
        assertEquals(app.getString(R.string.set_ringtone_live_stream),
                broadcasts.get(0).getStringExtra("com.zenlevia.newmusicshaze.SetRingtoneService.ERROR_MESSAGE"));
        assertEquals(ERROR, broadcasts.get(1).getAction());
        assertEquals(app.getString(R.string.set_ringtone_failed),
                broadcasts.get(1).getStringExtra("com.zenlevia.newmusicshaze.SetRingtoneService.ERROR_MESSAGE"));
        // Neither failure may leave a row behind or change the default alarm sound, which stays
        // null.
        assertTrue(mediaStore.rows.isEmpty());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    /**
     * Builds the start intent with the item, a folder and the ringtone type as extras, then starts
     * the service through the application context.
     */
    private void setAs(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.zenlevia.newmusicshaze.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.zenlevia.newmusicshaze.SetRingtoneService.AUDIO_FOLDER", "");
        intent.putExtra("com.zenlevia.newmusicshaze.SetRingtoneService.RINGTONE_TYPE", type);
        app.startService(intent);
    }

    /**
     * The device's media store, reduced to what the service uses: it keeps the inserted rows,
     * each under its position as id.
     */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Rows are kept in insertion order; the row at index i was answered with id i + 1.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The first insert returns the given URI with id 1 appended, the second with id 2, and
            // so on.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Nothing is answered here: query gives null, and update and delete change nothing, so
            // this store only supports the insert path the tests go through.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
