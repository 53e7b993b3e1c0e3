/*
 * Formats a millisecond count as a clock string.
 */
package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

import java.util.Locale;

/** Playback times: m:ss, or h:mm:ss from one hour. */
public final class TimeFormatter {
	private TimeFormatter() {
	}

	static String format(int millis) {
		// Negative values clamp to 0:00 and partial seconds truncate: 3725999 gives 1:02:05, and
		// 59999 gives 0:59.
		int seconds = Math.max(millis, 0) / 1000;
		int hours = seconds / 3600;
		int minutes = (seconds / 60) % 60;
		seconds %= 60;
		return hours > 0
				? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
				: String.format(Locale.US, "%d:%02d", minutes, seconds);
	}
}
