/*
 * Dismisses dialog 3 on radio and shows a long toast saying the track info could not be fetched.
 */
package com.zenlevia.newmusicshaze;

import android.widget.Toast;

class TrackInfoFailedRunnable implements Runnable {
    Radio254915 radio;

    TrackInfoFailedRunnable(Radio254915 musicRadio) {
        radio = musicRadio;
    }

    @Override
    public void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
