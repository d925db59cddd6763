/*
 * An IntPreference whose three constructors each call setValues(0, 100, 10) and take the default
 * from the topOverDefault integer resource, so the setting starts the same whichever constructor
 * inflates it.
 */
package com.ss.start;

import android.content.Context;
import android.util.AttributeSet;

public class TopOverPreference extends IntPreference {

	public TopOverPreference(Context context) {
		super(context);
		setValues(0, 100, 10);
		setDefaultValue(context.getResources().getInteger(R.integer.topOverDefault));
	}

	public TopOverPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setValues(0, 100, 10);
		setDefaultValue(context.getResources().getInteger(R.integer.topOverDefault));
	}

	public TopOverPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setValues(0, 100, 10);
		setDefaultValue(context.getResources().getInteger(R.integer.topOverDefault));
	}

}
