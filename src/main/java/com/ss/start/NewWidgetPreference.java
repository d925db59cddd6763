/*
 * Button that picks an app widget. A click allocates a widget id from host 0 and launches a
 * picker. The static onActivityResult, which the hosting activity must call, either starts the
 * widget's configuration activity under newWidgetSummary or saves the id. saveWidget replaces any
 * stored widgetId, deleting the old id from the host and clearing the stored size.
 */
package com.ss.start;

import android.app.Activity;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

import com.ss.widgetpicker.PickWidgetActivity;

/**
 * New widget button
 */
public class NewWidgetPreference extends Preference {
	@Override
	protected void onClick() {
		Intent intent;
		Activity activity = (Activity) getContext();
		// The system picker is used below Jelly Bean or when legacyWidgetPicker is set; otherwise
		// the bundled PickWidgetActivity is used.
		if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ||
			PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("legacyWidgetPicker", false) ) {
			intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_PICK);
		} else {
			intent = new Intent(activity, PickWidgetActivity.class);
		}
		AppWidgetHost host = new AppWidgetHost(getContext().getApplicationContext(), 0);
		// A fresh id is allocated on every click and passed to the picker, which returns it in the
		// result.
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, host.allocateAppWidgetId());
		activity.startActivityForResult(intent, R.string.newWidget);
	}
	
	public static boolean onActivityResult(Activity context, int requestCode, int resultCode, Intent data) {
		if ( requestCode == R.string.newWidget && resultCode == Activity.RESULT_OK ) {
			AppWidgetManager widgetManager = AppWidgetManager.getInstance(context.getApplicationContext());
			int widgetId = data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
			// Nothing is saved unless the manager resolves the returned id to provider info.
			AppWidgetProviderInfo widget = widgetManager.getAppWidgetInfo(widgetId);
			if ( widget != null ) {
				// Providers with a configure activity are configured first, and their result
				// returns under newWidgetSummary before the id is saved.
				if ( widget.configure != null ) {
					Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
					intent.setComponent(widget.configure);
					intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
					context.startActivityForResult(intent, R.string.newWidgetSummary);
				} else {
					saveWidget(context, widgetId);
				}
			}
			
		} else if ( requestCode == R.string.newWidgetSummary && resultCode == Activity.RESULT_OK ) {
			AppWidgetManager widgetManager = AppWidgetManager.getInstance(context.getApplicationContext());
			int widgetId = data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
			AppWidgetProviderInfo widget = widgetManager.getAppWidgetInfo(widgetId);
			if ( widget != null ) {
				saveWidget(context, widgetId);
			}
		} else if ( (requestCode == R.string.newWidget || requestCode == R.string.newWidgetSummary) && data != null ) {
			// A cancelled pick or configuration frees the widget id that onClick allocated.
			new AppWidgetHost(context.getApplicationContext(), 0).deleteAppWidgetId(
					data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		}
		// True only for newWidget, although newWidgetSummary results are also handled above.
		return requestCode == R.string.newWidget;
	}
	
	/** save widget to preferences */
	private static void saveWidget(Context context, int widgetId) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// delete previous widget
		if ( prefs.contains("widgetId") ) {
			int oldWidgetId = prefs.getInt("widgetId", -1);
    		// Negative stored ids are skipped, so only real ids are deleted.
    		if ( oldWidgetId >= 0 ) {
    			AppWidgetHost host = new AppWidgetHost(context.getApplicationContext(), 0);
    			host.deleteAppWidgetId(oldWidgetId);
    		}
		}
		SharedPreferences.Editor	editor = prefs.edit();
		editor.putInt("widgetId", widgetId);
		// Size keys are removed so the new widget does not inherit the previous widget's
		// dimensions.
		editor.remove("widgetWidth");
		editor.remove("widgetHeight");
		editor.commit();
	}
	
	public NewWidgetPreference(Context context) {
		super(context);
	}
	
	public NewWidgetPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public NewWidgetPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
