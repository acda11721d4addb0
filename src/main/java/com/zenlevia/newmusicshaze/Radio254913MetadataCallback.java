/*
 * Passes metadata for one audio item on to Radio254913.showTrackInfo, and on error code -3 or -1
 * stores the reported id in the radio's lastBadHtml field.
 */
package com.zenlevia.newmusicshaze;

final class Radio254913MetadataCallback
  implements ArtTask.TrackCallback
{
  final Radio254913 radio;
  final AudioItem item;

  Radio254913MetadataCallback(Radio254913 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onMetadata(StreamMetadata data)
  {
    this.radio.showTrackInfo(this.item, data);
  }

  @Override
  public final void onError(String badId, int code)
  {
    if ((code == -3) || (code == -1))
      this.radio.lastBadHtml = badId;
  }
}
