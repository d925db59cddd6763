/*
 * Lets the user pick an icon pack from a dialog and persists the chosen package name. A click
 * first asks the callback whether to refuse. It then queries the matching packs on a worker thread
 * and reports progress and completion through the callback on the main looper. The list dialog is
 * built last, on the main thread. getIconPacks and getAppFilter are static, so PickIconActivity
 * reuses the same query and the same appfilter parsing.
 */
package com.ss.iconpack;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ss.start.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * Chooses the icon pack whose icons replace the app icons; stores its package name ("" for none).
 * An icon pack is a package with an activity for org.adw.launcher.THEMES whose res/xml/appfilter.xml
 * maps components to its drawables.
 */
public class IconPackPreference extends Preference {

	/**
	 * Hooks run on the main thread around the pack query; onCheckRestriction returning true
	 * cancels the click before any loading starts.
	 */
	public interface Callback {
		public void onStartLoading();
		public void onLoading(int count);
		public void onEndLoading();
		public boolean onCheckRestriction();
	}

	/**
	 * Null means no hooks; every call site checks for it before calling.
	 */
	private Callback callback;

	public IconPackPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	/**
	 * One ResolveInfo per matching activity, so a package with several such activities appears
	 * more than once.
	 */
	public static List<ResolveInfo> getIconPacks(Context context) {
		return context.getPackageManager().queryIntentActivities(new Intent("org.adw.launcher.THEMES"), 0);
	}

	/**
	 * The pack's appfilter: "ComponentInfo{pkg/cls}" to drawable name, in the file's order.
	 */
	public static LinkedHashMap<String, String> getAppFilter(Context context, String pack) {
		// Insertion order is kept; a repeated component keeps its first position but takes the
		// later drawable.
		LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
		try {
			Resources res = context.getPackageManager().getResourcesForApplication(pack);
			// getIdentifier gives 0 when the pack has no appfilter, getXml then throws, and the
			// catch returns an empty map.
			XmlPullParser parser = res.getXml(res.getIdentifier("appfilter", "xml", pack));
			for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
				if (type == XmlPullParser.START_TAG && parser.getName().equals("item")) {
					String component = parser.getAttributeValue(null, "component");
					String drawable = parser.getAttributeValue(null, "drawable");
					// Items missing either attribute are skipped rather than stored with a null.
					if (component != null && drawable != null) map.put(component, drawable);
				}
			}
		} catch (Exception e) {
			// Any failure, such as an unknown package or malformed XML, returns whatever was
			// parsed up to that point.
			e.printStackTrace();
		}
		return map;
	}

	@Override
	protected void onClick() {
		if (callback != null && callback.onCheckRestriction()) return;
		if (callback != null) callback.onStartLoading();
		final Context context = getContext();
		// Posting to the main looper lets the callbacks and the dialog touch views even though the
		// query runs on the worker thread.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread() {
			@Override
			public void run() {
				final List<ResolveInfo> packs = getIconPacks(context);
				// One progress post per pack found, counting from 1; with three packs onLoading
				// sees 1, 2, 3 before onEndLoading.
				for (int i = 0; i < packs.size(); i++) {
					final int count = i + 1;
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (callback != null) callback.onLoading(count);
						}
					});
				}
				// Queued after every progress post on the same looper, so it always runs last.
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (callback != null) callback.onEndLoading();
						showPacks(packs);
					}
				});
			}
		}.start();
	}

	private void showPacks(final List<ResolveInfo> packs) {
		final PackageManager pm = getContext().getPackageManager();
		final ArrayList<ResolveInfo> items = new ArrayList<ResolveInfo>();
		// Slot 0 is the null entry for the default icons, so dialog index which stands for
		// packs.get(which - 1).
		items.add(null);
		items.addAll(packs);
		ArrayAdapter<ResolveInfo> adapter = new ArrayAdapter<ResolveInfo>(getContext(), 0, items) {
			@Override
			public View getView(int position, View view, ViewGroup parent) {
				if (view == null) view = View.inflate(getContext(), R.layout.l_ip_item_icon_pack, null);
				ResolveInfo info = getItem(position);
				ImageView icon = (ImageView) view.findViewById(R.id.icon);
				TextView text = (TextView) view.findViewById(R.id.text);
				if (info == null) {
					icon.setImageResource(R.drawable.ic_launcher);
					text.setText(R.string.l_ip_default);
				} else {
					icon.setImageDrawable(info.loadIcon(pm));
					text.setText(info.loadLabel(pm));
				}
				return view;
			}
		};
		new AlertDialog.Builder(getContext()).setTitle(getTitle())
			.setAdapter(adapter, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Index 0 stores the empty string, meaning no pack.
					persistString(which == 0 ? "" : items.get(which).activityInfo.packageName);
				}
			}).show();
	}
}
