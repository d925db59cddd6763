package com.ss.widgetpicker;

import android.app.Activity;

/**
 * Lists the installed widget providers and binds the picked one to the given widget id.
 */
public class PickWidgetActivity extends Activity {
}
