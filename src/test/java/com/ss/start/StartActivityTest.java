/*
 * Robolectric tests of StartActivity's main screen. setUp installs three apps, stars Alpha, gives
 * Beta and Gamma three runs each, puts Gamma in folder Tools, reloads the lists and opens the
 * activity. The tests check the stars and hot rows and the all-apps expandable list. They also
 * check launching from rows and list children, the close action and picking up a newly installed
 * package.
 */
package com.ss.start;

import static com.ss.start.TestApps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
	private StartActivity activity;

	@Before
	public void setUp() throws Exception {
		install("a.pkg", "Alpha");
		install("b.pkg", "Beta");
		install("c.pkg", "Gamma");
		write("stars", "[" + app("a.pkg") + "]");
		// runs maps application keys to run counts, and the two equal counts of 3 set up the tie
		// order checked below.
		write("runs", "{\"" + key("b.pkg") + "\":3,\"" + key("c.pkg") + "\":3}");
		write("folders", "[{\"title\":\"Tools\",\"id\":5,\"children\":[" + app("c.pkg") + "]}]");
		load();
		activity = Robolectric.buildActivity(StartActivity.class).setup().get();
	}

	/**
	 * Returns the text of the R.id.text view inside the i-th row of a stars or hot container.
	 */
	static String label(ViewGroup rows, int i) {
		return ((TextView) rows.getChildAt(i).findViewById(R.id.text)).getText().toString();
	}

	@Test
	public void opensWithStarsHotAndAllAppsAndLaunchCountsTheRun() throws Exception {
		ViewGroup stars = activity.findViewById(R.id.layoutStars);
		ViewGroup hot = activity.findViewById(R.id.layoutHot);
		assertEquals(1, stars.getChildCount());
		assertEquals("Alpha", label(stars, 0));
		// equal counts fall back to label order
		assertEquals("Beta", label(hot, 0));
		assertEquals("Gamma", label(hot, 1));

		// Opening the all-apps menu must show the list, whose first group is Tools holding one
		// child, Gamma.
		activity.findViewById(R.id.layoutAllAppsMenu).performClick();
		ExpandableListView list = activity.findViewById(R.id.listAllApps);
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals("Tools", ((Node) list.getExpandableListAdapter().getGroup(0)).getLabel());
		assertEquals(1, list.getExpandableListAdapter().getChildrenCount(0));

		// Clicking Gamma, the second hot row, launches c.pkg.Main, finishes the activity and
		// counts the run. Gamma then has 4 runs against Beta's 3, so getHots puts it first.
		hot.getChildAt(1).performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals("c.pkg.Main", started.getComponent().getClassName());
		assertTrue(activity.isFinishing());
		assertTrue(read("runs").length() > 0);
		assertEquals("c.pkg.Main", app().getHots().get(0).name);
	}

	@Test
	public void allAppsChildLaunchesAndCloseLabelStartsCloseIntent() throws Exception {
		ExpandableListView list = activity.findViewById(R.id.listAllApps);
		// Group 0 is Tools. It is expanded so that getFlatListPosition can map child 0 to a flat
		// position for the click.
		list.expandGroup(0);
		View row = list.getExpandableListAdapter().getChildView(0, 0, true, null, list);
		list.performItemClick(row, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)), 0);
		assertEquals("c.pkg.Main", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// A new activity is built because the launch above finished the previous one.
		activity = Robolectric.buildActivity(StartActivity.class).setup().get();
		TextView close = activity.findViewById(R.id.menuClose);
		assertEquals("Close", close.getText().toString());
		// closeIntent is set after the activity exists, so the close click is expected to read it
		// when clicked.
		android.preference.PreferenceManager.getDefaultSharedPreferences(app()).edit()
			.putString("closeIntent", U.getActionMainIntentOf("b.pkg", "b.pkg.Main").toUri(0)).commit();
		close.performClick();
		assertEquals("b.pkg.Main", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void installedPackageShowsUpThroughTheAppChangedCallback() throws Exception {
		install("d.pkg", "Delta");
		// The package-added broadcast is delivered on the main looper. Delta must then reach the
		// list through the app-changed callback.
		app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, android.net.Uri.parse("package:d.pkg")));
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		ExpandableListView list = activity.findViewById(R.id.listAllApps);
		boolean found = false;
		for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++) {
			found |= "Delta".equals(((Node) list.getExpandableListAdapter().getGroup(i)).getLabel());
		}
		assertTrue(found);
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}
}
