/*
 * Runs when a tag lookup fails: closes dialog 3 and shows a long toast instead of the track-info
 * dialog.
 */
package com.zenlevia.newmusicshaze;

import android.widget.Toast;

final class Radio254919TrackInfoFailure implements Runnable {

    final Radio254919 radio;

    Radio254919TrackInfoFailure(final Radio254919 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
