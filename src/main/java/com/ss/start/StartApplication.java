/*
 * Keeps the launcher's process-wide model of launchable activities and the stored data behind it,
 * and builds the main panel view from layouts and an optional skin package. Launcher activities
 * are gathered once on a background thread into listApps and mapApps. They are then arranged in
 * apps, where saved folders come first and every activity that is not in a folder, not hidden and
 * not already listed follows as a loose entry. Run counts, hidden entries and folders are read at
 * creation and written back as they change, and run counts drive the hot list and the "new"
 * ordering. Package broadcasts rebuild the affected entries, re-sort, and then run the registered
 * change callbacks.
 */
package com.ss.start;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.licensing.S;
import com.ss.iconpack.IconPackPreference;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StartApplication extends android.app.Application {

	/**
	 * Set by updateSkin from the skin's folder_icon drawable and reset to null at the start of
	 * every skin pass; Folder.getIcon uses R.drawable.ic_folder while it is null.
	 */
	public static Drawable folderIcon = null;
	private FolderActivity openFolder;
	/**
	 * Shared by the static node classes for labels and lookups, so no Application may be built or
	 * labeled before onCreate assigns it.
	 */
	private static PackageManager pm;
	
	/**
	 * View references looked up once in prepareRoot and stored as the root's tag, so
	 * updateCloseText and updateSkin can reach them without searching the tree again.
	 */
	public static class ChildHolder {
		RelativeLayout layoutPanel;
		ScrollView scrollFront;
		LinearLayout linearStars;
		LinearLayout linearHot;
		ExpandableListView listAllApps;
		ViewGroup layoutMenuBack;
		ViewGroup layoutSideMenu;
		ViewGroup layoutMenuSet1;
		ViewGroup layoutMenuSet2;
		ViewGroup layoutMenuAllApps;
		ViewGroup layoutSearch;
		TextView textClose;
		FrameLayout frameWidget;
		View layoutFolderIcon;
	}
	
	/**
	 * A single launchable activity, serialized as its package name under "pname" and its class
	 * name under "cname".
	 */
	public static class Application implements Node {
		
		ActivityInfo info;
		Drawable icon;
		String iconPackOfIcon;

		/**
		 * Resolves the stored names through the package manager; an activity that is no longer
		 * installed throws NameNotFoundException, and the loaders catch it to drop the entry.
		 */
		public Application(JSONObject o) throws JSONException, PackageManager.NameNotFoundException {
			String pkgName = o.getString("pname");
			String clsName = o.getString("cname");
			info = pm.getActivityInfo(new ComponentName(pkgName, clsName), 0);
		}
		
		public Application(ActivityInfo activityInfo) {
			this.info = activityInfo;
		}
		
		@Override
		public JSONObject toJSONObject() throws JSONException {
			JSONObject obj = new JSONObject();
			obj.put("pname", getPackageName());
			obj.put("cname", getClassName());
			return obj;
		}
		
		@Override
		public boolean isFolder() {
			return false;
		}

		@Override
		public String getLabel() {
			return info.loadLabel(pm).toString();
		}

		@Override
		public Drawable getIcon(Context context) {
			// Only the icon is cached, until the icon pack changes; the label is loaded again on every call.
			String pack = PreferenceManager.getDefaultSharedPreferences(context).getString("iconPack", "");
			if (icon == null || !pack.equals(iconPackOfIcon)) {
				icon = StartApplication.getIcon(context, info);
				iconPackOfIcon = pack;
			}
			return icon;
		}
		
		@Override
		public int getChildrenCount() {
			return 0;
		}

		public String getPackageName() {
			return info.applicationInfo.packageName;
		}
		
		public String getClassName() {
			return info.name;
		}
		
		/**
		 * Both names must match exactly; the package is compared first, and a null pname throws.
		 */
		public boolean isSame(String pname, String cname) {
			return pname.equals(info.applicationInfo.packageName) && cname.equals(info.name);
		}

		/**
		 * New means installed within the last 86400000 ms (24 hours) and with a missing or zero
		 * run count. For example, an app installed two hours ago and never launched is new, and
		 * launching it once makes it not new. At API level 8 and below it is never new, because
		 * firstInstallTime is not available there.
		 */
		@SuppressLint("NewApi")
		@Override
		public boolean isNew() {
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) return false;
			try {
				PackageInfo info;
				info = S.getPackageInfo(pm, getPackageName(), 0);
				if (info.firstInstallTime + 86400000L < System.currentTimeMillis()) return false;
				String key = U.getApplicationKey(getPackageName(), getClassName());
				int run = 0;
				// A missing key makes getInt throw, which leaves run at 0.
				try {run = runs.getInt(key);} catch (JSONException e) {}
				if (run == 0)
					return true;
			} catch (PackageManager.NameNotFoundException e) {}
			return false;
		}
		
		/**
		 * Detaches the cached icon from the view it was last drawn in; this does nothing if no
		 * icon has been loaded yet.
		 */
		@Override
		public void releaseCallback() {
			if (icon != null)
				icon.setCallback(null);
		}
	}
	
	/**
	 * A starred app or shortcut, kept in the private file "stars" in the same JSON form as
	 * Application and IntentItem.
	 */
	public static class StaredItem {
		Node node;
		Intent intent;
		String pname;
		String cname;

		/**
		 * When o is non-null it replaces n: an object with an "intent" key becomes an IntentItem
		 * and any other object becomes an Application. With o null, the given node is used, and
		 * any node that is not an IntentItem must be an Application because of the cast.
		 */
		public StaredItem(Context context, Node n, JSONObject o) throws JSONException, URISyntaxException, PackageManager.NameNotFoundException {
			if (o != null)
				n = o.has("intent") ? new IntentItem(o) : new Application(o);
			node = n;
			if (n instanceof IntentItem) {
				intent = ((IntentItem)n).intent;
			} else {
				pname = n.getPackageName();
				cname = ((Application)n).getClassName();
			}
		}

		/**
		 * Delegates to the wrapped node, so the saved form matches what this constructor reads
		 * back.
		 */
		public JSONObject toJSONObject() throws JSONException {
			return node.toJSONObject();
		}

		/**
		 * A shortcut stays valid while some activity resolves its intent; an app stays valid while
		 * its component still exists.
		 */
		public boolean isValid(PackageManager pm) {
			if (intent != null)
				return pm.resolveActivity(intent, 0) != null;
			try {
				pm.getActivityInfo(new ComponentName(pname, cname), 0);
				return true;
			} catch (PackageManager.NameNotFoundException e) {
				return false;
			}
		}

		/**
		 * Looks up the icon and text children of the given view, so the view's layout must contain
		 * R.id.icon and R.id.text.
		 */
		public void updateViews(Context context, View view) {
			((ImageView)view.findViewById(R.id.icon)).setImageDrawable(node.getIcon(context));
			((TextView)view.findViewById(R.id.text)).setText(node.getLabel());
		}

		/**
		 * Shortcuts launch their stored intent; apps get a main intent built for their package and
		 * class.
		 */
		public Intent getActivityIntent() {
			return intent != null ? intent : U.getActionMainIntentOf(pname, cname);
		}

		/**
		 * Only app-based items record runs; for a shortcut pname is null and the count is left
		 * alone.
		 */
		public void increaseRun(Context context) {
			if (pname != null)
				((StartApplication)context.getApplicationContext()).increaseRun(pname, cname);
		}
	}

	public static String getLabel(Context context, ActivityInfo info) {
		return info.loadLabel(context.getPackageManager()).toString();
	}

	/**
	 * Name of the pack whose appfilter is held in appFilter; both fields are only touched inside
	 * the class-locked getIcon.
	 */
	private static String iconPack;
	private static HashMap<String, String> appFilter;

	/**
	 * The chosen icon pack's icon when its appfilter maps the activity, else the activity's own.
	 */
	public static synchronized Drawable getIcon(Context context, ActivityInfo info) {
		// An empty "iconPack" preference skips the pack entirely and returns the activity's own
		// icon.
		String pack = PreferenceManager.getDefaultSharedPreferences(context).getString("iconPack", "");
		if (pack.length() > 0) {
			// The appfilter map is loaded again only when the preferred pack name differs from the
			// one cached.
			if (!pack.equals(iconPack)) {
				appFilter = IconPackPreference.getAppFilter(context, pack);
				iconPack = pack;
			}
			// The lookup key is built from the activity's names, so package p.q with activity
			// p.q.Main looks up "ComponentInfo{p.q/p.q.Main}"; no entry falls through to the
			// activity's own icon.
			String name = appFilter.get("ComponentInfo{" + info.applicationInfo.packageName + "/" + info.name + "}");
			if (name != null) {
				try {
					Resources res = context.getPackageManager().getResourcesForApplication(pack);
					return res.getDrawable(res.getIdentifier(name, "drawable", pack));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return info.loadIcon(context.getPackageManager());
	}

	/**
	 * A shortcut stored as an intent URI with a title and an optional icon resource given by
	 * package and resource name.
	 */
	public static class IntentItem implements Node {
		
		Intent intent;
		String title;
		String iconPName;
		String iconRName;
		private Drawable icon;
		
		/**
		 * "title" and "intent" are required and throw if absent, while a missing icon field
		 * becomes an empty string, which later means there is no custom icon.
		 */
		public IntentItem(JSONObject obj) throws JSONException, URISyntaxException {
			title = obj.getString("title");
			intent = Intent.parseUri(obj.getString("intent"), 0);
			try {
				iconPName = obj.getString("iconPName");
			} catch (Exception e) {
				iconPName = "";
			}
			try {
				iconRName = obj.getString("iconRName");
			} catch (Exception e) {
				iconRName = "";
			}
		}
		
		/**
		 * A null icon resource leaves both icon names empty.
		 */
		public IntentItem(Intent intent, String label, Intent.ShortcutIconResource icon) {
			this.title = label;
			this.intent = intent;
			if (icon != null) {
				this.iconPName = icon.packageName;
				this.iconRName = icon.resourceName;
			} else {
				this.iconPName = "";
				this.iconRName = "";
			}
		}
		
		@Override
		public JSONObject toJSONObject() throws JSONException {
			JSONObject obj = new JSONObject();
			obj.put("title", title);
			obj.put("intent", intent.toUri(0));
			// The icon fields are written only when both are set, so reading such an object back
			// yields the empty strings again.
			if (iconPName.length() > 0 && iconRName.length() > 0) {
				obj.put("iconPName", iconPName);
				obj.put("iconRName", iconRName);
			}
			return obj;
		}
		
		@Override
		public boolean isFolder() {
			return false;
		}

		@Override
		public String getLabel() {
			// An empty title falls back to the target activity's label; if that component is not
			// installed, the label is "".
			String lbl = "";
			try {
				lbl = title.length() > 0 ? title : pm.getActivityInfo(intent.getComponent(), 0).loadLabel(pm).toString();
			} catch (PackageManager.NameNotFoundException e) {}
			return lbl;
		}

		@Override
		public Drawable getIcon(Context context) {
			// Only an icon from the named resource is cached; the activity-icon path loads a fresh
			// drawable on every call.
			if (icon != null) { return icon; }
			
			try {
				if (iconPName.length() > 0 && iconRName.length() > 0) {
					Resources resources = pm.getResourcesForApplication(iconPName);
					if (resources != null) {
						// With a null type and a null package, getIdentifier only resolves a fully
						// qualified "package:type/name" resource name.
						int id = resources.getIdentifier(iconRName, null, null);
						icon = resources.getDrawable(id);
						return icon;
					}
				} else {
					return pm.getActivityIcon(intent);
				}
			} catch (PackageManager.NameNotFoundException e) {}
			// This is reached when the icon package is not installed, when its resources come back
			// null, or when no activity matches the intent.
			return context.getResources().getDrawable(R.drawable.ic_invalid);
		}
		
		@Override
		public int getChildrenCount() {
			return 0;
		}
		
		@Override
		public boolean isNew() {
			return false;
		}
		
		@Override
		public String getPackageName() {
			// An intent without a component yields "" rather than null, so callers such as
			// removeChild can call equals on the result.
			String pname = "";
			try {
				pname = intent.getComponent().getPackageName();
			} catch (NullPointerException e) {}
			return pname;
		}
		
		@Override
		public void releaseCallback() {
			if (icon != null)
				icon.setCallback(null);
		}
	}
	
	/**
	 * A named group of apps and shortcuts, identified by a numeric id that also names its custom
	 * icon file on external storage.
	 */
	public static class Folder implements Node {
		/**
		 * Sorted by label when the folder is loaded and each time the full list is sorted.
		 */
		ArrayList<Node> children = new ArrayList<Node>();
		String title;
		long id;
		private Drawable icon;

		public Folder(Context context) {
			title = context.getString(R.string.folder);
			// Takes the next value of nextFolderId, which onCreate seeds with the current time in
			// milliseconds and each new folder advances by one.
			id = nextFolderId++;
		}
		
		public Folder(Context context, JSONObject folder) throws JSONException {
			title = folder.getString("title");
			if (title == null || title.length() == 0)
				title = context.getString(R.string.folder);
			try {
				// A stored folder without an "id" gets a fresh one here, and loadFolders then
				// saves so that the id is kept.
				id = folder.getLong("id");
			} catch (JSONException e) {
				id = nextFolderId++;
			}
			
			JSONArray array = folder.getJSONArray("children");
			for (int i = 0; i < array.length(); i++) {
				// A child whose activity is no longer installed or whose JSON is malformed is
				// skipped, so it is left out of the next save.
				try {
					JSONObject o = array.getJSONObject(i);
					if (o.has("intent"))
						children.add(new IntentItem(o));
					else
						children.add(new Application(o));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			sortChildren();
		}
		
		@Override
		public JSONObject toJSONObject() throws JSONException {
			JSONObject obj = new JSONObject();
			obj.put("title", title);
			obj.put("id", id);
			JSONArray children = new JSONArray();
			for (int i = 0; i < this.children.size(); i++) {
				Node n = this.children.get(i);
				children.put(n.toJSONObject());
			}
			obj.put("children", children);
			return obj;
		}
		
		/**
		 * Walks backwards so that removing an entry does not shift the entries still to be
		 * checked; shortcuts whose component belongs to the package are removed too.
		 */
		public void removeChild(String pname) {
			for (int ii = children.size() - 1; ii >= 0; ii--) {
				Node n = children.get(ii);
				if (n.getPackageName().equals(pname))
					children.remove(ii);
			}
		}
		
		/**
		 * Case-insensitive label order; labels are loaded again on each comparison.
		 */
		public void sortChildren() {
			Collections.sort(children, new Comparator<Node>() {
				public int compare(Node o1, Node o2) {
					return o1.getLabel().compareToIgnoreCase(o2.getLabel());
				}
			});
		}

		@Override
		public boolean isFolder() {
			return true;
		}

		@Override
		public String getLabel() {
			return title;
		}

		/**
		 * Prefers a custom PNG named after the folder id under data/start on external storage and
		 * caches it. Otherwise it returns the skin's folder icon or the built-in one, neither of
		 * which is cached here.
		 */
		@Override
		public Drawable getIcon(Context context) {
			if (icon != null)
				return icon;
			String skinIcon = Environment.getExternalStorageDirectory().getAbsolutePath() + "/data/start/" + id + ".png";
			File file = new File(skinIcon);
			if (file.exists()) {
				icon = BitmapDrawable.createFromPath(skinIcon);
				return icon;
			}
			if (folderIcon == null)
				return context.getResources().getDrawable(R.drawable.ic_folder);
			return folderIcon;
		}
		
		public Node get(int groupPosition) {
			return children.get(groupPosition);
		}

		@Override
		public int getChildrenCount() {
			return children.size();
		}

		@Override
		public boolean isNew() {
			return false;
		}
		
		public boolean customizedIcon() {
			String skinIcon = Environment.getExternalStorageDirectory().getAbsolutePath() + "/data/start/" + id + ".png";
			File file = new File(skinIcon);
			return file.exists();
		}
		
		/**
		 * Deletes any previous icon file, then draws the layout with the first three children's
		 * icons into a square ARGB bitmap folderIconSize pixels wide. The bitmap is saved as
		 * <id>.png, which getIcon picks up next time. For example, a folder with two children
		 * shows them in icon1 and icon2 and a transparent image in icon3. If the file cannot be
		 * opened, nothing is written.
		 */
		public void generateIcon(Context context, View layout) {
			resetIcon(context);
			
			int size = (int)context.getResources().getDimension(R.dimen.folderIconSize);
			Canvas canvas = new Canvas();
			Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
			canvas.setBitmap(bitmap);
			
			setIcon(context, 0, layout, R.id.icon1);
			setIcon(context, 1, layout, R.id.icon2);
			setIcon(context, 2, layout, R.id.icon3);
			 
			layout.draw(canvas);
			String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/data/start";
	        File folder = new File(path);
	        folder.mkdirs();
	        FileOutputStream fos = null;
	        try {
	            fos = new FileOutputStream(path + "/" + id + ".png");
	        } catch (FileNotFoundException e) {
	            e.printStackTrace();
	            return;
	        }
			try {
				// The media-mounted broadcast for the storage root goes out only when the PNG
				// compression reports success.
				if(bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos))
				    context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
			} finally {
				try {
					fos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		/**
		 * Indexes past the last child show the transparent drawable, so fewer than three children
		 * still give a complete image.
		 */
		private void setIcon(Context context, int index, View layout, int id) {
			ImageView iv = (ImageView)layout.findViewById(id);
			if (index < children.size())
				iv.setImageDrawable(children.get(index).getIcon(context));
			else
				iv.setImageResource(R.drawable.transparent);
		}
		
		/**
		 * Clears the cached drawable and deletes the file; the broadcast is sent only when a file
		 * was actually deleted.
		 */
		public void resetIcon(Context context) {
			icon = null;
			String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/data/start";
	        String skinIcon = path +  "/" + id + ".png";
	        File file = new File(skinIcon);
	        if (file.delete())
	        	context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
		}
		
		/**
		 * Folders have no package; removePackage only calls getPackageName on non-folder top-level
		 * nodes.
		 */
		@Override
		public String getPackageName() { return null; }

		/**
		 * Detaches this folder's own icon and then every child's.
		 */
		@Override
		public void releaseCallback() {
			if (icon != null)
				icon.setCallback(null);
			for (Node c : children) {
				c.releaseCallback();
			}
		}
	}

	/**
	 * Launch counts keyed by U.getApplicationKey of package and class; the field is static so
	 * Application.isNew can read it.
	 */
	private static JSONObject runs;
	/**
	 * listApps and mapApps hold the same activities, the list in discovery order and the map by
	 * key; addApplication and removePackage keep them in step.
	 */
	private final ArrayList<ActivityInfo> listApps = new ArrayList<ActivityInfo>();
	private final HashMap<String, ActivityInfo> mapApps = new HashMap<String, ActivityInfo>();
	/**
	 * Folders first and loose nodes after, as sort arranges them; saveFolders, getParentNode,
	 * getParent and sort stop at the first non-folder and rely on this order.
	 */
	private ArrayList<Node> apps = new ArrayList<Node>();
	private ArrayList<Application> hiddens = new ArrayList<Application>();
	/**
	 * A prepared panel that getRoot has not yet handed out, or null.
	 */
	private RelativeLayout root;
	private static long nextFolderId;
	/**
	 * The locale the current panel was built for, compared in onConfigurationChanged.
	 */
	private Locale oldLocale;
	
	/**
	 * pm must be set before the loaders run, because Application constructors use it. runs is
	 * loaded before the hidden list because sortHiddens calls isNew, which reads runs.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		oldLocale = Locale.getDefault();
		nextFolderId = System.currentTimeMillis();
		pm = getPackageManager();
		loadRuns();
		loadHiddens();
		loadFolders();
		// Install, removal and change broadcasts carry a package: data URI and need that scheme to
		// match.
		IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
	    filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
	    filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
	    filter.addDataScheme("package");
	    registerReceiver(applicationsReceiver, filter);
	    // The external-applications broadcasts carry no data URI, so they get a separate filter
	    // without a scheme.
	    IntentFilter sdFilter = new IntentFilter();
	    sdFilter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE);
	    sdFilter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE);
	    registerReceiver(applicationsReceiver, sdFilter);
	    Intent intent = new Intent(StartApplication.this, ReadyService.class);
	    startService(intent);
	}
	
	@Override
	public void onTerminate() {
		super.onTerminate();
		unregisterReceiver(applicationsReceiver);
	}
	
	/**
	 * Only a locale change triggers a rebuild, and a panel is rebuilt only if one is pending;
	 * panels already handed out are left as they are.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (!oldLocale.equals(newConfig.locale)) {
			oldLocale = newConfig.locale;
			if (root != null) {
				prepareRoot();
			}
		}
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Builds a fresh panel and makes it the pending root. The getChildAt lookups take fixed
	 * positions: children 1 to 4 of layoutFront, child 1 of layoutPanel, and the last child as the
	 * close text. They therefore depend on the exact child order in both main layouts.
	 */
	public void prepareRoot() {
		root = new RelativeLayout(getApplicationContext());
		ChildHolder h = new ChildHolder();
		h.layoutFolderIcon = View.inflate(getApplicationContext(), R.layout.icon_folder, null);
		h.layoutFolderIcon.setVisibility(View.INVISIBLE);
		root.addView(h.layoutFolderIcon);
		root.setTag(h);
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		boolean bigSize = sp.getBoolean("bigSize", false);
		// The "bigSize" preference chooses main_big over main, and updateSkin also uses it to size
		// the panel.
		ViewGroup rl = (ViewGroup)View.inflate(this, bigSize ? R.layout.main_big : R.layout.main, null);
		root.addView(rl, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		h.layoutPanel = (RelativeLayout)rl.findViewById(R.id.layoutPanel);
		ViewGroup vg = (ViewGroup)h.layoutPanel.findViewById(R.id.layoutFront);
		h.scrollFront = (ScrollView)vg.findViewById(R.id.scrollFront);
		h.scrollFront.setVerticalFadingEdgeEnabled(true);
		h.linearStars = (LinearLayout)h.scrollFront.findViewById(R.id.layoutStars);
		h.linearHot = (LinearLayout)h.scrollFront.findViewById(R.id.layoutHot);
		h.listAllApps = (ExpandableListView)vg.getChildAt(4);
		h.listAllApps.setVerticalFadingEdgeEnabled(true);
		// A zero cache color hint turns off the list's solid-color scrolling cache, so a skinned
		// background shows while scrolling.
		h.listAllApps.setCacheColorHint(0);
		h.layoutMenuBack = (ViewGroup)vg.getChildAt(2);
		h.layoutMenuAllApps = (ViewGroup)vg.getChildAt(1);
		h.layoutSearch = (ViewGroup)vg.getChildAt(3);
		h.layoutSideMenu = (ViewGroup)h.layoutPanel.getChildAt(1);
		h.layoutMenuSet1 = (ViewGroup)h.layoutSideMenu.getChildAt(0);
		h.layoutMenuSet2 = (ViewGroup)h.layoutSideMenu.getChildAt(1);
		h.textClose = (TextView)h.layoutPanel.getChildAt(h.layoutPanel.getChildCount() - 1);
		updateTopOver(root);
		updateCloseText(root);
		// updateSkin comes last because it reads the holder from the root's tag and recolors views
		// already found.
		updateSkin(sp, bigSize);
	}
	
	/**
	 * Hands out the pending root at most once: the finally block clears the field after the return
	 * value is taken, so the next call builds a new panel.
	 */
	public RelativeLayout getRoot() {
		if (root == null)
		prepareRoot();
		try {
			return root;
		} finally {
			root = null;
		}
	}

	private final BroadcastReceiver applicationsReceiver = new ApplicationsIntentReceiver();
	/**
	 * Run on the loader thread after startLoadingAllApps and on the receiver's thread after each
	 * package broadcast.
	 */
	private LinkedList<Runnable> callbacks = new LinkedList<Runnable>();
	private boolean startedLoadingAllApps = false;
	
	public void registerCallbackOnAppChanged(Runnable callback) {
		callbacks.add(callback);
	}
	
	public void unregisterCallbackOnAppChanged(Runnable callback) {
		callbacks.remove(callback);
	}
	
	public void registerOpenFolder(FolderActivity activity) {
		openFolder = activity;
	}
	
	/**
	 * Clears the field only if the same activity is still registered, so a stale unregister cannot
	 * drop a newer folder.
	 */
	public void unregisterOpenFolder(FolderActivity activity) {
		if (openFolder == activity)
			openFolder = null;
	}

	public void closeOpenFolder() {
		if (openFolder != null) {
			openFolder.finishWithAnimation();
			openFolder = null;
		}
	}
	
	/**
	 * Returns installed, non-hidden activities with a positive run count, most-run first and ties
	 * broken by label. For example, counts 5 and 3 give r - l = -2, which puts the 5 first. The
	 * result is empty until the loader has filled mapApps.
	 */
	public ArrayList<ActivityInfo> getHots() {
		ArrayList<ActivityInfo> list = new ArrayList<ActivityInfo>();
		Iterator<?> it = runs.keys();
		while (it.hasNext()) {
			String key = it.next().toString();
			try {
				int run = runs.getInt(key);
				if (run > 0) {
					ActivityInfo ai = findAppByKey(key);
					if (ai != null) {
						// Splits the key on '|' and passes the first two parts to isHidden as
						// package and class.
						String names[] = key.split("[|]");
						if (!isHidden(names[0], names[1]))
							list.add(ai);
					}
				}
			} catch (JSONException e) {}
		}
		Collections.sort(list, new Comparator<ActivityInfo>() {
			public int compare(ActivityInfo lhs, ActivityInfo rhs) {
				int comp = 0;
				try {
					int l = runs.getInt(U.getApplicationKey(lhs));
					int r = runs.getInt(U.getApplicationKey(rhs));
					if (l == r) {
						String ln = lhs.loadLabel(pm).toString();
						String rn = rhs.loadLabel(pm).toString();
						comp = ln.compareToIgnoreCase(rn);
					} else {
						comp = r - l;
					}
				} catch (JSONException e) {}
				return comp;
			}
		});
		return list;
	}
	
	/**
	 * Returns the live list rather than a copy, so changes made by callers affect the model.
	 */
	public ArrayList<Node> getAllApps() {
		return apps;
	}
	
	public ArrayList<Application> getHiddens() {
		return hiddens;
	}
	
	public ArrayList<ActivityInfo> getInstalledActivities() {
		return listApps;
	}
	
	/**
	 * Searches only top-level nodes.
	 */
	public Folder getFolder(long folderId) {
		for (int ii = 0; ii < apps.size(); ii++) {
			Node n = apps.get(ii);
			if (n.isFolder()) {
				Folder f = (Folder)n;
				if (f.id == folderId)
					return f;
			}
		}
		return null;
	}
	
	/**
	 * Searches only loose top-level apps; apps inside folders are not found here.
	 */
	public Application getApplication(String pname, String cname) {
		for (int ii = 0; ii < apps.size(); ii++) {
			Node n = apps.get(ii);
			if (n instanceof Application) {
				Application a = (Application)n;
				if (a.isSame(pname, cname))
					return a;
			}
		}
		return null;
	}
	
	public Application getApplicationInHidden(String pname, String cname) {
		for (int ii = 0; ii < hiddens.size(); ii++) {
			Node n = hiddens.get(ii);
			if (n instanceof Application) {
				Application a = (Application)n;
				if (a.isSame(pname, cname))
					return a;
			}
		}
		return null;
	}
	
	/**
	 * Clearing apps also drops every loose entry, so fillRemainedApps must run afterwards to
	 * restore them.
	 */
	private void loadFolders() {
		apps.clear();
        JSONArray array = U.loadArray(this, "folders", false);
        if (array != null) {
        	boolean invalidFolder = false;
        	for (int ii = 0, len = array.length(); ii < len; ii++) {
	        	JSONObject o;
	        	try {
					o = array.getJSONObject(ii);
					if (!o.has("id")) invalidFolder = true;
					Folder n = new Folder(this, o); 
					apps.add(n);
				} catch (Exception e) {}
        	}
        	// Saving right away keeps the ids just generated for folders that had none.
        	if (invalidFolder) saveFolders();
        }
	}
	
	/**
	 * Writes only the leading folders, stopping at the first non-folder, which is correct because
	 * sort puts all folders first.
	 */
	public void saveFolders() {
        JSONArray array = new JSONArray();
        for (int ii = 0, len = apps.size(); ii < len; ii++) {
        	Node n = apps.get(ii);
        	if (n.isFolder()) {
        		JSONObject o;
				try {
					o = ((Folder)n).toJSONObject();
					array.put(o);
				} catch (JSONException e) {
				}
        	} else {
        		break;
        	}
        }
        if (!U.saveArray(this, array, "folders"))
			Toast.makeText(this, R.string.msg06, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * A linear scan over hiddens.
	 */
	public boolean isHidden(String pname, String cname) {
		for (int ii = 0, len = hiddens.size(); ii < len; ii++) {
			Application a = hiddens.get(ii);
			if (a.isSame(pname, cname))
				return true;
		}
		return false;
	}
	
	/**
	 * Entries whose activity no longer resolves throw in the Application constructor and are
	 * dropped from memory. The stored data keeps them until saveHiddens runs.
	 */
	private void loadHiddens() {
		hiddens.clear();
        JSONArray array = U.loadArray(this, "hiddens", false);
        if (array != null) {
        	for (int ii = 0, len = array.length(); ii < len; ii++) {
	        	JSONObject o;
	        	try {
					o = array.getJSONObject(ii);
					hiddens.add(new Application(o));
				} catch (Exception e) {
				}
        	}
        }
        sortHiddens();
	}
	
	public void saveHiddens() {
        JSONArray array = new JSONArray();
        for (int ii = 0, len = hiddens.size(); ii < len; ii++) {
        	Node n = hiddens.get(ii);
    		JSONObject o;
			try {
				o = n.toJSONObject();
				array.put(o);
			} catch (JSONException e) {
			}
        }
        if (!U.saveArray(this, array, "hiddens"))
			Toast.makeText(this, R.string.msg06, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * A missing file gives an empty map. Otherwise available() bytes are read in one call and
	 * parsed, and any read or parse error also leaves runs empty.
	 */
	private void loadRuns() {
		InputStream fin;
		try {
			fin = openFileInput("runs");
		} catch (Exception e) {
			runs = new JSONObject();
			return;
		}
		byte[] bytes = null;
		try {
			int len = fin.available();
			bytes = new byte[len];
			fin.read(bytes);
			runs = new JSONObject(new String(bytes));
			bytes = null;
		} catch (Exception e) {
			e.printStackTrace();
			runs = new JSONObject();
		} finally {
			try {
				fin.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * The file's modification time marks the last halving rather than the last write. For example,
	 * counts 7 and 1 become 3 and 0, and the 0 entry is dropped.
	 */
	private void saveRuns() {
		File f = new File(getFilesDir() + "/runs");
		long modified = System.currentTimeMillis();
		// Without a file, the current time is used, so no halving happens on the first save.
		if (f.exists())
			modified = S.lastModified(f);
		// halve the run counts once every 30 days
		if (modified + 30 * 24 * 60 * 60 * 1000L < System.currentTimeMillis()) {
			JSONObject halved = new JSONObject();
			Iterator<?> it = runs.keys();
			while (it.hasNext()) {
				String key = it.next().toString();
				try {
					int run = runs.getInt(key) >> 1;
					if (run > 0)
						halved.put(key, run);
				} catch (JSONException e) {}
			}
			runs = halved;
			modified = System.currentTimeMillis();
		}
		FileOutputStream fout;
		try {
			fout = openFileOutput("runs", MODE_PRIVATE);
		} catch (FileNotFoundException e) {
			Toast.makeText(this, R.string.msg06, Toast.LENGTH_LONG).show();
			return;
		}
		try {
			fout.write(runs.toString().getBytes());
		} catch (Exception e) {
			Toast.makeText(this, R.string.msg06, Toast.LENGTH_LONG).show();
			return;
		} finally {
			try {
				fout.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Restores the earlier timestamp after every write so ordinary saves do not push the
			// next halving back; after a halving it becomes now. It runs even when the write
			// failed.
			f.setLastModified(modified);
		}
	}
	
	/**
	 * A missing key starts from 0, so the first launch stores 1; the whole map is saved on every
	 * launch.
	 */
	public void increaseRun(String pname, String cname) {
		String key = U.getApplicationKey(pname, cname);
		int run = 0;
		try {
			run = runs.getInt(key);
		} catch (JSONException e) {}
		run++;
		try {
			runs.put(key, run);
			saveRuns();
		} catch (JSONException e) {}
	}
	
	/**
	 * Saves even when the key was absent, which can still trigger a due halving.
	 */
	public void resetRun(String pname, String cname) {
		String key = U.getApplicationKey(pname, cname);
		if (runs.has(key)) {
			runs.remove(key);
		}
		saveRuns();
	}
	
	/**
	 * Deleting the file, rather than saving an empty map, starts a new 30-day period at the next
	 * save.
	 */
	public void clearRuns() {
		runs = new JSONObject();
		File f = new File(getFilesDir() + "/runs");
		f.delete();
	}
	
	/**
	 * Returns the first folder holding a matching Application; shortcuts inside folders are
	 * ignored.
	 */
	private Folder getParentNode(String pname, String cname) {
		for (int i = 0, len = apps.size(); i < len; i++) {
			Node n = apps.get(i);
			if (n.isFolder())
				for (Node node : ((Folder)n).children) {
					if (node instanceof Application && ((Application)node).isSame(pname, cname))
						return (Folder)n;
				}
			else
				break;
		}
		return null;
	}
	
	/**
	 * contains uses equals, which none of the node classes override, so only the very same node
	 * instance is found.
	 */
	public Node getParent(Node child) {
		for (int i = 0, len = apps.size(); i < len; i++) {
			Node n = apps.get(i);
			if (n.isFolder()) {
				if (((Folder)n).children.contains(child))
					return n;
			} else {
				break;
			}
		}
		return null;
	}
	
	/**
	 * The load runs at most once per process, and later calls return false. The work happens on a
	 * minimum-priority thread, so the callbacks run on that thread and not on the UI thread.
	 */
	public boolean startLoadingAllApps() {
		if (startedLoadingAllApps)
			return false;
		startedLoadingAllApps = true;
		Thread t = new Thread() {
			@Override
			public void run() {
				final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				List<ResolveInfo> apps = pm.queryIntentActivities(mainIntent, 0);
		        if (apps != null) {
		            int count = apps.size();
		            for (int i = 0; i < count; i++) {
		                ResolveInfo info = apps.get(i);
		                addApplication(info.activityInfo, pm);
		            }
		        }
		        // Runs only after every resolved activity is in listApps, so each one is placed in
		        // the same pass.
		        fillRemainedApps();
		        runCallbacks();
		        // Calls getIcon on every top-level node so that the caching nodes, loose apps and
		        // folders with a custom icon, already hold their drawables before first display.
		        for (int ii = 0; ii < StartApplication.this.apps.size(); ii++) {
		        	Node n = StartApplication.this.apps.get(ii);
		        	n.getIcon(getApplicationContext()); // loading icons.
		        }
			}
		};
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
		return true;
	}
	
	private void runCallbacks() {
		for (Runnable callback : callbacks) {
			callback.run();
		}
	}
	
    public void sortAllApps() {
    	sort(apps);
    }
    
    /**
     * Orders folders first by label, then new apps before the rest, then by label, all
     * case-insensitive. For example, a folder "Z" comes before app "A", and a new "Mail" comes
     * before an older "Atlas".
     */
    private void sort(ArrayList<Node> alist) {
    	Collections.sort(alist, new Comparator<Node>() {
			public int compare(Node lhs, Node rhs) {
				if (lhs.isFolder() && !rhs.isFolder())
					return -1;
				if (!lhs.isFolder() && rhs.isFolder())
					return 1;
				
				if (lhs.isFolder() && rhs.isFolder()) {
					return lhs.getLabel().compareToIgnoreCase(rhs.getLabel());
				}
				
				boolean lnew = lhs.isNew();
				boolean rnew = rhs.isNew();
				if (lnew && !rnew)
					return -1;
				if (!lnew && rnew)
					return 1;
				return lhs.getLabel().compareToIgnoreCase(rhs.getLabel());
			}
		});
        // Only the leading folders need their children sorted; the loop stops at the first app
        // because folders sort first.
        for (Node node : alist) {
        	if (node.isFolder())
        		((Folder)node).sortChildren();
        	else
        		break;
        }
    }
    
    /**
     * New apps come first and the rest follow by label; this reads runs through isNew, so runs
     * must already be loaded.
     */
    public void sortHiddens() {
    	Collections.sort(hiddens, new Comparator<Application>() {
			public int compare(Application lhs, Application rhs) {
				boolean ln = lhs.isNew();
				boolean rn = rhs.isNew();
				if (ln && !rn) return -1;
				if (!ln && rn) return 1;
				return lhs.getLabel().compareToIgnoreCase(rhs.getLabel());
			}
		});
    }

    /**
     * Detaches cached drawables of all top-level nodes, folder children and hidden apps from their
     * views.
     */
    public void releaseDrawableCallbacks() {
    	int ii;
    	for (ii = 0; ii < apps.size(); ii++) {
			Node n = apps.get(ii);
			n.releaseCallback();
		}
    	for (ii = 0; ii < hiddens.size(); ii++) {
    		Application a = hiddens.get(ii);
    		a.releaseCallback();
    	}
    }
    
    private ActivityInfo findAppByKey(String key) {
    	return mapApps.get(key);
    }
    
    /**
     * Adds each known activity that is not in a folder, not hidden and not already loose, then
     * sorts. It is synchronized with addApplication so the loader thread and the receiver do not
     * interleave.
     */
    private synchronized void fillRemainedApps() {
    	for (int i = 0; i < listApps.size(); i++) {
    		ActivityInfo ai = listApps.get(i);
    		String pname = ai.applicationInfo.packageName;
    		String cname = ai.name;
    		if (getParentNode(pname, cname) == null && !isHidden(pname, cname) && getApplication(pname, cname) == null)
    			apps.add(new Application(ai));
    	}
    	sortAllApps();
    }
    
    /**
     * Deduplicates by key: an already known activity keeps its first ActivityInfo, and that
     * instance is returned.
     */
    synchronized ActivityInfo addApplication(ActivityInfo info, PackageManager pm) {
        String pname = info.applicationInfo.packageName;
        String cname = info.name;
        String key = U.getApplicationKey(pname, cname);
        ActivityInfo ai = findAppByKey(key);
        if (ai != null) {
        	info = ai;
        } else {
        	mapApps.put(key, info);
        	listApps.add(info);
        }
        return info;
    }
    
    /**
     * After adding the package's activities, folders and hidden entries are reloaded from storage
     * and loose entries are rebuilt. Folder children or hidden entries that failed to resolve
     * earlier are picked up again this way.
     */
    private synchronized void addPackage(String packageName) {
    	if (packageName == null || packageName.length() == 0) return;
    	ArrayList<ResolveInfo> ria = U.findActivitiesForPackage(pm, packageName);
		int count = ria.size();
		for (int ii = 0; ii < count; ii++) {
			ResolveInfo ri = ria.get(ii);
			addApplication(ri.activityInfo, pm);
		}
		loadFolders();
		loadHiddens();
        fillRemainedApps();
    }

    /**
     * Reverse loops keep indexes valid while removing. Folders lose the package's children but
     * stay in place even when empty.
     */
    private synchronized void removePackage(String packageName) {
    	if (packageName == null || packageName.length() == 0) return;
    	for (int ii = listApps.size() - 1; ii >= 0; ii--) {
    		ActivityInfo ai = listApps.get(ii);
    		String pname = ai.applicationInfo.packageName;
    		if (pname.equals(packageName)) {
    			listApps.remove(ii);
    			mapApps.remove(U.getApplicationKey(pname, ai.name));
    		}
    	}
    	for (int ii = apps.size() - 1; ii >= 0; ii--) {
    		Node n = apps.get(ii);
    		if (n.isFolder()) {
    			((Folder)n).removeChild(packageName);
    		} else {
    			if (n.getPackageName().equals(packageName))
    				apps.remove(ii);
    		}
    	}
		// Reloading hiddens drops entries of the removed package from memory, because their
		// Application constructor now throws.
		loadHiddens();
    }

    /**
     * "topOver" is in dp, defaults to R.integer.topOverDefault, and is applied as the minimum
     * height of frameTop when that view exists.
     */
    void updateTopOver(RelativeLayout root) {
    	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        int v = sp.getInt("topOver", getResources().getInteger(R.integer.topOverDefault));
        View frameTop = root.findViewById(R.id.frameTop);
        if (frameTop != null) {
        	frameTop.setMinimumHeight(U.PixelFromDP(this, v));
    		ViewGroup parent = (ViewGroup)frameTop.getParent();
    		parent.updateViewLayout(frameTop, frameTop.getLayoutParams());
        }
    }
    
    /**
     * Priority is a custom "closeText", then the label of the activity named by "closeIntent",
     * then R.string.close. An unparsable intent or missing activity also falls back to
     * R.string.close.
     */
    void updateCloseText(RelativeLayout root) {
	    ChildHolder h = (ChildHolder) root.getTag();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
	    String closeText = sp.getString("closeText", "");
	    if (closeText.length() > 0)
	    	h.textClose.setText(closeText);
	    else if (sp.contains("closeIntent"))
	    	try {
				Intent intent = Intent.parseUri(sp.getString("closeIntent", ""), 0);
	    		h.textClose.setText(pm.getActivityInfo(intent.getComponent(), 0).loadLabel(pm));
	    	} catch (Exception e) {
	    		h.textClose.setText(R.string.close);
	    	}
	    else
	    	h.textClose.setText(R.string.close);
    }
    
    /**
     * Reads resources by name from the package in the "skin" preference, each in its own try so a
     * missing resource leaves the layout default. An empty preference changes nothing except
     * clearing folderIcon.
     */
    private void updateSkin(SharedPreferences sp, boolean bigSize) {
    	folderIcon = null;
		String skin = sp.getString("skin", "");
		if (skin.length() != 0) {
			try {
				ChildHolder h = (ChildHolder) root.getTag();
				Resources res = pm.getResourcesForApplication(skin);
				View panel = root.findViewById(R.id.layoutPanel);
				try {
					Drawable bg = res.getDrawable(res.getIdentifier("panel_bg", "drawable", skin));
					panel.setBackgroundDrawable(bg);
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					Drawable bg = res.getDrawable(res.getIdentifier("front_bg", "drawable", skin));
					View front = panel.findViewById(R.id.layoutFront);
					front.setBackgroundDrawable(bg);
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					Drawable divider = res.getDrawable(res.getIdentifier("divider", "drawable", skin));
					((ImageView)panel.findViewById(R.id.imageDivider)).setImageDrawable(divider);
					((ImageView)panel.findViewById(R.id.imageDivider1)).setImageDrawable(divider);
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					Drawable bg = res.getDrawable(res.getIdentifier("all_app_menu_bg", "drawable", skin));
					h.layoutMenuAllApps.setBackgroundDrawable(bg);
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					Drawable icon = res.getDrawable(res.getIdentifier("all_app_menu_icon", "drawable", skin));
					((ImageView)h.layoutMenuAllApps.findViewById(R.id.imageAllAppsIcon)).setImageDrawable(icon);
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					Drawable bg = res.getDrawable(res.getIdentifier("back_menu_bg", "drawable", skin));
					h.layoutMenuBack.setBackgroundDrawable(bg);
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					Drawable icon = res.getDrawable(res.getIdentifier("back_menu_icon", "drawable", skin));
					((ImageView)h.layoutMenuBack.findViewById(R.id.imageBackIcon)).setImageDrawable(icon);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Only the exact string "true" hides the search bar.
				boolean hideSearch = false;
				try {
					String hide = res.getString(res.getIdentifier("hide_search", "string", skin));
					hideSearch = hide.equals("true");
				} catch (Exception e) {}
				try {
					// search_height (dp) sets the search bar's height and also grows the panel's
					// first child by that height minus 30 with bigSize or minus 25 without. For
					// example, 40 without bigSize adds 15 dp. Any failure skips both changes.
					int height = res.getInteger(res.getIdentifier("search_height", "integer", skin));
					ViewGroup p = (ViewGroup)h.layoutSearch.getParent();
					ViewGroup.LayoutParams params = h.layoutSearch.getLayoutParams();
					params.height = U.PixelFromDP(this, height);
					p.updateViewLayout(h.layoutSearch, params);
					p = h.layoutPanel;
					params = p.getChildAt(0).getLayoutParams();
					int height1 = params.height + U.PixelFromDP(this, height - (bigSize ? 30 : 25));
					params.height = height1;
					p.updateViewLayout(p.getChildAt(0), params);
				} catch (Exception e) {}
				if (hideSearch) {
					h.layoutSearch.setVisibility(View.INVISIBLE);
				} else {
					h.layoutSearch.setVisibility(View.VISIBLE);
					try {
						Drawable bg = res.getDrawable(res.getIdentifier("search_bg", "drawable", skin));
						h.layoutSearch.setBackgroundDrawable(bg);
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						// Four dp values applied in setPadding order: left, top, right, bottom.
						final int[] a = res.getIntArray(res.getIdentifier("search_padding", "array", skin));
						h.layoutSearch.setPadding(U.PixelFromDP(this, a[0]), U.PixelFromDP(this, a[1]), U.PixelFromDP(this, a[2]), U.PixelFromDP(this, a[3]));
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						int color = res.getColor(res.getIdentifier("search_font_color", "color", skin));
						((EditText)h.layoutSearch.findViewById(R.id.editSearch)).setTextColor(color);
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						int color = res.getColor(res.getIdentifier("search_hint_font_color", "color", skin));
						((EditText)h.layoutSearch.findViewById(R.id.editSearch)).setHintTextColor(color);
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						Drawable bg = res.getDrawable(res.getIdentifier("search_edit_bg", "drawable", skin));
						h.layoutSearch.findViewById(R.id.editSearch).setBackgroundDrawable(bg);
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						Drawable icon = res.getDrawable(res.getIdentifier("search_icon", "drawable", skin));
						((ImageView)h.layoutSearch.findViewById(R.id.imageSearch)).setImageDrawable(icon);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				try {
					folderIcon = res.getDrawable(res.getIdentifier("folder_icon", "drawable", skin));
				} catch (Exception e) {
					e.printStackTrace();
				}
				View persistent = h.layoutSideMenu.findViewById(R.id.layoutPersistentMenu);
				try {
					int color = res.getColor(res.getIdentifier("menu_font_color", "color", skin));
					((TextView)h.layoutMenuSet1.findViewById(R.id.menuPreferences)).setTextColor(color);
					((TextView)h.layoutMenuSet1.findViewById(R.id.menuSkins)).setTextColor(color);
					((TextView)h.layoutMenuSet1.findViewById(R.id.menuAbout)).setTextColor(color);

					((TextView)h.layoutMenuSet2.findViewById(R.id.menuSelect)).setTextColor(color);
					((TextView)h.layoutMenuSet2.findViewById(R.id.menuHidden)).setTextColor(color);
					((TextView)h.layoutMenuSet2.findViewById(R.id.menuToFolder)).setTextColor(color);
					((TextView)h.layoutMenuSet2.findViewById(R.id.menuStar)).setTextColor(color);
					((TextView)h.layoutMenuSet2.findViewById(R.id.menuHide)).setTextColor(color);
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					int color = res.getColor(res.getIdentifier("menu_font_color1", "color", skin));
					((TextView)persistent.findViewById(R.id.menuSettings)).setTextColor(color);
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					int color = res.getColor(res.getIdentifier("menu_font_color2", "color", skin));
					h.textClose.setTextColor(color);
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					// Anything other than "right" or "center" left-aligns the close text.
					String alignment = res.getString(res.getIdentifier("menu_alignment2", "string", skin));
					if (alignment.equals("right"))
						h.textClose.setGravity(Gravity.RIGHT);
					else if (alignment.equals("center"))
						h.textClose.setGravity(Gravity.CENTER);
					else
						h.textClose.setGravity(Gravity.LEFT);
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					Drawable icon = res.getDrawable(res.getIdentifier("menu_divider", "drawable", skin));
					ImageView imageSideDivider = (ImageView)persistent.findViewById(R.id.imageSideDivider);
					imageSideDivider.setImageDrawable(icon);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
    }
    
    private class ApplicationsIntentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (Intent.ACTION_PACKAGE_CHANGED.equals(action)
                    || Intent.ACTION_PACKAGE_ADDED.equals(action)
                    || Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
                final String packageName = intent.getData().getSchemeSpecificPart();
                // A changed package is first removed and then added again, so its entries are
                // rebuilt from its current activities.
                if (Intent.ACTION_PACKAGE_CHANGED.equals(action))
                    removePackage(packageName);
                if (Intent.ACTION_PACKAGE_CHANGED.equals(action) || Intent.ACTION_PACKAGE_ADDED.equals(action))
                	addPackage(packageName);
                else
                	removePackage(packageName);
                // Each branch re-sorts and notifies callbacks once, after all packages in the
                // broadcast are processed.
                sortAllApps();
                runCallbacks();
            } else if (Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE.equals(action)) {
                final String[] packages = intent
                        .getStringArrayExtra(Intent.EXTRA_CHANGED_PACKAGE_LIST);
                // These broadcasts list their packages in an extra; without that list nothing is
                // done and callbacks are not run.
                if (packages == null) return;
                for (int ii = 0; ii < packages.length; ii++)
                	addPackage(packages[ii]);
                sortAllApps();
                runCallbacks();
            } else if (Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE.equals(action)) {
                final String[] packages = intent
                        .getStringArrayExtra(Intent.EXTRA_CHANGED_PACKAGE_LIST);
                if (packages == null) return;
                for (int ii = 0; ii < packages.length; ii++)
                	removePackage(packages[ii]);
                sortAllApps();
                runCallbacks();
            }
        }
    }
}
