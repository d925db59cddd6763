/*
 * Two-step icon picker. onCreate fills a list with the installed icon packs, and tapping one hides
 * that list and shows a grid of the drawables named in the pack's appfilter. pack, packResources
 * and icons are set together in showIcons and read later by the grid adapter and its click
 * handler. The grid therefore works only after showIcons has succeeded.
 */
package com.ss.iconpack;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ss.start.R;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Lists the installed icon packs, then the icons of the chosen one. A pick returns RESULT_OK with
 * the pack's package in "iconPack" and the drawable name in "icon".
 */
@SuppressWarnings("deprecation")
public class PickIconActivity extends Activity {
	private List<ResolveInfo> packs;
	private String pack;
	/**
	 * Resources of the pack shown in the grid; each drawable name is resolved against them.
	 */
	private Resources packResources;
	/**
	 * The grid adapter wraps this same list, so showIcons clears and refills it in place.
	 */
	private ArrayList<String> icons = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.l_ip_layout_pick_icon);
		setTitle(R.string.l_ip_pick_icon);
		final PackageManager pm = getPackageManager();
		packs = IconPackPreference.getIconPacks(this);

		ListView list = (ListView) findViewById(R.id.listView);
		list.setAdapter(new ArrayAdapter<ResolveInfo>(this, 0, packs) {
			@Override
			public View getView(int position, View view, ViewGroup parent) {
				if (view == null) view = View.inflate(getContext(), R.layout.l_ip_item_icon_pack, null);
				ResolveInfo info = getItem(position);
				((ImageView) view.findViewById(R.id.icon)).setImageDrawable(info.loadIcon(pm));
				((TextView) view.findViewById(R.id.text)).setText(info.loadLabel(pm));
				return view;
			}
		});
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showIcons(packs.get(position).activityInfo.packageName);
			}
		});
	}

	private void showIcons(String packageName) {
		try {
			packResources = getPackageManager().getResourcesForApplication(packageName);
		} catch (PackageManager.NameNotFoundException e) {
			// A pack that cannot be found leaves the list showing and changes no state.
			return;
		}
		pack = packageName;
		icons.clear();
		// Several components often share one drawable; the LinkedHashSet keeps each name once, in
		// the order it first appears.
		icons.addAll(new LinkedHashSet<String>(IconPackPreference.getAppFilter(this, pack).values()));
		findViewById(R.id.listView).setVisibility(View.GONE);
		GridView grid = (GridView) findViewById(R.id.gridView);
		grid.setVisibility(View.VISIBLE);
		// Grid cells are square, sized from the folder icon dimension.
		final int size = getResources().getDimensionPixelSize(R.dimen.folderIconSize);
		grid.setAdapter(new ArrayAdapter<String>(this, 0, icons) {
			@Override
			public View getView(int position, View view, ViewGroup parent) {
				// Recycled views are the ImageViews created below, so the cast holds.
				ImageView image = (ImageView) view;
				if (image == null) {
					image = new ImageView(getContext());
					image.setLayoutParams(new GridView.LayoutParams(size, size));
				}
				try {
					image.setImageDrawable(packResources.getDrawable(packResources.getIdentifier(getItem(position), "drawable", pack)));
				} catch (Resources.NotFoundException e) {
					// A name with no drawable resolves to id 0, which getDrawable rejects with
					// NotFoundException, so the cell shows a placeholder instead.
					image.setImageResource(R.drawable.ic_invalid);
				}
				return image;
			}
		});
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent data = new Intent();
				data.putExtra("iconPack", pack);
				// position indexes icons, the same list the adapter draws from; the result carries
				// the drawable name rather than a resource id.
				data.putExtra("icon", icons.get(position));
				setResult(RESULT_OK, data);
				finish();
			}
		});
	}
}
