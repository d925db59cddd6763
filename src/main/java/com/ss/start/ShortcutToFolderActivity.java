/*
 * Lets the user pick one of the app's folders from a list and returns it as the activity result.
 * onCreate builds the list from StartApplication.getAllApps, keeping only nodes whose isFolder is
 * true, and presets a cancelled result. A tap returns a full launcher shortcut when the launching
 * intent's action is ACTION_CREATE_SHORTCUT, and otherwise only the folder id under "folderId",
 * which WizardActivity.onActivityResult reads.
 */
package com.ss.start;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class ShortcutToFolderActivity extends ListActivity {
	private ArrayAdapter<StartApplication.Folder> adapter;
	private StartApplication application;
	
	private static class ViewHolder {
		TextView text1;
		TextView text2;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		application = (StartApplication) getApplication();
		initializeAdapter();
		
		// Preset so that leaving with Back, before any tap, reports RESULT_CANCELED with no data.
		setResult(RESULT_CANCELED);
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		StartApplication.Folder f = adapter.getItem(position);
		// The action is null-checked first because WizardActivity starts this screen with a plain
		// component intent that has no action.
		if (getIntent().getAction() != null && getIntent().getAction().equals(
				Intent.ACTION_CREATE_SHORTCUT)) {
			Intent shortcut = new Intent();
			WizardActivity.addExtraToShortcutToFolderIntent(
					getApplicationContext(), shortcut, f.title, f.id);
			setResult(RESULT_OK, shortcut);
		} else {
			Intent data = new Intent();
			data.putExtra("folderId", f.id);
			setResult(RESULT_OK, data);
		}
		finish();
	}
	
	private void initializeAdapter() {
		ArrayList<StartApplication.Folder> list = 
				new ArrayList<StartApplication.Folder>();
		for (Node n : application.getAllApps()) {
			if (n.isFolder()) {
				list.add((StartApplication.Folder) n);
			}
		}
		
		// The layout id 0 is never used, since getView below inflates item_folder itself.
		adapter = new ArrayAdapter<StartApplication.Folder>(
				this, 0, list) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolder h;
				View v;
				
				if (convertView == null) {
					v = View.inflate(getApplicationContext(), R.layout.item_folder, 
							null);
					h = new ViewHolder();
					h.text1 = (TextView) v.findViewById(R.id.text1);
					h.text2 = (TextView) v.findViewById(R.id.text2);
					v.setTag(h);
				} else {
					v = convertView;
					h = (ViewHolder) v.getTag();
				}
				
				StartApplication.Folder f = getItem(position);
				h.text1.setText(f.title);
				// For a folder of 3 apps, the second line is formatted with the first child's
				// label and 2, the count of the others.
				if (f.children.size() == 0) {
					h.text2.setText(R.string.detailsEmptyFolder);
				} else {
					String text = String.format(getString(
							R.string.detailsNotEmptyFolder), 
                            f.children.get(0).getLabel(), 
                            f.children.size() - 1);
					h.text2.setText(text);
				}
				
				return v;
			}
		};
		getListView().setAdapter(adapter);
	}
}
