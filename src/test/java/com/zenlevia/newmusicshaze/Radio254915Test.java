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
 * Radio254915's own track-info helpers: the tags of a non-live item, the toast when they can't be
 * read, and the stats helper's remembering of a bad reply.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio254915Test {
    private static final String FILE = "http://localhost:8000/files/radio254915.wav";
    private static final String LIVE = "http://localhost:8000/radio254915/0";
    private final Device device = new Device();
    private Radio254915 screen;

    @Before
    public void open() throws Exception {
        StationServer.ensureRunning();
        device.service(AudioService.class);
        screen = Robolectric.buildActivity(Radio254915.class).setup().get();
        device.waitFor(() -> recycler().getAdapter() != null && recycler().getAdapter().getItemCount() == 4);
    }

    @Test
    public void aFilesTrackInfoShowsItsTagsOrTheFailureToast() {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(FILE), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(FILE), MediaMetadataRetriever.METADATA_KEY_ALBUM, "First Album");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(FILE), MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        trackInfoOfRow(3);
        device.waitFor(() -> trackInfo(R.id.artist_text).equals("The Band"));
        assertEquals("First Album", trackInfo(R.id.album_text));
        assertEquals("1999", trackInfo(R.id.year_text));
        assertEquals("Pop Radio Sample", trackInfo(R.id.title_text));

        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(FILE), new IllegalArgumentException("unreadable"));
        trackInfoOfRow(3);
        device.waitFor(() -> screen.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aBadReplyTheStatsHelperRemembersShowsTheTitleOnly() {
        AudioItem live = (AudioItem) ((PlaylistAdapter) recycler().getAdapter()).getItem(2);
        new TrackInfoLoadCallback(screen, live).onError(LIVE, -1);
        trackInfoOfRow(2);
        device.waitFor(() -> trackInfo(R.id.title_text).equals("Pop Radio Live"));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
    }

    private RecyclerView recycler() {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1000, 4000);
        return recycler;
    }

    /**
     * Picks the row's "Track info" entry of its context menu.
     */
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
