/*
 * Robolectric tests of the preference screens. The root list links each sub-screen by its XML
 * resource id in a "tab" extra, and PreferencesActivity11 shows those screens as action bar tabs
 * and restores the selected one. Each custom preference type is driven through its dialog or
 * picker, and the stored values are then read back. Setup installs Alpha and gives it two runs, so
 * the hot list has an entry to clear.
 */
package com.ss.start;

import static com.ss.start.TestApps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		install("a.pkg", "Alpha");
		write("runs", "{\"" + key("a.pkg") + "\":2}");
		load();
		prefs = PreferenceManager.getDefaultSharedPreferences(app());
	}

	/**
	 * Opens PreferencesActivity on one sub-screen, chosen by its XML id in the tab extra.
	 */
	private static PreferencesActivity open(int tab) {
		return Robolectric.buildActivity(PreferencesActivity.class,
				new Intent(app(), PreferencesActivity.class).putExtra("tab", tab)).setup().get();
	}

	private static void clickPositive(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idles after the click so that work posted by the dialog's listener runs before the
		// stored values are read.
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
	}

	private static AlertDialog click(PreferencesActivity a, String key) {
		Preference p = a.findPreference(key);
		p.performClick(a.getPreferenceScreen());
		// A DialogPreference keeps its own dialog. For other preferences the dialog is taken as
		// the latest AlertDialog shown.
		return p instanceof DialogPreference ? (AlertDialog) ((DialogPreference) p).getDialog() : ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void rootListOpensEachSubScreenAndTabsRestore() {
		PreferencesActivity root = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		assertEquals(R.xml.prefs_general, root.findPreference("general").getIntent().getIntExtra("tab", 0));
		assertEquals(R.xml.prefs_widget, root.findPreference("widget").getIntent().getIntExtra("tab", 0));
		assertEquals(R.xml.prefs_close, root.findPreference("close").getIntent().getIntExtra("tab", 0));
		assertNotNull(open(R.xml.prefs_general).findPreference("iconPack"));
		assertNotNull(open(R.xml.prefs_widget).findPreference("widgetSize"));
		assertNotNull(open(R.xml.prefs_close).findPreference("closeText"));

		ActivityController<PreferencesActivity11> c = Robolectric.buildActivity(PreferencesActivity11.class,
				new Intent().putExtra("tab", R.xml.prefs_widget)).setup();
		// There are three tabs, for the general, widget and close screens; the widget tab
		// requested by the extra is index 1.
		assertEquals(3, c.get().getActionBar().getTabCount());
		assertEquals(1, c.get().getActionBar().getSelectedNavigationIndex());
		c.get().getActionBar().setSelectedNavigationItem(2);
		Bundle state = new Bundle();
		// Saving to a bundle and restoring from it must keep tab 2 selected, even without the tab
		// extra.
		c.saveInstanceState(state);
		assertEquals(2, Robolectric.buildActivity(PreferencesActivity11.class).setup(state).get()
				.getActionBar().getSelectedNavigationIndex());
	}

	@Test
	public void intPreferenceShowsRangeClampsTypedValueAndSeekPersists() {
		PreferencesActivity a = open(R.xml.prefs_general);
		Preference p = a.findPreference("maxItems");
		View v = p.getView(null, new FrameLayout(a));
		// maxItems shows a range of 9 to 20 and its current value, 9.
		assertEquals("9", ((TextView) v.findViewById(R.id.textMin)).getText().toString());
		assertEquals("20", ((TextView) v.findViewById(R.id.textMax)).getText().toString());
		assertEquals("9", ((TextView) v.findViewById(R.id.textValue)).getText().toString());
		v.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.editInt)).setText("");
		// Empty text keeps the value at the minimum, 9.
		clickPositive(dialog);
		assertEquals(9, prefs.getInt("maxItems", 0));
		v.performClick();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.editInt)).setText("35");
		clickPositive(dialog);
		// 35 is above the maximum, so 20 is stored.
		assertEquals(20, prefs.getInt("maxItems", 0));
		v.performClick();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.editInt)).setText("99999999999");
		clickPositive(dialog);
		// 99999999999 is beyond int range; the test expects 9 in this case, not the clamped 20.
		assertEquals(9, prefs.getInt("maxItems", 0));

		SeekBar seek = v.findViewById(R.id.seekValue);
		// Progress counts from the minimum, so 9 + 3 gives 12, which is stored when tracking
		// stops.
		seek.setProgress(3);
		((SeekBar.OnSeekBarChangeListener) p).onStopTrackingTouch(seek);
		assertEquals(12, prefs.getInt("maxItems", 0));
	}

	@Test
	public void dialogPreferencesStoreMarginsCloseTextClearHotAndHiddenFor() {
		prefs.edit().putBoolean("permanentButton", true).commit();
		PreferencesActivity a = open(R.xml.prefs_general);
		AlertDialog dialog = click(a, "permanentButtonMargin");
		((EditText) dialog.findViewById(R.id.editX)).setText("12");
		((EditText) dialog.findViewById(R.id.editY)).setText("");
		clickPositive(dialog);
		assertEquals(12, prefs.getInt("x", -1));
		// An empty Y field is stored as 0.
		assertEquals(0, prefs.getInt("y", -1));
		dialog = click(a, "permanentButtonMargin");
		((EditText) dialog.findViewById(R.id.editX)).setText("99999999999");
		((EditText) dialog.findViewById(R.id.editY)).setText("7");
		clickPositive(dialog);
		// An X too large for an int is stored as 0, while Y keeps its typed value, 7.
		assertEquals(0, prefs.getInt("x", -1));
		assertEquals(7, prefs.getInt("y", -1));

		dialog = click(a, "hidePermanentButtonFor");
		// The list sits in the dialog's view tree, so it is found by walking from the decor view.
		ListView list = findList(dialog.getWindow().getDecorView());
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// No row may show the imageNew marker.
			assertEquals(View.GONE, row.findViewById(R.id.imageNew).getVisibility());
			if ("a.pkg".equals(((android.content.pm.ActivityInfo) list.getAdapter().getItem(i)).packageName)) {
				list.performItemClick(row, i, 0);
			}
		}
		clickPositive(dialog);
		// The choice is stored as a JSON array of package|class keys.
		assertEquals("[\"a.pkg|a.pkg.Main\"]", prefs.getString("hidePermanentButtonFor", ""));

		clickPositive(click(a, "clearHot"));
		// Confirming clearHot empties the hot list that Alpha's two runs had filled.
		assertTrue(app().getHots().isEmpty());

		PreferencesActivity close = open(R.xml.prefs_close);
		dialog = click(close, "closeText");
		((EditText) dialog.findViewById(android.R.id.edit)).setText("Bye");
		clickPositive(dialog);
		assertEquals("Bye", prefs.getString("closeText", ""));
	}

	/**
	 * Depth-first search that returns the first ListView found, or null when there is none.
	 */
	private static ListView findList(View v) {
		if (v instanceof ListView) return (ListView) v;
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				ListView l = findList(((android.view.ViewGroup) v).getChildAt(i));
				if (l != null) return l;
			}
		}
		return null;
	}

	@Test
	public void intentPreferenceStoresApplicationActivityShortcutAndClears() {
		PreferencesActivity a = open(R.xml.prefs_close);
		String[] rows = { "Application", "Activity", "Shortcut" };
		for (String row : rows) {
			AlertDialog dialog = click(a, "closeIntent");
			ListView list = findList(dialog.getWindow().getDecorView());
			int i = 0;
			while (!row.equals(a.getString((Integer) list.getAdapter().getItem(i)))) i++;
			list.performItemClick(null, i, 0);
			org.robolectric.shadows.ShadowLooper.idleMainLooper();
			Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
			// The class of the started intent decides which picker to build, AppListActivity or
			// ChooseActivity.
			Class<? extends Activity> cls = pick.getComponent().getClassName().endsWith("AppListActivity")
					? AppListActivity.class : ChooseActivity.class;
			Activity picker = Robolectric.buildActivity(cls, pick).setup().get();
			ListView pickList = picker instanceof AppListActivity ? ((AppListActivity) picker).getListView()
					: (ListView) picker.findViewById(R.id.list);
			int j = 0;
			// The Shortcut row picks the app's own "Shortcut to Start" entry; the other rows pick
			// Alpha.
			while (!String.valueOf(row.equals("Shortcut") ? "Shortcut to Start" : "Alpha").equals(
					((android.content.pm.ResolveInfo) pickList.getAdapter().getItem(j)).loadLabel(a.getPackageManager()).toString())) j++;
			pickList.performItemClick(pickList.getAdapter().getView(j, null, pickList), j, 0);
			if (row.equals("Shortcut")) {
				// The shortcut picker starts a create-shortcut activity, whose result must reach
				// the picker before the picker's result goes back.
				Intent create = shadowOf(picker).getNextStartedActivityForResult().intent;
				Activity shortcut = Robolectric.buildActivity(ShortcutToStartActivity.class, create).setup().get();
				shadowOf(picker).receiveResult(create, Activity.RESULT_OK, shadowOf(shortcut).getResultIntent());
			}
			shadowOf(a).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
			String stored = prefs.getString("closeIntent", "");
			// The Application and Activity picks store an intent naming a.pkg/.Main; the Shortcut
			// pick stores one naming StartActivity.
			assertTrue(row + ": " + stored, stored.contains(row.equals("Shortcut") ? "StartActivity" : "a.pkg/.Main"));
			// Only the shortcut sets closeText, to its name Start; the other picks leave it empty.
			assertEquals(row.equals("Shortcut") ? "Start" : "", prefs.getString("closeText", ""));
		}
		AlertDialog dialog = click(a, "closeIntent");
		// Row 3, after the three picker rows, removes both closeIntent and closeText.
		findList(dialog.getWindow().getDecorView()).performItemClick(null, 3, 0);
		assertFalse(prefs.contains("closeIntent"));
		assertFalse(prefs.contains("closeText"));
	}

	@Test
	public void secondHomeAndScreenOnStoreThePickAndNoneRemovesIt() {
		PreferencesActivity a = open(R.xml.prefs_general);
		String[] keys = { "secondHome", "screenOnActivity" };
		int[] codes = { R.string.secondHome, R.string.screenOnActivity };
		for (int i = 0; i < 2; i++) {
			a.findPreference(keys[i]).performClick(a.getPreferenceScreen());
			Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
			// Both preferences start ACTION_PICK_ACTIVITY, and each takes its answer under its own
			// string id as the request code.
			assertEquals(Intent.ACTION_PICK_ACTIVITY, pick.getAction());
			a.onActivityResult(codes[i], Activity.RESULT_OK, U.getActionMainIntentOf("a.pkg", "a.pkg.Main"));
			assertTrue(prefs.getString(keys[i], "").contains("a.pkg/.Main"));
			// The test expects an ACTION_CREATE_SHORTCUT result to count as choosing none, which
			// removes the key.
			a.onActivityResult(codes[i], Activity.RESULT_OK, new Intent(Intent.ACTION_CREATE_SHORTCUT));
			assertFalse(prefs.contains(keys[i]));
		}
	}
}
