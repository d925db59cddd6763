/*
 * Contract for entries that may be folders with children, exposing package name, label, icon, a
 * new flag, callback release and conversion to a JSONObject.
 */
package com.ss.start;

import android.content.Context;
import android.graphics.drawable.Drawable;

import org.json.JSONException;
import org.json.JSONObject;

public interface Node {
	public String getPackageName();
	public String getLabel();
	public Drawable getIcon(Context context);
	public boolean isFolder();
	public int getChildrenCount();
	public void releaseCallback();
	public boolean isNew();
	public JSONObject toJSONObject() throws JSONException;
}
