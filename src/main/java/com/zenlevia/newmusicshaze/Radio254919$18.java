package com.zenlevia.newmusicshaze;

import android.widget.Toast;

final class Radio254919$18 implements Runnable {

    final Radio254919 this$0;

    Radio254919$18(final Radio254919 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed first, then a long toast is shown.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
