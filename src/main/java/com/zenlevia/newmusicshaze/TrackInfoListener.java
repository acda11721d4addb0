package com.zenlevia.newmusicshaze;

/**
 * A screen's listener for a track-info lookup, called on the main thread whatever its outcome.
 */
public interface TrackInfoListener {
    /**
     * The stream's metadata, or {@link StreamMetadata#empty()} when there is none.
     */
    void onTrackInfoFinished(StreamMetadata metadata);
}
