/*
 * Runnable that removes radio's progress dialog 3 and shows a long toast saying track info could
 * not be obtained.
 */
package com.zenlevia.newmusicshaze;

import android.widget.Toast;

final class Radio254912TrackInfoFailure implements Runnable {

	final Radio254912 radio;

	Radio254912TrackInfoFailure(Radio254912 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		// radio serves as the Context.
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
