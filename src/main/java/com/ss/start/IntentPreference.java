/*
 * Offers four choices that set or clear the closeIntent and closeText entries in the default
 * shared preferences. Application, shortcut and activity each start another activity for a result,
 * using the choice's string resource id as the request code. The hosting activity must pass its
 * results to the static onActivityResult, which turns each result into an intent URI stored under
 * closeIntent. Clear removes both keys directly. The context must be an Activity, because the
 * click handler casts it.
 */
package com.ss.start;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Intent preference
 */
public class IntentPreference extends DialogPreference {
	/**
	 * String resource ids serve both as row labels and as request codes, linking the click handler
	 * to onActivityResult.
	 */
	private Integer[] list = new Integer[] {
		R.string.application,
		R.string.shortcut,
		R.string.activity,
		R.string.clear
	};

	public IntentPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public IntentPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);
		
		// With the positive button removed, choosing a row is the only action, and every row
		// dismisses the dialog.
		builder.setPositiveButton(null, null);
		builder.setIcon(android.R.drawable.ic_menu_more);
	}
	
	@Override
	protected View onCreateDialogView() {
		ListView view = new ListView(getContext());
		view.setAdapter(new ArrayAdapter<Integer>(getContext(), 0, list) {
			@Override
			public View getView(int position, View view, ViewGroup parent) {
				if ( view == null ) {
					view = View.inflate(getContext(), android.R.layout.simple_list_item_1, null);
				}
				TextView text = (TextView) view.findViewById(android.R.id.text1);
				text.setText(list[position]);
				return view;
			}
		});
		view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Activity activity = (Activity) getContext();
				Intent intent;
				
				int code = list[position];
				switch ( code ) {
				case R.string.application:
					intent = new Intent(activity, AppListActivity.class);
					activity.startActivityForResult(intent, code);
					break;
					
				case R.string.shortcut:
					// Below Jelly Bean the system activity picker chooses among
					// ACTION_CREATE_SHORTCUT handlers; newer versions use ChooseActivity with
					// createShortcut true.
					if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ) {
						intent = new Intent(Intent.ACTION_PICK_ACTIVITY);
						intent.putExtra(Intent.EXTRA_INTENT, new Intent(Intent.ACTION_CREATE_SHORTCUT));
					} else {
						intent = new Intent(getContext(), ChooseActivity.class);
						intent.putExtra("createShortcut", true);
					}
					activity.startActivityForResult(intent, code);
					break;
					
				case R.string.activity:
					// Same split for plain activities: the picker over ACTION_MAIN, or
					// ChooseActivity with createShortcut false.
					if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ) {
						intent = new Intent(Intent.ACTION_PICK_ACTIVITY);
						Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);            
						intent.putExtra(Intent.EXTRA_INTENT, mainIntent);
					} else {
						intent = new Intent(getContext(), ChooseActivity.class);
						intent.putExtra("createShortcut", false);
					}
					activity.startActivityForResult(intent, code);
					break;
					
				case R.string.clear:
					SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
					editor.remove("closeIntent");
					editor.remove("closeText");
					editor.commit();
					break;
				}
				// Dismissed after every choice, including clear, which starts nothing.
				getDialog().dismiss();
			}
		});
		return view;
	}
	
	/**
	 * Returns true for the three request codes it owns even when the result is cancelled, and
	 * false for any other code.
	 */
	public static boolean onActivityResult(Activity context, int requestCode, int resultCode, Intent data) {
		Intent intent;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor;
		String title;
		switch ( requestCode ) {
		case R.string.application:
			if ( resultCode == Activity.RESULT_OK && data != null ) {
				// The picked package and class names become a launch intent; closeText is removed
				// so no earlier title stays with the new target.
				intent = U.getActionMainIntentOf(data.getStringExtra("pname"), data.getStringExtra("cname"));
				
				editor = prefs.edit();
				editor.remove("closeText");
				editor.putString("closeIntent", intent.toUri(0));
				editor.commit();
			}
			return true;
					
		case R.string.shortcut:
			if ( resultCode == Activity.RESULT_OK && data != null ) {
				try {
					// If data has no extras or no shortcut intent, the NullPointerException path
					// launches data itself under the same request code, so that activity's result
					// comes back into this case.
					intent = (Intent) data.getExtras().get(Intent.EXTRA_SHORTCUT_INTENT);
					title = data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);

					editor = prefs.edit();
					editor.putString("closeText", title);
					editor.putString("closeIntent", intent.toUri(0));
					editor.commit();
					
				} catch ( NullPointerException e ) {
					// the result is a picked intent that must be launched directly
					context.startActivityForResult(data, requestCode);
				}
			}
			return true;

		case R.string.activity:
			if ( resultCode == Activity.RESULT_OK && data != null ) {
				editor = prefs.edit();
				editor.remove("closeText");
				// The returned intent itself is stored, and any earlier closeText is removed.
				editor.putString("closeIntent", data.toUri(0));
				editor.commit();
			}
			return true;
			
		default:
			return false;
		}
	}
}
