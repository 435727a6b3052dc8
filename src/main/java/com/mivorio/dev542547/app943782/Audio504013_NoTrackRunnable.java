/*
 * Ends a track info request that yielded nothing: it removes the owner's progress dialog and shows
 * a toast, and it needs the main thread for both.
 */
package com.mivorio.dev542547.app943782;

import android.widget.Toast;

/** Tells the user that {@link Audio504013} could get no track info. */
final class Audio504013_NoTrackRunnable implements Runnable {
	
	Audio504013_NoTrackRunnable(Audio504013 activity) {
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
