/*
 * Drives AudioService only through start intents and checks its state, its now-playing text and
 * the local broadcasts it sends. The playlist is handed to the service directly. After each
 * command, Device.waitFor delivers the queued start intent and idles the main looper until the
 * expected state holds.
 */
package com.zenlevia.newmusicshaze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Device device = new Device();
    private final List<Intent> broadcasts = new ArrayList<>();

    @Test
    public void playPauseNextAndStopThroughTheServiceIntents() {
        String[] urls = {"http://localhost:8000/a/1", "http://localhost:8000/a/2"};
        for (String url : urls) {
            // A 60000 ms duration with zero preparation delay is registered for each URL, so the
            // shadow MediaPlayer can prepare it.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        Playlist playlist = new Playlist.PlaylistBuilder("com.zenlevia.newmusicshaze.Radio254910", null)
                .addTracks(urls, new String[]{"One", "Two"}, new String[]{"", ""}, new String[]{"stream", "stream"}).build();
        AudioService service = device.service(AudioService.class);
        service.setPlaylist(playlist);
        // Listening starts after setPlaylist, so only broadcasts from the commands below are
        // collected.
        device.listen(broadcasts, AudioService.BROADCAST_STATE_CHANGED, AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);

        // startService only queues the intent; the waitFor below is what hands it to the service.
        send(service.getPlayAction(), 0);
        device.waitFor(service::isPlaying);
        assertEquals("One", service.getNowPlayingText());
        assertTrue(received("Playing", "One"));

        send(service.getPauseAction(), -1);
        device.waitFor(service::isPaused);
        // The test expects the service to write its state into the same Playlist object it was
        // given.
        assertEquals(AudioService.PlaybackState.Paused, playlist.playbackState);

        send(service.getNextAction(), -1);
        device.waitFor(service::isPlaying);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(received("Playing", "Two"));

        send(service.getStopAction(), -1);
        device.waitFor(service::isStopped);
        assertTrue(received("Stopped", ""));
    }

    private void send(String action, int index) {
        app.startService(new Intent(action, null, app, AudioService.class).putExtra(AudioService.EXTRA_TRACK_INDEX, index));
    }

    /**
     * The state broadcast, and the now-playing text broadcast that follows it.
     */
    private boolean received(String state, String text) {
        // Pairs each broadcast with the one right after it: [state Playing, text One] matches at i
        // = 0. With fewer than two broadcasts the loop never runs and the result is false.
        for (int i = 0; i + 1 < broadcasts.size(); i++) {
            if (state.equals(broadcasts.get(i).getStringExtra(AudioService.EXTRA_STATE))
                    && text.equals(broadcasts.get(i + 1).getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT))) {
                return true;
            }
        }
        return false;
    }
}
