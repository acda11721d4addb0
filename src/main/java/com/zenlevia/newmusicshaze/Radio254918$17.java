package com.zenlevia.newmusicshaze;

final class Radio254918$17
  implements Runnable
{
  final Radio254918 radio;
  final AudioItem item;

  Radio254918$17(Radio254918 paramRadio254918, AudioItem paramAudioItem)
  {
    this.radio = paramRadio254918;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    // This gives the same result as the null-details case in Radio254918$16. Here clearPendingItem runs
    // before the fields and showingTrackInfo are set.
    this.radio.removeDialog(3);
    Radio254918.clearTrackInfoTask(this.radio);
    Radio254918.clearPendingItem(this.radio);
    this.radio.trackTitle = this.item.title;
    this.radio.trackArtist = "";
    this.radio.trackAlbum = "";
    this.radio.trackYear = "";
    this.radio.trackShoutcast = "";
    this.radio.trackDescription = this.item.description;
    Radio254918.resetTrackInfoScroll(this.radio);
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
