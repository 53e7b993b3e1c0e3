/*
 * Launches the app for a manual look rather than to assert anything. It finds the launcher entry,
 * wires the bound services to real instances and builds the home screen. If a section is given, it
 * clicks that home row, builds the activity the click started and runs the services started on the
 * way. Then it lays the screen out at 720 by 1280, prints the visible texts and saves a PNG. The
 * services map keeps one instance per class, shared by binding and starting.
 */
package com.SolviLin.Takbir.Hari.Raya.Idul.Fitri;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the app under Robolectric, the app's host here: the launcher activity named in the
 * manifest, or the section named by -Dsection (a screen's class name such as Audio307320, or
 * Market244777), then prints the texts on the screen and saves a screenshot under target/.
 * Not part of the default test run: mvn -B -q test -Dtest=StartApp [-Dsection=NAME]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		// The host's media player: every source plays for 90 s.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90000, 0));
		// This resolves the launcher activities in this package, and the first match's package and
		// class name are set on the intent passed to the home screen.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(main, 0);
		main.setClassName(launchers.get(0).activityInfo.packageName, launchers.get(0).activityInfo.name);
		Application app = RuntimeEnvironment.getApplication();
		// The host binds the app's bound services for real.
		for (Class<? extends Service> bound : BOUND) {
			Service service = service(bound);
			// A plain intent reaches its own service; binds with an action (AudioService's START and
			// PLAY) get the default binder, AudioService's, the last one set.
			Intent plain = new Intent(app, bound);
			// Both the intent route and the component route get binders from the one shared
			// instance per class.
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(plain, plain.getComponent(), service.onBind(null));
			shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, bound), service.onBind(null));
		}
		Activity activity = Robolectric.buildActivity(HomeActivity.class, main).setup().get();

		String section = System.getProperty("section", "");
		if (!section.isEmpty()) {
			ListView list = activity.findViewById(R.id.home_list);
			// Market244777 opens from the last row. Any other section is found by matching its
			// title string against the rows before the last.
			int row = section.equals("Market244777") ? list.getCount() - 1 : -1;
			for (int i = 0; row < 0 && i < list.getCount() - 1; i++) {
				String title = activity.getString(activity.getResources().getIdentifier(
						section + "_activity_title", "string", activity.getPackageName()));
				if (title.equals(list.getItemAtPosition(i))) {
					row = i;
				}
			}
			list.performItemClick(null, row, row);
			Intent opened = shadowOf(activity).getNextStartedActivity();
			System.out.println("Opened: " + opened);
			// A started intent with no component has no in-app activity to build, so the run ends
			// after printing it.
			if (opened.getComponent() == null) {
				return;
			}
			// The opened screen is built from the started intent's class name and receives that
			// intent.
			activity = Robolectric.buildActivity(
					Class.forName(opened.getComponent().getClassName()).asSubclass(Activity.class), opened)
					.setup().get();
			runStartedServices(app);
		}

		View root = activity.getWindow().getDecorView();
		// An exact 720 by 1280 measure and layout give every view a size, matching the bitmap
		// drawn below.
		root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 720, 1280);
		System.out.println("Screen " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
		printTexts(root);
		Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target", "screen-" + (section.isEmpty() ? "home" : section) + ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality value has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}

	private static final List<Class<? extends Service>> BOUND = Arrays.asList(AudioCacheService.class, AudioService.class);
	private final Map<Class<?>, Service> services = new HashMap<>();

	private Service service(Class<? extends Service> type) {
		// computeIfAbsent creates the service and runs onCreate once per class, and later calls
		// reuse that instance.
		return services.computeIfAbsent(type, t -> Robolectric.buildService(type).create().get());
	}

	/**
	 * Runs the services the app started, as the host would: an IntentService to its end, any other
	 * service on its one instance; then delivers what they broadcast.
	 */
	private void runStartedServices(Application app) throws Exception {
		// Idling first lets starts posted by the new screen reach the queue.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		// The loop stops after 50 intents, so services that keep starting one another cannot loop
		// forever.
		for (int n = 0; n < 50 && (intent = shadowOf(app).getNextStartedService()) != null; n++) {
			Class<? extends Service> type = PlaylistScreenHarness.serviceClass(intent.getComponent().getClassName());
			if (intent.getAction() == null && BOUND.contains(type)) {
				continue; // a bind, not a start
			} else if (IntentService.class.isAssignableFrom(type)) {
				PlaylistScreenHarness.runToItsEnd(type, intent);
			} else {
				// Any other service gets onStartCommand on its shared instance, with flags 0 and
				// start id 1.
				service(type).onStartCommand(intent, 0, 1);
			}
			// One second of main-looper time after each intent lets that service's broadcasts and
			// posted work run before the next intent.
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		}
	}

	private static void printTexts(View view) {
		// An invisible or gone view is skipped together with all of its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Only non-empty TextViews are printed, depth-first in child order.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
