/*
 * Robolectric tests that drive AudioCacheService through intents against StationServer on
 * localhost:8000. Before each test the server is started and Device records the service's six
 * broadcast actions into heard. awaitBroadcast waits until a recorded intent has the wanted action
 * and returns it, so each test sends a command, then checks the broadcast's extras and the files
 * on disk. The cases are a download followed by a cache hit, an HTML reply refused, a delete, and
 * a cache map saved and loaded into a new service instance.
 */
package com.zenlevia.newmusicshaze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * JUnit makes a new instance for each test, so heard starts empty every time.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final Device device = new Device();
    private final List<Intent> heard = new ArrayList<>();

    @Before
    public void listen() throws Exception {
        StationServer.ensureRunning();
        device.listen(heard, AudioCacheService.BROADCAST_DOWNLOADED, AudioCacheService.BROADCAST_ALREADY_IN_CACHE,
                AudioCacheService.BROADCAST_ERROR, AudioCacheService.BROADCAST_DELETED, AudioCacheService.BROADCAST_SAVED,
                AudioCacheService.BROADCAST_LOADED);
    }

    private void send(String action, String extra, String value) {
        app.startService(new Intent(app, AudioCacheService.class).setAction(action).putExtra(extra, value));
    }

    private Intent awaitBroadcast(String action) {
        // Returns the first matching intent, so awaiting the same action twice in one test would
        // return the earlier broadcast.
        device.waitFor(() -> heard.stream().anyMatch(i -> i.getAction().equals(action)));
        return heard.stream().filter(i -> i.getAction().equals(action)).findFirst().get();
    }

    /** Downloads a url through DOWNLOAD and returns the cached file. */
    private File download(String url) {
        send(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, url);
        assertEquals(url, awaitBroadcast(AudioCacheService.BROADCAST_DOWNLOADED).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        // getItemPath maps the url to where the service stores its copy.
        return new File(device.service(AudioCacheService.class).getItemPath(url));
    }

    @Test
    public void downloadWritesTheFileAndPlaysThenASecondDownloadAnswersFromTheCache() {
        String url = "http://localhost:8000/files/first.wav";
        // With EXTRA_AUTOPLAY set, the test expects the service to fire this intent once the file
        // is written.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        app.startService(new Intent(app, AudioCacheService.class).setAction(AudioCacheService.ACTION_DOWNLOAD)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, url)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY, true)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, play));
        awaitBroadcast(AudioCacheService.BROADCAST_DOWNLOADED);
        AudioCacheService service = device.service(AudioCacheService.class);
        // The cached file's byte length must match StationServer.silentWav(8000).
        assertEquals(StationServer.silentWav(8000).length, new File(service.getItemPath(url)).length());
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> i.getAction().equals("play")));

        // Delivered by hand, so that a transfer it started would still wait in the queue.
        service.onStartCommand(new Intent(AudioCacheService.ACTION_DOWNLOAD).putExtra(AudioCacheService.EXTRA_FROM_URI, url), 0, 99);
        // No queued service start shows that the second request began no new transfer.
        assertNull(shadowOf(app).peekNextStartedService());
        assertTrue("no Downloading notification is left up", shadowOf(service).isForegroundStopped());
        // A cache hit answers with ALREADY_IN_CACHE carrying the same stored path.
        assertEquals(service.getItemPath(url), awaitBroadcast(AudioCacheService.BROADCAST_ALREADY_IN_CACHE).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
    }

    @Test
    public void anHtmlReplyIsRefusedWithItsReasonAndLeavesNoFile() {
        String url = "http://localhost:8000/7.html";
        send(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, url);
        // The refusal message names the reply's content type.
        assertTrue(awaitBroadcast(AudioCacheService.BROADCAST_ERROR).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains("text/html"));
        AudioCacheService service = device.service(AudioCacheService.class);
        // The entry stays in the map with state ERROR, and no partial file is kept.
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(url).state);
        assertFalse(new File(service.getItemPath(url)).exists());
    }

    @Test
    public void deleteRemovesTheFile() {
        String url = "http://localhost:8000/files/second.wav";
        File file = download(url);
        assertTrue(file.exists());
        send(AudioCacheService.ACTION_DELETE, AudioCacheService.EXTRA_FROM_URI, url);
        // DELETED reports the path of the removed file, and the map no longer counts the url as
        // cached.
        assertEquals(file.getPath(), awaitBroadcast(AudioCacheService.BROADCAST_DELETED).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertFalse(file.exists());
        assertFalse(device.service(AudioCacheService.class).isCached(url));
    }

    @Test
    public void aSavedMapLoadsBackInANewServiceInstance() {
        String url = "http://localhost:8000/files/third.wav";
        File file = download(url);
        send(AudioCacheService.ACTION_SAVE_CACHE, AudioCacheService.EXTRA_FILENAME, "saved.cache");
        awaitBroadcast(AudioCacheService.BROADCAST_SAVED);

        AudioCacheService.putCacheMap("saved.cache", null);  // a new process holds no map
        // A new Device yields a separate service instance, which starts without the saved url.
        AudioCacheService fresh = new Device().service(AudioCacheService.class);
        assertFalse(fresh.hasItem(url));
        String queued = "http://localhost:8000/files/queued.wav";
        fresh.setItemStatus(queued, CacheItem.CacheState.QUEUED);  // gathered before a cache file is chosen
        fresh.setActiveCache("saved.cache");
        // Choosing the cache file loads it, and LOADED announces the load has finished.
        awaitBroadcast(AudioCacheService.BROADCAST_LOADED);
        assertTrue(fresh.isCached(url));
        // The entry gathered before loading survives alongside the loaded url, whose stored path
        // is unchanged.
        assertTrue(fresh.hasItem(queued));
        assertEquals(file.getPath(), fresh.getItemPath(url));
    }
}
