package com.zenlevia.newmusicshaze;

/**
 * What a Shoutcast server reports about a live stream: its listeners, whether it is on air, its
 * bitrate and the song playing.
 */
public class StreamMetadata {
    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    /** 0 when the stream is offline. */
    public final int status;
    public final int bitrate;
    private final String songTitle;

    StreamMetadata(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * The one instance standing for "nothing known"; callers compare with it by identity.
     */
    public static StreamMetadata empty() {
        return EMPTY;
    }

    /**
     * The song on air, "" when unknown.
     */
    public String getSongTitle() {
        return songTitle;
    }
}
