package com.mivorio.dev542547.app943782;

import android.widget.Toast;

/**
 * A Runnable that removes the track info progress dialog and shows an
 * "unable to get track info" message.
 */
final class TrackInfoErrorRunnable implements Runnable {

	final Audio504002 owner;

	TrackInfoErrorRunnable(Audio504002 owner) {
		this.owner = owner;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		// Only dialog 3 is removed; no track info dialog opens, just a long toast.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
