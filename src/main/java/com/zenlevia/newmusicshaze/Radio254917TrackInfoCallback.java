/*
 * Fills the activity's track info fields from a details lookup for one AudioItem, then shows
 * dialog 2 in place of dialog 3. Title and description always come from the item, and artist,
 * album and year come from the details or are blank when the details are null. The shoutcast field
 * is always cleared.
 */
package com.zenlevia.newmusicshaze;

final class Radio254917TrackInfoCallback implements InfoCallback
{
    final Radio254917 radio;
    final AudioItem item;

    @Override
    public final void onTrackDetails(TrackDetails trackDetails)
    {
        // Dialog 3 is removed before dialog 2 is shown. All fields are set before
        // resetTrackInfoScroll and showDialog, so the dialog shows this item.
        radio.removeDialog(3);
        Radio254917.clearTrackInfoTask(radio);
        radio.trackInfoTitle = item.title;
        // Null details still let the dialog open, showing only the item's title and description.
        if (trackDetails != null)
        {
            radio.trackInfoArtist = trackDetails.artist;
            radio.trackInfoAlbum = trackDetails.album;
            radio.trackInfoYear = trackDetails.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio254917.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        Radio254917.clearPendingItem(radio);
        radio.showDialog(2);
    }

    Radio254917TrackInfoCallback(Radio254917 radio, AudioItem audioitem)
    {
        super();
        this.radio = radio;
        item = audioitem;
    }
}
