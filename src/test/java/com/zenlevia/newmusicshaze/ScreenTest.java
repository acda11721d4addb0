/*
 * Runs every test once for each of the ten radio screens, which the base class opens from the
 * launcher and waits on until four rows are listed. Each test works the screen as a user would, by
 * clicking rows, buttons and menu entries. It then uses Device.waitFor to let the AudioService and
 * background work catch up. Only after that does it check the service's state, the views and the
 * intents the screen starts.
 */
package com.zenlevia.newmusicshaze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/**
 * Each radio screen's jobs, reached from the launcher as a user would, with the stations'
 * stand-in serving the playlist file, the streams and the stats.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest extends ScreenTestBase {
    /**
     * name = {0} labels each run with its screen name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][]{
                {"Radio254910"},
                {"Radio254911"},
                {"Radio254912"},
                {"Radio254913"},
                {"Radio254914"},
                {"Radio254915"},
                {"Radio254916"},
                {"Radio254917"},
                {"Radio254918"},
                {"Radio254919"},
        });
    }

    /**
     * The base class lowercases the name into station, used in the URLs and titles below.
     */
    public ScreenTest(String name) {
        super(name);
    }

    @Test
    public void listsTheExpandedStations() {
        assertEquals(station + " 1", rowTitle(0));
        assertEquals(station + " 2", rowTitle(1));
        // Row 2 is the live stream, whose title ends with Live rather than a number.
        assertTrue(rowTitle(2).endsWith("Live"));
    }

    @Test
    public void aRowTapPlaysItsStation() {
        // recycler() measures and lays out the list first so its rows exist as children; row 1
        // maps to the URL ending /2.
        recycler().getChildAt(1).performClick();
        device.waitFor(service::isPlaying);
        assertEquals("http://localhost:8000/" + station + "/2", service.getCurrentItem().uri);
        device.waitFor(() -> text(R.id.track_title).equals(station + " 2"));
        // While playing, pause is shown and play hidden; after a pause the test expects the
        // reverse.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void thePlayPauseAndStopButtonsDriveThePlayer() {
        screen.findViewById(R.id.play).performClick();
        device.waitFor(service::isPlaying);
        screen.findViewById(R.id.pause).performClick();
        device.waitFor(service::isPaused);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        screen.findViewById(R.id.play).performClick();
        device.waitFor(service::isPlaying);
        screen.findViewById(R.id.stop).performClick();
        device.waitFor(service::isStopped);
        // After stop, the elapsed-time view is expected to return to 0:00.
        device.waitFor(() -> text(R.id.time_current).equals("0:00"));
    }

    @Test
    public void theOptionsMenuSharesStopsAndSetsTheModes() {
        // A station is played first so the share text has one to name.
        recycler().getChildAt(0).performClick();
        device.waitFor(service::isPlaying);

        menu(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(station + " 1"));

        menu(R.id.shuffle_mode_on);
        // Shuffle is read from the service, repeat from the service's playlist.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);
        menu(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, service.getPlaylist().repeatMode);

        menu(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        menu(R.id.stop);
        device.waitFor(service::isStopped);
    }

    @Test
    public void refreshShowsItsProgressUntilTheListIsExpandedAgain() {
        recycler().getChildAt(0).performClick();
        device.waitFor(service::isPlaying);
        menu(R.id.shuffle_mode_on);
        Playlist before = service.getPlaylist();
        // The item is taken before the click so its action view can be watched: set while
        // refreshing, null once the list is expanded again.
        MenuItem refresh = toolbarItem(R.id.refresh);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertNotNull(refresh.getActionView());
        device.waitFor(() -> refresh.getActionView() == null);
        assertEquals(4, rows());
        // A new Playlist object replaces the old one, yet the shuffle mode set before the refresh
        // carries over.
        assertNotSame(before, service.getPlaylist());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
    }

    @Test
    public void trackInfoShowsALiveStreamsStats() {
        // Row 2 is the live stream; group 6 of its context menu is expected to open the dialog
        // that trackInfo reads.
        contextMenu(2, 6);
        // trackInfo returns an empty string until a dialog is showing, so the wait covers both the
        // dialog and its stats text.
        device.waitFor(() -> trackInfo(R.id.shoutcast_text).contains("Listeners"));
        assertTrue(trackInfo(R.id.title_text).contains("Quiet Hour"));
    }

    @Test
    public void trackInfoShowsOnlyTheTitleForARememberedBadReply() {
        Bundle state = new Bundle();
        // The screen is reopened with a saved state that holds the live URL under LastBad7Html;
        // the test expects the dialog then to leave out the stats view.
        state.putString("LastBad7Html", "http://localhost:8000/" + station + "/0");
        screen = open(screen.getIntent(), state);
        // The new screen expands its own list, so its four rows are awaited again.
        device.waitFor(() -> rows() == 4);
        contextMenu(2, 6);
        device.waitFor(() -> trackInfo(R.id.title_text).endsWith("Live"));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void theRowMenuSharesItsStation() {
        contextMenu(0, 4);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(station + " 1"));
    }

    @Test
    public void upReturnsToTheLauncher() {
        // android.R.id.home is the Up entry: it starts LauncherActivity and finishes the screen.
        menu(android.R.id.home);
        assertEquals(LauncherActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void thePlaybackNotificationOpensTheScreen() {
        recycler().getChildAt(0).performClick();
        device.waitFor(service::isPlaying);
        // The foreground notification's tap intent is read back from its PendingIntent.
        PendingIntent tap = shadowOf(service).getLastForegroundNotification().contentIntent;
        Intent intent = shadowOf(tap).getSavedIntent();
        assertEquals(screen.getClass().getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("fromNotification", false));
        // Opening that intent is expected to create the same screen class.
        assertEquals(screen.getClass(), open(intent, null).getClass());
    }
}
