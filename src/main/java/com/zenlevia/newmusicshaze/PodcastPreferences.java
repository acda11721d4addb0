package com.zenlevia.newmusicshaze;

import android.content.Context;

/**
 * The player settings the screens read when they start.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * The radio screens always play streams.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
