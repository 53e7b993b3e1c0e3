/*
 * Checks that the home list shows its ten entries and opens either the screen or the store link
 * for a tapped row. It also checks that Market244777 turns each form of store sublink into a store
 * URI, and falls back to the web address when no app handles that URI. withSublink supplies
 * resources that return a chosen link for the sublink string. These resources can only be reached
 * through getApplicationContext, so the check depends on runIntent reading the link that way.
 */
package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	/**
	 * The package name has no trailing dot. It serves both as the class-name prefix and as the
	 * store id.
	 */
	private static final String P = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri";

	@Test
	public void listsTheSectionsAndOpensTheTappedScreen() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ListView list = home.findViewById(R.id.home_list);
		// The home list has ten rows. The store entry is the last row, at position 9.
		assertEquals(10, list.getAdapter().getCount());
		assertEquals(home.getString(R.string.Audio307320_activity_title), list.getAdapter().getItem(0));
		assertEquals(home.getString(R.string.Audio307379_activity_title), list.getAdapter().getItem(8));
		assertEquals(home.getString(R.string.Market244777_title), list.getAdapter().getItem(9));

		// Position 1 opens Audio307324 as an explicit component.
		list.performItemClick(null, 1, 1);
		Intent started = shadowOf(home).getNextStartedActivity();
		assertEquals(new ComponentName(home, P + ".Audio307324"), started.getComponent());

		// The last row opens a VIEW intent for the market URI of this app's own package.
		list.performItemClick(null, 9, 9);
		started = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("market://details?id=" + P, started.getDataString());
	}

	/** Play links of each form: the market URI, and the web URI when no market app handles it. */
	@Test
	public void marketLinkFormsFallBackToTheWeb() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// With checkActivities on, starting an intent that no activity handles fails. Only the
		// browser filter for http and https is registered, so the market URI goes unresolved and
		// the web address is opened instead.
		shadowOf(app).checkActivities(true);
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addCategory(Intent.CATEGORY_DEFAULT);
		web.addDataScheme("http");
		web.addDataScheme("https");
		ComponentName browser = new ComponentName("web.browser", "web.browser.Main");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);

		// Each pair holds a sublink and the web address expected for it. Note that the dev form
		// expects https and the collection form has no apps segment.
		String[][] forms = {
				{"details?id=x", "http://play.google.com/store/apps/details?id=x"},
				{"developer?id=y", "http://play.google.com/store/apps/developer?id=y"},
				{"dev?id=z", "https://play.google.com/store/apps/dev?id=z"},
				{"collection?c=w", "http://play.google.com/store/collection?c=w"}};
		for (final String[] form : forms) {
			new Market244777().runIntent(withSublink(app, form[0]));
			Intent opened = shadowOf(app).getNextStartedActivity();
			assertEquals(form[1], opened.getDataString());
			// Each form starts exactly one activity: the fallback, with nothing else queued after
			// it.
			assertNull(shadowOf(app).getNextStartedActivity());
		}
	}

	/** A context whose Market244777_sublink string is the given link. */
	private static Context withSublink(final Application app, final String link) {
		final Resources base = app.getResources();
		// Only the sublink string is overridden. Every other id is read from the app's own
		// resources.
		final Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
			@Override
			public String getString(int id) {
				return id == R.string.Market244777_sublink ? link : base.getString(id);
			}
		};
		final Context appContext = new ContextWrapper(app) {
			@Override
			public Resources getResources() {
				return resources;
			}
		};
		// The outer wrapper changes nothing except getApplicationContext, so the chosen link is
		// only seen when it is read through the application context.
		return new ContextWrapper(app) {
			@Override
			public Context getApplicationContext() {
				return appContext;
			}
		};
	}
}
