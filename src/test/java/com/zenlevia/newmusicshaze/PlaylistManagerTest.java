/*
 * Checks the playlist manager service by starting it with LOAD, EXPAND, SAVE and CANCEL intents
 * and waiting for the local broadcasts it answers with. setUp clears the static current playlist
 * and registers a receiver for the five broadcast actions under the 254910 prefix, and every
 * received intent lands in one list. await polls Device.waitFor until an intent with the wanted
 * action is in that list and returns the first one. assertStatus compares that intent's status
 * extra with a PlaylistStatus name, while results that outlive a broadcast are read back through
 * the static getCurrentPlaylist and getStatus.
 */
package com.zenlevia.newmusicshaze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The ten managers are one code in ten spellings: the rules are driven through 254910, and each
 * of the ten is checked to answer LOAD under its own prefix.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, used as the max age of a loaded file.
     */
    private static final long ONE_DAY = 86400000L;
    private final Application app = RuntimeEnvironment.getApplication();
    private final Device device = new Device();
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        // The current playlist is static and outlives each test.
        Radio254910_PlaylistManager.setCurrentPlaylist(null);
        listen(Radio254910_PlaylistManager.getActionPrefix());
    }

    @Test
    public void expandThenSaveWritesAFileThatLoadsFreshWithTheSameItems() throws Exception {
        // The expand resolves the screen's tracks against localhost:8000, so the local server has
        // to be up first.
        StationServer.ensureRunning();
        setScreenPlaylist();
        // With save-after-expanding, one start intent yields both broadcasts, so once SAVED has
        // come, the EXPANDED one is expected to be in the list too.
        app.startService(expand().putExtra(Radio254910_PlaylistManager.EXTRA_FILENAME, "list.json")
                .putExtra(Radio254910_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
        await(Radio254910_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        assertTrue(received(Radio254910_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED) != null);
        Playlist expanded = Radio254910_PlaylistManager.getCurrentPlaylist();
        // The four Radio254910 arrays expand into four items, as PlaylistTest also checks.
        assertEquals(4, expanded.size());

        // Clearing the static playlist means the items checked below can only have come from the
        // file.
        Radio254910_PlaylistManager.setCurrentPlaylist(null);
        // The file was written moments ago, well inside one day, so the status must be FRESH.
        app.startService(load("list.json", ONE_DAY));
        Intent loaded = await(Radio254910_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        assertEquals(PlaylistStatus.FRESH, Radio254910_PlaylistManager.getStatus(app));
        Playlist playlist = Radio254910_PlaylistManager.getCurrentPlaylist();
        assertEquals(expanded.id, loaded.getStringExtra(Radio254910_PlaylistManager.EXTRA_PLAYLIST_ID));
        assertEquals(expanded.size(), playlist.size());
        for (int i = 0; i < playlist.size(); i++) {
            assertTrue(playlist.getItem(i).isSameAs(expanded.getItem(i)));
        }
        // The screen's playlist-level settings pass through the expand and the file.
        assertEquals("Radio254910/list", playlist.folder);
        assertEquals(Playlist.PlaylistSource.AUTOMATIC, playlist.source);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
    }

    @Test
    public void loadOfAMissingFileIsNotFoundAndNotLoaded() {
        app.startService(load("missing.json", ONE_DAY));
        assertStatus(Radio254910_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED, PlaylistStatus.NOT_FOUND);
    }

    @Test
    public void loadOfAFileOlderThanTheMaxAgeIsStale() throws Exception {
        try (OutputStream out = app.openFileOutput("old.json", Context.MODE_PRIVATE)) {
            // Only a timestamp is written, 2 × 86,400,000 ms old, which is past the one-day max
            // age passed below, so the expected status is STALE rather than FRESH.
            out.write(("{\"timestamp\":" + (System.currentTimeMillis() - 2 * ONE_DAY) + "}").getBytes(StandardCharsets.UTF_8));
        }
        app.startService(load("old.json", ONE_DAY));
        assertStatus(Radio254910_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED, PlaylistStatus.STALE);
    }

    @Test
    public void expandWithoutACurrentPlaylistIsAnError() {
        // setUp cleared the current playlist, so EXPAND has nothing to fill and ends in
        // ERROR_EXPANDING.
        app.startService(expand());
        assertStatus(Radio254910_PlaylistManager.BROADCAST_ERROR, PlaylistStatus.ERROR_EXPANDING);
    }

    @Test
    public void cancelReachingAnExpandCancelsIt() {
        // A current playlist is set so that the cancel, not a missing playlist, is what makes
        // EXPAND fail.
        setScreenPlaylist();
        // CANCEL is delivered just before EXPAND: its onStartCommand sets the cancel flag on the
        // main thread, and the EXPAND handled next on the worker thread finds it. (A CANCEL
        // arriving mid-build would race the build, so this is the deterministic form.)
        app.startService(new Intent(Radio254910_PlaylistManager.ACTION_CANCEL, null, app, Radio254910_PlaylistManager.class));
        app.startService(expand());
        assertStatus(Radio254910_PlaylistManager.BROADCAST_ERROR, PlaylistStatus.CANCELLED_EXPANDING);
        // Handled after the EXPAND has ended, which sent no second error.
        app.startService(new Intent(Radio254910_PlaylistManager.ACTION_SAVE, null, app, Radio254910_PlaylistManager.class)
                .putExtra(Radio254910_PlaylistManager.EXTRA_FILENAME, "after.json"));
        // Awaiting SAVED means the worker is done with the EXPAND before the broadcasts are
        // scanned.
        await(Radio254910_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        // Every status in the list is checked, so a second error from the cancelled EXPAND would
        // fail here.
        for (Intent intent : broadcasts) {
            assertNotEquals(PlaylistStatus.ERROR_EXPANDING.name(), intent.getStringExtra(Radio254910_PlaylistManager.EXTRA_STATUS));
        }
    }

    @Test
    public void eachManagerAnswersLoadUnderItsOwnPrefix() {
        // Each row pairs a manager class with its prefix; Radio254914 exposes its prefix through
        // getPrefix.
        Object[][] managers = {
                {Radio254910_PlaylistManager.class, Radio254910_PlaylistManager.getActionPrefix()},
                {Radio254911_PlaylistManager.class, Radio254911_PlaylistManager.getActionPrefix()},
                {Radio254912_PlaylistManager.class, Radio254912_PlaylistManager.getActionPrefix()},
                {Radio254913_PlaylistManager.class, Radio254913_PlaylistManager.getActionPrefix()},
                {Radio254914_PlaylistManager.class, Radio254914_PlaylistManager.getPrefix()},
                {Radio254915_PlaylistManager.class, Radio254915_PlaylistManager.getActionPrefix()},
                {Radio254916_PlaylistManager.class, Radio254916_PlaylistManager.getActionPrefix()},
                {Radio254917_PlaylistManager.class, Radio254917_PlaylistManager.getActionPrefix()},
                {Radio254918_PlaylistManager.class, Radio254918_PlaylistManager.getActionPrefix()},
                {Radio254919_PlaylistManager.class, Radio254919_PlaylistManager.getActionPrefix()},
        };
        for (Object[] manager : managers) {
            Class<?> type = (Class<?>) manager[0];
            String prefix = (String) manager[1];
            // The prefix is the package, the simple name with its underscore made a dot, and a
            // trailing dot: Radio254911_PlaylistManager gives
            // com.zenlevia.newmusicshaze.Radio254911.PlaylistManager.
            assertEquals("com.zenlevia.newmusicshaze." + type.getSimpleName().replace('_', '.') + ".", prefix);
            // Broadcast actions differ per prefix, so one shared list can still tell each
            // manager's reply apart.
            listen(prefix);
            // The filename extra reuses the Radio254910 key, so the test expects every manager to
            // read the same key; no max age is given.
            app.startService(new Intent(prefix + "action.LOAD", null, app, type)
                    .putExtra(Radio254910_PlaylistManager.EXTRA_FILENAME, "missing.json"));
            assertStatus(prefix + "broadcast.PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);
        }
    }

    /**
     * What the screen does before EXPAND: an empty playlist with its playlist-level settings.
     */
    private void setScreenPlaylist() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        // These three settings are what the first test expects to survive the expand and the saved
        // file.
        builder.path = "Radio254910/list";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Radio254910_PlaylistManager.setCurrentPlaylist(builder.build());
    }

    private Intent expand() {
        return new Intent(Radio254910_PlaylistManager.ACTION_EXPAND, null, app, Radio254910_PlaylistManager.class)
                .putExtra(Radio254910_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Radio254910_track_files)
                .putExtra(Radio254910_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Radio254910_track_titles)
                .putExtra(Radio254910_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Radio254910_track_descriptions)
                .putExtra(Radio254910_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Radio254910_track_types);
    }

    private Intent load(String filename, long maxAge) {
        return new Intent(Radio254910_PlaylistManager.ACTION_LOAD, null, app, Radio254910_PlaylistManager.class)
                .putExtra(Radio254910_PlaylistManager.EXTRA_FILENAME, filename)
                .putExtra(Radio254910_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAge);
    }

    /**
     * Each of the five broadcast actions is the prefix, then "broadcast.", then the event name.
     */
    private void listen(String prefix) {
        device.listen(broadcasts, prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
                prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
    }

    private void assertStatus(String action, PlaylistStatus status) {
        assertEquals(status.name(), await(action).getStringExtra(Radio254910_PlaylistManager.EXTRA_STATUS));
    }

    private Intent await(String action) {
        // The supplier and the return both call received, which always picks the first match, so
        // they see the same intent.
        device.waitFor(() -> received(action) != null);
        return received(action);
    }

    /**
     * Scans in arrival order and returns the first intent with the action, or null if none has
     * come.
     */
    private Intent received(String action) {
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }
}
