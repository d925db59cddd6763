package com.ss.iconpack;

import android.app.Activity;

/**
 * Picks an icon of an installed icon pack.
 */
public class PickIconActivity extends Activity {
}
