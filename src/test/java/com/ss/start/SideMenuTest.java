/*
 * Robolectric tests of StartActivity's side menu. setUp installs three launcher apps, puts Gamma
 * in a Tools folder, reloads the app lists and opens the activity. Each test clicks menu views by
 * id and checks the next started intent, dialogs and preferences. When a test depends on a
 * preference, it commits the value and then builds a fresh StartActivity, because the value is
 * expected to take effect when the activity is created.
 */
package com.ss.start;

import static com.ss.start.TestApps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SideMenuTest {
	private StartActivity activity;
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		install("a.pkg", "Alpha");
		install("b.pkg", "Beta");
		install("c.pkg", "Gamma");
		// Gamma lives only inside folder 5, Tools, so the search test can show that matches are
		// found inside folders.
		write("folders", "[{\"title\":\"Tools\",\"id\":5,\"children\":[" + app("c.pkg") + "]}]");
		// load() must follow the writes so the application reads these files.
		load();
		prefs = PreferenceManager.getDefaultSharedPreferences(app());
		activity = Robolectric.buildActivity(StartActivity.class).setup().get();
	}

	/**
	 * Clicks the view and returns the activity's next started intent, or null if the click started
	 * nothing.
	 */
	private Intent click(int id) {
		activity.findViewById(id).performClick();
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void preferencesAboutAndSettings() {
		assertEquals(PreferencesActivity11.class.getName(), click(R.id.menuPreferences).getComponent().getClassName());
		click(R.id.menuAbout);
		// About is expected to open an alert dialog whose message is Version 1.0.
		assertEquals("Version 1.0", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(Settings.ACTION_SETTINGS, click(R.id.menuSettings).getAction());
	}

	@Test
	public void skinsListInstalledSkinsAndReopenWithTheChoice() {
		// An installed skin package gives the skins menu one entry to offer.
		PackageInfo skin = new PackageInfo();
		skin.packageName = "com.ss.start.skin.blue";
		skin.applicationInfo = new android.content.pm.ApplicationInfo();
		skin.applicationInfo.packageName = skin.packageName;
		shadowOf(app().getPackageManager()).installPackage(skin);
		click(R.id.menuSkins);
		// Item id 1 is expected to pick that skin. Choosing it stores the package name under skin,
		// restarts StartActivity and finishes the current instance.
		activity.onContextItemSelected(new RoboMenuItem(1));
		assertEquals("com.ss.start.skin.blue", prefs.getString("skin", null));
		assertEquals(StartActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());

		// A new instance is needed because the previous one is finishing.
		activity = Robolectric.buildActivity(StartActivity.class).setup().get();
		click(R.id.menuSkins);
		// menuDefault stores an empty name instead of removing the key, so getString returns an
		// empty string, not null.
		activity.onContextItemSelected(new RoboMenuItem(R.id.menuDefault));
		assertEquals("", prefs.getString("skin", null));
	}

	/**
	 * Appends each group label followed by a comma, so a single Gamma group gives "Gamma,".
	 */
	private static String labels(ExpandableListAdapter adapter) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < adapter.getGroupCount(); i++) s.append(((Node) adapter.getGroup(i)).getLabel()).append(',');
		return s.toString();
	}

	@Test
	public void searchFiltersAppsInsideFoldersTooAndCanBeHidden() {
		ExpandableListView list = activity.findViewById(R.id.listAllApps);
		int all = list.getExpandableListAdapter().getGroupCount();
		EditText search = activity.findViewById(R.id.editSearch);
		// MM matches only Gamma, which sits in Tools, and the result lists Gamma itself as a
		// group. alp matching Alpha shows that the filter ignores case.
		search.setText("MM");
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals("Gamma,", labels(list.getExpandableListAdapter()));
		search.setText("alp");
		assertEquals("Alpha,", labels(list.getExpandableListAdapter()));
		// Clearing the text must bring back the full group count.
		search.setText("");
		assertEquals(all, list.getExpandableListAdapter().getGroupCount());

		// hideSearch is read when the activity is created, hence the new instance.
		prefs.edit().putBoolean("hideSearch", true).commit();
		activity = Robolectric.buildActivity(StartActivity.class).setup().get();
		assertEquals(View.GONE, activity.findViewById(R.id.layoutSearch).getVisibility());
	}

	@Test
	public void homePressedStartsSecondHomeAndCloses() {
		Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
		// A home intent finishes the activity. With no secondHome set, nothing is started.
		activity.onNewIntent(home);
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(activity.isFinishing());

		// secondHome holds a toUri(0) launch intent, so the home intent must start b.pkg.Main
		// before the activity finishes.
		prefs.edit().putString("secondHome", U.getActionMainIntentOf("b.pkg", "b.pkg.Main").toUri(0)).commit();
		activity = Robolectric.buildActivity(StartActivity.class).setup().get();
		activity.onNewIntent(home);
		assertEquals("b.pkg.Main", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}
}
