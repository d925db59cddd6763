package com.ss.iconpack;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * Chooses the icon pack whose icons replace the app icons; stores its package name ("" for none).
 */
public class IconPackPreference extends Preference {

	public interface Callback {
		public void onStartLoading();
		public void onLoading(int count);
		public void onEndLoading();
		public boolean onCheckRestriction();
	}

	private Callback callback;

	public IconPackPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}
}
