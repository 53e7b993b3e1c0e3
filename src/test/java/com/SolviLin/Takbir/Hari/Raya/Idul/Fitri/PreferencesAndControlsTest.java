/*
 * Robolectric tests cover four smaller pieces: the podcast preferences screen storing the default
 * play mode, TintableImageView reading its tint attribute, NestedScrollWebView sharing a drag with
 * a nested-scrolling parent, and Glide finding its module in the manifest. Each test builds its
 * own activity or view, so nothing carries from one test to another.
 */
package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v4.content.ContextCompat;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PreferencesAndControlsTest {

	@Test
	public void preferencesScreenStoresTheChosenPlayMode() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PodcastPreferences.class);
		ActivityController<PodcastPreferences> controller = Robolectric.buildActivity(PodcastPreferences.class, intent).setup();
		PodcastPreferences screen = controller.get();
		assertEquals(screen.getString(R.string.options_menu_preferences), screen.getSupportActionBar().getTitle());

		PodcastPreferencesFragment fragment = (PodcastPreferencesFragment) screen.getSupportFragmentManager()
				.findFragmentById(R.id.podcast_pref_content);
		ListPreference list = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
		// The first entry value is STREAM's enum name, and before any choice the summary already
		// shows the stream label.
		assertEquals(PlayMode.STREAM.name(), list.getEntryValues()[0]);
		assertEquals(screen.getString(R.string.play_mode_stream), list.getSummary());

		// The user picks an entry: the list dialog hands the value to the preference.
		if (list.callChangeListener("STREAM")) {
			// The value is stored only if the change listener accepts it, as the list dialog does.
			list.setValue("STREAM");
		}
		assertEquals("STREAM", PreferenceManager.getDefaultSharedPreferences(screen).getString("DEFAULT_PLAY_MODE", null));
		// getDefaultPlayMode turns the stored string back into the enum value.
		assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(screen));

		// The home (up) button finishes the screen.
		shadowOf(screen).clickMenuItem(android.R.id.home);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void tintComesFromTheLayoutAttribute() {
		AttributeSet colorRef = Robolectric.buildAttributeSet().addAttribute(R.attr.tint, "@color/colorAccent").build();
		TintableImageView view = new TintableImageView(RuntimeEnvironment.getApplication(), colorRef);
		int accent = ContextCompat.getColor(RuntimeEnvironment.getApplication(), R.color.colorAccent);
		// A color resource reference in the attribute resolves to that color and is applied with
		// SRC_IN.
		assertEquals(new PorterDuffColorFilter(accent, PorterDuff.Mode.SRC_IN), view.getColorFilter());

		AttributeSet literal = Robolectric.buildAttributeSet().addAttribute(R.attr.tint, "#ff0000").build();
		view = new TintableImageView(RuntimeEnvironment.getApplication(), literal);
		// A literal color works the same way, and #ff0000 equals Color.RED.
		assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN), view.getColorFilter());
	}

	@Test
	public void webViewHandsItsParentWhatItScrolledAndLeavesTheCallersEvent() {
		// Holds the dyConsumed and dyUnconsumed of the last onNestedScroll call.
		int[] reported = new int[2];
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout parent = new FrameLayout(activity) {
			@Override
			public boolean onStartNestedScroll(View child, View target, int axes) {
				// Accepting every nested scroll makes the web view send its scroll calls to this
				// parent.
				return true;
			}

			// The parent takes an upward drag whole, moving the view up with it.
			@Override
			public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
				if (dy > 0) {
					consumed[1] = dy;
					target.offsetTopAndBottom(-dy);
				}
			}

			@Override
			public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
				reported[0] = dyConsumed;
				reported[1] = dyUnconsumed;
			}
		};
		NestedScrollWebView web = new NestedScrollWebView(activity, null);
		// The view gets a real size so it can scroll and send nested scroll calls.
		parent.addView(web, 720, 1000);
		activity.setContentView(parent);
		web.scrollTo(0, 5);
		// Dragged down 12 px at scroll 5: the view scrolls its last 5 px and hands on 7.
		web.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 500, 0));
		web.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 0, 512, 0));
		// The finger moving from 500 to 512 gives dy = 500 - 512 = -12. The parent's pre-scroll
		// ignores negative dy, the view scrolls -5 to reach 0, and -7 is left unconsumed.
		assertArrayEquals(new int[] {-5, -7}, reported);
		// After the parent moved the view, the next event is shifted in the copy only.
		web.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 0, 492, 0));
		// The move from 512 to 492 gives dy = +20, which the parent takes whole while moving the
		// view up 20. The caller's event at 480 must still read 480 afterwards.
		MotionEvent next = MotionEvent.obtain(0, 30, MotionEvent.ACTION_MOVE, 0, 480, 0);
		web.onTouchEvent(next);
		assertEquals(480f, next.getY(), 0f);
	}

	@Test
	public void glideFindsTheConfigurationInTheManifest() {
		List<GlideModule> modules = new ManifestParser(RuntimeEnvironment.getApplication()).parse();
		// ManifestParser returns the modules declared as manifest meta-data, and
		// GlideConfiguration must come first.
		assertEquals(GlideConfiguration.class, modules.get(0).getClass());
	}
}
