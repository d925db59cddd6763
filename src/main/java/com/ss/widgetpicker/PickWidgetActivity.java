/*
 * Widget picker screen. onCreate records the widget id from the launching intent, presets a
 * cancelled result carrying it, and fills a list with the installed providers. A tap either binds
 * the provider at once or starts the system bind request, whose answer returns through
 * onActivityResult. Both paths end in returnWidget, which sends the same id back with the final
 * result code and finishes.
 */
package com.ss.widgetpicker;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ss.start.R;

import java.util.List;

/**
 * Lists the installed widget providers and binds the picked one to the widget id it was given in
 * EXTRA_APPWIDGET_ID. Returns RESULT_OK with that id; back returns RESULT_CANCELED with it.
 */
public class PickWidgetActivity extends Activity {
	/**
	 * Holds the id handed in by the caller, or -1 when none came. Every result this screen sets
	 * carries it back, so the caller can use or free it.
	 */
	private int widgetId;
	private List<AppWidgetProviderInfo> providers;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.l_wp_layout_pick_widget);
		setTitle(R.string.l_wp_pick_widget);
		widgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
		// Preset before any other step, so any exit that never reaches returnWidget still reports
		// the id.
		setResult(RESULT_CANCELED, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
		providers = AppWidgetManager.getInstance(this).getInstalledProviders();

		ListView list = (ListView) findViewById(R.id.listView);
		list.setAdapter(new ArrayAdapter<AppWidgetProviderInfo>(this, 0, providers) {
			@Override
			public View getView(int position, View view, ViewGroup parent) {
				// Rows are reused when possible; each call refills the icon and label for its
				// position.
				if (view == null) view = View.inflate(getContext(), R.layout.l_wp_item_widget_preview, null);
				AppWidgetProviderInfo info = getItem(position);
				((ImageView) view.findViewById(R.id.icon)).setImageDrawable(info.loadIcon(getContext(), 0));
				((TextView) view.findViewById(R.id.text)).setText(info.loadLabel(getPackageManager()));
				return view;
			}
		});
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes providers directly because the adapter wraps that same
				// list.
				AppWidgetProviderInfo info = providers.get(position);
				if (AppWidgetManager.getInstance(PickWidgetActivity.this).bindAppWidgetIdIfAllowed(widgetId, info.provider)) {
					returnWidget(RESULT_OK);
				} else {
					// The user is asked to allow the binding; the answer becomes this result.
					Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_BIND);
					intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
					intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, info.provider);
					// The string resource id serves as the request code, and onActivityResult
					// matches on it.
					startActivityForResult(intent, R.string.l_wp_pick_widget);
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results for other request codes are ignored and leave the preset result in place.
		if (requestCode == R.string.l_wp_pick_widget) {
			returnWidget(resultCode);
		}
	}

	private void returnWidget(int resultCode) {
		Intent data = new Intent();
		data.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		setResult(resultCode, data);
		finish();
	}
}
