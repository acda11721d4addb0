package com.zenlevia.newmusicshaze;

import android.media.MediaMetadataRetriever;

/**
 * A track's artist, album and year as its tags give them (null where a tag is missing).
 */
public class TrackDetails {
    public final String artist;
    public final String album;
    public final String year;

    /**
     * Reads the tags from a retriever whose data source is set.
     */
    TrackDetails(MediaMetadataRetriever retriever) {
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
