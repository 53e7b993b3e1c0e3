/*
 * Only setupBanner has an effect: it hides the given ad layout, skipping a null one, while
 * refresh, onActivityStop and onInterstitialDone return at once.
 */
package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which this build does not have: no ad is loaded or shown. The
 * banner slot is hidden and every other call does nothing.
 */
public final class AdManager {

	/**
	 * Private, so the class is reached only through its static calls.
	 */
	private AdManager() {
	}

	static void setupBanner(Activity activity, LinearLayout adLayout) {
		if (adLayout != null) {
			adLayout.setVisibility(View.GONE);
		}
	}

	static void refresh() {
	}

	static void onActivityStop(Activity activity) {
	}

	static void onInterstitialDone() {
	}
}
