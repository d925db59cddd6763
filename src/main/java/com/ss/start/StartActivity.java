/*
 * Shows the start menu using the view tree that StartApplication built beforehand. onCreate takes
 * that tree, binds listeners to its views through the ChildHolder tag, and fills two areas: the
 * front panel with starred items and most-run apps, and the All apps expandable list. listItems,
 * checked and the mode flags are shared state that the adapter, the click handlers and the context
 * menus all read. Every edit to folders, hidden apps or stars ends in endSelectMode, which sorts,
 * saves and refreshes. Launching anything finishes the activity, and onDestroy starts ReadyService
 * so a fresh tree is ready for the next opening.
 */
package com.ss.start;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONArray;

import com.ss.start.StartApplication.Application;
import com.ss.start.StartApplication.ChildHolder;
import com.ss.start.StartApplication.Folder;
import com.ss.start.StartApplication.IntentItem;
import com.ss.start.StartApplication.StaredItem;

/**
 * The start menu: starred and hot apps in front, the All apps list with its folders behind, and
 * the side menu. Its view tree is the one that StartApplication prepared in advance.
 */
@SuppressWarnings("deprecation")
public class StartActivity extends Activity {
	private StartApplication application;
	private SharedPreferences prefs;
	/**
	 * Holds the views of the prepared tree, taken from the root's tag; the rest of the class
	 * reaches its views only through it.
	 */
	private ChildHolder h;
	/**
	 * selectMode shows checkboxes and makes taps toggle; hiddenMode lists hidden apps instead;
	 * onceResumed limits the opening animation to the first resume.
	 */
	private boolean bigSize, selectMode, hiddenMode, onceResumed;
	/**
	 * Lower-cased in the default locale; empty means no filtering.
	 */
	private String searchText = "";
	/**
	 * The groups the All apps list shows: the top level, the hidden apps or the search matches.
	 */
	private ArrayList<Node> listItems = new ArrayList<Node>();
	/**
	 * Nodes ticked in select mode; cleared whenever either mode toggles and whenever an edit ends.
	 */
	private HashSet<Node> checked = new HashSet<Node>();
	private BaseExpandableListAdapter adapter;
	private AppWidgetHost widgetHost;
	/**
	 * contextMenuId tells onCreateContextMenu and onContextItemSelected which menu is open;
	 * contextStarIndex is the star's position in the stored array.
	 */
	private int contextMenuId, contextStarIndex;
	private ActivityInfo contextHot;
	private Folder contextFolder;
	/**
	 * Filled just before the skin menu opens; menu item id i + 1 stands for skins.get(i).
	 */
	private ArrayList<ApplicationInfo> skins = new ArrayList<ApplicationInfo>();
	/**
	 * Keeps the target folder's id across the ChooseActivity round trip.
	 */
	private long addShortcutFolderId;

	/**
	 * May be invoked from any thread; the lists are rebuilt on the UI thread.
	 */
	private Runnable onAppChanged = new Runnable() {
		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					refresh();
				}
			});
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		application = (StartApplication) getApplication();
		application.closeOpenFolder();
		application.startLoadingAllApps();
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		bigSize = prefs.getBoolean("bigSize", false);

		if (U.useTranslucentDecor(this)) {
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS |
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		}
		RelativeLayout root = application.getRoot();
		setContentView(root);
		h = (ChildHolder) root.getTag();
		// Stored in the holder so showWidget can add the widget view to it.
		h.frameWidget = (FrameLayout) root.findViewById(R.id.frameTop);
		U.fullScreen(this, prefs.getBoolean("fullScreen", false));
		U.adjustTranslucentDecorMargins(this, root);

		initViews();
		showWidget();
		refresh();
		// Registered after the adapter exists, because the callback calls refresh, which notifies
		// the adapter; onDestroy unregisters it.
		application.registerCallbackOnAppChanged(onAppChanged);
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		// The menu grows out of the source bounds once, as a folder does; without bounds it
		// just appears.
		final Rect rect = getIntent().getSourceBounds();
		// Posting waits until the panel has been laid out, so its width and height are known when
		// the animation starts.
		if (!onceResumed && rect != null) {
			h.layoutPanel.post(new Runnable() {
				@Override
				public void run() {
					startOpeningAnimation(rect);
				}
			});
		}
		onceResumed = true;
	}

	private void startOpeningAnimation(Rect rect) {
		View target = h.layoutPanel;
		int width = target.getWidth(), height = target.getHeight();
		// Without a laid-out size the scale ratios would divide by zero, so the menu just appears.
		if (width == 0 || height == 0) return;
		// Moves the source bounds up by the status bar height before they are compared with
		// getLocationInWindow.
		rect.offset(0, -U.getStatusBarHeight(this));
		long duration = prefs.getInt("duration", getResources().getInteger(R.integer.durationDefault));
		// The effect preference is a string holding an index into U.INTERPOLATORS.
		Interpolator interpolator = U.INTERPOLATORS[Integer.parseInt(prefs.getString("effect", getString(R.string.effectDefault)))];
		int[] xy = new int[2];
		target.getLocationInWindow(xy);
		AnimationSet aniSet = new AnimationSet(false);
		// The smaller ratio keeps the start size within the source both ways: a 100x50 source and
		// a 500x1000 panel give min(0.2, 0.05) = 0.05.
		float scale = Math.min((float)rect.width() / width, (float)rect.height() / height);
		// Scales about the panel's own centre, width >> 1 being half the width.
		Animation ani = new ScaleAnimation(scale, 1, scale, 1, Animation.ABSOLUTE, width >> 1, Animation.ABSOLUTE, height >> 1);
		ani.setInterpolator(interpolator);
		aniSet.addAnimation(ani);
		// Starts offset by the difference between U.center of the source and U.center of the panel
		// on each axis, then slides back to 0.
		ani = new TranslateAnimation(U.center(rect.left, rect.right) - U.center(xy[0], xy[0] + width), 0,
				U.center(rect.top, rect.bottom) - U.center(xy[1], xy[1] + height), 0);
		ani.setInterpolator(interpolator);
		aniSet.addAnimation(ani);
		// The set was built with shareInterpolator false, so scale and translate keep the chosen
		// interpolator while the fade uses its default.
		aniSet.addAnimation(new AlphaAnimation(0, 1));
		aniSet.setDuration(duration);
		target.startAnimation(aniSet);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The widget host exists only when showWidget found a valid widget.
		if (widgetHost != null) widgetHost.startListening();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (widgetHost != null) widgetHost.stopListening();
	}

	@Override
	protected void onDestroy() {
		application.unregisterCallbackOnAppChanged(onAppChanged);
		application.releaseDrawableCallbacks();
		// The service prepares the tree for the next opening.
		startService(new Intent(this, ReadyService.class));
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Home pressed while the menu is open.
		if (intent.hasCategory(Intent.CATEGORY_HOME)) {
			startIntentOf("secondHome", null);
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		// Back always closes the menu.
		finish();
	}

	/**
	 * Starts the intent stored as a URI under key, if any, from view's bounds.
	 */
	private void startIntentOf(String key, View view) {
		String uri = prefs.getString(key, "");
		if (uri.length() > 0) {
			try {
				U.startActivitySafely(this, view, Intent.parseUri(uri, 0));
			} catch (Exception e) {
				// An exception while parsing the URI or starting it shows msg04.
				Toast.makeText(getApplicationContext(), R.string.msg04, Toast.LENGTH_LONG).show();
			}
		}
	}

	private void showWidget() {
		// -1 means no widget was chosen.
		int widgetId = prefs.getInt("widgetId", -1);
		if (widgetId < 0) return;
		AppWidgetProviderInfo info = AppWidgetManager.getInstance(this).getAppWidgetInfo(widgetId);
		// A widget whose provider is gone yields null info and is skipped.
		if (info == null) return;
		widgetHost = new AppWidgetHost(getApplicationContext(), 0);
		AppWidgetHostView hv = widgetHost.createView(getApplicationContext(), widgetId, info);
		// A stored size of 0 or less falls back to the provider's minimum as computed by U.
		int width = prefs.getInt("widgetWidth", 0), height = prefs.getInt("widgetHeight", 0);
		h.frameWidget.addView(hv, new FrameLayout.LayoutParams(
				width > 0 ? width : U.getMinWidgetWidth(this, info),
				height > 0 ? height : U.getMinWidgetHeight(this, info)));
	}

	private void initViews() {
		h.layoutMenuAllApps.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showList(true);
			}
		});
		h.layoutMenuBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showList(false);
			}
		});
		h.textClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startIntentOf("closeIntent", v);
				finish();
			}
		});
		if (prefs.getBoolean("hideSearch", false)) {
			h.layoutSearch.setVisibility(View.GONE);
		}
		((EditText) h.layoutSearch.findViewById(R.id.editSearch)).addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void afterTextChanged(Editable s) {
				// Any non-empty text switches to the list, so typing on the front panel shows the
				// matches at once.
				searchText = s.toString().toLowerCase(Locale.getDefault());
				if (searchText.length() > 0) showList(true);
				updateList();
			}
		});

		h.layoutMenuSet1.findViewById(R.id.menuPreferences).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(StartActivity.this,
						Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? PreferencesActivity11.class : PreferencesActivity.class));
			}
		});
		h.layoutMenuSet1.findViewById(R.id.menuSkins).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Skins are the installed packages whose name starts with com.ss.start.skin,
				// collected anew each time the menu opens.
				skins.clear();
				for (ApplicationInfo ai : getPackageManager().getInstalledApplications(0)) {
					if (ai.packageName.startsWith("com.ss.start.skin")) skins.add(ai);
				}
				openContextMenu(v, R.menu.context_skin);
			}
		});
		h.layoutMenuSet1.findViewById(R.id.menuAbout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stays empty if the app's own package cannot be found.
				String version = "";
				try {
					version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
				} catch (PackageManager.NameNotFoundException e) {}
				new AlertDialog.Builder(StartActivity.this).setTitle(R.string.appName)
					.setMessage(getString(R.string.version, version))
					.setPositiveButton(R.string.ok, null).show();
			}
		});
		h.layoutSideMenu.findViewById(R.id.menuSettings).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The menu closes only when the settings screen actually started.
				if (U.startActivitySafely(StartActivity.this, v, new Intent(Settings.ACTION_SETTINGS))) finish();
			}
		});

		h.layoutMenuSet2.findViewById(R.id.menuSelect).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggling either way drops any selection.
				selectMode = !selectMode;
				checked.clear();
				adapter.notifyDataSetChanged();
			}
		});
		h.layoutMenuSet2.findViewById(R.id.menuHidden).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hiddenMode = !hiddenMode;
				checked.clear();
				((TextView) v).setText(hiddenMode ? R.string.notHidden : R.string.hidden);
				((TextView) h.layoutMenuSet2.findViewById(R.id.menuHide)).setText(hiddenMode ? R.string.show : R.string.hide);
				// hiddenMode decides what updateList puts in listItems.
				updateList();
			}
		});
		h.layoutMenuSet2.findViewById(R.id.menuToFolder).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickFolderForChecked();
			}
		});
		h.layoutMenuSet2.findViewById(R.id.menuStar).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each checked node is appended as a new star; a node that fails to convert is
				// skipped silently.
				JSONArray array = U.loadArray(StartActivity.this, "stars", true);
				for (Node n : checked) {
					try {
						array.put(new StaredItem(StartActivity.this, n, null).toJSONObject());
					} catch (Exception e) {}
				}
				if (!U.saveArray(StartActivity.this, array, "stars"))
					Toast.makeText(getApplicationContext(), R.string.msg06, Toast.LENGTH_LONG).show();
				endSelectMode();
			}
		});
		h.layoutMenuSet2.findViewById(R.id.menuHide).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideOrShowChecked();
			}
		});

		adapter = createAdapter();
		h.listAllApps.setAdapter(adapter);
		h.listAllApps.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				Node n = listItems.get(groupPosition);
				// Returning false lets the list expand or collapse a folder itself; any other
				// group is launched or toggled here.
				if (n.isFolder()) return false;
				onNodeClick(v, n);
				return true;
			}
		});
		h.listAllApps.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				// Only folders have children, so the cast holds.
				onNodeClick(v, ((Folder) listItems.get(groupPosition)).get(childPosition));
				return true;
			}
		});
		h.listAllApps.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// position is a flat list index; unpacking it tells groups from children, and only
				// folder groups open the folder menu.
				long pos = h.listAllApps.getExpandableListPosition(position);
				if (ExpandableListView.getPackedPositionType(pos) != ExpandableListView.PACKED_POSITION_TYPE_GROUP) return false;
				Node n = listItems.get(ExpandableListView.getPackedPositionGroup(pos));
				if (!n.isFolder()) return false;
				contextFolder = (Folder) n;
				openContextMenu(h.listAllApps, R.menu.context_folder);
				return true;
			}
		});
	}

	private void showList(boolean show) {
		h.scrollFront.setVisibility(show ? View.GONE : View.VISIBLE);
		h.layoutMenuAllApps.setVisibility(show ? View.GONE : View.VISIBLE);
		h.layoutMenuBack.setVisibility(show ? View.VISIBLE : View.GONE);
		h.listAllApps.setVisibility(show ? View.VISIBLE : View.GONE);
		h.layoutMenuSet1.setVisibility(show ? View.GONE : View.VISIBLE);
		h.layoutMenuSet2.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	private void refresh() {
		updateFront();
		updateList();
	}

	private void updateFront() {
		h.linearStars.removeAllViews();
		JSONArray array = U.loadArray(this, "stars", true);
		for (int i = 0; i < array.length(); i++) {
			try {
				final StaredItem item = new StaredItem(this, null, array.getJSONObject(i));
				// Invalid stars are not shown, but index still counts them, so contextStarIndex
				// matches the position in the stored array.
				if (!item.isValid(getPackageManager())) continue;
				final int index = i;
				View v = inflateFrontRow(h.linearStars);
				item.updateViews(this, v);
				v.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The run count rises only when the launch succeeded.
						if (launch(v, item.getActivityIntent())) item.increaseRun(StartActivity.this);
					}
				});
				v.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						contextStarIndex = index;
						openContextMenu(v, R.menu.context_star);
						return true;
					}
				});
			} catch (Exception e) {}
		}

		h.linearHot.removeAllViews();
		ArrayList<ActivityInfo> hots = application.getHots();
		// At most maxItems hot apps, 9 by default; with 12 hots only the first 9 are shown.
		int max = prefs.getInt("maxItems", 9);
		for (int i = 0; i < hots.size() && i < max; i++) {
			final ActivityInfo info = hots.get(i);
			View v = inflateFrontRow(h.linearHot);
			((ImageView) v.findViewById(R.id.icon)).setImageDrawable(StartApplication.getIcon(this, info));
			((TextView) v.findViewById(R.id.text)).setText(StartApplication.getLabel(this, info));
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					launchApp(v, info.applicationInfo.packageName, info.name);
				}
			});
			v.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					contextHot = info;
					openContextMenu(v, R.menu.context_hot);
					return true;
				}
			});
		}
	}

	private View inflateFrontRow(ViewGroup parent) {
		View v = View.inflate(this, bigSize ? R.layout.item_front_big : R.layout.item_front, null);
		parent.addView(v);
		return v;
	}

	private void updateList() {
		listItems.clear();
		// Hidden mode takes precedence over search. Searching flattens folders, so matching
		// children appear as top-level groups, and a folder itself never matches.
		if (hiddenMode) {
			listItems.addAll(application.getHiddens());
		} else if (searchText.length() > 0) {
			for (Node n : application.getAllApps()) {
				if (n.isFolder()) {
					for (Node c : ((Folder) n).children) {
						if (matches(c)) listItems.add(c);
					}
				} else if (matches(n)) {
					listItems.add(n);
				}
			}
		} else {
			listItems.addAll(application.getAllApps());
		}
		adapter.notifyDataSetChanged();
	}

	private boolean matches(Node n) {
		// Substring match on the lower-cased label: "cam" matches "Camera".
		return n.getLabel().toLowerCase(Locale.getDefault()).contains(searchText);
	}

	private void onNodeClick(View v, Node n) {
		if (selectMode) {
			// remove returns false when n was not checked, so this toggles it.
			if (!checked.remove(n)) checked.add(n);
			adapter.notifyDataSetChanged();
		} else if (n instanceof Application) {
			launchApp(v, n.getPackageName(), ((Application) n).getClassName());
		} else if (n instanceof IntentItem) {
			launch(v, ((IntentItem) n).intent);
		}
	}

	private void launchApp(View v, String pname, String cname) {
		// Only a successful start is counted.
		if (launch(v, U.getActionMainIntentOf(pname, cname))) application.increaseRun(pname, cname);
	}

	/**
	 * Starts the intent and closes the menu; false, with a message, when it could not start.
	 */
	private boolean launch(View v, Intent intent) {
		if (U.startActivitySafely(this, v, intent)) {
			finish();
			return true;
		}
		Toast.makeText(getApplicationContext(), R.string.msg04, Toast.LENGTH_LONG).show();
		return false;
	}

	/**
	 * Every edit ends here: it leaves select mode, sorts and saves the folders, and rebuilds both
	 * panels.
	 */
	private void endSelectMode() {
		selectMode = false;
		checked.clear();
		application.sortAllApps();
		application.saveFolders();
		refresh();
	}

	private void pickFolderForChecked() {
		// Nothing ticked, so no dialog.
		if (checked.isEmpty()) return;
		final ArrayList<Folder> folders = new ArrayList<Folder>();
		for (Node n : application.getAllApps()) {
			if (n.isFolder()) folders.add((Folder) n);
		}
		String[] titles = new String[folders.size() + 1];
		for (int i = 0; i < folders.size(); i++) titles[i] = folders.get(i).title;
		// The extra last entry creates a new folder.
		titles[folders.size()] = "+ " + getString(R.string.folder);
		new AlertDialog.Builder(this).setTitle(R.string.selectTarget)
			.setItems(titles, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Folder target;
					// which equal to folders.size() is the extra entry: with two folders, index 2
					// creates a new one.
					if (which < folders.size()) {
						target = folders.get(which);
					} else {
						target = new Folder(StartActivity.this);
						application.getAllApps().add(target);
					}
					for (Node n : checked) {
						// Folders are never nested; a ticked folder stays where it is.
						if (n.isFolder()) continue;
						// Taken from its old place first, so a node never sits in two places.
						removeFromParent(n);
						target.children.add(n);
					}
					target.sortChildren();
					endSelectMode();
				}
			}).show();
	}

	/**
	 * Takes a node out of its folder, or out of the top level.
	 */
	private void removeFromParent(Node n) {
		// getParent gives null for a top-level node.
		Node parent = application.getParent(n);
		if (parent != null) {
			((Folder) parent).children.remove(n);
		} else {
			application.getAllApps().remove(n);
		}
	}

	private void hideOrShowChecked() {
		ArrayList<Application> hiddens = application.getHiddens();
		for (Node n : checked) {
			if (!(n instanceof Application)) continue;
			Application a = (Application) n;
			if (hiddenMode) {
				// Looks up the entry held in hiddens by package and class so that remove finds it;
				// an app with no match is skipped.
				a = application.getApplicationInHidden(a.getPackageName(), a.getClassName());
				if (a == null) continue;
				hiddens.remove(a);
				// A shown app returns to the top level, not to its former folder.
				application.getAllApps().add(a);
			} else {
				removeFromParent(a);
				hiddens.add(a);
			}
		}
		// Keeps hiddens sorted and stored; endSelectMode then saves the folders that lost apps.
		application.sortHiddens();
		application.saveHiddens();
		endSelectMode();
	}

	/**
	 * Registers the view only while the menu is being opened, as FolderActivity does.
	 */
	private void openContextMenu(View v, int id) {
		// Must be set before openContextMenu, because onCreateContextMenu reads it during that
		// call.
		contextMenuId = id;
		registerForContextMenu(v);
		openContextMenu(v);
		unregisterForContextMenu(v);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		getMenuInflater().inflate(contextMenuId, menu);
		if (contextMenuId == R.menu.context_star) {
			menu.setHeaderTitle(R.string.forStar);
		} else if (contextMenuId == R.menu.context_hot) {
			menu.setHeaderTitle(R.string.forHot);
		} else if (contextMenuId == R.menu.context_folder) {
			menu.setHeaderTitle(contextFolder.title);
		} else {
			menu.setHeaderTitle(R.string.skins);
			// Skin entries take the ids 1..n, after Default.
			for (int i = 0; i < skins.size(); i++) {
				menu.add(Menu.NONE, i + 1, Menu.NONE, skins.get(i).loadLabel(getPackageManager()));
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (contextMenuId == R.menu.context_star && id == R.id.menuUnstar) {
			JSONArray array = U.loadArray(this, "stars", true);
			array.remove(contextStarIndex);
			U.saveArray(this, array, "stars");
			updateFront();
		} else if (contextMenuId == R.menu.context_hot && id == R.id.menuRemove) {
			// Clears the app's run count, then rebuilds the front panel.
			application.resetRun(contextHot.applicationInfo.packageName, contextHot.name);
			updateFront();
		} else if (contextMenuId == R.menu.context_folder) {
			onFolderMenu(id, contextFolder);
		} else if (contextMenuId == R.menu.context_skin) {
			// Default maps to the empty string; other ids map back through id - 1, as they were
			// added in onCreateContextMenu.
			String skin = id == R.id.menuDefault ? "" : skins.get(id - 1).packageName;
			prefs.edit().putString("skin", skin).commit();
			// The tree is built anew, so the next opening shows the chosen skin.
			application.prepareRoot();
			// Finishing and starting again shows the rebuilt tree at once.
			finish();
			startActivity(new Intent(this, StartActivity.class));
		}
		return true;
	}

	private void onFolderMenu(int id, final Folder f) {
		switch (id) {
		case R.id.menuRename:
			View layout = View.inflate(this, R.layout.dlg_rename, null);
			final EditText edit = (EditText) layout.findViewById(R.id.editLabel);
			edit.setText(f.title);
			new AlertDialog.Builder(this).setTitle(R.string.rename).setView(layout)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String title = edit.getText().toString();
						// An empty name keeps the old one.
						if (title.length() > 0) f.title = title;
						// Runs only on OK, so the new title is sorted and saved with the folders.
						endSelectMode();
					}
				})
				.setNegativeButton(R.string.cancel, null).show();
			// return, not break: the dialog's OK button ends the edit itself.
			return;
		case R.id.menuGenerateIcon:
			f.generateIcon(this, h.layoutFolderIcon);
			break;
		case R.id.menuResetIcon:
			f.resetIcon(this);
			break;
		case R.id.menuCreateShortcut:
			WizardActivity.createShortcutToFolder(this, f.id);
			// Creating a shortcut changes no folder data, so nothing needs saving.
			return;
		case R.id.menuAddShortcut:
			addShortcutFolderId = f.id;
			Intent intent = new Intent(this, ChooseActivity.class);
			intent.putExtra("createShortcut", true);
			// The string id doubles as the request code, as elsewhere in the app.
			startActivityForResult(intent, R.string.add);
			return;
		case R.id.menuRemove:
			// Only Application children move to the top level; other children, such as added
			// shortcuts, are dropped with the folder.
			application.getAllApps().remove(f);
			for (Node n : f.children) {
				if (n instanceof Application) application.getAllApps().add(n);
			}
			break;
		}
		endSelectMode();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == R.string.add && resultCode == RESULT_OK && data != null) {
			// Looked up by the id stored before the request; if no folder has that id, the result
			// is ignored.
			Folder f = application.getFolder(addShortcutFolderId);
			Intent intent = (Intent) data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
			if (f != null && intent != null) {
				f.children.add(new IntentItem(intent, data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME),
						(Intent.ShortcutIconResource) data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE)));
				f.sortChildren();
				endSelectMode();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Cached in each row's tag, so recycled rows skip findViewById.
	 */
	private static class ViewHolder {
		ImageView icon;
		TextView text;
		ImageView imageNew;
		CheckBox check;
	}

	private View getNodeView(Node n, View convertView, boolean folder) {
		ViewHolder vh;
		if (convertView == null) {
			convertView = View.inflate(this, folder ? (bigSize ? R.layout.item_group_big : R.layout.item_group)
					: (bigSize ? R.layout.item_activity_big : R.layout.item_activity), null);
			vh = new ViewHolder();
			vh.icon = (ImageView) convertView.findViewById(R.id.icon);
			vh.text = (TextView) convertView.findViewById(R.id.text);
			vh.imageNew = (ImageView) convertView.findViewById(R.id.imageNew);
			vh.check = (CheckBox) convertView.findViewById(R.id.check);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}
		vh.icon.setImageDrawable(n.getIcon(this));
		vh.text.setText(n.getLabel());
		// Folder rows have no new marker or checkbox, so those are set only for app rows.
		if (!folder) {
			vh.imageNew.setVisibility(n.isNew() ? View.VISIBLE : View.GONE);
			vh.check.setVisibility(selectMode ? View.VISIBLE : View.GONE);
			vh.check.setChecked(checked.contains(n));
		}
		return convertView;
	}

	private BaseExpandableListAdapter createAdapter() {
		return new BaseExpandableListAdapter() {
			@Override
			public int getGroupCount() {
				return listItems.size();
			}
			@Override
			public int getChildrenCount(int groupPosition) {
				return listItems.get(groupPosition).getChildrenCount();
			}
			@Override
			public Object getGroup(int groupPosition) {
				return listItems.get(groupPosition);
			}
			@Override
			public Object getChild(int groupPosition, int childPosition) {
				return ((Folder) listItems.get(groupPosition)).get(childPosition);
			}
			@Override
			public long getGroupId(int groupPosition) {
				// Positions serve as ids, matching hasStableIds false, since listItems is rebuilt
				// on every update.
				return groupPosition;
			}
			@Override
			public long getChildId(int groupPosition, int childPosition) {
				return childPosition;
			}
			@Override
			public boolean hasStableIds() {
				return false;
			}
			@Override
			public int getGroupTypeCount() {
				// Two group types keep folder rows and app rows from being recycled into each
				// other's layout, so the ViewHolder always matches.
				return 2;
			}
			@Override
			public int getGroupType(int groupPosition) {
				return listItems.get(groupPosition).isFolder() ? 1 : 0;
			}
			@Override
			public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
				Node n = listItems.get(groupPosition);
				return getNodeView(n, convertView, n.isFolder());
			}
			@Override
			public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
				return getNodeView((Node) getChild(groupPosition, childPosition), convertView, false);
			}
			@Override
			public boolean isChildSelectable(int groupPosition, int childPosition) {
				return true;
			}
		};
	}
}
