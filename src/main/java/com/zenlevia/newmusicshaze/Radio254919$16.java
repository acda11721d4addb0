package com.zenlevia.newmusicshaze;

final class Radio254919$16 implements InfoCallback {

    final Radio254919 this$0;
    final AudioItem item;

    Radio254919$16(final Radio254919 radio254919, final AudioItem item) {
        this.this$0 = radio254919;
        this.item = item;
    }

    @Override
    public final void onTrackDetails(final TrackDetails trackDetails) {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        Radio254919.clearTrackInfoTask(this$0);
        this$0.titleText = this.item.title;
        // Null details blank artist, album and year. Title and description always come from the
        // item.
        if (trackDetails != null) {
            this$0.artistText = trackDetails.artist;
            this$0.albumText = trackDetails.album;
            this$0.yearText = trackDetails.year;
        } else {
            this$0.artistText = "";
            this$0.albumText = "";
            this$0.yearText = "";
        }
        this$0.shoutcastText = "";
        this$0.descriptionText = this.item.description;
        Radio254919.resetTrackInfoScroll(this$0);
        // The flag is set before clearPendingItem and showDialog(2) run.
        this$0.showingTrackInfo = true;
        Radio254919.clearPendingItem(this$0);
        this$0.showDialog(2);
    }
}
