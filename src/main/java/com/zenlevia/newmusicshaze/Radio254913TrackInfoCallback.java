/*
 * Fills radio's track info fields from the looked-up details of item, then opens info dialog 2.
 * Null details leave artist, album and year empty. Shoutcast is always cleared, and the
 * description always comes from the item. Through Radio254913's static helpers it drops the
 * finished task, resets the scroll and clears the pending item.
 */
package com.zenlevia.newmusicshaze;

final class Radio254913TrackInfoCallback
  implements InfoCallback
{
  final Radio254913 radio;
  final AudioItem item;

  Radio254913TrackInfoCallback(Radio254913 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackDetails(TrackDetails details)
  {
    this.radio.removeDialog(3);
    Radio254913.clearTrackInfoTask(this.radio);
    this.radio.trackInfoTitle = this.item.title;
    if (details != null)
    {
      this.radio.trackInfoArtist = details.artist;
      this.radio.trackInfoAlbum = details.album;
      this.radio.trackInfoYear = details.year;
    } else {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    Radio254913.resetTrackInfoScroll(this.radio);
    this.radio.showingTrackInfo = true;
    Radio254913.clearPendingItem(this.radio);
    // Every trackInfo field is set before dialog 2 is shown, and dialog 3 is removed first.
    this.radio.showDialog(2);
  }
}
