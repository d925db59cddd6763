package com.ss.start;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

import com.ss.iconpack.PickIconActivity;

/**
 * Permanent button icon preference
 */
public class PermanentButtonIconPreference extends DialogPreference {
	public PermanentButtonIconPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The positive button is removed because every button in the layout acts and dismisses the
        // dialog itself.
        setPositiveButtonText(null);
    }

    public PermanentButtonIconPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setPositiveButtonText(null);
    }

    @Override
    protected void onClick() {
        // Same gating as elsewhere: package names ending in ".ad" get the msg25 toast instead.
        if ( getContext().getPackageName().endsWith(".ad") ) {
            Toast.makeText(getContext(), R.string.msg25, Toast.LENGTH_LONG).show();
        } else {
            super.onClick();
        }
    }

	@Override
	protected View onCreateDialogView() {
        View view = View.inflate(getContext(), R.layout.dlg_change_icon, null);
        View button = view.findViewById(R.id.btnDefault);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                persistString("");
                getDialog().dismiss();
            }
        });
        button = view.findViewById(R.id.btnIconPack);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	Activity activity = (Activity)getContext();
            	Intent intent = new Intent(activity, PickIconActivity.class);
            	// The request code is a string resource id that onActivityResult matches.
            	activity.startActivityForResult(intent, R.string.permanentButtonFromIconPack);
            	getDialog().dismiss();
            }
        });
        button = view.findViewById(R.id.btnImage);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	Activity activity = (Activity)getContext();
            	Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            	intent.setType("image/*");
            	activity.startActivityForResult(intent, R.string.permanentButtonFromImage);
            	getDialog().dismiss();
            }
        });
		return view;
	}
	
	public static boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		SharedPreferences prefs;
		SharedPreferences.Editor editor;
		
		if ( requestCode == R.string.permanentButtonFromIconPack ) {
			if ( resultCode == Activity.RESULT_OK ) {
				StringBuffer icon = new StringBuffer();
				icon.append("pkg://").append(data.getStringExtra("iconPack")).append("/").append(data.getStringExtra("icon"));
	
				prefs = PreferenceManager.getDefaultSharedPreferences(activity);
				editor = prefs.edit();
				editor.putString("permanentButtonIcon", icon.toString());
				editor.commit();
			}
			// Returns true for both owned request codes whatever the result code, and false
			// otherwise.
			return true;
			
		} else if ( requestCode == R.string.permanentButtonFromImage ) {
			if ( resultCode == Activity.RESULT_OK ) {
				StringBuffer icon = new StringBuffer();
				// Any exception while resolving the picked image leaves the stored icon unchanged
				// and shows msg06.
				try {
					icon.append(U.getPathFromPickImageResult(activity, data));

					prefs = PreferenceManager.getDefaultSharedPreferences(activity);
					editor = prefs.edit();
					editor.putString("permanentButtonIcon", icon.toString());
					editor.commit();
				} catch ( Exception e ) {
					Toast.makeText(activity, R.string.msg06, Toast.LENGTH_LONG).show();
				}
			}
			return true;
		}		
		return false;
	}
}
