/*
 * EditTextPreference whose dialog field is refilled from the persisted string each time the dialog
 * is bound. When nothing is stored, the field is set to an empty string.
 */
package com.ss.start;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.view.View;

public class CloseTextPreference extends EditTextPreference {

    public CloseTextPreference(Context context) {
	super(context);
    }

    public CloseTextPreference(Context context, AttributeSet attrs) {
	super(context, attrs);
    }

    public CloseTextPreference(Context context, AttributeSet attrs, int defStyle) {
	super(context, attrs, defStyle);
    }

    @Override
    protected void onBindDialogView(View view) {
	super.onBindDialogView(view);
	// This runs after the superclass bind, so the stored value replaces whatever text that bind
	// put in the field.
	getEditText().setText(getPersistedString(""));
    }

}
