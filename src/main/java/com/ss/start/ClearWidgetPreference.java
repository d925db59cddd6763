/*
 * When clicked, releases a stored widget id through an AppWidgetHost. It then deletes the
 * widgetId, widgetWidth and widgetHeight keys from the default shared preferences.
 */
package com.ss.start;

import android.appwidget.AppWidgetHost;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

public class ClearWidgetPreference extends Preference {

    public ClearWidgetPreference(Context context) {
	super(context);
    }

    public ClearWidgetPreference(Context context, AttributeSet attrs) {
	super(context, attrs);
    }

    public ClearWidgetPreference(Context context, AttributeSet attrs, int defStyle) {
	super(context, attrs, defStyle);
    }

    @Override
    protected void onClick() {
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
	
	if (prefs.contains("widgetId")) {
	    int oldId = prefs.getInt("widgetId", -1);
	    // The -1 fallback and any stored negative value skip the deletion call.
	    if (oldId >= 0) {
		// A new host object with id 0 is created only to make this deletion.
		AppWidgetHost widgetHost = new AppWidgetHost(getContext().getApplicationContext(), 0);
		widgetHost.deleteAppWidgetId(oldId);
	    }
	}

	// The keys are removed even when no widget id was stored. commit writes them synchronously.
	SharedPreferences.Editor editor = prefs.edit();
	editor.remove("widgetId");
	editor.remove("widgetWidth");
	editor.remove("widgetHeight");
	editor.commit();
    }

}
