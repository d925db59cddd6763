/*
 * A preference screen that adds app shortcuts to the home screen. Five entries each fill an
 * INSTALL_SHORTCUT broadcast with addExtraToShortcutIntent or addExtraToShortcutToFolderIntent and
 * send it at once. "toFolder" instead starts ShortcutToFolderActivity for a result, and
 * onActivityResult turns the returned "folderId" into the same broadcast. The static helpers are
 * also used by the ShortcutTo activities, which return the filled intent as their result instead
 * of broadcasting it. Folder icons come from the package named under the "skin" preference when it
 * has a matching drawable, and otherwise from this app.
 */
package com.ss.start;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class WizardActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.xml.prefs_wizard);
		
		// This entry only opens StartActivity through the preference's own intent and needs no
		// click listener.
		findPreference("launchStart").setIntent(
				new Intent(WizardActivity.this, StartActivity.class));
        findPreference("toStart").setOnPreferenceClickListener(
        		new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The launcher install-shortcut action; the extras added next describe the name,
				// icon and target of the shortcut.
				Intent shortcut = new Intent(
						"com.android.launcher.action.INSTALL_SHORTCUT");
				addExtraToShortcutIntent(
						getApplicationContext(), shortcut);
				sendBroadcast(shortcut);
				return true;
			}
		});
        findPreference("toStars").setOnPreferenceClickListener(
        		new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent shortcut = new Intent(
						"com.android.launcher.action.INSTALL_SHORTCUT");
				addExtraToShortcutToFolderIntent(
						getApplicationContext(), shortcut, 
						getString(R.string.titleStar), 
						FolderActivity.FOLDER_STAR);
				sendBroadcast(shortcut);
				return true;
			}
		});
        findPreference("toHot").setOnPreferenceClickListener(
        		new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent shortcut = new Intent(
						"com.android.launcher.action.INSTALL_SHORTCUT");
				addExtraToShortcutToFolderIntent(
						getApplicationContext(), shortcut, 
						getString(R.string.titleHot), 
						FolderActivity.FOLDER_HOT);
				sendBroadcast(shortcut);
				return true;
			}
		});
        findPreference("toHidden").setOnPreferenceClickListener(
        		new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent shortcut = new Intent(
						"com.android.launcher.action.INSTALL_SHORTCUT");
				addExtraToShortcutToFolderIntent(
						getApplicationContext(), shortcut, 
						getString(R.string.titleHidden), 
						FolderActivity.FOLDER_HIDDEN);
				sendBroadcast(shortcut);
				return true;
			}
		});
        findPreference("toRemained").setOnPreferenceClickListener(
        		new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent shortcut = new Intent(
						"com.android.launcher.action.INSTALL_SHORTCUT");
				addExtraToShortcutToFolderIntent(
						getApplicationContext(), shortcut, 
						getString(R.string.titleRemained), 
						FolderActivity.FOLDER_REMAINED);
				sendBroadcast(shortcut);
				return true;
			}
		});
        findPreference("toFolder").setOnPreferenceClickListener(
        		new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The string resource id is reused as the request code, and onActivityResult
				// checks for the same value.
				startActivityForResult(new Intent(
						getApplicationContext(), ShortcutToFolderActivity.class), 
						R.string.titleShortcutToFolder);
				return true;
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// PermanentButtonIconPreference sees every result first; only when it returns false is the
		// result handled here and passed on to super.
		if (!PermanentButtonIconPreference.onActivityResult(
				this, requestCode, resultCode, data)) {
			if (requestCode == R.string.titleShortcutToFolder && 
					resultCode == RESULT_OK) {
				// ShortcutToFolderActivity is started without ACTION_CREATE_SHORTCUT, so it
				// returns only "folderId"; a missing extra reads as 0 and no shortcut is sent.
				long folderId = data.getLongExtra("folderId", 0);
				if (folderId > 0) {
			        Intent shortcut = new Intent(
			        		"com.android.launcher.action.INSTALL_SHORTCUT");
			        StartApplication application = 
			        		(StartApplication) getApplication();
			        StartApplication.Folder f = application.getFolder(folderId);
					addExtraToShortcutToFolderIntent(
							getApplicationContext(), shortcut, 
							f.title, folderId);
					sendBroadcast(shortcut);
				}
			}	
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	
	public static void addExtraToShortcutToFolderIntent(Context context, 
			Intent shortcut, String title, long folderId) {
		shortcut.putExtra(
        		Intent.EXTRA_SHORTCUT_NAME, title);
        shortcut.putExtra("duplicate", true);
        
        boolean found = false;

    	// An empty skin, the default when none is set, skips the skin lookup and goes straight to
    	// the built-in icon.
    	String skin = PreferenceManager.getDefaultSharedPreferences(context).getString("skin", "");
    	if (skin.length() > 0) {
    		// If the skin package is not installed, NameNotFoundException is swallowed and found
    		// stays false, so the built-in icon below is used.
    		try {
    			// The skin's own context is needed so the icon resource names the skin package
    			// rather than this app.
    			Context remoteContext = context.createPackageContext(skin, 
    					Context.CONTEXT_IGNORE_SECURITY);
	        	Resources res = 
						context.getPackageManager().getResourcesForApplication(skin);
	        	// getIdentifier returns 0 when the skin has no drawable of that name, which also
	        	// leaves found false.
	        	int resId = res.getIdentifier(FolderActivity.getFolderIconStringInSkin(folderId), 
	        			"drawable", skin);
	        	
	        	if (resId > 0) {
	        		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, 
	        				Intent.ShortcutIconResource.fromContext(remoteContext, 
	        						resId));
	        		found = true;
				}
			} catch (PackageManager.NameNotFoundException e) {
			}
    	}
    	// fall back to the built-in icon when the skin has none
    	if (!found) {
    		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, 
            		Intent.ShortcutIconResource.fromContext(context, 
            				FolderActivity.getFolderIconId(folderId)));
		}

        // Tapping the shortcut opens FolderActivity with the folder id under "id".
        Intent intent = new Intent(context, FolderActivity.class);
        intent.putExtra("id", folderId);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent );
	}
	
	/**
	 * Used by the "toStart" entry and by ShortcutToStartActivity; it adds the same three extras
	 * but targets StartActivity with the app's own name and launcher icon.
	 */
	static void addExtraToShortcutIntent(Context context, Intent shortcut) {
		shortcut.putExtra(
        		Intent.EXTRA_SHORTCUT_NAME, context.getString(R.string.appName));
        shortcut.putExtra("duplicate", true);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, 
        		Intent.ShortcutIconResource.fromContext(context, 
        				R.drawable.ic_launcher));

        Intent intent = new Intent(context, StartActivity.class);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent );
	}
	
    /**
     * Unlike addExtraToShortcutToFolderIntent, this looks up the title itself, uses the skin's
     * single "folder_icon" drawable or ic_folder whatever the folder id, and sends the broadcast
     * itself.
     */
    public static void createShortcutToFolder(Context context, long folderId) {
        StartApplication application = (StartApplication) context.getApplicationContext();
        StartApplication.Folder f = application.getFolder(folderId);
        
        Intent shortcut = new Intent(
        		"com.android.launcher.action.INSTALL_SHORTCUT");
        shortcut.putExtra(
        		Intent.EXTRA_SHORTCUT_NAME, f.title);
        shortcut.putExtra("duplicate", true);
        String skin = PreferenceManager.getDefaultSharedPreferences(context).getString("skin", "");
        if (skin.length() > 0) {
        	try {
        		Context remoteContext = context.createPackageContext(skin, 
        				Context.CONTEXT_IGNORE_SECURITY);
				Resources res = 
						context.getPackageManager().getResourcesForApplication(skin);
	        	shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, 
	        			Intent.ShortcutIconResource.fromContext(remoteContext, 
	        					res.getIdentifier("folder_icon", "drawable", 
	        							skin)));
			} catch (PackageManager.NameNotFoundException | Resources.NotFoundException e) {
				// A missing skin package, or a skin without folder_icon, reaches this fallback.
				shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, 
            		Intent.ShortcutIconResource.fromContext(context, 
            				R.drawable.ic_folder));
			}
        } else {
        	shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, 
            		Intent.ShortcutIconResource.fromContext(context, 
            				R.drawable.ic_folder));
        }

        // Same target as the folder helper: FolderActivity with the id under "id".
        Intent intent = new Intent(context, FolderActivity.class);
        intent.putExtra("id", folderId);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent );
        context.sendBroadcast(shortcut);
    }
}
