package com.zenlevia.newmusicshaze;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Track info through Radio254919's own helpers: the tags of its recorded sample (row 3), the
 * toast when they cannot be read, and the stats helper's remembering of a bad reply.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio254919Test {
    private static final String SAMPLE = "http://localhost:8000/files/radio254919.wav";
    private final Device device = new Device();
    private Radio254919 screen;

    @Before
    public void open() throws Exception {
        StationServer.ensureRunning();
        device.service(AudioService.class);
        screen = Robolectric.buildActivity(Radio254919.class).setup().get();
        device.waitFor(() -> recycler().getAdapter() != null && recycler().getAdapter().getItemCount() == 4);
    }

    @Test
    public void theSamplesTagsShowArtistAlbumAndYear() {
        DataSource sample = DataSource.toDataSource(SAMPLE);
        ShadowMediaMetadataRetriever.addMetadata(sample, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Drifters");
        ShadowMediaMetadataRetriever.addMetadata(sample, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Slow Tides");
        ShadowMediaMetadataRetriever.addMetadata(sample, MediaMetadataRetriever.METADATA_KEY_YEAR, "2011");
        trackInfoOfRow(3);
        device.waitFor(() -> trackInfo(R.id.artist_text).equals("The Drifters"));
        assertEquals("Slow Tides", trackInfo(R.id.album_text));
        assertEquals("2011", trackInfo(R.id.year_text));
        assertEquals("Ambient Radio Sample", trackInfo(R.id.title_text));
    }

    @Test
    public void unreadableTagsShowTheFailureToast() {
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(SAMPLE), new IllegalArgumentException("unreadable"));
        trackInfoOfRow(3);
        String unable = screen.getString(R.string.unable_to_get_track_info);
        device.waitFor(() -> unable.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aBadReplyTheStatsHelperRemembersShowsTheTitleOnly() {
        AudioItem live = (AudioItem) ((PlaylistAdapter) recycler().getAdapter()).getItem(2);
        new Radio254919$15(screen, live).onError(live.uri, -1);
        trackInfoOfRow(2);
        device.waitFor(() -> trackInfo(R.id.title_text).equals(live.title));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
    }

    private RecyclerView recycler() {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1000, 4000);
        return recycler;
    }

    /** Picks "track info" (group 6) in the row's context menu. */
    private void trackInfoOfRow(int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        recycler().getChildAt(row).createContextMenu(menu);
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
