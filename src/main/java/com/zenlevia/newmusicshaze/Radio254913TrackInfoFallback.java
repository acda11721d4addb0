/*
 * Shows info dialog 2 for item using only its own title and description, with artist, album, year
 * and shoutcast blanked. It clears the task and the pending item before filling the fields, then
 * resets the scroll and sets showingTrackInfo.
 */
package com.zenlevia.newmusicshaze;

final class Radio254913TrackInfoFallback
  implements Runnable
{
  final Radio254913 radio;
  final AudioItem item;

  Radio254913TrackInfoFallback(Radio254913 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Radio254913.clearTrackInfoTask(this.radio);
    Radio254913.clearPendingItem(this.radio);
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    Radio254913.resetTrackInfoScroll(this.radio);
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
