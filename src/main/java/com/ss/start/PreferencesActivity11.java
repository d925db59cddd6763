/*
 * Shows the same three settings groups as action bar tabs inside one activity. onCreate adds three
 * preference fragments to R.id.frame in one transaction, all hidden, and each tab's listener shows
 * its fragment when selected and hides it when left. The first tab is picked from the saved index
 * or from the "tab" extra, which holds an XML resource id that is mapped to an index. The three
 * fragment fields are shared by the tab listeners, onActivityResult, onSharedPreferenceChanged and
 * setEnabled, so all of these need onCreate to have run.
 */
package com.ss.start;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.ss.iconpack.IconPackPreference;

/**
 * 탭으로 구성된 설정 Activity
 * {@link PreferencesActivity}를 보라.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class PreferencesActivity11 extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Set once in onCreate; because they are anonymous subclasses, the activity holds the only
	 * references used to reach their preferences.
	 */
	private PreferenceFragment fragGeneral, fragWidget, fragClose;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The anonymous fragments cannot be rebuilt from a saved state; they are added anew below.
		super.onCreate(null);
    	setContentView(R.layout.preferences);
		{
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			
			// Mirrors the general sub-screen of PreferencesActivity: inflate the XML, attach the
			// icon pack callback, then drop entries the running platform lacks.
			fragGeneral = new PreferenceFragment() {
				@Override
				public void onCreate(Bundle savedInstanceState) {
					super.onCreate(savedInstanceState);
					addPreferencesFromResource(R.xml.prefs_general);
					IconPackPreference prefIconPack = (IconPackPreference) findPreference("iconPack");
					prefIconPack.setCallback(new IconPackPreference.Callback() {
						// Created in onStartLoading and reused by onLoading, so progress updates
						// assume a load has started.
						private Toast toast;
						@SuppressLint("ShowToast") @Override
						public void onStartLoading() {
							// Input is disabled for the whole load and re-enabled in onEndLoading.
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
							// A true result means a restriction applies; this happens only for a
							// package name ending in ".ad", after msg25 is shown.
							if(getPackageName().endsWith(".ad")) {
								Toast.makeText(getApplicationContext(), R.string.msg25, Toast.LENGTH_LONG).show();
								return true;
							}
							return false;
						}
					});
					// Removed from its category only when both the entry and the category are
					// found.
					if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
						PreferenceCategory cat = (PreferenceCategory) findPreference("categoryUI");
						Preference pref = findPreference("translucentDecor");
						if (pref != null && cat != null) {
							cat.removePreference(pref);
						}
					}
				}
				
			};
			// All three fragments share one frame; each is hidden straight after being added so
			// that only the selected tab's fragment is visible.
			ft.add(R.id.frame, fragGeneral);
			ft.hide(fragGeneral);
			
			fragWidget = new PreferenceFragment() {
				@Override
				public void onCreate(Bundle savedInstanceState) {
					super.onCreate(savedInstanceState);
					addPreferencesFromResource(R.xml.prefs_widget);
					if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
						Preference pref =  findPreference("legacyWidgetPicker");
						if (pref != null) {
							getPreferenceScreen().removePreference(pref);
						}
					}
				}
			};
			ft.add(R.id.frame, fragWidget);
			ft.hide(fragWidget);
			

			fragClose = new PreferenceFragment() {
				@Override
				public void onCreate(Bundle savedInstanceState) {
					super.onCreate(savedInstanceState);
					addPreferencesFromResource(R.xml.prefs_close);
				}
			};
			ft.add(R.id.frame, fragClose);
			ft.hide(fragClose);
			
			// A single commit adds all three fragments together, before any tab is selected.
			ft.commit();
		}

		ActionBar bar = this.getActionBar();
		
		// Adding the first tab selects it, so the general fragment is shown as soon as the first
		// addTab runs; the selection below may then switch tabs.
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		bar.addTab(bar.newTab().setText(R.string.general).setTabListener(new ActionBar.TabListener() {
			@Override
			public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {}
			@Override
			public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
				ft.show(fragGeneral);
			}
			@Override
			public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
				ft.hide(fragGeneral);
			}
		}));
		bar.addTab(bar.newTab().setText(R.string.widget).setTabListener(new ActionBar.TabListener() {
			@Override
			public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {}
			@Override
			public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
				ft.show(fragWidget);
			}
			@Override
			public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
				ft.hide(fragWidget);
			}
		}));
		bar.addTab(bar.newTab().setText(R.string.closeMenu).setTabListener(new ActionBar.TabListener() {
			@Override
			public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {}
			@Override
			public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
				ft.show(fragClose);
			}
			@Override
			public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
				ft.hide(fragClose);
			}
		}));
		// The tab index is still restored from the bundle even though super.onCreate was given
		// null.
		if(savedInstanceState != null) {
			bar.setSelectedNavigationItem(savedInstanceState.getInt("tab", 0));
		} else {
			// A missing extra yields 0, which falls to the final else branch; for example
			// R.xml.prefs_widget maps to 1, R.xml.prefs_close to 2, and R.xml.prefs_general or
			// R.xml.prefs map to 0.
			int tab = getIntent().getIntExtra("tab", 0);
			if(tab >= 0) {
				if(tab == R.xml.prefs_close) {
					tab = 2;
				} else if(tab == R.xml.prefs_widget) {
					tab = 1;
				} else {
					tab = 0;
				}
			} else tab = 0;
			bar.setSelectedNavigationItem(tab);
		}
		
		// Registered for the whole lifetime of the activity and removed in onDestroy.
		PreferenceManager.getDefaultSharedPreferences(this)
			.registerOnSharedPreferenceChangeListener(this);
	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// This index is what onCreate reads back when the activity is recreated.
		outState.putInt("tab", getActionBar().getSelectedNavigationIndex());
	}



	@Override
	protected void onDestroy() {
		PreferenceManager.getDefaultSharedPreferences(this)
			.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Handlers are tried in order and the first that returns true ends the chain; the last two
		// look up their preference in the general fragment.
		if (PermanentButtonIconPreference.onActivityResult(this, requestCode, resultCode, data)) {

		} else if (NewWidgetPreference.onActivityResult(this, requestCode, resultCode, data)) {
			// The widget id preference lives in the widget fragment, so it is looked up there;
			// false lets its dependants become enabled.
			fragWidget.findPreference("widgetId").notifyDependencyChange(false);

		} else if (IntentPreference.onActivityResult(this, requestCode, resultCode, data)) {

		} else if (((SecondHomePreference) fragGeneral.findPreference("secondHome")).onActivityResult(this, requestCode, resultCode, data)) {

		} else if (((ScreenOnActivityPreference) fragGeneral.findPreference("screenOnActivity")).onActivityResult(this, requestCode, resultCode, data)) {

		}
	}


	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// The size entry depends on the chosen widget and is refreshed in the widget fragment
		// whenever the widget id changes.
		if (key.equals("widgetId")) {
			((WidgetSizePreference) fragWidget.findPreference("widgetSize")).update();
		}
	}

	
	/**
	 * Locks or unlocks all three tabs, not only the visible one, so no settings can be changed
	 * while an icon pack loads.
	 */
	public void setEnabled(boolean enabled) {
		fragGeneral.getPreferenceScreen().setEnabled(enabled);
		fragWidget.getPreferenceScreen().setEnabled(enabled);
		fragClose.getPreferenceScreen().setEnabled(enabled);
	}
}
