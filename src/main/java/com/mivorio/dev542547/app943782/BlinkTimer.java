/*
 * Repeats a tick on the main thread every 500 ms between start and stop. The running flag keeps a
 * second start from posting a second loop. A tick may call stop from inside itself.
 */
package com.mivorio.dev542547.app943782;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick every half second on the main thread, between start() and stop().
 */
public class BlinkTimer {

	private static final long PERIOD_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;

	private final Runnable loop = new Runnable() {
		@Override
		public void run() {
			// Reposts before running the tick, so a tick that calls stop removes the callback it
			// just posted and the loop really ends.
			handler.postDelayed(this, PERIOD_MS);
			tick.run();
		}
	};

	public BlinkTimer(Runnable tick) {
		this.tick = tick;
	}

	/** Starts ticking; does nothing if already running. */
	public void start() {
		if (!running) {
			running = true;
			// The first tick comes after 500 ms, not immediately.
			handler.postDelayed(loop, PERIOD_MS);
		}
	}

	/** Stops ticking and drops the pending tick. The caller restores the view. */
	public void stop() {
		running = false;
		handler.removeCallbacks(loop);
	}
}
