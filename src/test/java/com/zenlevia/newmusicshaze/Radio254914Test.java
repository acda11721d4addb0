package com.zenlevia.newmusicshaze;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Radio254914's own track-info helpers: the tags helper, its failure toast, and the stats
 * helper's remembering of a bad reply.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio254914Test {
    private static final String FILE = "http://localhost:8000/files/radio254914.wav";
    private final Device device = new Device();
    private ActivityController<Radio254914> controller;
    private Radio254914 screen;

    @Before
    public void open() throws Exception {
        StationServer.ensureRunning();
        device.service(AudioService.class);
        controller = Robolectric.buildActivity(Radio254914.class).setup();
        screen = controller.get();
        device.waitFor(() -> adapter() != null && adapter().getItemCount() == 4);
    }

    /**
     * Its receivers would otherwise stay with the process-wide LocalBroadcastManager and answer
     * later tests' broadcasts.
     */
    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    @Test
    public void aFilesTrackInfoShowsItsTagsOrTellsTheyCannotBeRead() {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(FILE), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Rockers");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(FILE), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Loud");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(FILE), MediaMetadataRetriever.METADATA_KEY_YEAR, "1977");
        trackInfo(3);
        device.waitFor(() -> dialogText(R.id.artist_text).equals("The Rockers"));
        assertEquals("Loud", dialogText(R.id.album_text));
        assertEquals("1977", dialogText(R.id.year_text));
        assertEquals("Rock Radio Sample", dialogText(R.id.title_text));

        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(FILE), new IllegalArgumentException("unreadable"));
        trackInfo(3);
        device.waitFor(() -> screen.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aStreamWithABadStatsReplyShowsOnlyItsTitle() {
        AudioItem live = (AudioItem) adapter().getItem(2);
        new TrackLoaderCallback(screen, live).onError(live.uri, -1);
        trackInfo(2);
        device.waitFor(() -> dialogText(R.id.title_text).equals("Rock Radio Live"));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
    }

    private PlaylistAdapter adapter() {
        return (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    }

    /**
     * Picks the row menu's track info entry (group 6, item id = row).
     */
    private void trackInfo(int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
        device.waitFor(() -> true);
    }

    private String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
        return view == null ? "" : ((TextView) view).getText().toString();
    }
}
