/*
 * Long-running service with three jobs. Each start command asks StartApplication to prepare the
 * menu's view tree. A screen-on receiver launches the intent URI stored under screenOnActivity.
 * When the permanentButton preference is on, the service adds a floating button to the window
 * manager that opens StartActivity. Preference changes rebuild that button, and while it exists a
 * self-reposting runnable polls the top task every second to hide or show it. onCreate registers
 * the listener and the receiver, and onDestroy undoes both and removes the button.
 */
package com.ss.start;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import org.json.JSONArray;

/**
 * Keeps the next start menu tree ready, starts the screen-on activity and shows the permanent
 * button.
 */
public class ReadyService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener {
	private SharedPreferences prefs;
	private ImageView permanentButton;
	/**
	 * Created with the service instance on the main thread, so the polling runnable and all button
	 * changes run there.
	 */
	private Handler handler = new Handler();

	private BroadcastReceiver screenOnReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// An empty preference means the screen turning on launches nothing.
			String uri = prefs.getString("screenOnActivity", "");
			if (uri.length() > 0) {
				try {
					Intent activity = Intent.parseUri(uri, 0);
					// A service has no task of its own, so the activity needs a new one.
					activity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(activity);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * Once a second, hides the button while an app listed in hidePermanentButtonFor is on top.
	 */
	private Runnable checkTopActivity = new Runnable() {
		@SuppressWarnings("deprecation")
		@Override
		public void run() {
			// Stops the loop once the button is gone; removePermanentButton also cancels pending
			// posts.
			if (permanentButton == null) return;
			boolean hide = false;
			try {
				// Any failure in this block, such as an empty task list or unparsable JSON, leaves
				// hide false and the button visible.
				ComponentName top = ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).getRunningTasks(1).get(0).topActivity;
				String key = U.getApplicationKey(top.getPackageName(), top.getClassName());
				JSONArray array = new JSONArray(prefs.getString("hidePermanentButtonFor", "[]"));
				for (int i = 0; i < array.length(); i++) {
					// Compared against keys built by U.getApplicationKey; a single match is enough
					// to hide the button.
					hide |= key.equals(array.getString(i));
				}
			} catch (Exception e) {}
			permanentButton.setVisibility(hide ? View.GONE : View.VISIBLE);
			// Reposts itself, so the poll continues until removeCallbacks cancels it.
			handler.postDelayed(this, 1000);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.registerOnSharedPreferenceChangeListener(this);
		registerReceiver(screenOnReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
		updatePermanentButton();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		((StartApplication) getApplication()).prepareRoot();
		// START_STICKY has the system recreate the service after it is killed.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		prefs.unregisterOnSharedPreferenceChangeListener(this);
		unregisterReceiver(screenOnReceiver);
		removePermanentButton();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Every key beginning with permanentButton, and the position keys x and y, rebuild the
		// button; other keys are ignored.
		if (key != null && (key.startsWith("permanentButton") || key.equals("x") || key.equals("y"))) {
			updatePermanentButton();
		}
	}

	private void removePermanentButton() {
		// Cancels the poll before the view is removed, so checkTopActivity never runs against a
		// removed button.
		handler.removeCallbacks(checkTopActivity);
		if (permanentButton != null) {
			((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(permanentButton);
			permanentButton = null;
		}
	}

	@SuppressWarnings("deprecation")
	private void updatePermanentButton() {
		// Always starts from no button, so repeated calls never stack two overlays.
		removePermanentButton();
		if (!prefs.getBoolean("permanentButton", false)) return;

		permanentButton = new ImageView(this);
		int padding = (int) getResources().getDimension(R.dimen.permanentBtnPadding);
		permanentButton.setPadding(padding, padding, padding, padding);
		permanentButton.setImageDrawable(getPermanentButtonIcon());
		permanentButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), StartActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setSourceBounds(U.getScreenRectOf(v));
				startActivity(intent);
			}
		});
		int size = (int) getResources().getDimension(R.dimen.permanentBtnSize);
		// Overlay windows use TYPE_APPLICATION_OVERLAY from Android O on and TYPE_PHONE before;
		// FLAG_NOT_FOCUSABLE leaves key input with the app underneath.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(size, size,
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
		params.gravity = Gravity.TOP | Gravity.LEFT;
		// The stored x and y pass through U.PixelFromDP and become offsets from the top-left
		// corner, set by the gravity above.
		params.x = U.PixelFromDP(this, prefs.getInt("x", 0));
		params.y = U.PixelFromDP(this, prefs.getInt("y", 0));
		((WindowManager) getSystemService(WINDOW_SERVICE)).addView(permanentButton, params);
		// Starts the polling loop for the new button at once, not after a delay.
		handler.post(checkTopActivity);
	}

	/**
	 * "" is the app icon, "pkg://PACK/NAME" the drawable NAME of package PACK, anything else the
	 * path of an image file.
	 */
	@SuppressWarnings("deprecation")
	private Drawable getPermanentButtonIcon() {
		String icon = prefs.getString("permanentButtonIcon", "");
		try {
			if (icon.startsWith("pkg://")) {
				String[] names = icon.substring(6).split("/", 2);
				Resources res = getPackageManager().getResourcesForApplication(names[0]);
				return res.getDrawable(res.getIdentifier(names[1], "drawable", names[0]));
			} else if (icon.length() > 0) {
				Drawable d = Drawable.createFromPath(icon);
				// createFromPath returns null for an unreadable file, which falls through to the
				// app icon.
				if (d != null) return d;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return getResources().getDrawable(R.drawable.ic_launcher);
	}
}
