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
 * Radio254917's own track-info helpers: the tags helper and its failure toast for the station's
 * audio file, and the stats helper remembering a stream whose reply was no stats page.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio254917Test {
    private static final String FILE = "http://localhost:8000/files/radio254917.wav";
    private static final String LIVE = "http://localhost:8000/radio254917/0";
    private final Device device = new Device();
    private ActivityController<Radio254917> controller;
    private Radio254917 screen;

    @Before
    public void open() throws Exception {
        StationServer.ensureRunning();
        device.service(AudioService.class);
        controller = Robolectric.buildActivity(Radio254917.class).setup();
        screen = controller.get();
        device.waitFor(() -> adapter() != null && adapter().getItemCount() == 4);
    }

    /** Its receivers must not answer the manager broadcasts of later tests. */
    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    @Test
    public void theFilesTrackInfoShowsItsTagsAndAFailedLookupToasts() {
        DataSource file = DataSource.toDataSource(FILE);
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Muddy Band");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Delta Nights");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "1962");
        trackInfo(3);
        device.waitFor(() -> dialogText(R.id.artist_text).equals("Muddy Band"));
        assertEquals("Delta Nights", dialogText(R.id.album_text));
        assertEquals("1962", dialogText(R.id.year_text));

        ShadowMediaMetadataRetriever.addException(file, new IllegalArgumentException("unreadable"));
        ShadowDialog.getLatestDialog().dismiss();
        trackInfo(3);
        device.waitFor(() -> screen.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aStreamWhoseReplyWasNoStatsPageShowsOnlyItsTitle() {
        AudioItem live = (AudioItem) ((PlaylistAdapter) adapter()).getItem(2);
        assertEquals(LIVE, live.uri);
        new Radio254917MetadataCallback(screen, live).onError(LIVE, -1);
        trackInfo(2);
        device.waitFor(() -> dialogText(R.id.title_text).equals(live.title));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
    }

    private RecyclerView.Adapter adapter() {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    }

    /**
     * Picks the row's track-info entry as its context menu does.
     */
    private void trackInfo(int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
    }

    private String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
        return view == null ? "" : ((TextView) view).getText().toString();
    }
}
