package com.zenlevia.newmusicshaze;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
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
 * Radio254916's track info through its own helper classes: the tags of a recording, the toast
 * when they can't be read, and the stats helper remembering a bad reply.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio254916Test {
    private static final String SAMPLE = "http://localhost:8000/files/radio254916.wav";
    private final Device device = new Device();
    private Activity screen;

    @Before
    public void open() throws Exception {
        StationServer.ensureRunning();
        device.service(AudioService.class);
        screen = Robolectric.buildActivity(Radio254916.class).setup().get();
        device.waitFor(() -> recycler().getAdapter() != null && recycler().getAdapter().getItemCount() == 4);
    }

    @Test
    public void aRecordingsTrackInfoShowsItsTagsOrTheFailureToast() {
        DataSource sample = DataSource.toDataSource(SAMPLE);
        ShadowMediaMetadataRetriever.addMetadata(sample, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Fiddlers");
        ShadowMediaMetadataRetriever.addMetadata(sample, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Hill Songs");
        ShadowMediaMetadataRetriever.addMetadata(sample, MediaMetadataRetriever.METADATA_KEY_YEAR, "1971");
        trackInfo(3);
        device.waitFor(() -> dialogText(R.id.artist_text).equals("The Fiddlers"));
        assertEquals("Hill Songs", dialogText(R.id.album_text));
        assertEquals("1971", dialogText(R.id.year_text));

        ShadowMediaMetadataRetriever.addException(sample, new IllegalArgumentException("unreadable"));
        trackInfo(3);
        device.waitFor(() -> screen.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void theStatsHelperRemembersABadReplySoOnlyTheTitleShows() {
        AudioItem live = (AudioItem) ((PlaylistAdapter) recycler().getAdapter()).getItem(2);
        new Radio254916$15((Radio254916) screen, live).onError(live.uri, -1);
        trackInfo(2);
        device.waitFor(() -> dialogText(R.id.title_text).equals(live.title));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
    }

    private RecyclerView recycler() {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1000, 4000);
        return recycler;
    }

    /** Picks "track info" (group 6) from a row's context menu. */
    private void trackInfo(int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        recycler().getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == 6) {
                screen.onContextItemSelected(menu.getItem(i));
            }
        }
    }

    private String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
        return view == null ? "" : ((TextView) view).getText().toString();
    }
}
