/*
 * Handles the download alarm broadcast by asking the expansion downloader library to start
 * DownloadObbService if a download is still needed.
 */
package com.dorvolio.com.DL;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

public class DownloadObbAlarmReciever extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			DownloaderClientMarshaller.startDownloadServiceIfRequired(context,
					intent, DownloadObbService.class);
		} catch (PackageManager.NameNotFoundException e) {
			// The lookup failure is only logged, and the broadcast returns without rethrowing.
			e.printStackTrace();
		}
	}

}
