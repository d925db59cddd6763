/*
 * Robolectric tests of icon pack support. setUp registers a fake pack package whose activity
 * answers org.adw.launcher.THEMES and gives it Resources read from a test APK. The tests choose
 * the pack through the iconPack preference and check the loading feedback and the stored key. They
 * check that only mapped apps take pack icons, in lists and in getApplication, and they pick a
 * single icon through PickIconActivity for the permanent button.
 */
package com.ss.start;

import static com.ss.start.TestApps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.ss.iconpack.IconPackPreference;
import com.ss.iconpack.PickIconActivity;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class IconPackTest {
	private SharedPreferences prefs;

	/**
	 * Installs the test icon pack that the build makes from src/test/iconpack.
	 */
	@Before
	@SuppressWarnings("deprecation")
	public void setUp() throws Exception {
		install("a.pkg", "Alpha");
		install("b.pkg", "Beta");
		PackageInfo pi = new PackageInfo();
		pi.packageName = "test.iconpack";
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pi.packageName;
		shadowOf(app().getPackageManager()).installPackage(pi);
		ComponentName theme = new ComponentName("test.iconpack", "test.iconpack.Theme");
		// The activity's label, "Test Pack", is the name the pack lists show for this package.
		ActivityInfo ai = shadowOf(app().getPackageManager()).addActivityIfNotPresent(theme);
		ai.nonLocalizedLabel = "Test Pack";
		// Registers the theme activity under the org.adw.launcher.THEMES action, the filter this
		// test setup relies on for the pack to be found.
		shadowOf(app().getPackageManager()).addIntentFilterForActivity(theme, new IntentFilter("org.adw.launcher.THEMES"));
		// AssetManager has no public constructor, so one is made by reflection and pointed at the
		// APK; the outputDir system property gives its folder, with target as the default.
		AssetManager assets = AssetManager.class.newInstance();
		assets.addAssetPath(new File(System.getProperty("outputDir", "target"), "iconpack.apk").getAbsolutePath());
		// These Resources are what the shadow package manager returns for test.iconpack, so the
		// pack's contents come from the APK.
		ShadowPackageManager.resources.put("test.iconpack", new Resources(assets,
				app().getResources().getDisplayMetrics(), app().getResources().getConfiguration()));
		prefs = PreferenceManager.getDefaultSharedPreferences(app());
	}

	/**
	 * Builds a fresh StartActivity, opens the all-apps menu and walks the groups until the label
	 * matches; a label that is not present ends in an exception.
	 */
	private static ImageView allAppsIcon(String label) {
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		start.findViewById(R.id.layoutAllAppsMenu).performClick();
		ExpandableListView all = start.findViewById(R.id.listAllApps);
		int g = 0;
		while (!label.equals(((Node) all.getExpandableListAdapter().getGroup(g)).getLabel())) g++;
		return (ImageView) all.getExpandableListAdapter().getGroupView(g, false, null, all).findViewById(R.id.icon);
	}

	@Test
	public void choosingAPackLoadsWithCallbacksAndStoresIt() throws Exception {
		load();
		// With no pack chosen, Alpha keeps its own icon, which is not a GradientDrawable.
		assertFalse(allAppsIcon("Alpha").getDrawable() instanceof GradientDrawable);
		PreferencesActivity a = Robolectric.buildActivity(PreferencesActivity.class,
				new Intent().putExtra("tab", R.xml.prefs_general)).setup().get();
		Preference p = a.findPreference("iconPack");
		p.performClick(a.getPreferenceScreen());
		// The screen stays disabled while the packs load in the background.
		assertFalse(a.getPreferenceScreen().isEnabled());
		// Polls up to 500 times at 10 ms each, about five seconds, and idles the main looper each
		// time so that work posted from the background reaches the UI.
		for (int i = 0; i < 500 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(a.getPreferenceScreen().isEnabled());
		assertEquals("Loading icon packs: 1", ShadowToast.getTextOfLatestToast());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog has two rows, and the test pack sits at position 1.
		assertEquals(2, dialog.getListView().getAdapter().getCount());
		shadowOf(dialog).clickOnItem(1);
		assertEquals("test.iconpack", prefs.getString("iconPack", null));
		// After the pick, Alpha shows the pack's icon, which here is a GradientDrawable.
		assertTrue(allAppsIcon("Alpha").getDrawable() instanceof GradientDrawable);

		final boolean[] started = { false };
		((IconPackPreference) p).setCallback(new IconPackPreference.Callback() {
			public void onStartLoading() { started[0] = true; }
			public void onLoading(int count) {}
			public void onEndLoading() {}
			// The test expects a restriction check that returns true to stop the load before
			// onStartLoading is called.
			public boolean onCheckRestriction() { return true; }
		});
		p.performClick(a.getPreferenceScreen());
		assertFalse(started[0]);
	}

	@Test
	public void mappedAppsTakeThePackIconOthersKeepTheirOwn() throws Exception {
		prefs.edit().putString("iconPack", "test.iconpack").commit();
		load();
		AppListActivity list = Robolectric.buildActivity(AppListActivity.class).setup().get();
		ListView view = list.getListView();
		// Every listed app is checked, with its package name as the failure message: only a.pkg
		// may carry the pack drawable.
		for (int i = 0; i < view.getAdapter().getCount(); i++) {
			android.content.pm.ResolveInfo ri = (android.content.pm.ResolveInfo) view.getAdapter().getItem(i);
			ImageView icon = (ImageView) view.getAdapter().getView(i, null, view).findViewById(R.id.icon);
			assertEquals(ri.activityInfo.packageName, ri.activityInfo.packageName.equals("a.pkg"),
					icon.getDrawable() instanceof GradientDrawable);
		}
		// getApplication must give the same pack icon outside the list views.
		assertTrue(app().getApplication("a.pkg", "a.pkg.Main").getIcon(app()) instanceof GradientDrawable);
	}

	@Test
	public void pickIconReturnsPackAndNameForThePermanentButton() {
		PickIconActivity pick = Robolectric.buildActivity(PickIconActivity.class).setup().get();
		ListView packs = pick.findViewById(R.id.listView);
		// One pack is installed, so the pack list has one row; clicking it fills the grid with
		// that pack's two icons.
		assertEquals(1, packs.getAdapter().getCount());
		packs.performItemClick(null, 0, 0);
		GridView icons = pick.findViewById(R.id.gridView);
		assertEquals(2, icons.getAdapter().getCount());
		icons.performItemClick(null, 1, 0);
		assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
		PreferencesActivity a = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		a.onActivityResult(R.string.permanentButtonFromIconPack, Activity.RESULT_OK, shadowOf(pick).getResultIntent());
		assertEquals("pkg://test.iconpack/zeta", prefs.getString("permanentButtonIcon", null));

		// Clearing the preferences first means that any write of permanentButtonIcon in the
		// cancelled case would show up.
		prefs.edit().clear().commit();
		pick = Robolectric.buildActivity(PickIconActivity.class).setup().get();
		pick.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(pick).getResultCode());
		a.onActivityResult(R.string.permanentButtonFromIconPack, Activity.RESULT_CANCELED, shadowOf(pick).getResultIntent());
		assertFalse(prefs.contains("permanentButtonIcon"));
	}
}
