/*
 * Shows dialog 2 for an AudioItem with only its title and description, after removing dialog 3,
 * clearing the task and pending item and blanking the other fields.
 */
package com.zenlevia.newmusicshaze;

final class Radio254917TrackInfoFallback
    implements Runnable
{
    final Radio254917 radio;
    final AudioItem item;

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio254917.clearTrackInfoTask(radio);
        Radio254917.clearPendingItem(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio254917.resetTrackInfoScroll(radio);
        // Set before showDialog so the dialog is built for this item's fields.
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    Radio254917TrackInfoFallback(Radio254917 radio, AudioItem audioitem)
    {
        super();
        this.radio = radio;
        item = audioitem;
    }
}
