/*
 * Supplies the share text for when nothing plays: the id is never read, so every id, including the
 * default 0, gives the app name.
 */
package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

import android.content.Context;

/** The text shared when nothing is playing: the app's name. */
public final class ListeningText {
	private ListeningText() {
	}

	static int getDefaultId(Context context) {
		return 0;
	}

	static String getText(Context context, int id) {
		return context.getString(R.string.app_name);
	}
}
