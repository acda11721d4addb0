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
 * The track-info paths that only this screen's own helper classes take: the tags of a file, the
 * failed tag lookup, and the stats helper remembering a bad reply.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio254911Test {
    private static final String FILE = "http://localhost:8000/files/radio254911.wav";
    private static final String LIVE = "http://localhost:8000/radio254911/0";
    private final Device device = new Device();
    private ActivityController<Radio254911> controller;
    private Radio254911 screen;

    @Before
    public void open() throws Exception {
        StationServer.ensureRunning();
        device.service(AudioService.class);
        controller = Robolectric.buildActivity(Radio254911.class).setup();
        screen = controller.get();
        device.waitFor(() -> recycler().getAdapter() != null && recycler().getAdapter().getItemCount() == 4);
    }

    /**
     * The broadcast manager outlives the test, so a screen left resumed would answer the next
     * test's broadcasts.
     */
    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    @Test
    public void aFilesTrackInfoShowsItsTagsOrTheFailureToast() {
        DataSource file = DataSource.toDataSource(FILE);
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "First Album");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        trackInfo(3);
        device.waitFor(() -> "The Band".equals(text(R.id.artist_text)));
        assertEquals("First Album", text(R.id.album_text));
        assertEquals("1999", text(R.id.year_text));

        ShadowDialog.getLatestDialog().dismiss();
        ShadowMediaMetadataRetriever.addException(file, new IllegalArgumentException("unreadable"));
        trackInfo(3);
        String failure = screen.getString(R.string.unable_to_get_track_info);
        device.waitFor(() -> failure.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aBadStatsReplyIsRememberedSoTrackInfoShowsTheTitleOnly() {
        new TrackCallbackListener(screen, null).onError(LIVE, -1);
        trackInfo(2);
        device.waitFor(() -> text(R.id.title_text).endsWith("Live"));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
    }

    private RecyclerView recycler() {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1000, 4000);
        return recycler;
    }

    /**
     * Long-presses the row and picks its track-info entry (context group 6).
     */
    private void trackInfo(int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        recycler().getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == 6) {
                screen.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        throw new AssertionError("no track-info entry on row " + row);
    }

    private String text(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
        return view == null ? "" : ((TextView) view).getText().toString();
    }
}
