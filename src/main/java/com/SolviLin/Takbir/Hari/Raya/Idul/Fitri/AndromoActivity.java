/*
 * Gives every screen one setup order. onCreate runs the subclass's setContentView, installs the
 * toolbar as the action bar and turns on Up, and then onPostCreate passes the theme's primary
 * colour to onToolbarSwatchReady. Subclasses steer this only through the overridable hooks, which
 * by default give no Up, no parents and the toolbar on. Up walks the parent class names in order,
 * and the Preferences item opens PodcastPreferences.
 */
package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: the screen's layout hook, its Toolbar as the action bar, Up to the
 * parent screen and the shared options menu (Preferences).
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/** Tells whether a parent screen can be reached under the app's theme. */
	public static class ParentChecker {
		public ParentChecker() {
		}

		public boolean isReachable(Activity activity, String themeName) {
			// The activity is not consulted and only the theme name decides: "material" gives
			// true, and any other name or null gives false.
			return "material".equals(themeName);
		}
	}

	/** Sets the screen's layout. */
	protected abstract void setContentView();

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isParentReachable() {
		return false;
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	protected String getActivityTitleForAnalytics() {
		return "";
	}

	protected String getActivityTypeForAnalytics() {
		return "";
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/** Called once the screen's views exist, with the toolbar's colour and the text colour. */
	protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
	}

	protected void setToolbarTitle(int resId) {
		setTitle(resId);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(resId);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before findViewById can find R.id.toolbar.
		setContentView();
		if (isToolbarEnabled()) {
			setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		}
		ActionBar actionBar = getSupportActionBar();
		// Up shows on a detail screen, or when a parent is reachable and at least one parent class
		// name is given; with no action bar nothing is enabled.
		if (actionBar != null && (isDetailActivity()
				|| (isParentReachable() && getParentClassNamesArray().length > 0))) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The subclass's onCreate has run here, so the views it inflates can take the colours.
		TypedValue value = new TypedValue();
		// When the theme lacks colorPrimary the colour passed is -1, and the text colour passed is
		// always -1.
		int toolbarColor = getTheme().resolveAttribute(R.attr.colorPrimary, value, true) ? value.data : -1;
		onToolbarSwatchReady(toolbarColor, -1);
	}

	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
		menu.add(Menu.NONE, R.id.options_menu_preferences, Menu.CATEGORY_SECONDARY, R.string.options_menu_preferences);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// The first parent class that loads and starts wins; CLEAR_TOP with SINGLE_TOP returns
			// to an existing instance of it in the back stack instead of stacking a new one.
			for (String className : getParentClassNamesArray()) {
				try {
					Intent intent = new Intent(this, Class.forName(className));
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
					finish();
					return true;
				} catch (ClassNotFoundException | ActivityNotFoundException e) {
					// try the next parent
				}
			}
			// No parent could be started, so Up just closes this screen.
			finish();
			return true;
		}
		if (item.getItemId() == R.id.options_menu_preferences) {
			startActivity(new Intent(this, PodcastPreferences.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
