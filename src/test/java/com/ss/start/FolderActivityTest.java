/*
 * Robolectric tests of FolderActivity, which is opened with an "id" extra. A stored id opens that
 * folder, and -1 to -4 open the built-in Starred, Hot, Remained and Hidden lists. Setup stores
 * folder 5 holding Alpha and Beta, stars Beta and gives Alpha two runs. The tests check the grid
 * size from the folderRow and folderColumn preferences, the message for an unknown id, launching
 * on tap and the long-press menu.
 */
package com.ss.start;

import static com.ss.start.TestApps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FolderActivityTest {

	@Before
	public void setUp() throws Exception {
		install("a.pkg", "Alpha");
		install("b.pkg", "Beta");
		write("folders", "[{\"title\":\"Tools\",\"id\":5,\"children\":[" + app("a.pkg") + "," + app("b.pkg") + "]}]");
		write("stars", "[" + app("b.pkg") + "]");
		write("runs", "{\"" + key("a.pkg") + "\":2}");
		load();
	}

	/**
	 * Runs the full create-start-resume cycle with the id extra, so the grid exists and has its
	 * adapter before the assertions.
	 */
	private FolderActivity open(long id) {
		return Robolectric.buildActivity(FolderActivity.class,
				new Intent(app(), FolderActivity.class).putExtra("id", id)).setup().get();
	}

	@Test
	public void opensStoredFolderAndBuiltInListsWithPreferredGrid() {
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putInt("folderRow", 2).putInt("folderColumn", 3).commit();
		FolderActivity a = open(5);
		GridView grid = a.findViewById(R.id.grid);
		assertEquals("Tools", ((TextView) a.findViewById(R.id.textTitle)).getText().toString());
		assertEquals(2, grid.getAdapter().getCount());
		assertEquals(3, grid.getNumColumns());
		// The grid width must equal the item width times the folderColumn preference of 3.
		assertEquals((int) a.getResources().getDimension(R.dimen.widthItemInFolder) * 3, grid.getLayoutParams().width);

		String[] titles = { "Starred", "Hot", "Remained", "Hidden" };
		// the remained list holds the app's own two launcher activities
		int[] counts = { 1, 1, 2, 0 };
		for (int i = 0; i < 4; i++) {
			a = open(-1 - i);
			assertEquals(titles[i], ((TextView) a.findViewById(R.id.textTitle)).getText().toString());
			grid = a.findViewById(R.id.grid);
			// The title is passed as the assertion message, so a failure names the list whose
			// count was wrong.
			assertEquals(titles[i], counts[i], grid.getAdapter().getCount());
		}
	}

	@Test
	public void missingFolderShowsMessageAndCloses() {
		// No folder has id 99, so the activity shows msg08 and finishes itself.
		FolderActivity a = open(99);
		assertEquals(a.getString(R.string.msg08), ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
	}

	@Test
	public void tapLaunchesAndLongPressOffersDetailsAndUninstall() throws Exception {
		FolderActivity a = open(5);
		GridView grid = a.findViewById(R.id.grid);
		// Position 1 is Beta; clicking it should start b.pkg.Main and write a run to the runs
		// file.
		grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 0);
		assertEquals("b.pkg.Main", shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(read("runs").length() > 0);
		// Beta's single run ranks it below Alpha's two, at index 1 of the hot list.
		assertEquals("b.pkg.Main", app().getHots().get(1).name);

		// Long-pressing Alpha at position 0 makes it the target of the context menu items selected
		// next.
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getAdapter().getView(0, null, grid), 0, 0);
		a.onContextItemSelected(new RoboMenuItem(R.id.menuDetails));
		Intent details = shadowOf(a).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
		assertEquals("package:a.pkg", details.getDataString());
		a.onContextItemSelected(new RoboMenuItem(R.id.menuUninstall));
		assertEquals(Intent.ACTION_DELETE, shadowOf(a).getNextStartedActivity().getAction());
	}
}
