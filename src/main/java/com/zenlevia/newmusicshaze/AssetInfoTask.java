/*
 * Reads an audio asset's embedded tags into a TrackDetails: lookUp points a MediaMetadataRetriever
 * at the asset's byte range inside its file and builds the details from it.
 */
package com.zenlevia.newmusicshaze;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads an audio asset's tags (artist, album, year).
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    public AssetInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    public AssetInfoTask(InfoCallback callback, Runnable failure) {
        super(callback, failure);
    }

    @Override
    Object lookUp(AssetFileDescriptor asset) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            return new TrackDetails(retriever);
        } finally {
            // This runs after TrackDetails is built, so TrackDetails must take what it needs in
            // its constructor; the descriptor is closed too, so each one serves a single lookup.
            retriever.release();
            asset.close();
        }
    }
}
