/*
 * Tests the widget settings flow in Robolectric: choosing a widget, binding it, running its
 * configure activity and saving its id; resizing it by touch; clearing it; and showing it in the
 * start menu. setUp registers one fake clock provider, 120 by 60, with the shadow AppWidgetManager
 * before each test. pickClock drives the full round trip from the widget tab through
 * PickWidgetActivity and back, so it needs an activity from openWidgetTab. The tests then check
 * only what ends up in the default shared preferences.
 */
package com.ss.start;

import static com.ss.start.TestApps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.SystemClock;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.ss.widgetpicker.PickWidgetActivity;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
	/**
	 * The default shared preferences; the code under test reads and writes widgetId, widgetWidth,
	 * widgetHeight and legacyWidgetPicker here.
	 */
	private SharedPreferences prefs;
	private ShadowAppWidgetManager widgets;
	/**
	 * The only installed provider; its 120 minimum width is what the start menu uses before any
	 * size is saved.
	 */
	private AppWidgetProviderInfo clock;

	@Before
	public void setUp() {
		prefs = PreferenceManager.getDefaultSharedPreferences(app());
		widgets = shadowOf(AppWidgetManager.getInstance(app()));
		clock = new AppWidgetProviderInfo();
		clock.provider = new ComponentName("w.pkg", "w.pkg.Clock");
		clock.providerInfo = new ActivityInfo();
		clock.providerInfo.packageName = "w.pkg";
		clock.providerInfo.name = "w.pkg.Clock";
		clock.providerInfo.nonLocalizedLabel = "Clock";
		clock.providerInfo.applicationInfo = new android.content.pm.ApplicationInfo();
		clock.providerInfo.applicationInfo.packageName = "w.pkg";
		clock.minWidth = 120;
		clock.minHeight = 60;
		// With exactly one provider installed, pickClock can assert a one-row list and click row
		// 0.
		widgets.addInstalledProvider(clock);
	}

	private PreferencesActivity11 openWidgetTab() {
		PreferencesActivity11 a = Robolectric.buildActivity(PreferencesActivity11.class,
				new Intent().putExtra("tab", R.xml.prefs_widget)).setup().get();
		// Runs the work posted during setup, so the widget fragment is attached before tests look
		// up its preferences.
		ShadowLooper.idleMainLooper();
		return a;
	}

	private static PreferenceFragment widgetFragment(PreferencesActivity11 a) throws Exception {
		// Reads the private fragWidget field; renaming that field makes every test here fail with
		// NoSuchFieldException.
		java.lang.reflect.Field f = PreferencesActivity11.class.getDeclaredField("fragWidget");
		f.setAccessible(true);
		return (PreferenceFragment) f.get(a);
	}

	/** Clicks New widget and returns the picker's result. */
	private Intent pickClock(PreferencesActivity11 a, boolean allowed) throws Exception {
		// Clicking the widgetId preference must start PickWidgetActivity for a result, which the
		// next line takes from the shadow.
		widgetFragment(a).findPreference("widgetId").performClick(widgetFragment(a).getPreferenceScreen());
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(PickWidgetActivity.class.getName(), pick.getComponent().getClassName());
		// This flag decides whether the picker can bind the id itself or must ask through
		// ACTION_APPWIDGET_BIND.
		widgets.setAllowedToBindAppWidgets(allowed);
		PickWidgetActivity picker = Robolectric.buildActivity(PickWidgetActivity.class, pick).setup().get();
		ListView list = picker.findViewById(R.id.listView);
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(null, 0, 0);
		if (!allowed) {
			// When binding is not allowed, the test acts as the system: it binds the id carried in
			// the pick intent (-1 if absent) and answers the bind request with RESULT_OK.
			Intent bind = shadowOf(picker).getNextStartedActivityForResult().intent;
			assertEquals(AppWidgetManager.ACTION_APPWIDGET_BIND, bind.getAction());
			widgets.bindAppWidgetId(pick.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1), clock.provider);
			shadowOf(picker).receiveResult(bind, Activity.RESULT_OK, new Intent());
		}
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		// Passes the picker's result back to the settings activity; that step either saves the id
		// or starts the configure activity.
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		return pick;
	}

	@Test
	public void newWidgetIsPickedBoundConfiguredAndSaved() throws Exception {
		PreferencesActivity11 a = openWidgetTab();
		pickClock(a, true);
		assertTrue(prefs.contains("widgetId"));

		// Removes the saved id so the next assertions show whether a new pick saves again.
		prefs.edit().remove("widgetId").commit();
		// With a configure activity set, a pick is only saved after that activity returns
		// RESULT_OK.
		clock.configure = new ComponentName("w.pkg", "w.pkg.Configure");
		pickClock(a, false);
		Intent configure = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE, configure.getAction());
		// A cancelled configure must leave widgetId unsaved.
		shadowOf(a).receiveResult(configure, Activity.RESULT_CANCELED, configure);
		assertFalse(prefs.contains("widgetId"));
		pickClock(a, true);
		configure = shadowOf(a).getNextStartedActivityForResult().intent;
		shadowOf(a).receiveResult(configure, Activity.RESULT_OK, configure);
		assertTrue(prefs.contains("widgetId"));

		// With legacyWidgetPicker set, the same click starts the platform's ACTION_APPWIDGET_PICK
		// instead of PickWidgetActivity.
		prefs.edit().putBoolean("legacyWidgetPicker", true).commit();
		widgetFragment(a).findPreference("widgetId").performClick(widgetFragment(a).getPreferenceScreen());
		assertEquals(AppWidgetManager.ACTION_APPWIDGET_PICK, shadowOf(a).getNextStartedActivityForResult().intent.getAction());
	}

	private static void touch(WidgetSizePreference p, View v, int action, int x) {
		// Sends the event at the given x with y fixed at 100, then runs main-looper tasks due
		// within the next 100 ms, so any work the handler posts has run before the next event or
		// check.
		p.onTouch(v, MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, 100, 0));
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
	}

	@Test
	public void dragResizesAndSavesCancelSavesNothingAndClearRemovesTheWidget() throws Exception {
		// Id 7 is bound before the tab opens, so the tab shows an existing widget that can be
		// resized.
		widgets.addBoundWidget(7, clock);
		prefs.edit().putInt("widgetId", 7).commit();
		PreferencesActivity11 a = openWidgetTab();
		WidgetSizePreference size = (WidgetSizePreference) widgetFragment(a).findPreference("widgetSize");
		View resizer = a.findViewById(R.id.pickerR);
		assertNotNull(resizer);
		touch(size, resizer, MotionEvent.ACTION_DOWN, 100);
		touch(size, resizer, MotionEvent.ACTION_MOVE, 110);
		// A drag that ends in ACTION_CANCEL must write no size.
		touch(size, resizer, MotionEvent.ACTION_CANCEL, 110);
		assertFalse(prefs.contains("widgetWidth"));
		touch(size, resizer, MotionEvent.ACTION_DOWN, 100);
		touch(size, resizer, MotionEvent.ACTION_MOVE, 110);
		touch(size, resizer, MotionEvent.ACTION_UP, 110);
		// Moving 10 px right from x 100 is expected to widen the widget from its 120 minimum to
		// 140, while the height stays at its 60 minimum.
		assertEquals(140, prefs.getInt("widgetWidth", 0));
		assertEquals(60, prefs.getInt("widgetHeight", 0));
		touch(size, resizer, MotionEvent.ACTION_DOWN, 100);
		touch(size, resizer, MotionEvent.ACTION_MOVE, 0);
		touch(size, resizer, MotionEvent.ACTION_UP, 0);
		// Dragging 100 px left is expected to stop the width at 1 instead of letting it reach zero
		// or go negative.
		assertEquals(1, prefs.getInt("widgetWidth", 0));

		// Clearing removes the saved size as well as the id.
		widgetFragment(a).findPreference("clearWidget").performClick(widgetFragment(a).getPreferenceScreen());
		assertFalse(prefs.contains("widgetId"));
		assertFalse(prefs.contains("widgetWidth"));
	}

	@Test
	public void startMenuShowsTheSavedWidgetAtItsSize() throws Exception {
		widgets.addBoundWidget(7, clock);
		prefs.edit().putInt("widgetId", 7).commit();
		load();
		StartActivity s = Robolectric.buildActivity(StartActivity.class).setup().get();
		FrameLayout top = s.findViewById(R.id.frameTop);
		assertEquals(1, top.getChildCount());
		// With no saved size, the widget takes the provider's minWidth of 120.
		assertEquals(120, top.getChildAt(0).getLayoutParams().width);
		prefs.edit().putInt("widgetWidth", 200).putInt("widgetHeight", 90).commit();
		// A new StartActivity is built so that it reads the saved size of 200 by 90.
		s = Robolectric.buildActivity(StartActivity.class).setup().get();
		top = s.findViewById(R.id.frameTop);
		assertEquals(200, top.getChildAt(0).getLayoutParams().width);
		assertEquals(90, top.getChildAt(0).getLayoutParams().height);
	}
}
