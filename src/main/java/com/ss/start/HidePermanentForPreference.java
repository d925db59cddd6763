/*
 * Shows installed activities sorted by label, each with a check box; tapping a row toggles it in a
 * selection, and confirming the dialog persists the selection as a JSON array of strings from
 * U.getApplicationKey. onCreateDialogView builds the list view and its adapter once.
 * onBindDialogView then refills the shared list from the application, sorts it and rebuilds the
 * selection from the persisted string, so the adapter must already exist when binding runs. The
 * click listener and the adapter both read the same selection, which decides each row's check
 * state.
 */
package com.ss.start;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;

public class HidePermanentForPreference extends DialogPreference {
	/**
	 * Activities shown in the dialog, in label order; the adapter wraps this very list object, so
	 * it is cleared and refilled in place rather than replaced.
	 */
	private ArrayList<ActivityInfo> list;
    /**
     * Checked activities in the order they were toggled on or restored, which is also the order of
     * the strings written on confirm.
     */
    private LinkedList<ActivityInfo> selection;
    private ArrayAdapter<ActivityInfo> adapter;

    public HidePermanentForPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        list = new ArrayList<ActivityInfo>();
        selection = new LinkedList<ActivityInfo>();
    }

    public HidePermanentForPreference(Context context, AttributeSet attrs,  int defStyle) {
        super(context, attrs, defStyle);
        list = new ArrayList<ActivityInfo>();
        selection = new LinkedList<ActivityInfo>();
    }

    @Override
    protected void onClick() {
        // Package names ending in ".ad" get the msg25 toast instead of the dialog.
        if ( getContext().getPackageName().endsWith(".ad") ) {
            Toast.makeText(getContext(), R.string.msg25, Toast.LENGTH_LONG).show();
        } else {
            super.onClick();
        }
    }

	@Override
	protected View onCreateDialogView() {
		final ListView view = new ListView(getContext());
		view.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				ActivityInfo activity = adapter.getItem(position);
				// Toggling works because the selection only ever holds objects taken from list, so
				// the same references are found and removed.
				if ( selection.contains(activity) ) {
					selection.remove(activity);
				} else {
					selection.add(activity);
				}
				adapter.notifyDataSetChanged();
			}
		});
		adapter = createAdapter();
		view.setAdapter(adapter);
		return view;
	}

	@Override
	protected void onBindDialogView(View view) {
		list.clear();
		list.addAll(((StartApplication)getContext().getApplicationContext()).getInstalledActivities());

		final Collator collator = Collator.getInstance();
        Collections.sort(list, new Comparator<ActivityInfo>() {
        	@Override
        	public int compare(ActivityInfo a, ActivityInfo b) {
        		PackageManager pm = getContext().getPackageManager();
        		CharSequence l = a.loadLabel(pm);
        		CharSequence r = b.loadLabel(pm);
        		return collator.compare(l.toString(), r.toString());
        	}
        });

        // Each persisted string is matched against the listed activities and the first match is
        // selected; strings with no match are dropped and vanish from storage on the next confirm.
        // For example, ["a","b"] with only "b" matching selects one activity. Malformed JSON
        // leaves the selection empty.
        selection.clear();
        try {
			JSONArray array = new JSONArray(getPersistedString("[]"));
			for ( int i=0 ; i<array.length() ; i++ ) {
				String key = array.getString(i);
				for ( int j=0 ; j<list.size() ; j++ ) {
					ActivityInfo info = list.get(j);
					if ( U.getApplicationKey(info).equals(key) ) {
						selection.add(info);
						break;
					}
				}
			}
		} catch (JSONException e) {
		}

		adapter.notifyDataSetChanged();
		super.onBindDialogView(view);
	}

	/**
	 * Resource id 0 is never inflated by the base adapter because getView supplies its own layout.
	 */
	private ArrayAdapter<ActivityInfo> createAdapter() {
        return new ArrayAdapter<ActivityInfo>(getContext(), 0, list) {

            @Override
            public View getView(final int position, View view, ViewGroup parent) {
            	// Rows are recycled, so only the one-time setup, the grey text color, happens at
            	// inflation, while icon, label and check state are set on every call.
            	if ( view == null ) {
            		view = View.inflate(getContext(), R.layout.item_activity_big, null);
            		((TextView)view.findViewById(R.id.text)).setTextColor(0xff888888);
            	}
            	PackageManager pm = getContext().getPackageManager();
            	final ActivityInfo c = getItem(position);
            	ImageView icon = (ImageView) view.findViewById(R.id.icon);
            	icon.setImageDrawable(c.loadIcon(pm));
            	TextView text = (TextView) view.findViewById(R.id.text);
            	text.setText(c.loadLabel(pm));
            	CheckBox check = (CheckBox)view.findViewById(R.id.check);
            	check.setChecked(selection.contains(c));
            	return view;
            }
        };
	}

	/**
	 * Only a positive close writes; cancelling discards the toggles because the next bind rebuilds
	 * the selection from storage.
	 */
	protected void onDialogClosed(boolean positiveResult) {
		if ( positiveResult ) {
			JSONArray array = new JSONArray();
			for ( ActivityInfo select : selection ) {
				array.put(U.getApplicationKey(select));
			}
			persistString(array.toString());
		}
		super.onDialogClosed(positiveResult);
	}
}
