/*
 * IntPreference whose three constructors share the same setup. Each calls setValues(0, 800, 8) and
 * takes its default value from the durationDefault integer resource.
 */
package com.ss.start;

import android.content.Context;
import android.util.AttributeSet;

public class DurationPreference extends IntPreference {

    public DurationPreference(Context context) {
	super(context);
	// All three constructors repeat these two calls in this order.
	setValues(0, 800, 8);
	setDefaultValue(context.getResources().getInteger(R.integer.durationDefault));
    }

    public DurationPreference(Context context, AttributeSet attrs) {
	super(context, attrs);
	setValues(0, 800, 8);
	setDefaultValue(context.getResources().getInteger(R.integer.durationDefault));
    }

    public DurationPreference(Context context, AttributeSet attrs, int defStyle) {
	super(context, attrs, defStyle);
	setValues(0, 800, 8);
	setDefaultValue(context.getResources().getInteger(R.integer.durationDefault));
    }

}
