/*
 * Schedules a repeating callback on the main looper: start() posts loop once after 500 ms, loop
 * runs tick and then posts itself again, and stop() removes the pending post so the chain ends.
 */
package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick every 500 ms on the main thread until stopped (the paused time display blinks). */
final class BlinkController {
	private static final long INTERVAL_MS = 500L;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;

	private final Runnable loop = new Runnable() {
		@Override
		public void run() {
			tick.run();
			handler.postDelayed(this, INTERVAL_MS);
		}
	};

	BlinkController(Runnable tick) {
		this.tick = tick;
	}

	void start() {
		// The running flag keeps a second start() from posting a second loop, which would run tick
		// twice per interval.
		if (!running) {
			running = true;
			handler.postDelayed(loop, INTERVAL_MS);
		}
	}

	/** Only removes the callbacks: the caller sets the label back to VISIBLE. */
	void stop() {
		running = false;
		handler.removeCallbacks(loop);
	}
}
