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

import java.io.IOException;

/**
 * Radio254913's own track-info helpers: the tags helper ($16), its failure toast ($18) and the
 * stats helper ($15) remembering a bad reply.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio254913Test {
    private static final String FILE = "http://localhost:8000/files/radio254913.wav";
    private final Device device = new Device();
    private Radio254913 screen;

    @Before
    public void open() throws IOException {
        StationServer.ensureRunning();
        device.service(AudioService.class);
        screen = Robolectric.buildActivity(Radio254913.class).setup().get();
        device.waitFor(() -> recycler().getAdapter() != null && recycler().getAdapter().getItemCount() == 4);
    }

    @Test
    public void theFilesTrackInfoShowsItsTagsOrTheFailureToast() {
        ShadowMediaMetadataRetriever.addMetadata(FILE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Chamber Players");
        ShadowMediaMetadataRetriever.addMetadata(FILE, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Nocturnes");
        ShadowMediaMetadataRetriever.addMetadata(FILE, MediaMetadataRetriever.METADATA_KEY_YEAR, "1987");
        askTrackInfo(3);
        device.waitFor(() -> shown(R.id.artist_text).equals("Chamber Players"));
        assertEquals("Nocturnes", shown(R.id.album_text));
        assertEquals("1987", shown(R.id.year_text));
        assertEquals("Classical Radio Sample", shown(R.id.title_text));

        ShadowDialog.getLatestDialog().dismiss();
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(FILE), new IllegalArgumentException("unreadable"));
        askTrackInfo(3);
        device.waitFor(() -> screen.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aBadReplyTheStatsHelperGetsLeavesTheStreamWithItsTitleOnly() {
        new Radio254913$15(screen, null).onError("http://localhost:8000/radio254913/0", -1);
        askTrackInfo(2);
        device.waitFor(() -> shown(R.id.title_text).equals("Classical Radio Live"));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
    }

    private RecyclerView recycler() {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1000, 4000);
        return recycler;
    }

    /**
     * Picks the row's track-info entry (group 6) of its context menu.
     */
    private void askTrackInfo(int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        recycler().getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == 6) {
                screen.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        throw new AssertionError("no track info entry");
    }

    private String shown(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
        return view == null ? "" : ((TextView) view).getText().toString();
    }
}
