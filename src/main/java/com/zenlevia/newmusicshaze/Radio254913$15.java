package com.zenlevia.newmusicshaze;

final class Radio254913$15
  implements XMLResultsHandler.ItemCallback
{
  final Radio254913 radio;
  final AudioItem item;

  Radio254913$15(Radio254913 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onItemResult(StreamMetadata data)
  {
    Radio254913.access$3100(this.radio, this.item, data);
  }

  @Override
  public final void onItemError(String badId, int code)
  {
    // Only codes -3 and -1 record the failing id; any other error code is ignored.
    if ((code == -3) || (code == -1))
      this.radio.lastBadHtml = badId;
  }
}
