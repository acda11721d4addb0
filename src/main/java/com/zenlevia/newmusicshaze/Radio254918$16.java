package com.zenlevia.newmusicshaze;

final class Radio254918$16
  implements InfoCallback
{
  final Radio254918 radio;
  final AudioItem item;

  Radio254918$16(Radio254918 paramRadio254918, AudioItem paramAudioItem)
  {
    radio = paramRadio254918;
    item = paramAudioItem;
  }
  
  @Override
  public final void onTrackDetails(TrackDetails paramTrackDetails)
  {
    // Dialog 3 is closed before dialog 2 opens.
    radio.removeDialog(3);
    Radio254918.clearTrackInfoTask(radio);
    radio.trackTitle = item.title;
    if (paramTrackDetails != null)
    {
      radio.trackArtist = paramTrackDetails.artist;
      radio.trackAlbum = paramTrackDetails.album;
      radio.trackYear = paramTrackDetails.year;
    }
    else
    {
      radio.trackArtist = "";
      radio.trackAlbum = "";
      radio.trackYear = "";
    }
    // The Shoutcast field is always cleared, and the description always comes from the item.
    radio.trackShoutcast = "";
    radio.trackDescription = item.description;
    Radio254918.resetTrackInfoScroll(radio);
    radio.showingTrackInfo = true;
    Radio254918.clearPendingItem(radio);
    radio.showDialog(2);
  }
}
