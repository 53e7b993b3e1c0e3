/*
 * Mutable process-wide width and height bounds, both 2048 until replaced.
 */
package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

/** The largest bitmap the hardware canvas takes, recorded by MaxTextureSizeLinearLayout. */
final class TextureLimits {
	static int maxBitmapWidth = 2048;
	static int maxBitmapHeight = 2048;
}
