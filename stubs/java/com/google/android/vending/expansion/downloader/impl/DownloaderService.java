// Stand-in for the APK expansion downloader library's DownloaderService. When started it asks the
// licence server (LicenceServer, a stand-in that always refuses) for the expansion files with the
// subclass's key and salt; refused, it schedules its retry alarm to the subclass's alarm receiver
// and stops. No key is made and nothing downloads.
package com.google.android.vending.expansion.downloader.impl;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class DownloaderService extends Service
{
	static final long RETRY_DELAY_MS = 60 * 1000;
	
	public abstract String getPublicKey ();
	public abstract byte[] getSALT ();
	public abstract String getAlarmReceiverClassName ();
	
	@Override
	public IBinder onBind ( Intent intent ) { return null; }
	
	@Override
	public int onStartCommand ( Intent intent, int flags, int startId )
	{
		LicenceServer.askForFiles ( getPublicKey(), getSALT() );	// refused: retry later
		Intent retry = new Intent().setClassName ( this, getAlarmReceiverClassName() );
		AlarmManager alarms = (AlarmManager) getSystemService ( ALARM_SERVICE );
		alarms.set ( AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + RETRY_DELAY_MS,
			PendingIntent.getBroadcast ( this, 0, retry, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT ) );
		stopSelf ( startId );
		return START_NOT_STICKY;
	}
	
	/** Stand-in for the licence server: it keeps what it was asked with and always refuses. */
	public static class LicenceServer
	{
		public static String s_askedKey = null;
		public static byte[] s_askedSalt = null;
		
		static void askForFiles ( String publicKey, byte[] salt )
		{
			s_askedKey = publicKey;
			s_askedSalt = salt;
		}
	}
}
