/*
 * A dialog preference that edits two integers stored as "x" and "y" in the default preferences.
 * onCreateDialogView inflates the dialog and fills both fields from the stored values, or 0 when a
 * value is missing. onDialogClosed writes both back only when the positive button closed the
 * dialog, and then drops the view.
 */
package com.ss.start;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

public class XYMarginPreference extends DialogPreference {
	private View dlgView;
	
	public XYMarginPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public XYMarginPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected View onCreateDialogView() {
		// Kept in a field because onDialogClosed reads the typed text from this view.
		dlgView = View.inflate(getContext(), R.layout.xy_input_dlg, null);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		EditText x = (EditText) dlgView.findViewById(R.id.editX);
		EditText y = (EditText) dlgView.findViewById(R.id.editY);
		x.setText(Integer.toString(prefs.getInt("x", 0)));
		y.setText(Integer.toString(prefs.getInt("y", 0)));
		
		return dlgView;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			EditText x = (EditText) dlgView.findViewById(R.id.editX);
			EditText y = (EditText) dlgView.findViewById(R.id.editY);
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
			// No range is applied, so a field holding "-5" stores -5.
			editor.putInt("x", parseInt(x.getText().toString()));
			editor.putInt("y", parseInt(y.getText().toString()));
			editor.commit();
		}
		// Released after each close; the next opening inflates a new view and reloads the stored
		// values.
		dlgView = null;
		
		super.onDialogClosed(positiveResult);
	}

	/**
	 * Empty text becomes 0, and so does text that is no int, such as a number too large for one.
	 */
	private int parseInt(String s) {
		if (s == null || s.length() == 0) {
			return 0;
		} else {
			try {
				return Integer.parseInt(s);
			} catch (NumberFormatException e) {
				return 0;
			}
		}
	}
}
