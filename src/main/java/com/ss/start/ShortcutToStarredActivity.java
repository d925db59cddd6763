/*
 * Builds a launcher shortcut that opens FolderActivity on FolderActivity.FOLDER_STAR, titled from
 * R.string.titleStar, returns it as a RESULT_OK result and finishes without showing a screen.
 */
package com.ss.start;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class ShortcutToStarredActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent shortcut = new Intent();
		WizardActivity.addExtraToShortcutToFolderIntent(
				getApplicationContext(), shortcut, 
				getString(R.string.titleStar), 
				FolderActivity.FOLDER_STAR);
		setResult(RESULT_OK, shortcut);
		finish();
	}
}
