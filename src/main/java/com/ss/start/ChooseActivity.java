/*
 * Lists activities sorted by label and lets the user pick one. The boolean extra "createShortcut"
 * chooses the mode. By default it lists ACTION_MAIN activities and returns an explicit MAIN intent
 * for the chosen one. In shortcut mode it lists ACTION_CREATE_SHORTCUT activities, starts the
 * chosen one, and passes that activity's result unchanged to its own caller. Pressing back returns
 * RESULT_CANCELED.
 */
package com.ss.start;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ChooseActivity extends Activity implements AdapterView.OnItemClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.layout_pick_activity);
	list = (ListView)findViewById(R.id.list);

	pm = getPackageManager();

	Intent intent = getIntent();
	// A missing extra yields false, so the default is the ACTION_MAIN listing.
	createShortcut = intent.getBooleanExtra("createShortcut", false);
	
	// No category is added, so the query is not limited to launcher entries as it is in a
	// launcher-only query.
	Intent query = new Intent();
	if (createShortcut)
	    query.setAction(Intent.ACTION_CREATE_SHORTCUT);
	else
	    query.setAction(Intent.ACTION_MAIN);
	infos = getPackageManager().queryIntentActivities(query, 0);

	final Collator collator = Collator.getInstance();
            
	Collections.sort(infos, new Comparator<ResolveInfo>() {
	    public int compare(ResolveInfo o1, ResolveInfo o2) {
		// Labels are loaded on each comparison, so each entry can be loaded several times while
		// sorting.
		return collator.compare(o1.loadLabel(pm).toString(), o2.loadLabel(pm).toString());
	    }
	});
        
	adapter = createAdapter();
	list.setAdapter(adapter);
	list.setDividerHeight(1);
	list.setVerticalFadingEdgeEnabled(true);
	list.setOnItemClickListener(this);
    }

    private ArrayAdapter<ResolveInfo> createAdapter() {
	return new ArrayAdapter<ResolveInfo>(ChooseActivity.this, 0, infos) {
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
		// There is no holder here, so all three child views are looked up on every bind, even for
		// recycled rows.
		View view = convertView;
		if (view == null)
		    view = View.inflate(getApplicationContext(), R.layout.list_item, null);
		ImageView icon = (ImageView)view.findViewById(R.id.icon);
		TextView text1 = (TextView)view.findViewById(R.id.text1);
		TextView text2 = (TextView)view.findViewById(R.id.text2);

		ResolveInfo info = infos.get(position);

		icon.setImageDrawable(info.loadIcon(pm));
		text1.setText(info.loadLabel(pm));
		
		String activity = info.activityInfo.name;
		// This keeps only the simple class name: for "a.b.Foo" the last dot is at index 3, and 3 +
		// 1 gives "Foo". A name without a dot gives -1 + 1 = 0, so the whole name is shown.
		text2.setText(activity.substring(activity.lastIndexOf(".") + 1));
		
		return view;
	    }
	};
    }
    
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	ActivityInfo ai = infos.get(position).activityInfo;
	String pname = ai.applicationInfo.packageName;
	String cname = ai.name;
        
	ComponentName cn = new ComponentName(pname, cname);
	if (createShortcut) {
	    Intent intent = new Intent();
	    intent.setAction(Intent.ACTION_CREATE_SHORTCUT);
	    intent.setComponent(cn);
	    // The string resource id doubles as the request code, and onActivityResult checks for that
	    // same value.
	    startActivityForResult(intent, R.string.titleChooseActivity);
	}
	else {
	    Intent intent = new Intent(Intent.ACTION_MAIN);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.setComponent(cn);
	    // The caller receives this flag inside the returned intent and can use it when it starts
	    // the activity.
	    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	    setResult(RESULT_OK, intent);
	    finish();
	}
    }

    @Override
    public void onBackPressed() {
	setResult(RESULT_CANCELED);
	super.onBackPressed();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	// Only the shortcut request is forwarded. Its result code and data pass straight through to
	// this activity's caller, and then this activity finishes.
	if (requestCode == R.string.titleChooseActivity) {
	    setResult(resultCode, data);
	    finish();
	}
    }

    private PackageManager pm;
    private ListView list;
    private ArrayAdapter<ResolveInfo> adapter;
    private List<ResolveInfo> infos;
    private boolean createShortcut;

}
