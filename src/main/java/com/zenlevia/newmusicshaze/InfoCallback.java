package com.zenlevia.newmusicshaze;

/**
 * Receives the tags a tag lookup found for a track.
 */
public interface InfoCallback {
    void onTrackDetails(TrackDetails details);
}
