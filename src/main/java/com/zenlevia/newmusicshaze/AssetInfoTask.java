package com.zenlevia.newmusicshaze;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads an audio asset's tags (artist, album, year).
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    private final InfoCallback callback;
    private final Runnable failure;

    public AssetInfoTask(TrackInfoListener listener) {
        super(listener);
        this.callback = null;
        this.failure = null;
    }

    public AssetInfoTask(InfoCallback callback, Runnable failure) {
        super(null);
        this.callback = callback;
        this.failure = failure;
    }

    @Override
    Object lookUp(AssetFileDescriptor asset) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            return new TrackDetails(retriever);
        } finally {
            retriever.release();
            asset.close();
        }
    }

    @Override
    void found(Object result) {
        callback.onTrackDetails((TrackDetails) result);
    }

    @Override
    void failed(Exception e) {
        failure.run();
    }
}
