package com.dorvolio.com.DL;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
