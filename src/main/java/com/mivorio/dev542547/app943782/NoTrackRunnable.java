/*
 * Holds the Audio504012 screen. When run, it removes the dialog with id 3 and shows a long toast.
 * Toasts need a Looper thread, such as the main thread.
 */
package com.mivorio.dev542547.app943782;

import android.widget.Toast;

final class NoTrackRunnable implements Runnable {
final Audio504012 owner;

    NoTrackRunnable(Audio504012 owner) {
        this.owner = owner;
    }

	@Override
	public final void run() {
		// The pending dialog is closed, and a toast shows instead of track info.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
