/*
 * Passes a track's metadata lookup result to the Radio254917 activity for the AudioItem it was
 * built with.
 */
package com.zenlevia.newmusicshaze;

final class Radio254917MetadataCallback implements ArtTask.TrackCallback
{
    final Radio254917 radio;
    final AudioItem item;

    @Override
    public final void onMetadata(StreamMetadata metadata)
    {
        radio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String html, int displayType)
    {
        switch (displayType)
        {
        // Only display types -3 and -1 keep the html on the activity; other types are ignored.
        case -3: 
        case -1: 
            radio.lastBadHtml = html;
            break;
        }
    }

    Radio254917MetadataCallback(Radio254917 radio, AudioItem audioitem)
    {
        super();
        this.radio = radio;
        item = audioitem;
    }
}
