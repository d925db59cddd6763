/*
 * Lets the user choose a launcher activity, or a "None" entry, and stores the choice under this
 * preference's key as an intent URI. A click opens the system activity picker. The hosting
 * activity must pass its results to onActivityResult, which matches the request code and then
 * writes or removes the key in the default shared preferences.
 */
package com.ss.start;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.Intent.ShortcutIconResource;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

import java.util.ArrayList;

public class ScreenOnActivityPreference extends DialogPreference {
	public ScreenOnActivityPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ScreenOnActivityPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
    protected void onClick() {
		// The cast needs the preference to be shown inside an Activity, because only an Activity
		// can start the picker for a result.
		final Activity activity = (Activity) getContext();

		Bundle extras = new Bundle();
		
		// One name and one icon together make a single extra "None" row in the picker.
		final ArrayList<String> shortcutNames = new ArrayList<String>();
		shortcutNames.add(activity.getString(R.string.none));

		extras.putStringArrayList(Intent.EXTRA_SHORTCUT_NAME, shortcutNames);

		final ArrayList<ShortcutIconResource> icons = new ArrayList<ShortcutIconResource>();
		ShortcutIconResource icon = ShortcutIconResource.fromContext(activity, R.drawable.ic_cancel);
		icons.add(icon);

		extras.putParcelableArrayList(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icons);

		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);

		Intent pickIntent = new Intent(Intent.ACTION_PICK_ACTIVITY);
		pickIntent.putExtra(Intent.EXTRA_INTENT, intent);
		pickIntent.putExtra(Intent.EXTRA_TITLE, getTitle());
		pickIntent.putExtras(extras);

		// A string resource id serves as the request code, so onActivityResult can tell this
		// picker's result apart.
		activity.startActivityForResult(pickIntent, R.string.screenOnActivity);
    }
	
	/**
	 * Returns true for this request code even when the user cancels; on cancel the stored value
	 * stays unchanged.
	 */
	public boolean onActivityResult(Activity context, int requestCode, int resultCode, Intent data) {
		boolean handled = false;
		
		if(requestCode == R.string.screenOnActivity) {
			if(resultCode == Activity.RESULT_OK) {
				SharedPreferences.Editor ed = 
					PreferenceManager.getDefaultSharedPreferences(context).edit();
				
				String action = data.getAction();
				// The URI string stores the whole chosen intent, including its component, so it
				// can be parsed back into an Intent later.
				if(action.equals(Intent.ACTION_MAIN))
					ed.putString(getKey(), data.toUri(0));
				else
					ed.remove(getKey());	// if 'None' is selected
				
				ed.commit();
			}
			handled = true;
		}
		return handled;
	}
	
}
