package com.zenlevia.newmusicshaze;

import android.widget.Toast;

final class Radio254912$18 implements Runnable {

	final Radio254912 radio;

	Radio254912$18(Radio254912 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG. radio serves as the Context.
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}
}
