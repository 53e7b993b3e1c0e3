/*
 * Maps Play link paths to the other stores' forms and opens links with a fallback. Both build
 * checks always return false.
 */
package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Store links for Market244777. This build is neither the Amazon nor the Samsung build.
 */
public final class StoreUtils {

	private StoreUtils() {
	}

	static boolean isAmazonBuild() {
		return false;
	}

	static boolean isSamsungBuild() {
		return false;
	}

	/** The Amazon Appstore id for a Play link: android?p= for an app, android?s= for a developer. */
	static String getAmazonId(String link) {
		// For example, details?id=com.a gives android?p=com.a, and developer?id=x and dev?id=x
		// both give android?s=x. Any other link gives an empty string.
		if (link.startsWith("details?id=")) {
			return "android?p=" + link.substring("details?id=".length());
		}
		if (link.startsWith("developer?id=")) {
			return "android?s=" + link.substring("developer?id=".length());
		}
		if (link.startsWith("dev?id=")) {
			return "android?s=" + link.substring("dev?id=".length());
		}
		return "";
	}

	/** The Galaxy Store link for an app's Play link, or null for any other link. */
	static String getSamsungLink(Context context, String link) {
		// context is not read; only app links have a Galaxy Store form.
		if (link.startsWith("details?id=")) {
			return "samsungapps://ProductDetail/" + link.substring("details?id=".length());
		}
		return null;
	}

	/** Opens uri, or fallbackUri when nothing handles uri. */
	static void openLink(Context context, String uri, String fallbackUri) {
		// The fallback is tried only when no activity takes the first uri.
		try {
			context.startActivity(viewIntent(context, uri));
		} catch (ActivityNotFoundException e) {
			context.startActivity(viewIntent(context, fallbackUri));
		}
	}

	private static Intent viewIntent(Context context, String uri) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		// Starting an activity from a context that is not an Activity needs
		// FLAG_ACTIVITY_NEW_TASK, so the flag is added only then.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		return intent;
	}
}
