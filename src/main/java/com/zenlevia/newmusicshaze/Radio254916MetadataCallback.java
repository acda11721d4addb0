/*
 * Passes an ArtTask result for one AudioItem back to its Radio254916: metadata goes to
 * showTrackInfo, and error HTML is stored in lastBadHtml.
 */
package com.zenlevia.newmusicshaze;

final class Radio254916MetadataCallback implements ArtTask.TrackCallback {
  final Radio254916 outer;
  final AudioItem item;

  Radio254916MetadataCallback(Radio254916 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onMetadata(StreamMetadata result) {
    outer.showTrackInfo(item, result);
  }

  @Override
  public final void onError(String html, int responseCode) {
    // Only responses with codes -3 and -1 are kept.
    if ((responseCode == -3) || (responseCode == -1)) {
      outer.lastBadHtml = html;
    }
  }
}
