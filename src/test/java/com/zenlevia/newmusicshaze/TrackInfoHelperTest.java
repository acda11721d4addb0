/*
 * Runs the same two checks once for each screen, with ParameterizedRobolectricTestRunner passing
 * each row of screens() to the constructor. Each row names a screen and the class of its stats
 * helper. One check feeds the media retriever tags, and then a failure, for the screen's file item
 * and reads the track-info dialog or the toast. The other builds the stats helper by reflection
 * and reports a bad reply through it before the dialog is opened.
 */
package com.zenlevia.newmusicshaze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.List;

/**
 * The screens' own track-info helpers, which Radio254910 does without: the tags of a file, the
 * toast when they can't be read, and the stats helper's remembering of a bad reply.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoHelperTest extends ScreenTestBase {
    private final String statsHelper;

    /**
     * "{0}" labels each run with the screen's name; the "$" in one helper's name is Java's binary
     * form for a nested class, which Class.forName needs.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][]{
                {"Radio254911", "TrackCallbackListener"},
                {"Radio254912", "Radio254912MetadataCallback"},
                {"Radio254913", "Radio254913MetadataCallback"},
                {"Radio254914", "TrackLoaderCallback"},
                {"Radio254915", "TrackInfoLoadCallback"},
                {"Radio254916", "Radio254916MetadataCallback"},
                {"Radio254917", "Radio254917MetadataCallback"},
                {"Radio254918", "Radio254918$MetadataCallback"},
                {"Radio254919", "Radio254919MetadataCallback"},
        });
    }

    /**
     * The screen's name goes to ScreenTestBase, which supplies station, screen, device and the
     * menu helpers used below.
     */
    public TrackInfoHelperTest(String name, String statsHelper) {
        super(name);
        this.statsHelper = statsHelper;
    }

    @Test
    public void aFilesTrackInfoShowsItsTagsOrTheFailureToast() {
        // Tags are keyed on this URL built from the station's name, so they only reach the dialog
        // if the screen's file item points at exactly this address.
        DataSource file = DataSource.toDataSource("http://localhost:8000/files/" + station + ".wav");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "First Album");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        contextMenu(3, 6);
        device.waitFor(() -> trackInfo(R.id.artist_text).equals("The Band"));
        assertEquals("First Album", trackInfo(R.id.album_text));
        assertEquals("1999", trackInfo(R.id.year_text));
        assertTrue(trackInfo(R.id.title_text).endsWith("Sample"));

        // The same source now throws, so the second lookup of the same item has to end in the
        // "unable to get track info" toast instead of the dialog.
        ShadowMediaMetadataRetriever.addException(file, new IllegalArgumentException("unreadable"));
        contextMenu(3, 6);
        device.waitFor(() -> screen.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aBadReplyTheStatsHelperRemembersShowsTheTitleOnly() throws Exception {
        // The item at position 2 is the live entry; its title is expected to end in "Live".
        AudioItem live = (AudioItem) ((PlaylistAdapter) recycler().getAdapter()).getItem(2);
        // The first declared constructor is called with (screen, item), so each helper class must
        // declare that constructor first, taking those two arguments in that order.
        ArtTask.TrackCallback helper = (ArtTask.TrackCallback) Class.forName("com.zenlevia.newmusicshaze." + statsHelper)
                .getDeclaredConstructors()[0].newInstance(screen, live);
        // Code -1 is what ArtTask reports for a reply that is not a stats page; after it, the
        // dialog is expected to hide the stats line and show only the title.
        helper.onError(live.uri, -1);
        contextMenu(2, 6);
        device.waitFor(() -> trackInfo(R.id.title_text).endsWith("Live"));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
    }
}
