/*
 * Resolves theme attributes to resource ids and colours. obtainTheme wraps a context in an
 * optional theme overlay, whose colours the getters then read.
 */
package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Theme attribute look-ups for the controls' colours. */
public final class ThemeUtil {
	private ThemeUtil() {
	}

	/** The resource id the attribute points at, or 0. */
	static int resolveResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// resolveRefs true follows references to the final resource; an attribute that does not
		// resolve gives 0.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	static Context obtainTheme(Context context, int themeResId) {
		// 0 means no overlay, so the context is returned unchanged.
		return themeResId == 0 ? context : new ContextThemeWrapper(context, themeResId);
	}

	static int getTextColor(Context themed) {
		return readColor(themed, android.R.attr.textColorPrimary, 0);
	}

	/** textColorSecondary of the theme, else the fallback. */
	static int getInactiveColor(Context themed, int fallback) {
		return readColor(themed, android.R.attr.textColorSecondary, fallback);
	}

	static int resolveColor(Context context, int attr) {
		return readColor(context, attr, 0);
	}

	/**
	 * The one-entry attribute array is read at index 0, and the TypedArray is recycled in finally
	 * even if getColor throws. A fallback of 0 is a fully transparent colour.
	 */
	private static int readColor(Context context, int attr, int fallback) {
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		try {
			return a.getColor(0, fallback);
		} finally {
			a.recycle();
		}
	}
}
