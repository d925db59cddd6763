/*
 * Integer preference for the number of folder grid rows; each constructor calls setValues(1, 8, 7)
 * and takes its default from the same resource FolderActivity falls back to for its row count.
 */
package com.ss.start;

import android.content.Context;
import android.util.AttributeSet;

public class FolderRowPreference extends IntPreference {

	public FolderRowPreference(Context context) {
		super(context);
		setValues(1, 8, 7);
		setDefaultValue(context.getResources().getInteger(R.integer.folderRowDefault));
	}
	public FolderRowPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setValues(1, 8, 7);
		setDefaultValue(context.getResources().getInteger(R.integer.folderRowDefault));
	}
	public FolderRowPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setValues(1, 8, 7);
		setDefaultValue(context.getResources().getInteger(R.integer.folderRowDefault));
	}

}
