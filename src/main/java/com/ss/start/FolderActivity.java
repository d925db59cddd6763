/*
 * Shows one folder's contents as an animated pop-up grid. The folder is either a real folder or
 * one of four virtual lists chosen by a negative id. onCreate builds the views, fills the shared
 * list through updateList and attaches the adapter. onPostResume then plays a zoom-in from the
 * launching bounds and stores them in rect. finishWithAnimation reads rect back to zoom out toward
 * the same spot before finishing. The list feeds the adapter, the click handlers and the context
 * menu, and onAppChanged refills it whenever the application reports an app change.
 */
package com.ss.start;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.MotionEvent;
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
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;

import com.ss.start.StartApplication.Application;
import com.ss.start.StartApplication.Folder;
import com.ss.start.StartApplication.IntentItem;
import com.ss.start.StartApplication.StaredItem;

@SuppressWarnings("deprecation")
public class FolderActivity extends Activity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	/**
	 * Source of folders, app lists and change callbacks; this activity registers with it in
	 * onCreate and unregisters in onDestroy.
	 */
	private StartApplication application;
	private long folderId;
	PackageManager pm;

	/**
	 * Negative ids pick the four virtual lists; any other id is looked up with getFolder, and an
	 * unknown one makes onCreate finish.
	 */
	public static final long FOLDER_STAR = -1;
	public static final long FOLDER_HOT = -2;
	public static final long FOLDER_REMAINED = -3;
	public static final long FOLDER_HIDDEN = -4;

	/**
	 * Items backing the grid, indexed by adapter position; their type depends on folderId:
	 * StaredItem for stars, ActivityInfo for hot, Node otherwise.
	 */
	private ArrayList<Object> list = new ArrayList<Object>();
	private GridView grid;
	private AnimationSet aniSet;
	/**
	 * Guards the opening animation so it plays only on the first resume.
	 */
	private boolean onceResumed = false;
	/**
	 * Launch bounds in window coordinates, set in onPostResume and reused by finishWithAnimation
	 * as the zoom-out target.
	 */
	private Rect rect;
	/**
	 * Called by the application on app changes; it reposts to the grid's view thread so the list
	 * is rebuilt and the adapter notified on that thread, not the caller's.
	 */
	private Runnable onAppChanged = new Runnable() {
		@Override
		public void run() {
			try {
				grid.post(new Runnable() {
					@Override
					public void run() {
						// A false result means the folder no longer exists, so the adapter is left
						// untouched.
						if (updateList()) {
							((ArrayAdapter<?>)grid.getAdapter()).notifyDataSetChanged();
						}
					}
				});
			} catch (Exception e) {}
		}
	};

	@SuppressLint("InlinedApi") @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		application = (StartApplication) getApplication();
		// Closes any other open folder before this one registers itself below, so only one folder
		// stays registered.
		application.closeOpenFolder();
		application.startLoadingAllApps();
		// An intent without "id" opens the starred list.
		folderId = getIntent().getLongExtra("id", FOLDER_STAR);
		pm = this.getPackageManager();

		if (U.useTranslucentDecor(this)) {
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS |
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		}

		Folder f = application.getFolder(folderId);
		// createContentView must run first because it sets grid; if either step fails (an unknown
		// folder id), the activity finishes without registering callbacks.
		if (createContentView(f) && updateList()) {
			grid.setAdapter(createAdapter());
			// Skin folder icons are applied only when the folder has no customized icon of its
			// own; the virtual lists pass a null folder and always get the skin icon.
			applySkin(f == null || !f.customizedIcon());

			application.registerCallbackOnAppChanged(onAppChanged);
			application.registerOpenFolder(this);

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
			boolean fullScreen = prefs.getBoolean("fullScreen", false);
			U.fullScreen(this, fullScreen);

			U.adjustTranslucentDecorMargins(this, findViewById(R.id.root));
		} else {
			finish();
		}
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		if (!onceResumed) {
			onceResumed = true;
			// Posted so the root and folder views are laid out and report real sizes before the
			// animation is computed.
			grid.post(new Runnable() {
				@Override
				public void run() {
					View root = findViewById(R.id.root);
					final View target = findViewById(R.id.layoutFolder);
					Intent intent = getIntent();
					int statusH = U.getStatusBarHeight(FolderActivity.this);
					rect = intent.getSourceBounds();
					// Without source bounds, a 10x10 box at the centre of the root is used, so the
					// folder grows from and shrinks to mid-screen.
					if (rect == null) {
						int x = root.getWidth() >> 1, y = root.getHeight() >> 1;
						rect = new Rect();
						rect.set(x - 5, y - 5, x + 5, y + 5);
					}
					// Source bounds are given in screen coordinates; moving them up by the status
					// bar height aligns them with the window's layout coordinates.
					rect.offset(0, -statusH);
					int left = target.getLeft(), top = target.getTop(),
						width = target.getWidth(), height = target.getHeight();
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					long duration = prefs.getInt("duration", getResources().getInteger(R.integer.durationDefault));
					// The stored "effect" string is parsed as an index into U.INTERPOLATORS.
					Interpolator interpolator = U.INTERPOLATORS[Integer.parseInt(prefs.getString("effect", getString(R.string.effectDefault)))];
					if (aniSet != null) {
						aniSet.setAnimationListener(null);
						aniSet = null;
					}
					// false lets each child keep its own interpolator; the alpha fade keeps its
					// default one.
					aniSet = new AnimationSet(false);
					// Picks the smaller ratio so the starting frame fits inside the bounds: bounds
					// 100x80 over a 400x500 folder give min(0.25, 0.16) = 0.16.
					float scale = Math.min((float)rect.width() / width, (float)rect.height() / height);
					// Absolute pivots at half the size centre the scale on the view.
					Animation ani = new ScaleAnimation(scale, 1, scale, 1,
							Animation.ABSOLUTE, width >> 1, Animation.ABSOLUTE, height >> 1);
					ani.setInterpolator(interpolator);
					aniSet.addAnimation(ani);
					// Starts the folder displaced by the offset between the centres of rect and
					// the folder view and moves it to 0, so it appears to fly out of the launch
					// bounds.
					ani = new TranslateAnimation(Animation.ABSOLUTE, U.center(rect.left, rect.right) - U.center(left, left + width),
							Animation.ABSOLUTE, 0, Animation.ABSOLUTE, U.center(rect.top, rect.bottom) - U.center(top, top + height), Animation.ABSOLUTE, 0);
					ani.setInterpolator(interpolator);
					aniSet.addAnimation(ani);
					ani = new AlphaAnimation(0, 1);
					aniSet.addAnimation(ani);
					aniSet.setDuration(duration);
					aniSet.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							if (aniSet != null) {
								aniSet.setAnimationListener(null);
								aniSet = null;
							}
							final View view = findViewById(R.id.btnStart);
							view.setVisibility(View.VISIBLE);
							animation = new TranslateAnimation(0, 0, view.getHeight(), 0);
							animation.setDuration(500);
							view.startAnimation(animation);
						}
					});
					target.startAnimation(aniSet);
				}
			});
		}
	}

	@Override
	protected void onDestroy() {
		// Drops the root's click listener, which refers back to this activity.
		ViewGroup root = (ViewGroup)findViewById(R.id.root);
		root.setOnClickListener(null);
		super.onDestroy();

		application.unregisterCallbackOnAppChanged(onAppChanged);
		application.unregisterOpenFolder(this);

		// Clears each visible cell's icon drawable; each child's tag is the ViewHolder set in the
		// adapter.
		for (int i = 0; i < grid.getChildCount(); ++i) {
			ViewHolder h = (ViewHolder) grid.getChildAt(i).getTag();
			h.icon.setImageDrawable(null);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Leaving the activity closes the folder, so it is never found still open on return.
		finish();
	}

	@Override
	public void onBackPressed() {
		finishWithAnimation();
	}

	/**
	 * Inflates the layout and sizes the grid from the stored row and column counts. It also sets
	 * the title and icon and wires the start button. It returns false only for an id that is not
	 * virtual and has no folder.
	 */
	private boolean createContentView(Folder f) {
		setContentView(R.layout.view_folder);

		View root = findViewById(R.id.root);
		// Tapping outside the grid, on the root, closes the folder with the zoom-out.
		root.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishWithAnimation();
			}
		});
		grid = (GridView) findViewById(R.id.grid);
		grid.setOnItemClickListener(this);
		grid.setOnItemLongClickListener(this);
		grid.setVerticalFadingEdgeEnabled(true);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		int rows = prefs.getInt("folderRow", getResources().getInteger(R.integer.folderRowDefault));
		int columns = prefs.getInt("folderColumn", getResources().getInteger(R.integer.folderColumnDefault));
		grid.setNumColumns(columns);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) grid.getLayoutParams();
		// Grid size is item size times count, with 10 dp extra per row: 4 columns of 80 px give
		// 320 px wide, and 3 rows of 90 px plus 10 dp each give (90 + 10dp) * 3 high.
		params.width = (int)getResources().getDimension(R.dimen.widthItemInFolder) * columns;
		params.height = ((int)getResources().getDimension(R.dimen.heightItemInFolder) + U.PixelFromDP(this, 10)) * rows;
		((ViewGroup)grid.getParent()).updateViewLayout(grid, params);

		TextView text = (TextView) findViewById(R.id.textTitle);
		if (folderId == FOLDER_STAR) {
			text.setText(R.string.titleStar);
		} else if (folderId == FOLDER_HOT) {
			text.setText(R.string.titleHot);
		} else if (folderId == FOLDER_HIDDEN) {
			text.setText(R.string.titleHidden);
		} else if (folderId == FOLDER_REMAINED) {
			text.setText(R.string.titleRemained);
		} else if (f == null) {
			Toast.makeText(getApplicationContext(), R.string.msg08, Toast.LENGTH_LONG).show();
			return false;
		} else {
			text.setText(f.title);
		}

		ImageView icon = (ImageView) findViewById(R.id.imageIcon);
		// Short-circuits so f is consulted only for non-negative ids, and by then a null folder
		// has already returned false.
		if (folderId<0 || !f.customizedIcon()) {
			icon.setImageResource(getFolderIconId(folderId));
		} else {
			icon.setImageDrawable(f.getIcon(this));
		}

		final View view = findViewById(R.id.btnStart);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// The launch waits 200 ms and passes the button's screen rect as source bounds to
				// StartActivity.
				v.postDelayed(new Runnable() {
					@Override
					public void run() {
						Rect r = U.getScreenRectOf(view);
						Intent intent = new Intent(getApplicationContext(), StartActivity.class);
						intent.setSourceBounds(r);
						startActivity(intent);
					}
				}, 200);
			}
		});
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					((ImageView)v).setImageResource(R.drawable.ic_launcher_highlight);
					v.invalidate();
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					((ImageView)v).setImageResource(R.drawable.ic_launcher);
					v.invalidate();
					break;
				}
				// Returning false lets the press continue to the click listener after the
				// highlight swap.
				return false;
			}
		});

		return true;
	}
	/**
	 * Set while the closing animation runs so repeated back presses or taps start only one.
	 */
	private boolean finishing = false;
	/**
	 * Reverses the opening: shrinks and fades the folder toward the centre of rect and finishes
	 * the activity when the animation ends. It relies on rect having been set by the opening
	 * animation.
	 */
	public void finishWithAnimation() {
		if (finishing) return;
		finishing = true;
		final View target = findViewById(R.id.layoutFolder);
		int width = target.getWidth(), height = target.getHeight();
		if (aniSet != null) {
			aniSet.setAnimationListener(null);
			aniSet = null;
		}
		// true makes all three children share one interpolator, unlike the opening set.
		aniSet = new AnimationSet(true);
		float scale = Math.min((float)rect.width() / width, (float)rect.height() / height);
		Animation ani = new ScaleAnimation(1, scale, 1, scale, Animation.ABSOLUTE, width >> 1, Animation.ABSOLUTE, height >> 1);
		aniSet.addAnimation(ani);
		int centerX = U.center(target.getLeft(), target.getRight()), centerY = U.center(target.getTop(), target.getBottom());
		// Moves from the folder's current centre to the centre of rect.
		ani = new TranslateAnimation(0, U.center(rect.left, rect.right) - centerX,
				0, U.center(rect.top, rect.bottom) - centerY);
		aniSet.addAnimation(ani);
		ani = new AlphaAnimation(1, 0);
		aniSet.addAnimation(ani);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
		long duration = prefs.getInt("duration", getResources().getInteger(R.integer.durationDefault));
		aniSet.setDuration(duration);
		aniSet.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (aniSet != null) {
					aniSet.setAnimationListener(null);
					aniSet = null;
				}
				finish();
				finishing = false;
			}
		});
		target.startAnimation(aniSet);
		final View view = findViewById(R.id.btnStart);
		view.setVisibility(View.VISIBLE);
		// The start button slides down by its own height over 80% of the duration (a 300 ms
		// setting gives 240 ms); fill-after keeps it hidden until the finish.
		ani = new TranslateAnimation(0, 0, 0, view.getHeight());
		ani.setFillAfter(true);
		ani.setDuration(80 * duration / 100);
		view.startAnimation(ani);
	}

	/**
	 * Built-in icon for each virtual list; any other id, meaning a real folder, gets the generic
	 * folder icon.
	 */
	public static final int getFolderIconId(long folderId) {
		return folderId == FOLDER_STAR ? R.drawable.ic_folder_stars :
			folderId == FOLDER_HOT ? R.drawable.ic_folder_hot : 
				folderId == FOLDER_HIDDEN ? R.drawable.ic_folder_hidden :
					folderId == FOLDER_REMAINED ? R.drawable.ic_folder_remained : R.drawable.ic_folder;
	}
	/**
	 * Rebuilds list in place for the current folderId. It returns false only when a real folder id
	 * no longer resolves, and shows a toast in that case.
	 */
	private boolean updateList() {
		list.clear();
		if (folderId == FOLDER_STAR) {
			// Each starred entry is parsed from the stored "stars" array; entries that fail to
			// parse or report invalid for the package manager are skipped silently.
			JSONArray array = U.loadArray(this, "stars", true);
			for (int i = 0; i < array.length(); ++i) {
				try {
					StaredItem item = new StaredItem(this, null, array.getJSONObject(i));
					if (item.isValid(pm)) {
						list.add(item);
					}
				} catch (Exception e) {
				}
			}
		} else if (folderId == FOLDER_HOT) {
			list.addAll(application.getHots());
		} else if (folderId == FOLDER_HIDDEN) {
			list.addAll(application.getHiddens());
		} else if (folderId == FOLDER_REMAINED) {
			// The remaining list takes every top-level app node and leaves out folders.
			for (Node n : application.getAllApps()) {
				if (!n.isFolder()) {
					list.add(n);
				}
			}
		} else {
			Folder f = application.getFolder(folderId);
			if (f == null) {
				Toast.makeText(getApplicationContext(), R.string.msg08, Toast.LENGTH_LONG).show();
				return false;
			}
			list.addAll(f.children);
		}
		return true;
	}
	private ArrayAdapter<Object> createAdapter() {
		// Resource id 0 is unused because getView inflates its own cell layout.
		return new ArrayAdapter<Object>(this, 0, list) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				Context context = getApplicationContext();
				ViewHolder h;
				// New cells get a ViewHolder stored as their tag; recycled cells reuse it, and
				// onDestroy also reads it.
				if (convertView == null) {
					convertView = View.inflate(context, R.layout.item_icon_in_folder, null);
					h = new ViewHolder();
					h.icon = (ImageView) convertView.findViewById(R.id.icon);
					h.text = (TextView) convertView.findViewById(R.id.text);
					h.imageNew = (ImageView) convertView.findViewById(R.id.imageNew);
					convertView.setTag(h);
				} else {
					h = (ViewHolder) convertView.getTag();
				}
				try {
					Object o = list.get(position);
					// The cast must match the list's element type for the folder kind; any
					// failure, including a wrong cast, falls into the placeholder branch.
					if (folderId == FOLDER_STAR) {
						((StaredItem)o).updateViews(context, convertView);
						h.imageNew.setVisibility(View.GONE);
					} else if (folderId == FOLDER_HOT) {
						ActivityInfo info = (ActivityInfo)o;
						h.icon.setImageDrawable(StartApplication.getIcon(context, info));
						h.text.setText(StartApplication.getLabel(context, info));
						h.imageNew.setVisibility(View.GONE);
					} else {
						Node n = (Node)o;
						h.icon.setImageDrawable(n.getIcon(getApplicationContext()));
						h.text.setText(n.getLabel());
						if (n.isNew()) {
							h.imageNew.setVisibility(View.VISIBLE);
						} else {
							h.imageNew.setVisibility(View.GONE);
						}
					}
				} catch (Exception e) {
					h.icon.setImageResource(R.drawable.ic_invalid);
					h.text.setText(R.string.invalid);
					h.imageNew.setVisibility(View.GONE);
				}
				return convertView;
			}
		};
	}
	/**
	 * Reads a skin package name from preferences and restyles the folder from that package's
	 * resources. An empty name means no skin. A missing package skips all styling. Each resource
	 * sits in its own try, so a missing one leaves only that attribute at its default.
	 */
	private void applySkin(boolean applyIcon) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String skin = prefs.getString("skin", "");
		if (skin.length() != 0) {
			RelativeLayout layoutFolder = (RelativeLayout) findViewById(R.id.layoutFolder);
			RelativeLayout layoutTitle = (RelativeLayout) layoutFolder.findViewById(R.id.layoutTitle);
			try {
				Resources res = pm.getResourcesForApplication(skin);
				try {
					Drawable d = res.getDrawable(res.getIdentifier("folder_bg", "drawable", skin));
					U.setBackground(layoutFolder, d);
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					Drawable d = res.getDrawable(res.getIdentifier("folder_content_bg", "drawable", skin));
					U.setBackground(grid, d);
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					Drawable d = res.getDrawable(res.getIdentifier("folder_title_bg", "drawable", skin));
					U.setBackground(layoutTitle, d);
				} catch (Exception e) {
					e.printStackTrace();
				}

				ImageView icon = (ImageView) layoutTitle.findViewById(R.id.imageIcon);
				try {
					int size = res.getInteger(res.getIdentifier("folder_title_icon_size", "integer", skin));
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) icon.getLayoutParams();
					params.height = params.width = U.PixelFromDP(this, size);
					layoutTitle.updateViewLayout(icon, params);
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					// Padding values are dp in the order left, top, right, bottom.
					int[] p = res.getIntArray(res.getIdentifier("folder_title_icon_padding", "array", skin));
					icon.setPadding(U.PixelFromDP(this, p[0]), U.PixelFromDP(this, p[1]), U.PixelFromDP(this, p[2]), U.PixelFromDP(this, p[3]));
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (applyIcon) {
					try {
						// The resource name follows the folder kind, as given by
						// getFolderIconStringInSkin.
						Drawable d = res.getDrawable(res.getIdentifier(getFolderIconStringInSkin(folderId), "drawable", skin));
						icon.setImageDrawable(d);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				TextView title = (TextView) layoutTitle.findViewById(R.id.textTitle);
				try {
					int color = res.getColor(res.getIdentifier("folder_title_color", "color", skin));
					title.setTextColor(color);
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					title.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
							res.getInteger(res.getIdentifier("folder_title_font_size", "integer", skin)));
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					String s = res.getString(res.getIdentifier("folder_title_alignment", "string", skin));
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layoutTitle.getLayoutParams();
					// "right" and "center" are matched exactly; any other value aligns the title
					// left.
					if (s.equals("right")) {
						params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					} else if (s.equals("center")) {
						params.addRule(RelativeLayout.CENTER_HORIZONTAL);
					} else {
						params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					}
					layoutFolder.updateViewLayout(layoutTitle, params);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} catch (PackageManager.NameNotFoundException e) {
			}
		}
	}
	/**
	 * Skin-resource counterpart of getFolderIconId, with the same mapping of ids.
	 */
	public static String getFolderIconStringInSkin(long folderId) {
		return folderId == FOLDER_STAR ? "folder_icon_starred" :
			folderId == FOLDER_HOT ? "folder_icon_hot" : 
				folderId == FOLDER_HIDDEN ? "folder_icon_hidden" :
					folderId == FOLDER_REMAINED ? "folder_icon_remained" : "folder_icon";
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (folderId == FOLDER_STAR) {
			StaredItem item = (StaredItem)list.get(position);
			Intent intent = item.getActivityIntent();
			// The star's run count is raised only when the launch succeeds.
			if (U.startActivitySafely(this, view.findViewById(R.id.icon), intent)) {
				item.increaseRun(this);
			} else {
				Toast.makeText(getApplicationContext(), R.string.msg04, Toast.LENGTH_LONG).show();
			}
		} else if (folderId == FOLDER_HOT) {
			try {
				ActivityInfo info = (ActivityInfo)list.get(position);
				String pname = info.applicationInfo.packageName;
				String cname = info.name;
				Intent intent = U.getActionMainIntentOf(pname, cname);
				startActivity(intent);
				// The run count is recorded only after startActivity returns, so a failed launch
				// is not counted.
				application.increaseRun(pname, cname);
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.msg04, Toast.LENGTH_LONG).show();
			}
		} else {
			Node n = (Node)list.get(position);
			// Only Application and IntentItem nodes launch; clicks on any other node type do
			// nothing.
			if (n instanceof Application) {
				Application a = (Application)n;
				String pname = a.getPackageName(), cname = a.getClassName();
				Intent intent = U.getActionMainIntentOf(pname, cname);
				try {
					startActivity(intent);
					application.increaseRun(pname, cname);
				} catch (Exception e) {
					Toast.makeText(getApplicationContext(), R.string.msg04, Toast.LENGTH_LONG).show();
				}
			} else if (n instanceof IntentItem) {
				IntentItem i = (IntentItem)n;
				if (!U.startActivitySafely(this, ((ViewHolder)view.getTag()).icon, i.intent)) {
					Toast.makeText(getApplicationContext(), R.string.msg04, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// The menu is opened before longClickedPosition is stored; the position is read later in
		// onContextItemSelected.
		openContextMenu(R.menu.context_item_in_folder);
		longClickedPosition = position;
		return true;
	}
	/**
	 * State handed from the long-click to the context menu callbacks.
	 */
	private int longClickedPosition, contextMenuId;
	// Registers the grid only while the menu is being opened, so a normal long press shows no menu.
	private void openContextMenu(int id) {
		contextMenuId = id;
		registerForContextMenu(grid);
		openContextMenu(grid);
		unregisterForContextMenu(grid);
	}
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// contextMenuId was set just before the menu opened.
		getMenuInflater().inflate(contextMenuId, menu);
		menu.setHeaderTitle(R.string.forApplication);
	}
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		String pname;
		// Finds the package of the long-pressed item: a star uses its intent's component when it
		// has one and its stored package otherwise.
		if (folderId == FOLDER_STAR) {
			StaredItem s = (StaredItem)list.get(longClickedPosition);
			if (s.intent != null) {
				pname = s.intent.getComponent().getPackageName();
			} else {
				pname = s.pname;
			}
		} else if (folderId == FOLDER_HOT) {
			ActivityInfo info = (ActivityInfo)list.get(longClickedPosition);
			pname = info.applicationInfo.packageName;
		} else {
			Node n = (Node)list.get(longClickedPosition);
			pname = n.getPackageName();
		}
		switch (item.getItemId()) {
		case R.id.menuDetails:
			U.showDetails(this, pname);
			break;
		case R.id.menuUninstall:
			U.uninstall(this, pname);
			break;
		}
		return true;
	}

	/**
	 * Cached child views of one grid cell, kept in the cell's tag.
	 */
	private static class ViewHolder {
		ImageView icon;
		TextView text;
		ImageView imageNew;
	}
}
