/*
 * Checks the expansion-file flow: an alarm receiver that starts the download service, the
 * service's licence check and retry, and the main and patch file versions. The receiver should
 * start the service only while the main obb file is missing from the app's obb dir. When the
 * licence server refuses, the service asks it with the configured key and salt, stops itself and
 * leaves an alarm whose saved intent targets the receiver again. Each test launches the game
 * first, and the shared @After destroys it so nothing carries over.
 */
package com.dorvolio.com.DL;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;
import com.ixvovik.android.Game;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExpansionFilesTest
{
	/**
	 * Game.quit destroys the activity each test leaves behind, along with the attachments it
	 * holds, so the next test starts fresh.
	 */
	@After
	public void quit () { Game.quit(); }
	
	@Test
	public void theAlarmStartsTheDownloadOnlyWhileTheMainFileIsMissing () throws Exception
	{
		// The obb dir lives on external storage, so a storage dir is added before launch for
		// getObbDir to resolve under it.
		ShadowEnvironment.addExternalDir ( "sdcard" );
		Application app = Game.start().get().getApplication();
		// An empty intent is enough: both broadcasts are identical, so the receiver's choice
		// depends only on the file on disk.
		new DownloadObbAlarmReciever().onReceive ( app, new Intent() );
		assertEquals ( DownloadObbService.class.getName(), shadowOf ( app ).getNextStartedService().getComponent().getClassName() );
		
		// The name follows main.<version>.<package>.obb; with version 1 this gives
		// main.1.com.dorvolio.com.DL.obb.
		File main = new File ( app.getObbDir(), "main." + DownloadObbServiceConstants.MAIN_OBB_VERSION() + ".com.dorvolio.com.DL.obb" );
		main.createNewFile();
		new DownloadObbAlarmReciever().onReceive ( app, new Intent() );
		// With the file in place the second broadcast starts nothing, so no started service is
		// queued.
		assertNull ( shadowOf ( app ).getNextStartedService() );
	}
	
	@Test
	public void theServiceIsRefusedByTheLicenceServerSchedulesItsRetryAndStops () throws Exception
	{
		Application app = Game.start().get().getApplication();
		// Creating the service and sending start id 1 runs the licence check far enough that the
		// assertions below see its outcome at once.
		ServiceController<DownloadObbService> controller = Robolectric.buildService ( DownloadObbService.class ).create().startCommand ( 0, 1 );
		// assertSame proves INJECT_SERVICE holds this very service instance, not merely an equal
		// one.
		assertSame ( controller.get(), DownloadObbService.INJECT_SERVICE );
		// The key and the salt handed to the licence server are the ones from
		// DownloadObbServiceConstants, compared by value.
		assertEquals ( DownloadObbServiceConstants.BASE64_PUBLIC_KEY, DownloaderService.LicenceServer.s_askedKey );
		assertArrayEquals ( DownloadObbServiceConstants.SALT, DownloaderService.LicenceServer.s_askedSalt );
		// A refused licence ends with stopSelf rather than a download.
		assertTrue ( shadowOf ( controller.get() ).isStoppedBySelf() );
		
		ShadowAlarmManager alarms = shadowOf ( app.getSystemService ( AlarmManager.class ) );
		// The retry is an alarm whose pending intent names the receiver, which leads back into the
		// path of the first test.
		Intent retry = shadowOf ( alarms.getNextScheduledAlarm().operation ).getSavedIntent();
		assertEquals ( DownloadObbAlarmReciever.class.getName(), retry.getComponent().getClassName() );
	}
	
	@Test
	public void mainVersionIsTheVersionCodeAndPatchZero () throws Exception
	{
		// The main version is taken from the launched app, so the game is started before either
		// value is read.
		Game.start();
		assertEquals ( 1, DownloadObbServiceConstants.MAIN_OBB_VERSION() );
		assertEquals ( 0, DownloadObbServiceConstants.PATCH_OBB_VERSION() );
	}
}
