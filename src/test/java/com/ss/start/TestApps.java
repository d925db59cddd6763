/*
 * Shared static helpers for the Robolectric tests. They register launcher apps with the shadow
 * package manager, write and read the app's private files, and reload StartApplication so it sees
 * them. Tests call install and write first, then load, and only then build activities.
 */
package com.ss.start;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;

/**
 * Test helpers: installs launcher apps, writes the app's files and loads the app lists.
 */
class TestApps {

	static StartApplication app() {
		return (StartApplication) RuntimeEnvironment.getApplication();
	}

	/**
	 * Registers pkg with one activity, pkg.Main, labeled with label and matched by a MAIN and
	 * LAUNCHER filter.
	 */
	static void install(String pkg, String label) throws Exception {
		PackageInfo pi = new PackageInfo();
		pi.packageName = pkg;
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pkg;
		shadowOf(app().getPackageManager()).installPackage(pi);
		ActivityInfo ai = shadowOf(app().getPackageManager()).addActivityIfNotPresent(new ComponentName(pkg, pkg + ".Main"));
		ai.nonLocalizedLabel = label;
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app().getPackageManager()).addIntentFilterForActivity(new ComponentName(pkg, pkg + ".Main"), filter);
	}

	/**
	 * The key of pkg.Main, in the form that the runs and hidePermanentButtonFor data use.
	 */
	static String key(String pkg) {
		return U.getApplicationKey(pkg, pkg + ".Main");
	}

	/**
	 * A JSON object naming pkg and pkg.Main, as stored in stars and in folder children.
	 */
	static String app(String pkg) {
		return "{\"pname\":\"" + pkg + "\",\"cname\":\"" + pkg + ".Main\"}";
	}

	static void write(String name, String text) throws Exception {
		FileOutputStream out = app().openFileOutput(name, Context.MODE_PRIVATE);
		out.write(text.getBytes());
		out.close();
	}

	/**
	 * Returns the file as U.loadArray parses it, turned back into a string.
	 */
	static String read(String name) throws Exception {
		return U.loadArray(app(), name, true).toString();
	}

	/**
	 * Loads the files again, as at the application's start, then every launcher activity.
	 */
	static void load() throws Exception {
		app().onCreate();
		// The callback is registered before loading starts so the first app-changed call cannot be
		// missed. The wait is capped at ten seconds.
		final CountDownLatch done = new CountDownLatch(1);
		Runnable callback = new Runnable() {
			@Override
			public void run() {
				done.countDown();
			}
		};
		app().registerCallbackOnAppChanged(callback);
		app().startLoadingAllApps();
		done.await(10, TimeUnit.SECONDS);
		app().unregisterCallbackOnAppChanged(callback);
		// Runs whatever the loading posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
