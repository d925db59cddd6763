/*
 * Preference that asks for confirmation before calling clearRuns on the StartApplication instance.
 * While the dialog is open, the hosting activity's orientation is locked to its current one. The
 * dismiss listener unlocks it.
 */
package com.ss.start;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.preference.Preference;
import android.util.AttributeSet;

public class ClearHotPreference extends Preference {

    public ClearHotPreference(Context context) {
	super(context);
    }

    public ClearHotPreference(Context context, AttributeSet attrs) {
	super(context, attrs);
    }

    public ClearHotPreference(Context context, AttributeSet attrs, int defStyle) {
	super(context, attrs, defStyle);
    }

    @Override
    protected void onClick() {
	AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
	.setMessage(R.string.msg03);
	builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int which) {
		((StartApplication)getContext().getApplicationContext()).clearRuns();
	    }
	});
	builder.setNegativeButton(R.string.cancel, null);
	// This requires the preference's context to be an Activity; any other context makes this cast
	// throw ClassCastException.
	final Activity activity = (Activity)getContext();
	AlertDialog dlg = builder.create();
	// Dismissal happens for OK, Cancel and back alike, so the orientation is unlocked on every
	// path.
	dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
	    @Override
	    public void onDismiss(DialogInterface dialog) {
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	    }
	});
	dlg.show();
	// Lock the current orientation while the dialog is shown
	switch (activity.getResources().getConfiguration().orientation) {
	case Configuration.ORIENTATION_LANDSCAPE:
	    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	    break;
	// Every orientation other than landscape, including undefined ones, is locked as portrait.
	default:
	    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    break;
	}
    }

}
