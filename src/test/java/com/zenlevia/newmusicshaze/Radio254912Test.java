package com.zenlevia.newmusicshaze;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Radio254912's own track info helpers: the tags of a recorded item, the toast when they can't be
 * read, and the stats helper remembering a stream whose reply is no stats page.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio254912Test {
    private static final String SAMPLE = "http://localhost:8000/files/radio254912.wav";
    private final Device device = new Device();
    private ActivityController<Radio254912> controller;
    private Radio254912 screen;
    private RecyclerView recycler;

    @Before
    public void open() throws Exception {
        StationServer.ensureRunning();
        device.service(AudioService.class);
        controller = Robolectric.buildActivity(Radio254912.class).setup();
        screen = controller.get();
        recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        device.waitFor(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == 4);
    }

    /**
     * Stopped, so its receivers don't answer later tests' broadcasts.
     */
    @After
    public void close() {
        controller.pause().stop();
    }

    @Test
    public void aRecordedItemsTrackInfoShowsItsTagsOrTheFailureToast() {
        DataSource sample = DataSource.toDataSource(SAMPLE);
        ShadowMediaMetadataRetriever.addMetadata(sample, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(sample, MediaMetadataRetriever.METADATA_KEY_ALBUM, "First Album");
        ShadowMediaMetadataRetriever.addMetadata(sample, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        trackInfoOfRow(3);
        device.waitFor(() -> trackInfo(R.id.artist_text).equals("The Band"));
        assertEquals("First Album", trackInfo(R.id.album_text));
        assertEquals("1999", trackInfo(R.id.year_text));
        assertEquals("Jazz Radio Sample", trackInfo(R.id.title_text));

        ShadowDialog.getLatestDialog().dismiss();
        ShadowMediaMetadataRetriever.addException(sample, new IllegalArgumentException("unreadable"));
        trackInfoOfRow(3);
        device.waitFor(() -> screen.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void theStatsHelperRemembersAStreamThatGaveNoStatsPage() {
        AudioItem live = (AudioItem) ((PlaylistAdapter) recycler.getAdapter()).getItem(2);
        new Radio254912$15(screen, live).onError(live.uri, -1);
        trackInfoOfRow(2);
        device.waitFor(() -> trackInfo(R.id.title_text).equals("Jazz Radio Live"));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
    }

    /**
     * Picks "track info" in the row's context menu.
     */
    private void trackInfoOfRow(int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1000, 4000);
        recycler.getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == 6) {
                screen.onContextItemSelected(menu.getItem(i));
            }
        }
    }

    private String trackInfo(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
        return view == null ? "" : ((TextView) view).getText().toString();
    }
}
