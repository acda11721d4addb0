/*
 * Shows the same track-info dialog as Radio254916TrackInfoCallback when no details are available.
 * After removing dialog 3 and clearing the info task, it takes title and description from the item
 * and empties artist, album, year and shoutcast before showing dialog 2.
 */
package com.zenlevia.newmusicshaze;

final class Radio254916TrackInfoFallback implements Runnable {
  final Radio254916 outer;
  final AudioItem item;

  Radio254916TrackInfoFallback(Radio254916 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void run() {
    outer.removeDialog(3);
    outer.clearTrackInfoTask();
    // Called here before the fields are set, unlike in Radio254916TrackInfoCallback.
    outer.clearPendingItem();
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.resetTrackInfoScroll();
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
