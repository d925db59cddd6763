/*
 * Tests the shortcut entries: the wizard's preferences broadcast launcher install-shortcut
 * intents, and the ShortcutTo* activities return the shortcut as their result. setUp installs two
 * apps and writes two folders, Tools (id 5, holding both apps) and Empty (id 6, no children). The
 * built-in lists are expected at fixed negative ids in one order, starred -1, hot -2, remained -3,
 * hidden -4, while a real folder keeps its own id.
 */
package com.ss.start;

import static com.ss.start.TestApps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.Preference;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WizardAndShortcutsTest {

	@Before
	public void setUp() throws Exception {
		install("a.pkg", "Alpha");
		install("b.pkg", "Beta");
		// Tools lists Alpha first, which gives the "Alpha and 1 more" detail checked below.
		write("folders", "[{\"title\":\"Tools\",\"id\":5,\"children\":[" + app("a.pkg") + "," + app("b.pkg") + "]},"
				+ "{\"title\":\"Empty\",\"id\":6,\"children\":[]}]");
		load();
	}

	/**
	 * Takes the most recent broadcast, checks that it is the launcher's install action, and
	 * returns the intent the shortcut will launch; it throws if nothing was broadcast.
	 */
	private static Intent lastShortcut() {
		List<Intent> sent = shadowOf(app()).getBroadcastIntents();
		Intent shortcut = sent.get(sent.size() - 1);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
		return shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
	}

	@Test
	public void wizardEntriesBroadcastShortcuts() {
		WizardActivity w = Robolectric.buildActivity(WizardActivity.class).setup().get();
		assertEquals(StartActivity.class.getName(), w.findPreference("launchStart").getIntent().getComponent().getClassName());
		String[] keys = { "toStars", "toHot", "toRemained", "toHidden" };
		// Index i maps to id -1 - i: i 0 gives -1 for stars and i 3 gives -4 for hidden.
		for (int i = 0; i < keys.length; i++) {
			Preference p = w.findPreference(keys[i]);
			// The click listener is called directly, so the check covers its broadcast and not the
			// preference's click handling.
			p.getOnPreferenceClickListener().onPreferenceClick(p);
			Intent target = lastShortcut();
			assertEquals(FolderActivity.class.getName(), target.getComponent().getClassName());
			assertEquals(-1L - i, target.getLongExtra("id", 0));
		}
		Preference p = w.findPreference("toStart");
		p.getOnPreferenceClickListener().onPreferenceClick(p);
		assertEquals(StartActivity.class.getName(), lastShortcut().getComponent().getClassName());

		p = w.findPreference("toFolder");
		p.getOnPreferenceClickListener().onPreferenceClick(p);
		Intent pick = shadowOf(w).getNextStartedActivityForResult().intent;
		assertEquals(ShortcutToFolderActivity.class.getName(), pick.getComponent().getClassName());
		// The folderId returned by the folder picker, 5, becomes the id extra of the broadcast
		// shortcut.
		shadowOf(w).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("folderId", 5L));
		assertEquals(5L, lastShortcut().getLongExtra("id", 0));
	}

	@Test
	public void shortcutActivitiesReturnTheirShortcut() {
		// Same order as the wizard keys, so the same id -1 - i holds.
		Class<?>[] classes = { ShortcutToStarredActivity.class, ShortcutToHotActivity.class,
				ShortcutToRemainedActivity.class, ShortcutToHiddenActivity.class };
		for (int i = 0; i < classes.length; i++) {
			@SuppressWarnings("unchecked")
			Activity a = Robolectric.buildActivity((Class<? extends Activity>) classes[i]).setup().get();
			assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
			Intent target = shadowOf(a).getResultIntent().getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
			assertEquals(-1L - i, target.getLongExtra("id", 0));
		}
		Activity a = Robolectric.buildActivity(ShortcutToStartActivity.class).setup().get();
		Intent result = shadowOf(a).getResultIntent();
		assertEquals("Start", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		assertEquals(StartActivity.class.getName(),
				((Intent) result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getComponent().getClassName());
	}

	@Test
	public void shortcutToFolderListsFoldersWithDetails() {
		// Starting it with ACTION_CREATE_SHORTCUT makes it return the chosen folder as a shortcut
		// result.
		ShortcutToFolderActivity a = Robolectric.buildActivity(ShortcutToFolderActivity.class,
				new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
		ListView list = a.getListView();
		// Both folders are listed, the empty one included.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Empty", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.text2)).getText().toString());
		// Position 1 is Tools, although Tools comes first in the file; its detail names the first
		// child and counts the others.
		assertEquals("Alpha and 1 more", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.text2)).getText().toString());
		list.performItemClick(null, 1, 0);
		Intent result = shadowOf(a).getResultIntent();
		assertEquals("Tools", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		assertEquals(5L, ((Intent) result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getLongExtra("id", 0));
	}
}
