/*
 * Integer preference for the number of folder grid columns; each constructor calls setValues(3, 8,
 * 5) and takes its default from the same resource FolderActivity falls back to for its column
 * count.
 */
package com.ss.start;

import android.content.Context;
import android.util.AttributeSet;

public class FolderColumnPreference extends IntPreference {

	public FolderColumnPreference(Context context) {
		super(context);
		setValues(3, 8, 5);
		setDefaultValue(context.getResources().getInteger(R.integer.folderColumnDefault));
	}
	public FolderColumnPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setValues(3, 8, 5);
		setDefaultValue(context.getResources().getInteger(R.integer.folderColumnDefault));
	}
	public FolderColumnPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setValues(3, 8, 5);
		setDefaultValue(context.getResources().getInteger(R.integer.folderColumnDefault));
	}

}
