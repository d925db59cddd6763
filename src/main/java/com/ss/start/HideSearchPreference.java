/*
 * Check box preference that, once attached, disables itself and shows msg25 as its summary unless
 * the package name is exactly com.ss.start.
 */
package com.ss.start;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;

public class HideSearchPreference extends CheckBoxPreference {
	public HideSearchPreference(Context context) {
		super(context);
	}
	public HideSearchPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public HideSearchPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onAttachedToActivity() {
		super.onAttachedToActivity();

		// An exact match is required, so any other package name disables it.
		if ( !getContext().getPackageName().equals("com.ss.start") ) {
			setEnabled(false);
			setSummary(R.string.msg25);
		}
	}
}
