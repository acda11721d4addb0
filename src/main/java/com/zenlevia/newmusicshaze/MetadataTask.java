package com.zenlevia.newmusicshaze;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags (artist, album, year) of the audio at a url, http or a local path.
 */
public class MetadataTask extends TrackInfoTask<String> {
    public MetadataTask(TrackInfoListener listener) {
        super(listener);
    }

    public MetadataTask(InfoCallback callback, Runnable failure) {
        super(callback, failure);
    }

    @Override
    Object lookUp(String url) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The one-argument form takes a file path on older Android versions; remote urls need this one.
            if (url.startsWith("http")) {
                retriever.setDataSource(url, new HashMap<String, String>());
            } else {
                retriever.setDataSource(url);
            }
            return new TrackDetails(retriever);
        } finally {
            retriever.release();
        }
    }
}
