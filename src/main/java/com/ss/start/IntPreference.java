/*
 * Integer preference with a seek bar between minValue and maxValue plus a typed-input dialog. Seek
 * progress runs from 0 to step and maps linearly onto the range. Dragging updates the value label
 * live and persists only on release. Tapping the row opens a dialog whose input is clamped, shown
 * on the seek bar and label, and persisted. setValues has to be called before onCreateView, which
 * reads the range and step to set up the seek bar.
 */
package com.ss.start;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Parcelable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Integer preference with a seek bar and a direct input dialog
 */
public class IntPreference extends Preference implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {
	private int defaultValue = 0;
	private TextView minText, maxText, valueText;
	/**
	 * Range defaults to 0..100 split into 10 seek bar steps.
	 */
	private int minValue = 0, maxValue = 100;
	/**
	 * Held as a double so every value mapping below divides in floating point instead of
	 * truncating integer division.
	 */
	private double step = 10;
	private SeekBar valueSeek;
	/**
	 * Input dialog from onClick, kept so onSaveInstanceState can dismiss it.
	 */
	private Dialog dlg;
	
	
	public IntPreference(Context context) {
		super(context);
	}
	
	public IntPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The first attribute named defaultValue is read as an int, giving getPersistedInt a
		// fallback before any setDefaultValue call.
		for (int i = 0; i < attrs.getAttributeCount(); i++) {
			String attr = attrs.getAttributeName(i);
			if (attr.equals("defaultValue")) {
				defaultValue = attrs.getAttributeIntValue(i, 0);
				break;
			}
		}
	}
	
	public IntPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		for (int i = 0; i < attrs.getAttributeCount(); i++) {
			String attr = attrs.getAttributeName(i);
			if (attr.equals("defaultValue")) {
				defaultValue = attrs.getAttributeIntValue(i, 0);
				break;
			}
		}
	}

	/**
	 * Dismisses the open input dialog before the state is saved
	 */
	@Override
	protected Parcelable onSaveInstanceState() {
		if ( dlg != null && dlg.isShowing() ) {
			dlg.dismiss();
			dlg = null;
		}
		return super.onSaveInstanceState();
	}
	
	/**
	 * setup seek bar values
	 * @param minValue - minimal possible value
	 * @param maxValue - maximum possible value
	 * @param step - number of seek bar steps
	 */
	public void setValues(int minValue, int maxValue, int step) {
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.step = step;
	}

	/**
	 * setup default value
	 * @param defaultValue - integer value for default
	 */
	@Override
	public void setDefaultValue(Object defaultValue) {
		// The cast requires an Integer; any other type throws ClassCastException.
		this.defaultValue = (Integer)defaultValue;
		super.setDefaultValue(defaultValue);
	}
	
	@Override
	protected View onCreateView(android.view.ViewGroup parent) {
		ViewGroup view = (ViewGroup) super.onCreateView(parent);
		valueText = (TextView) view.findViewById(R.id.textValue);
		minText = (TextView) view.findViewById(R.id.textMin);
		maxText = (TextView) view.findViewById(R.id.textMax);
		valueSeek = (SeekBar) view.findViewById(R.id.seekValue);
		
		// Falls back to defaultValue when nothing is persisted yet.
		int initialValue = getPersistedInt(defaultValue);
		valueSeek.setMax((int)step);
		// Progress is (value - min) / (max - min) * step, truncated; with 0..100 and 10 steps, 37
		// gives 3.7, so progress 3.
		valueSeek.setProgress((int) (((double)getPersistedInt(initialValue) - minValue) / (maxValue - minValue) * step));
		
		valueText.setText(Integer.toString(getPersistedInt(initialValue)));
		minText.setText(Integer.toString(minValue));
		maxText.setText(Integer.toString(maxValue));
		valueSeek.setOnSeekBarChangeListener(this);

		view.setOnClickListener(this);
		
		return view;
	}
	
	@Override
	public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
		// Inverse mapping: with 0..100 and 10 steps, progress 3 shows 0 + 100 * 3 / 10 = 30.
		valueText.setText(Integer.toString((int) (minValue + (maxValue - minValue) * progress / step)));
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar seek) {
	}
	
	@Override
	public void onStopTrackingTouch(SeekBar seek) {
		// Uses the same mapping as the label, so the stored value equals the one shown when the
		// drag ends.
		persistInt((int)(minValue + valueSeek.getProgress() * (maxValue - minValue) / step));
	}

	@Override
	public void onClick(View v) {
		View layout = View.inflate(getContext(), R.layout.dlg_int_input, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext()).setView(layout);
		builder.setTitle(R.string.titleInputInt);
		
		final EditText editValue = (EditText)layout.findViewById(R.id.editInt);
		// Prefilled with the value currently displayed.
		editValue.setText(valueText.getText());

		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String value = editValue.getText().toString();
				// Empty input, or input that is no int such as a number too large for one, becomes 0
				// and is then clamped, so with a minimum of 9 it stores 9.
				if ( value.length() == 0 ) {
					value = "0";
				}
				int i;
				try {
					i = Integer.parseInt(value);
				} catch (NumberFormatException e) {
					i = 0;
				}
				i = Math.max(minValue, Math.min(i, maxValue));
				// setProgress fires onProgressChanged, which writes the rounded mapped value, so
				// the label is set to the exact value afterwards; typing 37 on 0..100 with 10
				// steps would otherwise show 30.
				valueSeek.setProgress((int) ((i - (double)minValue) / (maxValue - minValue) * step));
				valueText.setText(Integer.toString(i));
				persistInt(i);
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		// Kept in dlg so a state save can dismiss it.
		dlg = builder.create();
		dlg.show();
	}
}
