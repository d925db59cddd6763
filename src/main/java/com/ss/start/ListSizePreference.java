/*
 * IntPreference fixed to 9..20 in 11 seek bar steps, one per integer, with 9 as the default in
 * every constructor.
 */
package com.ss.start;

import android.content.Context;
import android.util.AttributeSet;

public class ListSizePreference extends IntPreference {
	public ListSizePreference(Context context) {
		super(context);
		setValues(9, 20, 11);
		setDefaultValue(9);
	}
	public ListSizePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setValues(9, 20, 11);
		setDefaultValue(9);
	}
	public ListSizePreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setValues(9, 20, 11);
		setDefaultValue(9);
	}
}
