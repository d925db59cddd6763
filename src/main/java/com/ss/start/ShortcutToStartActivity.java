/*
 * Returns a RESULT_OK shortcut that opens StartActivity under the app's name and launcher icon,
 * then finishes at once without showing a screen.
 */
package com.ss.start;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class ShortcutToStartActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent shortcut = new Intent();
		WizardActivity.addExtraToShortcutIntent(this, shortcut);
		setResult(RESULT_OK, shortcut);
		finish();
	}
}
