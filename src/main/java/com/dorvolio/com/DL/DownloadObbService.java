package com.dorvolio.com.DL;

import android.app.Service;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class DownloadObbService extends DownloaderService {
	public static Service INJECT_SERVICE=null;
	
	@Override
	public String getAlarmReceiverClassName() {
		// The downloader's retry alarm is sent to this receiver class.
		return DownloadObbAlarmReciever.class.getName();
	}

	// You must use the public key belonging to your publisher account
	@Override
	public String getPublicKey() {
		return DownloadObbServiceConstants.BASE64_PUBLIC_KEY;
	}

	@Override
	public void onCreate(){
		super.onCreate();
		// Keeps a static handle to the running service; this class never clears it.
		INJECT_SERVICE=this;
	}
	
	// You should also modify this salt
	@Override
	public byte[] getSALT() {
		return DownloadObbServiceConstants.SALT;
	}
}
