/*
 * Stand-in for the part of the licensing library that this app calls (the library is not served
 * by any registry). It only forwards to the platform: no licence check lives here.
 */
package com.android.vending.licensing;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;

public class S {
	public static PackageInfo getPackageInfo(PackageManager pm, String name, int flags) throws PackageManager.NameNotFoundException {
		return pm.getPackageInfo(name, flags);
	}

	public static long lastModified(File file) {
		return file.lastModified();
	}
}
