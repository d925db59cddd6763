/*
 * Shows the app settings one screen per activity instance. Started without a "tab" extra, it
 * inflates R.xml.prefs and points that screen's "general", "widget" and "close" entries at new
 * launches of this same activity, each carrying its XML resource id as "tab". Each sub-screen then
 * adds its own wiring: the general screen ties icon pack loading to a progress toast and locks the
 * screen meanwhile, and the widget screen listens for preference changes to refresh the widget
 * size entry. Activity results are offered to several preference classes in turn.
 */
package com.ss.start;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.ss.iconpack.IconPackPreference;

/**
 * 설정 Activity
 * {@link PreferencesActivity11}를 보라.
 */
@SuppressWarnings("deprecation")
public class PreferencesActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The extra holds an XML resource id, not a tab index; -1 means it was absent, which
		// selects the root screen.
		int res = getIntent().getIntExtra("tab", -1);
		if(res < 0) res = R.xml.prefs;
		
		addPreferencesFromResource(res);
	
		if (res == R.xml.prefs) {
			{
				// Each root entry opens its sub-screen as a separate launch of this activity
				// rather than a nested screen.
				Intent intent = new Intent(getApplicationContext(), PreferencesActivity.class);
				intent.putExtra("tab", R.xml.prefs_general);
				findPreference("general").setIntent(intent);
			}
			
			{
				Intent intent = new Intent(getApplicationContext(), PreferencesActivity.class);
				intent.putExtra("tab", R.xml.prefs_widget);
				findPreference("widget").setIntent(intent);
			}
			
			{
				Intent intent = new Intent(getApplicationContext(), PreferencesActivity.class);
				intent.putExtra("tab", R.xml.prefs_close);
				findPreference("close").setIntent(intent);
			}

		} else if (res == R.xml.prefs_general) {
			IconPackPreference prefIconPack = (IconPackPreference) findPreference("iconPack");
			prefIconPack.setCallback(new IconPackPreference.Callback() {
				// One toast is made per load in onStartLoading and reused for every progress
				// update, so onLoading and onEndLoading rely on onStartLoading having run first.
				private Toast toast;
				@SuppressLint("ShowToast") @Override
				public void onStartLoading() {
					setEnabled(false);
					toast = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_LONG);
				}
				@Override
				public void onEndLoading() {
					setEnabled(true);
					toast.cancel();
					toast = null;
				}
				@Override
				public void onLoading(int count) {
					toast.setText(getString(R.string.l_ip_format_loading, count));
					toast.show();
				}
				@Override
				public boolean onCheckRestriction() {
					// Returning true tells the preference a restriction applies; this happens only
					// when the package name ends with ".ad", after showing msg25.
					if(getPackageName().endsWith(".ad")) {
						Toast.makeText(getApplicationContext(), R.string.msg25, Toast.LENGTH_LONG).show();
						return true;
					}
					return false;
				}
			});
		} else if (res == R.xml.prefs_widget) {
			// Only the widget screen registers the listener, yet onDestroy unregisters on every
			// screen.
			PreferenceManager.getDefaultSharedPreferences(this)
				.registerOnSharedPreferenceChangeListener(this);
		}
		
		// These entries exist only in some screens' XML, so each lookup is null-checked before
		// removal.
		if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			Preference pref =  findPreference("legacyWidgetPicker");
			if (pref != null) {
				getPreferenceScreen().removePreference(pref);
			}
		}
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			PreferenceCategory cat = (PreferenceCategory) findPreference("categoryUI");
			Preference pref = findPreference("translucentDecor");
			if (pref != null && cat != null) {
				cat.removePreference(pref);
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		PreferenceManager.getDefaultSharedPreferences(this)
			.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The handlers are tried in order and the first that returns true ends the chain, so the
		// order sets which preference claims a shared request code.
		if (PermanentButtonIconPreference.onActivityResult(this, requestCode, resultCode, data)) {

		} else if (NewWidgetPreference.onActivityResult(this, requestCode, resultCode, data)) {
			// Passing false tells the preferences that depend on "widgetId" that they need no
			// longer be disabled, now that a widget was picked.
			findPreference("widgetId").notifyDependencyChange(false);

		} else if (IntentPreference.onActivityResult(this, requestCode, resultCode, data)) {

		} else if (((SecondHomePreference) findPreference("secondHome")).onActivityResult(this, requestCode, resultCode, data)) {

		} else if (((ScreenOnActivityPreference) findPreference("screenOnActivity")).onActivityResult(this, requestCode, resultCode, data)) {

		}
	}


	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// The size entry depends on the chosen widget, so it is refreshed whenever the widget id
		// changes.
		if (key.equals("widgetId")) {
			((WidgetSizePreference) findPreference("widgetSize")).update();
		}
	}


	
	/**
	 * Called by the icon pack callback to lock or unlock the whole current screen during loading.
	 */
	public void setEnabled(boolean enabled) {
		this.getPreferenceScreen().setEnabled(enabled);
	}
}
