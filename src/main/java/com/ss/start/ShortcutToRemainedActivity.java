/*
 * Builds a launcher shortcut that opens FolderActivity on FolderActivity.FOLDER_REMAINED, titled
 * from R.string.titleRemained, returns it as a RESULT_OK result and finishes without showing a
 * screen.
 */
package com.ss.start;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class ShortcutToRemainedActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent shortcut = new Intent();
		WizardActivity.addExtraToShortcutToFolderIntent(
				getApplicationContext(), shortcut, 
				getString(R.string.titleRemained), 
				FolderActivity.FOLDER_REMAINED);
		setResult(RESULT_OK, shortcut);
		finish();
	}
}
