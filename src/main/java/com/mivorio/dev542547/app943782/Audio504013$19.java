package com.mivorio.dev542547.app943782;

import android.widget.Toast;

/** Inner class of {@link Audio504013}. */
final class Audio504013$19 implements Runnable {
	
	Audio504013$19(Audio504013 activity) {
		owner = activity;
	}

	/** Reference to the containing class. */
	final Audio504013 owner;

	@Override
	public final void run() {
		// Removes dialog 3 and reports the failure with a long toast instead of showing dialog 2.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
