/*
 * Runnable posted when reading a track's tags fails; it uses outer as the toast's Context and
 * holds no item.
 */
package com.zenlevia.newmusicshaze;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a failure message.
 */
final class Radio254916TrackInfoFailure implements Runnable {
  final Radio254916 outer;

  Radio254916TrackInfoFailure(Radio254916 outer) {
    this.outer = outer;
  }

  @Override
  public final void run() {
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
