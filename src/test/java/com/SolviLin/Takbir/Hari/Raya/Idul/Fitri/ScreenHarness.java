package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Runs a playlist screen as the app joins it under Robolectric: the screen binds the real
 * AudioService and AudioCacheService, and the services it starts are handed to them (its playlist
 * manager runs on its own worker). Robolectric lists bound intents as started too; a bind to the
 * cache service carries no action and is skipped. Other started services are kept in {@link #started}.
 */
abstract class ScreenHarness {
	static final String P = "com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.";

	Application app;
	AudioService audio;
	AudioCacheService cache;
	ActivityController<? extends Activity> controller;
	final List<Intent> started = new ArrayList<>();

	@Before
	public void bindServices() {
		app = RuntimeEnvironment.getApplication();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Intent start = new Intent(P + "audio.action.START", null, app, AudioService.class);
		audio = Robolectric.buildService(AudioService.class, start).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, AudioService.class), audio.onBind(start));
		Intent cacheIntent = new Intent(app, AudioCacheService.class);
		cache = Robolectric.buildService(AudioCacheService.class, cacheIntent).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent,
				new ComponentName(app, AudioCacheService.class), cache.onBind(cacheIntent));
	}

	@SuppressWarnings("unchecked")
	<T extends Activity> T open(Class<T> screen) throws Exception {
		controller = Robolectric.buildActivity(screen).setup();
		pump();
		return (T) controller.get();
	}

	/** Delivers what the screen started, and the broadcasts that follow, until nothing is left. */
	@SuppressWarnings("unchecked")
	void pump() throws Exception {
		for (int round = 0; round < 100; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent == null) {
				return;
			}
			String name = intent.getComponent().getClassName();
			if (name.endsWith("_PlaylistManager")) {
				ServiceController<? extends Service> manager = Robolectric.buildService(
						(Class<? extends Service>) Class.forName(name), intent).create().startCommand(0, 1);
				for (int i = 0; i < 500 && !shadowOf(manager.get()).isStoppedBySelf(); i++) {
					Thread.sleep(10);
				}
				manager.destroy();
			} else if (name.equals(P + "AudioService")) {
				audio.onStartCommand(intent, 0, 1);
			} else if (name.equals(P + "AudioCacheService") && intent.getAction() != null) {
				cache.onStartCommand(intent, 0, 1);
			} else {
				started.add(intent);
			}
		}
	}

	/** Waits for a background task of the screen, then lets its result reach the main thread. */
	void await(android.os.AsyncTask<?, ?, ?> task) throws Exception {
		if (task != null) {
			task.get(20, java.util.concurrent.TimeUnit.SECONDS);
		}
		pump();
	}

	RecyclerView list() {
		RecyclerView list = controller.get().findViewById(R.id.recycler);
		list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 720, 1600);
		return list;
	}

	View row(int position) {
		return list().findViewHolderForAdapterPosition(position).itemView;
	}

	String rowTitle(int position) {
		return ((TextView) row(position).findViewById(R.id.audio_row_title)).getText().toString();
	}

	/** The row's context menu as the screen builds it on a long press. */
	ContextMenuBuilder contextMenu(int position) {
		ContextMenuBuilder menu = new ContextMenuBuilder(controller.get());
		row(position).createContextMenu(menu);
		return menu;
	}

	List<Integer> groups(ContextMenuBuilder menu) {
		List<Integer> groups = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++) {
			groups.add(menu.getItem(i).getGroupId());
		}
		return groups;
	}

	/** Picks the context menu item of the given group on the given row. */
	void choose(int position, int group) throws Exception {
		ContextMenuBuilder menu = contextMenu(position);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				controller.get().onContextItemSelected(menu.getItem(i));
				pump();
				return;
			}
		}
		throw new AssertionError("group " + group + " not offered: " + groups(menu));
	}

	MenuItem optionsItem(int id) throws Exception {
		pump();
		return ((Toolbar) controller.get().findViewById(R.id.toolbar)).getMenu().findItem(id);
	}

	void click(int id) throws Exception {
		controller.get().findViewById(id).performClick();
		pump();
	}

	String text(int id) {
		return ((TextView) controller.get().findViewById(id)).getText().toString();
	}

	static String dialogText(int id) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		View view = dialog.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
	}

	Intent lastStarted(String className) {
		for (int i = started.size() - 1; i >= 0; i--) {
			if (started.get(i).getComponent().getClassName().equals(P + className)) {
				return started.get(i);
			}
		}
		return null;
	}
}
