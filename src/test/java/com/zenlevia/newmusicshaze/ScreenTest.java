package com.zenlevia.newmusicshaze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Each radio screen's jobs, reached from the launcher as a user would, with the stations'
 * stand-in serving the playlist file, the streams and the stats.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {
    private final String name;
    private final String station;
    private final Device device = new Device();
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();
    private Activity screen;
    private AudioService service;

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][]{
                {"Radio254910"},
                {"Radio254911"},
        });
    }

    public ScreenTest(String name) {
        this.name = name;
        this.station = name.toLowerCase(Locale.ROOT);
    }

    /**
     * Opens the screen from the launcher and waits for its manager's list: the two streams of its
     * playlist file, its live stream and its audio file.
     */
    @Before
    public void openFromTheLauncher() throws Exception {
        StationServer.ensureRunning();
        for (String path : new String[]{"/1", "/2", "/0"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8000/" + station + path), new ShadowMediaPlayer.MediaInfo(600000, 0));
        }
        service = device.service(AudioService.class);
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ListView list = ((LauncherActivity) launcher).getListView();
        String title = launcher.getString(launcher.getResources().getIdentifier(name + "_activity_title", "string", launcher.getPackageName()));
        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(list.getItemAtPosition(i))) {
                shadowOf(list).performItemClick(i);
            }
        }
        screen = open(shadowOf(launcher).getNextStartedActivity(), null);
        device.waitFor(() -> rows() == 4);
    }

    /**
     * The broadcast manager outlives the test: a screen left resumed would answer the next test's
     * manager broadcasts (a NOT_LOADED makes it expand again, replacing that test's list).
     */
    @After
    public void closeTheScreens() {
        for (ActivityController<? extends Activity> controller : opened) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void listsTheExpandedStations() {
        assertEquals(station + " 1", rowTitle(0));
        assertEquals(station + " 2", rowTitle(1));
        assertTrue(rowTitle(2).endsWith("Live"));
    }

    @Test
    public void aRowTapPlaysItsStation() {
        recycler().getChildAt(1).performClick();
        device.waitFor(service::isPlaying);
        assertEquals("http://localhost:8000/" + station + "/2", service.getCurrentItem().uri);
        device.waitFor(() -> text(R.id.track_title).equals(station + " 2"));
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
        device.waitFor(() -> text(R.id.time_current).equals("0:00"));
    }

    @Test
    public void theOptionsMenuSharesStopsAndSetsTheModes() {
        recycler().getChildAt(0).performClick();
        device.waitFor(service::isPlaying);

        menu(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(station + " 1"));

        menu(R.id.shuffle_mode_on);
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
        MenuItem refresh = toolbarItem(R.id.refresh);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertNotNull(refresh.getActionView());
        device.waitFor(() -> refresh.getActionView() == null);
        assertEquals(4, rows());
    }

    @Test
    public void trackInfoShowsALiveStreamsStats() {
        contextMenu(2, 6);
        device.waitFor(() -> trackInfo(R.id.shoutcast_text).contains("Listeners"));
        assertTrue(trackInfo(R.id.title_text).contains("Quiet Hour"));
    }

    @Test
    public void trackInfoShowsOnlyTheTitleForARememberedBadReply() {
        Bundle state = new Bundle();
        state.putString("LastBad7Html", "http://localhost:8000/" + station + "/0");
        screen = open(screen.getIntent(), state);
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
        menu(android.R.id.home);
        assertEquals(LauncherActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void thePlaybackNotificationOpensTheScreen() {
        recycler().getChildAt(0).performClick();
        device.waitFor(service::isPlaying);
        PendingIntent tap = shadowOf(service).getLastForegroundNotification().contentIntent;
        Intent intent = shadowOf(tap).getSavedIntent();
        assertEquals(screen.getClass().getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("fromNotification", false));
        assertEquals(screen.getClass(), open(intent, null).getClass());
    }

    private Activity open(Intent intent, Bundle state) {
        try {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
            opened.add(controller);
            return controller.create(state).start().postCreate(state).resume().visible().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private RecyclerView recycler() {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1000, 4000);
        return recycler;
    }

    private int rows() {
        RecyclerView.Adapter adapter = ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        return adapter == null ? 0 : adapter.getItemCount();
    }

    private String rowTitle(int row) {
        return ((TextView) recycler().getChildAt(row).findViewById(android.R.id.text1)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        device.waitFor(() -> true);
    }

    private MenuItem toolbarItem(int id) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /**
     * Long-presses a row as the context menu does, then picks the entry of the given group.
     */
    private void contextMenu(int row, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        recycler().getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                screen.onContextItemSelected(menu.getItem(i));
                device.waitFor(() -> true);
                return;
            }
        }
        throw new AssertionError("no context menu entry of group " + group);
    }

    private String trackInfo(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
        return view == null ? "" : ((TextView) view).getText().toString();
    }
}
