package com.ss.start;

public final class BuildConfig {
	public static final boolean DEBUG = false;
}
