/*
 * Robolectric tests of ReadyService and its boot receiver. Each test installs one launcher app,
 * starts the service, then drives it with broadcasts, committed default preferences and
 * main-looper idling. It then checks the started intents and the overlay views held by the shadow
 * window manager. The permanent-button assertions expect the overlay to follow preference edits
 * while the service keeps running, with no restart between them.
 */
package com.ss.start;

import static com.ss.start.TestApps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ReadyServiceTest {
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		// Alpha, with its activity a.pkg.Main, is the component that the screen-on and hide-button
		// tests refer to.
		install("a.pkg", "Alpha");
		prefs = PreferenceManager.getDefaultSharedPreferences(app());
	}

	/**
	 * Runs onCreate and then onStartCommand with flags 0 and start id 1. The tests use only its
	 * side effects, not the returned controller.
	 */
	private static ServiceController<ReadyService> start() {
		return Robolectric.buildService(ReadyService.class).create().startCommand(0, 1);
	}

	/**
	 * Reads the views added to the window manager through its Robolectric shadow, so the permanent
	 * button appears as an overlay. An empty list means no button is shown.
	 */
	private static List<View> overlays() {
		return ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(
				app().getSystemService(Context.WINDOW_SERVICE))).getViews();
	}

	@Test
	public void startPreparesTheTreeAndBootStartsTheService() throws Exception {
		// getRoot is called before the service starts. Afterwards the private root field, read by
		// reflection, must hold a view that StartActivity then uses as its content child.
		app().getRoot();
		start();
		java.lang.reflect.Field root = StartApplication.class.getDeclaredField("root");
		root.setAccessible(true);
		Object prepared = root.get(app());
		assertNotNull(prepared);
		StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
		// assertSame proves that the activity takes the very view the service prepared and does
		// not build its own.
		assertSame(prepared, ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));

		Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
		// The manifest must register the receiver for boot completed, and get(0) expects it to be
		// the first match.
		assertEquals(StartReadyServiceReceiver.class.getName(),
				app().getPackageManager().queryBroadcastReceivers(boot, 0).get(0).activityInfo.name);
		// Clearing first means the next started service can only come from the receiver call
		// below.
		shadowOf(app()).clearStartedServices();
		new StartReadyServiceReceiver().onReceive(app(), boot);
		assertEquals(ReadyService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void screenOnStartsTheChosenActivityOnlyWhenSet() {
		start();
		// With no screenOnActivity preference the broadcast must start nothing. Idling the main
		// looper delivers the broadcast to the service.
		app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(app()).getNextStartedActivity());
		// The preference holds a launch intent serialized with toUri(0), and the service is
		// expected to start a.pkg.Main from it.
		prefs.edit().putString("screenOnActivity", U.getActionMainIntentOf("a.pkg", "a.pkg.Main").toUri(0)).commit();
		app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		ShadowLooper.idleMainLooper();
		assertEquals("a.pkg.Main", shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void permanentButtonShowsAtMarginsWithItsIconOpensTheMenuAndGoes() throws Exception {
		// x and y are stored as 10 and 20, and the layout params must hold them passed through
		// U.PixelFromDP.
		prefs.edit().putBoolean("permanentButton", true).putInt("x", 10).putInt("y", 20).commit();
		start();
		assertEquals(1, overlays().size());
		ImageView button = (ImageView) overlays().get(0);
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) button.getLayoutParams();
		assertEquals(U.PixelFromDP(app(), 10), params.x);
		assertEquals(U.PixelFromDP(app(), 20), params.y);
		// Without a permanentButtonIcon preference the button shows ic_launcher.
		assertEquals(R.drawable.ic_launcher, shadowOf(button.getDrawable()).getCreatedFromResId());

		// A click opens StartActivity. The test checks only that source bounds are set.
		button.performClick();
		Intent open = shadowOf(app()).getNextStartedActivity();
		assertEquals(StartActivity.class.getName(), open.getComponent().getClassName());
		assertNotNull(open.getSourceBounds());

		// overlays() is read again after each edit, so the assertion sees whatever view the
		// service holds now.
		prefs.edit().putString("permanentButtonIcon", "pkg://com.ss.start/ic_folder").commit();
		button = (ImageView) overlays().get(0);
		assertEquals(R.drawable.ic_folder, shadowOf(button.getDrawable()).getCreatedFromResId());
		// A file path as the icon must load as a BitmapDrawable, so a real 8 by 8 PNG is written
		// to the files directory first.
		File png = new File(app().getFilesDir(), "icon.png");
		FileOutputStream out = new FileOutputStream(png);
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		prefs.edit().putString("permanentButtonIcon", png.getPath()).commit();
		assertTrue(((ImageView) overlays().get(0)).getDrawable() instanceof BitmapDrawable);

		// Switching the preference off must remove the overlay entirely, not only hide it.
		prefs.edit().putBoolean("permanentButton", false).commit();
		assertTrue(overlays().isEmpty());
	}

	@Test
	public void buttonHidesWhileAListedAppIsOnTop() {
		// hidePermanentButtonFor is a JSON array of application keys. Listing a.pkg's key must
		// hide the button while a.pkg is the top task.
		prefs.edit().putBoolean("permanentButton", true).putString("hidePermanentButtonFor", "[\"" + key("a.pkg") + "\"]").commit();
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName("b.pkg", "b.pkg.Main");
		ActivityManager am = (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
		// The single task object given to the shadow is mutated later, so the service's later
		// checks see the new top activity.
		shadowOf(am).setTasks(Collections.singletonList(task));
		start();
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, overlays().get(0).getVisibility());
		task.topActivity = new ComponentName("a.pkg", "a.pkg.Main");
		// Advancing the main-looper clock by one second must be enough for the service to check
		// the top task again and hide the button.
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals(View.GONE, overlays().get(0).getVisibility());
	}
}
