/*
 * Runnable run when reading a track's tags fails; radio is used as the toast's Context, and no
 * item is needed.
 */
package com.zenlevia.newmusicshaze;

import android.widget.Toast;

final class Radio254913TrackInfoFailure
  implements Runnable
{
  final Radio254913 radio;

  Radio254913TrackInfoFailure(Radio254913 radio)
  {
    this.radio = radio;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    // Dialog 3 is removed first.
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
