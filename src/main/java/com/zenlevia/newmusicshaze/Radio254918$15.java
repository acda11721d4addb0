package com.zenlevia.newmusicshaze;

final class Radio254918$15
  implements ArtTask.TrackCallback
{
  final Radio254918 radio;
  final AudioItem item;

  Radio254918$15(Radio254918 paramRadio254918, AudioItem paramAudioItem)
  {
    this.radio = paramRadio254918;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onMetadata(StreamMetadata paramStreamMetadata)
  {
    // Forwards the metadata together with the item this callback was created for.
    Radio254918.access$3100(this.radio, this.item, paramStreamMetadata);
  }
  
  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 keep the message in lastBadHtml. Other codes are ignored.
    if ((paramInt == -3) || (paramInt == -1)) {
      this.radio.lastBadHtml = paramString;
    }
  }
}
