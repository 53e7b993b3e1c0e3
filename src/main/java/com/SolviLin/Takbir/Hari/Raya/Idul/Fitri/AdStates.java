/*
 * Names four distinct interstitial states as the ints 0 to 3, in a class with a private
 * constructor.
 */
package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

/** Stand-in for the ad service's interstitial states; with no ad service nothing changes them. */
public final class AdStates {

	static final int ADS_STATE_NONE = 0;
	static final int ADS_STATE_DISPLAYED = 1;
	static final int ADS_STATE_FAILED = 2;
	static final int ADS_STATE_DISABLED = 3;

	private AdStates() {
	}
}
