/*
 * Reports a failed track-info lookup: it removes dialog 3 from the radio and shows a long toast
 * with the unable_to_get_track_info string.
 */
package com.zenlevia.newmusicshaze;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Radio254911 radio;

    TrackInfoErrorRunnable(Radio254911 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
