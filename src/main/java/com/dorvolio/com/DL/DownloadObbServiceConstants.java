/*
 * Supplies the salt, public key and expansion file versions that the downloader service reads; the
 * main version is looked up on each call from the installed package's version code, through
 * eMainActivity.s_activity.
 */
package com.dorvolio.com.DL;

import android.content.pm.PackageManager;

import com.ixvovik.android.eMainActivity;

public class DownloadObbServiceConstants {
	public static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	public static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
	// The main expansion file version follows the app's version code
	public static final int MAIN_OBB_VERSION(){
		// Stays 0 and is returned as such when the package lookup throws.
		int version=0;
		try {
			version=eMainActivity.s_activity.getPackageManager().getPackageInfo(eMainActivity.s_activity.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}
	public static final int PATCH_OBB_VERSION(){
		return 0;
	}
}
