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
        // Dismisses dialog 3. The duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }

    Radio254917TrackInfoFailure(Radio254917 radio)
    {
        super();
        this.radio = radio;
    }
}
