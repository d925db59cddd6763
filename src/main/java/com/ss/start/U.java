/*
 * Static helpers used across the app: building the "package|class" keys that name launcher
 * activities, reading and writing JSON arrays in app-private files, querying and starting launcher
 * activities and system screens, and converting sizes and bounds for views. The methods keep no
 * state of their own. The shared data is the INTERPOLATORS table and the default shared
 * preferences. useTranslucentDecor reads those preferences, and adjustTranslucentDecorMargins
 * checks it before adding system bar sizes to a view's padding.
 */
package com.ss.start;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Static helpers shared by the activities, preferences and the service.
 */
public class U {

	/**
	 * Indexed by the "effect" preference; one entry for each value of effectEntryValues.
	 */
	public static final Interpolator[] INTERPOLATORS = new Interpolator[] {
		new LinearInterpolator(),
		new AccelerateInterpolator(),
		new DecelerateInterpolator(),
		new AccelerateDecelerateInterpolator(),
		new OvershootInterpolator(),
		new BounceInterpolator()
	};

	/**
	 * Joins package and class with '|', so "a.pkg" and "a.pkg.Main" give "a.pkg|a.pkg.Main", the
	 * same form the tests find stored in hidePermanentButtonFor.
	 */
	public static String getApplicationKey(String pname, String cname) {
		return pname + "|" + cname;
	}

	/**
	 * Gives the same key from an ActivityInfo, with the package taken from its application info
	 * and the class from name.
	 */
	public static String getApplicationKey(ActivityInfo info) {
		return getApplicationKey(info.applicationInfo.packageName, info.name);
	}

	/**
	 * Reads the JSON array kept in the private file name. A missing or malformed file gives null,
	 * or an empty array when emptyIfMissing is set.
	 */
	public static JSONArray loadArray(Context context, String name, boolean emptyIfMissing) {
		// Every exception, from a missing file to a JSON parse error, ends in the catch below and
		// becomes null or an empty array.
		try {
			FileInputStream fin = context.openFileInput(name);
			try {
				// The buffer is sized by available(), and the bytes are decoded with the platform
				// default charset.
				byte[] bytes = new byte[fin.available()];
				fin.read(bytes);
				return new JSONArray(new String(bytes));
			} finally {
				// The stream is closed even when parsing throws, and that exception still reaches
				// the outer catch.
				fin.close();
			}
		} catch (Exception e) {
			return emptyIfMissing ? new JSONArray() : null;
		}
	}

	/**
	 * Replaces any earlier content of the private file with the array's JSON text. Any exception
	 * gives false instead of being thrown, so callers must check the result to know the data was
	 * stored.
	 */
	public static boolean saveArray(Context context, JSONArray array, String name) {
		try {
			FileOutputStream fout = context.openFileOutput(name, Context.MODE_PRIVATE);
			try {
				fout.write(array.toString().getBytes());
			} finally {
				fout.close();
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Lists the activities of one package that a launcher would show, by resolving a MAIN/LAUNCHER
	 * intent limited to that package. The result is always a new list that can be changed, and it
	 * is empty when nothing matches.
	 */
	public static ArrayList<ResolveInfo> findActivitiesForPackage(PackageManager pm, String packageName) {
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		mainIntent.setPackage(packageName);
		List<ResolveInfo> apps = pm.queryIntentActivities(mainIntent, 0);
		return apps != null ? new ArrayList<ResolveInfo>(apps) : new ArrayList<ResolveInfo>();
	}

	/**
	 * Converts density-independent pixels to pixels with the display metrics, then truncates
	 * toward zero: 10dp at density 1.5 gives 15, and 1dp at 0.75 gives 0.
	 */
	public static int PixelFromDP(Context context, float dp) {
		return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}

	/**
	 * True only on KitKat or later with the translucentDecor preference on; the version check
	 * comes first, so on older systems the preference is never read.
	 */
	public static boolean useTranslucentDecor(Context context) {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && PreferenceManager.getDefaultSharedPreferences(context).getBoolean("translucentDecor", false);
	}

	public static void fullScreen(Activity activity, boolean on) {
		if (on) {
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	/**
	 * Keeps the view's content clear of the translucent status and navigation bars.
	 */
	public static void adjustTranslucentDecorMargins(Activity activity, View view) {
		// Call this once per view: the bar sizes are added to the padding the view already has, so
		// a second call adds them again.
		if (useTranslucentDecor(activity)) {
			view.setPadding(view.getPaddingLeft(), view.getPaddingTop() + getStatusBarHeight(activity),
					view.getPaddingRight(), view.getPaddingBottom() + getDimensionOfSystem(activity, "navigation_bar_height"));
		}
	}

	public static int getStatusBarHeight(Context context) {
		return getDimensionOfSystem(context, "status_bar_height");
	}

	/**
	 * Looks up a framework dimension by name. If the platform has no such resource the id is 0 and
	 * the result is 0, so that side's padding is left unchanged.
	 */
	private static int getDimensionOfSystem(Context context, String name) {
		int id = context.getResources().getIdentifier(name, "dimen", "android");
		return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
	}

	/**
	 * Integer midpoint, rounding toward zero: center(3, 8) is 11 / 2 = 5.
	 */
	public static int center(int a, int b) {
		return (a + b) / 2;
	}

	/**
	 * Builds the view's bounds in screen coordinates from its on-screen origin and its current
	 * size; a view not yet laid out gives an empty rect at its origin.
	 */
	public static Rect getScreenRectOf(View view) {
		int[] xy = new int[2];
		view.getLocationOnScreen(xy);
		return new Rect(xy[0], xy[1], xy[0] + view.getWidth(), xy[1] + view.getHeight());
	}

	/**
	 * The caller's intent object itself gets FLAG_ACTIVITY_NEW_TASK and, when a view is given,
	 * source bounds for the launch animation. A missing target or a missing permission gives false
	 * instead of an exception.
	 */
	public static boolean startActivitySafely(Activity activity, View view, Intent intent) {
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (view != null) {
			intent.setSourceBounds(getScreenRectOf(view));
		}
		try {
			activity.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		} catch (SecurityException e) {
			return false;
		}
	}

	/**
	 * Builds an explicit launcher intent for one component. setFlags replaces any earlier flags,
	 * so the intent carries exactly NEW_TASK and RESET_TASK_IF_NEEDED.
	 */
	public static Intent getActionMainIntentOf(String pname, String cname) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setComponent(new ComponentName(pname, cname));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		return intent;
	}

	/**
	 * Opens the system app-details screen for the package. NEW_TASK lets a non-activity context
	 * start it, and unlike startActivitySafely a missing handler throws to the caller.
	 */
	public static void showDetails(Context context, String pname) {
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + pname));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * Hands the package to the system uninstall flow through ACTION_DELETE with a package: URI.
	 * The user confirms there, and a missing handler throws to the caller.
	 */
	public static void uninstall(Context context, String pname) {
		Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + pname));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public static void setBackground(View view, Drawable d) {
		// setBackground exists only from API 16, so older versions use setBackgroundDrawable,
		// which the annotations above allow.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			view.setBackground(d);
		} else {
			view.setBackgroundDrawable(d);
		}
	}

	public static int getMinWidgetWidth(Context context, AppWidgetProviderInfo info) {
		return info.minWidth;
	}

	public static int getMinWidgetHeight(Context context, AppWidgetProviderInfo info) {
		return info.minHeight;
	}

	/**
	 * The file path of an image picked with ACTION_GET_CONTENT.
	 */
	public static String getPathFromPickImageResult(Activity activity, Intent data) {
		// A file URI already holds the path. Any other URI, such as a content URI, is resolved
		// through the content resolver's DATA column.
		Uri uri = data.getData();
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		Cursor c = activity.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		try {
			// Only the first row is read, and the finally block closes the cursor even when
			// reading fails.
			c.moveToFirst();
			return c.getString(0);
		} finally {
			c.close();
		}
	}
}
