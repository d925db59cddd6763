/*
 * Robolectric tests of managing apps from the all-apps list: selecting apps and moving them into
 * new or existing folders, starring and unstarring, hiding and showing, the folder long-press menu
 * and removing a hot row. Helpers find groups by label and click at the flat positions that
 * ExpandableListView expects. They drive side-menu items and dialog entries, idling the main
 * looper so posted updates land before assertions. Results are checked both in the list and in the
 * stored JSON files through read().
 */
package com.ss.start;

import static com.ss.start.TestApps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartMenuManageTest {
	private StartActivity activity;
	private ExpandableListView list;

	@Before
	public void setUp() throws Exception {
		install("a.pkg", "Alpha");
		install("b.pkg", "Beta");
		install("c.pkg", "Gamma");
		write("folders", "[{\"title\":\"Tools\",\"id\":5,\"children\":[" + app("c.pkg") + "]}]");
		// Alpha's 2 runs make it the only hot row, which the remove test relies on.
		write("runs", "{\"" + key("a.pkg") + "\":2}");
		load();
		open();
	}

	/**
	 * Builds a fresh activity and opens the all-apps list. It is called again after load() so the
	 * list reflects the reloaded files.
	 */
	private void open() {
		activity = Robolectric.buildActivity(StartActivity.class).setup().get();
		list = activity.findViewById(R.id.listAllApps);
		activity.findViewById(R.id.layoutAllAppsMenu).performClick();
	}

	/**
	 * Linear search by label that returns -1 when no group matches, which tests use to show that
	 * an app left the top level.
	 */
	private int groupOf(String label) {
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		for (int i = 0; i < adapter.getGroupCount(); i++) {
			if (label.equals(((Node) adapter.getGroup(i)).getLabel())) return i;
		}
		return -1;
	}

	/**
	 * Clicks the group row at its flat position, then asks the adapter for the view again with the
	 * old row to reuse, so the returned view shows post-click state such as the check box.
	 */
	private View clickGroup(String label) {
		int g = groupOf(label);
		View row = list.getExpandableListAdapter().getGroupView(g, false, null, list);
		list.performItemClick(row, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(g)), g);
		return list.getExpandableListAdapter().getGroupView(g, false, row, list);
	}

	private void side(int id) {
		activity.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Clicks an entry of the most recent alert dialog, so it must follow the step that opens that
	 * dialog.
	 */
	private static void pickItem(int index) {
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Returns null when the label is absent. Otherwise it casts, so the label must name a folder
	 * group.
	 */
	private StartApplication.Folder folder(String label) {
		int g = groupOf(label);
		return g < 0 ? null : (StartApplication.Folder) list.getExpandableListAdapter().getGroup(g);
	}

	@Test
	public void selectedAppsGoToANewFolderOrAnExistingOne() throws Exception {
		side(R.id.menuSelect);
		View row = clickGroup("Alpha");
		assertEquals(View.VISIBLE, row.findViewById(R.id.check).getVisibility());
		assertTrue(((android.widget.CheckBox) row.findViewById(R.id.check)).isChecked());
		clickGroup("Beta");
		side(R.id.menuToFolder);
		pickItem(1); // after Tools: a new folder
		// The new folder, expected under the label Folder, holds Alpha and Beta, and the move is
		// saved to the folders file.
		assertEquals(2, folder("Folder").getChildrenCount());
		assertEquals(-1, groupOf("Alpha"));
		assertTrue(read("folders").contains("a.pkg"));

		side(R.id.menuSelect);
		int g = groupOf("Folder");
		list.expandGroup(g);
		// In select mode, clicking child 1 of Folder selects that second app for the next move.
		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, 1)), 0);
		side(R.id.menuToFolder);
		pickItem(1); // Folder, Tools
		assertEquals(2, folder("Tools").getChildrenCount());
		// Reloading the files and reopening proves the move was saved: Folder keeps one child.
		load();
		assertTrue(read("folders").contains("b.pkg"));
		open();
		assertEquals(1, folder("Folder").getChildrenCount());
	}

	@Test
	public void starAddsFrontRowsAndUnstarRemovesThem() throws Exception {
		side(R.id.menuSelect);
		clickGroup("Beta");
		// Starring writes Beta to the stars file and shows it first in the stars row.
		// FolderActivity with FOLDER_STAR then lists that one app in its grid.
		side(R.id.menuStar);
		assertTrue(read("stars").contains("b.pkg"));
		ViewGroup stars = activity.findViewById(R.id.layoutStars);
		assertEquals("Beta", ((TextView) stars.getChildAt(0).findViewById(R.id.text)).getText().toString());
		FolderActivity starred = Robolectric.buildActivity(FolderActivity.class,
				new Intent().putExtra("id", FolderActivity.FOLDER_STAR)).setup().get();
		assertEquals(1, ((android.widget.GridView) starred.findViewById(R.id.grid)).getAdapter().getCount());

		// The long click must come first so that the context item acts on this row.
		stars.getChildAt(0).performLongClick();
		activity.onContextItemSelected(new RoboMenuItem(R.id.menuUnstar));
		assertEquals("[]", read("stars"));
		assertEquals(0, stars.getChildCount());
	}

	@Test
	public void hideMovesAppsToHiddenListAndShowPutsThemBack() throws Exception {
		side(R.id.menuSelect);
		clickGroup("Beta");
		side(R.id.menuHide);
		assertEquals(-1, groupOf("Beta"));
		assertTrue(read("hiddens").contains("b.pkg"));

		// Toggling menuHidden switches to the hidden apps, so the labels change to Not hidden and
		// Show and only Beta is listed.
		side(R.id.menuHidden);
		assertEquals("Not hidden", ((TextView) activity.findViewById(R.id.menuHidden)).getText().toString());
		assertEquals("Show", ((TextView) activity.findViewById(R.id.menuHide)).getText().toString());
		assertEquals(1, list.getExpandableListAdapter().getGroupCount());
		side(R.id.menuSelect);
		clickGroup("Beta");
		// In the hidden view menuHide acts as Show and empties the hiddens file.
		side(R.id.menuHide);
		assertEquals("[]", read("hiddens"));
		side(R.id.menuHidden);
		assertTrue(groupOf("Beta") >= 0);
	}

	/**
	 * Long-presses the Tools group through the list's own listener, then picks the given context
	 * item, idling so that dialogs and saves complete.
	 */
	private void folderMenu(int item) {
		int g = groupOf("Tools");
		list.getOnItemLongClickListener().onItemLongClick(list, list.getExpandableListAdapter().getGroupView(g, false, null, list),
				list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(g)), g);
		activity.onContextItemSelected(new RoboMenuItem(item));
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void folderMenuRenamesMakesIconsShortcutsAndRemoves() throws Exception {
		folderMenu(R.id.menuRename);
		android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.editLabel)).setText("");
		dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		assertNotNull(folder("Tools"));

		folderMenu(R.id.menuGenerateIcon);
		// The icon file is named after folder id 5, data/start/5.png under external storage, and
		// the reset must delete it.
		File png = new File(Environment.getExternalStorageDirectory(), "data/start/5.png");
		assertTrue(png.exists());
		assertTrue(folder("Tools").customizedIcon());
		folderMenu(R.id.menuResetIcon);
		assertFalse(png.exists());

		android.content.pm.PackageInfo skin = new android.content.pm.PackageInfo();
		skin.packageName = "com.ss.start.skin.blue";
		skin.applicationInfo = new android.content.pm.ApplicationInfo();
		skin.applicationInfo.packageName = skin.packageName;
		shadowOf(app().getPackageManager()).installPackage(skin);
		// Even with a skin selected, the shortcut icon must be the app's own ic_folder resource.
		android.preference.PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("skin", skin.packageName).commit();
		folderMenu(R.id.menuCreateShortcut);
		List<Intent> sent = shadowOf(app()).getBroadcastIntents();
		// The last broadcast carries the shortcut, and its target intent holds folder id 5 as a
		// long extra.
		Intent target = sent.get(sent.size() - 1).getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(5L, target.getLongExtra("id", 0));
		Intent.ShortcutIconResource icon = sent.get(sent.size() - 1).getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
		assertEquals(app().getResources().getResourceName(R.drawable.ic_folder), icon.resourceName);

		folderMenu(R.id.menuAddShortcut);
		// Add shortcut starts a chooser for a result with createShortcut set. Feeding back
		// ShortcutToStartActivity's result adds a StartActivity shortcut as Tools' second child.
		Intent choose = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertTrue(choose.getBooleanExtra("createShortcut", false));
		Activity shortcut = Robolectric.buildActivity(ShortcutToStartActivity.class).setup().get();
		shadowOf(activity).receiveResult(choose, Activity.RESULT_OK, shadowOf(shortcut).getResultIntent());
		assertEquals(2, folder("Tools").getChildrenCount());
		assertTrue(read("folders").contains("StartActivity"));
		int g = groupOf("Tools");
		list.expandGroup(g);
		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, 1)), 0);
		assertEquals(StartActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// Removing the folder returns Gamma to the top level and leaves an empty folders array.
		folderMenu(R.id.menuRemove);
		assertNull(folder("Tools"));
		assertTrue(groupOf("Gamma") >= 0);
		assertEquals("[]", read("folders"));
	}

	@Test
	public void removeOnHotRowResetsItsRuns() {
		ViewGroup hot = activity.findViewById(R.id.layoutHot);
		// Alpha is the only hot row. Removing it resets its runs, so getHots becomes empty and the
		// row disappears.
		hot.getChildAt(0).performLongClick();
		activity.onContextItemSelected(new RoboMenuItem(R.id.menuRemove));
		assertTrue(app().getHots().isEmpty());
		assertEquals(0, hot.getChildCount());
	}
}
