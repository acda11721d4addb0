/*
 * Fills Radio254916's track-info fields from a TrackDetails result, after removing dialog 3 and
 * clearing the info task, then shows dialog 2. Title and description come from the item. Artist,
 * album and year come from the details, or become empty strings when the details are null.
 */
package com.zenlevia.newmusicshaze;

final class Radio254916TrackInfoCallback implements InfoCallback {
  final Radio254916 outer;
  final AudioItem item;

  Radio254916TrackInfoCallback(Radio254916 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onTrackDetails(TrackDetails trackDetails) {
    outer.removeDialog(3);
    outer.clearTrackInfoTask();
    outer.trackInfoTitle = item.title;
    if (trackDetails != null) {
      outer.trackInfoArtist = trackDetails.artist;
      outer.trackInfoAlbum = trackDetails.album;
      outer.trackInfoYear = trackDetails.year;
    } else {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    // The shoutcast field is emptied in both branches.
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.resetTrackInfoScroll();
    outer.showingTrackInfo = true;
    // Called after the fields are filled, unlike the fallback in Radio254916TrackInfoFallback.
    outer.clearPendingItem();
    outer.showDialog(2);
  }
}
