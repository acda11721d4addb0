package com.zenlevia.newmusicshaze;

import android.widget.Toast;

final class Radio254918$18
  implements Runnable
{
  final Radio254918 radio;

  Radio254918$18(Radio254918 paramRadio254918)
  {
    radio = paramRadio254918;
  }
  
  @Override
  public final void run()
  {
    radio.removeDialog(3);
    // Dialog 3 is closed first so only the toast remains.
    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
