package com.zenlevia.newmusicshaze;

final class Radio254919$17 implements Runnable {

    final Radio254919 this$0;
    final AudioItem item;

    Radio254919$17(final Radio254919 radio254919, final AudioItem item) {
        this.this$0 = radio254919;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same result as the details callback with no details, except that clearPendingItem runs before
        // the text fields are filled.
        this$0.removeDialog(3);
        Radio254919.clearTrackInfoTask(this$0);
        Radio254919.clearPendingItem(this$0);
        this$0.titleText = this.item.title;
        this$0.artistText = "";
        this$0.albumText = "";
        this$0.yearText = "";
        this$0.shoutcastText = "";
        this$0.descriptionText = this.item.description;
        Radio254919.resetTrackInfoScroll(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
