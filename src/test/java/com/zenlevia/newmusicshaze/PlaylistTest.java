/*
 * Tests Playlist and its nested builder and loader directly, with no service running. It covers
 * expanding a screen's resource arrays, a failed or cancelled build, a save followed by a load,
 * and a missing file. It also checks how next and previous move the current index under each
 * repeat and shuffle mode. The tracks helper builds the playlist of file tracks used by the save
 * and navigation tests.
 */
package com.zenlevia.newmusicshaze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aScreensArraysExpandIntoTheStreamsOfItsPlaylistFile() throws Exception {
        // Expanding fetches the playlist file from localhost:8000, so the server is started first.
        StationServer.ensureRunning();
        Playlist playlist = new Playlist.PlaylistBuilder(app).fromResources(app, R.array.Radio254910_track_files,
                R.array.Radio254910_track_titles, R.array.Radio254910_track_descriptions, R.array.Radio254910_track_types).build();
        assertEquals(4, playlist.size());
        // Items 0 and 1 are the streams /1 and /2, item 2 is /0, and item 3 is the cacheable one.
        assertEquals("http://localhost:8000/radio254910/1", playlist.getItemUri(0));
        assertEquals("http://localhost:8000/radio254910/2", playlist.getItemUri(1));
        assertTrue(playlist.getItem(1).kind.isLiveStream());
        assertEquals("http://localhost:8000/radio254910/0", playlist.getItemUri(2));
        assertTrue(playlist.getItem(3).isCacheable());
        assertTrue(Playlist.isExpandable(app, R.array.Radio254910_track_types, R.array.Radio254910_track_files));
    }

    @Test
    public void anUnreachablePlaylistFileFailsTheBuild() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "name").addTracks(new String[]{"http://localhost:1/none.pls"},
                new String[]{"t"}, new String[]{"d"}, new String[]{"playlist"});
        // build returns null on an unreachable playlist file instead of throwing.
        assertNull(builder.build());
    }

    @Test
    public void aCancelThatComesBeforeTheWorkBeginsHolds() throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "name").addTracks(new String[]{"http://localhost:8000/files/a.wav"},
                new String[]{"t"}, new String[]{"d"}, new String[]{"file"});
        // Cancelling before build is called still makes build return null.
        builder.cancel();
        assertNull(builder.build());

        new Playlist.PlaylistLoader(tracks(1)).save(app, "cancelled.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // The state is set to CANCELLED by hand before load; the test expects load to return
        // normally and leave the loader cancelled.
        loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        loader.load(app, "cancelled.json");
        assertTrue(loader.isCancelled());
    }

    @Test
    public void aSavedPlaylistReadsBackWithItsTimestamp() throws Exception {
        Playlist saved = tracks(3);
        saved.folder = "audio";
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        long before = System.currentTimeMillis();
        // Taking the time before save brackets the timestamp that save writes: before ≤ timestamp
        // ≤ now.
        new Playlist.PlaylistLoader(saved).save(app, "saved.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "saved.json");
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        Playlist loaded = loader.getPlaylist(app);
        assertTrue(loaded.isSameAs(saved));
        assertEquals("audio", loaded.folder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(3, loaded.size());
        for (int i = 0; i < 3; i++) {
            assertTrue(loaded.getItem(i).isSameAs(saved.getItem(i)));
            assertEquals(saved.getItem(i).kind, loaded.getItem(i).kind);
        }
    }

    @Test(expected = FileNotFoundException.class)
    public void aMissingFileIsNotFound() throws Exception {
        // load lets FileNotFoundException propagate, which the test's expected exception catches.
        new Playlist.PlaylistLoader().load(app, "missing.json");
    }

    @Test
    public void nextAndPreviousHonourTheRepeatModesAtTheEnds() {
        Playlist playlist = tracks(2);
        // Index 1 is the last of two tracks, and the repeat mode is still the builder's default.
        playlist.setCurrentIndex(1);
        assertFalse(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK replays index 1 when a track completes, but a MANUAL next at the end still
        // returns false.
        assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(1, playlist.getCurrentIndex());
        assertFalse(playlist.next(Playlist.AdvanceReason.MANUAL));

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: next goes 1 → 0 and previous goes 0 → 1.
        assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(1, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.setCurrentIndex(0);
        assertFalse(playlist.previous());
    }

    @Test
    public void shuffleWithNoCurrentTrackCanStartAtTheFirst() {
        Playlist playlist = tracks(2);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        boolean first = false;
        // The shuffled pick can vary, so up to 64 tries are made, stopping at the first that lands
        // on index 0.
        for (int i = 0; i < 64 && !first; i++) {
            playlist.setCurrentIndex(-1);
            assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
            first = playlist.getCurrentIndex() == 0;
        }
        assertTrue(first);
    }

    /**
     * Builds count file tracks with URLs t0.wav, t1.wav and so on, whose titles double as
     * descriptions.
     */
    private static Playlist tracks(int count) {
        String[] files = new String[count];
        String[] titles = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "http://localhost:8000/files/t" + i + ".wav";
            titles[i] = "Track " + i;
            types[i] = "file";
        }
        return new Playlist.PlaylistBuilder("owner", "name").addTracks(files, titles, titles, types).build();
    }
}
