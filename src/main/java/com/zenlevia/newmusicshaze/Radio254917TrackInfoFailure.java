/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.zenlevia.newmusicshaze;

import android.widget.Toast;

final class Radio254917TrackInfoFailure
    implements Runnable
{
    final Radio254917 radio;

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // Dismisses dialog 3.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Radio254917TrackInfoFailure(Radio254917 radio)
    {
        super();
        this.radio = radio;
    }
}
