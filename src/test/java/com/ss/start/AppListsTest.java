/*
 * Robolectric tests of the app lists built from stored files and installed packages. They check
 * that the folders and hiddens files take apps out of the all-apps list and that package
 * broadcasts add and drop entries. They also check that run counts order the hot list and that
 * counts are halved once the runs file is more than thirty days old. Each test installs fake
 * packages, writes the files and calls load before asserting through app().
 */
package com.ss.start;

import static com.ss.start.TestApps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AppListsTest {

	/**
	 * Scans only the top-level all-apps nodes, so an app held inside a folder counts as not
	 * listed.
	 */
	private static boolean listed(String pkg) {
		for (Node n : app().getAllApps()) {
			if (pkg.equals(n.getPackageName())) return true;
		}
		return false;
	}

	@Test
	public void foldersAndHiddensLoadAndPackageChangesUpdateTheLists() throws Exception {
		install("a.pkg", "Alpha");
		install("b.pkg", "Beta");
		write("folders", "[{\"title\":\"Tools\",\"children\":[" + app("a.pkg") + "]}]");
		write("hiddens", "[" + app("b.pkg") + "]");
		load();
		// a folder saved without an id gets one and is saved back
		assertTrue(read("folders").contains("\"id\""));
		StartApplication.Folder f = (StartApplication.Folder) app().getAllApps().get(0);
		assertEquals("Tools", f.getLabel());
		assertEquals("Alpha", f.get(0).getLabel());
		assertFalse(listed("a.pkg"));
		assertFalse(listed("b.pkg"));
		assertEquals("Beta", app().getHiddens().get(0).getLabel());

		install("d.pkg", "Delta");
		app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:d.pkg")));
		// The broadcast is handled on the main looper, so the looper must be idled before the list
		// is checked.
		ShadowLooper.idleMainLooper();
		assertTrue(listed("d.pkg"));

		shadowOf(app().getPackageManager()).deletePackage("d.pkg");
		app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:d.pkg")));
		// a.pkg sat in the Tools folder, so removing it should leave that folder empty.
		shadowOf(app().getPackageManager()).deletePackage("a.pkg");
		app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:a.pkg")));
		ShadowLooper.idleMainLooper();
		assertFalse(listed("d.pkg"));
		// adding a package reloaded the folders
		assertEquals(0, app().getAllApps().get(0).getChildrenCount());
	}

	@Test
	public void hotListOrdersByRunsSkipsHiddenAndRunsHalveAfterThirtyDays() throws Exception {
		install("a.pkg", "Alpha");
		install("b.pkg", "Beta");
		install("c.pkg", "Gamma");
		// Counts are a 1, b 5 and c 3. c is hidden, so the hot list holds two entries: b first,
		// then a.
		write("runs", "{\"" + key("a.pkg") + "\":1,\"" + key("b.pkg") + "\":5,\"" + key("c.pkg") + "\":3}");
		write("hiddens", "[" + app("c.pkg") + "]");
		load();
		assertEquals(2, app().getHots().size());
		assertEquals("b.pkg.Main", app().getHots().get(0).name);

		java.io.File runs = new java.io.File(app().getFilesDir(), "runs");
		// Backdates the runs file by 31 days, so the next increaseRun applies the halving.
		runs.setLastModified(System.currentTimeMillis() - 31L * 24 * 60 * 60 * 1000);
		app().increaseRun("a.pkg", "a.pkg.Main");
		// 5 -> 2, and a's 2 -> 1
		assertEquals("b.pkg.Main", app().getHots().get(0).name);
		// Reads the file itself to check that the halved count was saved and not only held in
		// memory.
		assertEquals(2, new org.json.JSONObject(new String(java.nio.file.Files.readAllBytes(runs.toPath()))).getInt(key("b.pkg")));
	}
}
