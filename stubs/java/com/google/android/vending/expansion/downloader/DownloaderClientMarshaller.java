// Stand-in for the APK expansion downloader library's DownloaderClientMarshaller: starts the download
// service only while the main expansion file, main.<versionCode>.<package>.obb, is missing from the
// app's OBB folder.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;

import java.io.File;

public class DownloaderClientMarshaller
{
	public static final int NO_DOWNLOAD_REQUIRED = 0;
	public static final int DOWNLOAD_REQUIRED = 2;
	
	public static int startDownloadServiceIfRequired ( Context context, Intent notificationClient, Class<?> serviceClass ) throws NameNotFoundException
	{
		String packageName = context.getPackageName();
		int versionCode = context.getPackageManager().getPackageInfo ( packageName, 0 ).versionCode;
		// Only whether the main file exists is checked here; the library also compares each file's
		// expected size.
		if ( new File ( context.getObbDir(), "main." + versionCode + "." + packageName + ".obb" ).exists() )
		{
			return NO_DOWNLOAD_REQUIRED;
		}
		context.startService ( new Intent ( context, serviceClass ) );
		return DOWNLOAD_REQUIRED;
	}
}
