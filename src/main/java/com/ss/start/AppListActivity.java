/*
 * Shows every launcher activity (ACTION_MAIN plus CATEGORY_LAUNCHER) as a row with icon and label,
 * sorted by label. Tapping a row returns its package and class names to the caller as the "pname"
 * and "cname" extras with RESULT_OK, then closes. The list field is sorted once in onCreate and
 * then shared by the adapter and the click handler, so a row's position is also its index in that
 * list.
 */
package com.ss.start;

import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AppListActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	pm = getPackageManager();

	Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
	mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
	// Flags of 0 apply no extra match filtering; the returned list becomes the list field that
	// onListItemClick indexes.
	list = pm.queryIntentActivities(mainIntent, 0);
	
	final Collator collator = Collator.getInstance();
            
	// Sorting in place before the adapter is built keeps adapter positions and list indices the
	// same; the collator orders by the current locale's rules rather than raw character codes.
	Collections.sort(list, new Comparator<ResolveInfo>() {
	    public int compare(ResolveInfo o1, ResolveInfo o2) {
		// Labels are looked up on every comparison, so a single entry's label may be fetched many
		// times during the sort.
		String l1 = StartApplication.getLabel(AppListActivity.this, o1.activityInfo);
		String l2 = StartApplication.getLabel(AppListActivity.this, o2.activityInfo);
		return collator.compare(l1, l2);
	    }
	});
	
	setListAdapter(new ArrayAdapter<ResolveInfo>(this, 0, list) {
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		ViewHolder holder;
		// A recycled row already carries its ViewHolder as a tag, so findViewById runs only for
		// newly inflated rows.
		if (convertView == null) {
		    view = View.inflate(getApplicationContext(), R.layout.item_application, null);
		    holder = new ViewHolder();
		    holder.icon = (ImageView)view.findViewById(R.id.icon);
		    holder.text = (TextView)view.findViewById(R.id.text);
		    view.setTag(holder);
		}
		else {
		    view = convertView;
		    holder = (ViewHolder)view.getTag();
		}

		ResolveInfo info = getItem(position);
		ActivityInfo ai = info.activityInfo;

		holder.icon.setImageDrawable(StartApplication.getIcon(AppListActivity.this, ai));
		holder.text.setText(StartApplication.getLabel(AppListActivity.this, ai));
		
		return view;
	    }
	});
    }
	
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
	// The position matches the sorted list because that same list backs the adapter.
	ResolveInfo r = list.get(position);
	ActivityInfo ai = r.activityInfo;
	String pname = ai.applicationInfo.packageName;
	String cname = ai.name;
	Intent data = new Intent();
	data.putExtra("pname", pname);
	data.putExtra("cname", cname);
	// The extras reach the caller only if this activity was started for a result.
	setResult(RESULT_OK, data);
	finish();
    }

    class ViewHolder {
	ImageView icon;
	TextView text;
    }

    private PackageManager pm;
    private List<ResolveInfo> list;
}
