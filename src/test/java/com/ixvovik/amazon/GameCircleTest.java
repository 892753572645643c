/*
 * Exercises eAmazonGameCircle, the engine's bridge to the games client: starting and stopping the
 * service, score, leaderboard and achievement calls, and how it follows the activity's pause and
 * resume. StartService answers asynchronously with OnStartServiceResponse(status, id), using 1
 * when ready and 0 when not, and echoes the id it was given. The enabled features and the
 * not-ready status are static on AmazonGamesClient, so @After clears the status. Once the service
 * is not ready, later calls must not reach the client at all.
 */
package com.ixvovik.amazon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.amazon.ags.api.AmazonGamesClient;
import com.amazon.ags.api.AmazonGamesFeature;
import com.amazon.ags.api.AmazonGamesStatus;
import com.amazon.ags.api.achievements.AGAchievements;
import com.amazon.ags.api.leaderboards.AGLeaderboards;
import com.ixvovik.android.Game;
import com.ixvovik.android.eMainActivity;

import java.util.EnumSet;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class GameCircleTest
{
	@After
	public void quit ()
	{
		// If NOT_AUTHENTICATED were left set, every later test's service start would fail.
		AmazonGamesClient.setNotReadyStatus ( null );
		Game.quit();
	}
	
	@Test
	public void startServiceAnswersReadyWithTheFeaturesOfTheFlags () throws Exception
	{
		Game.start();
		eAmazonGameCircle.Initialize ( true, false );
		// After Initialize(true, false) and then Initialize(false, false), the service starts with
		// achievements alone, as the assertion below shows.
		eAmazonGameCircle.Initialize ( false, false );
		eAmazonGameCircle.StartService ( 42 );
		Game.await ( "eAmazonGameCircle.OnStartServiceResponse(1, 42)" );
		assertEquals ( EnumSet.of ( AmazonGamesFeature.Achievements ), AmazonGamesClient.getFeatures() );
		// With both flags true, every feature is enabled.
		eAmazonGameCircle.Initialize ( true, true );
		eAmazonGameCircle.StartService ( 43 );
		Game.await ( "eAmazonGameCircle.OnStartServiceResponse(1, 43)" );
		assertEquals ( EnumSet.allOf ( AmazonGamesFeature.class ), AmazonGamesClient.getFeatures() );
	}
	
	@Test
	public void aPlayerNotSignedInGetsADialogAndZeroThenNothingReachesTheService () throws Exception
	{
		Game.start();
		AmazonGamesClient.setNotReadyStatus ( AmazonGamesStatus.NOT_AUTHENTICATED );
		eAmazonGameCircle.Initialize ( true, true );
		eAmazonGameCircle.StartService ( 7 );
		// A client that is not ready gives status 0 and a dialog whose title holds the status
		// name.
		Game.await ( "eAmazonGameCircle.OnStartServiceResponse(0, 7)" );
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals ( "Amazon Game Circle - NOT_AUTHENTICATED", shadowOf ( dialog ).getTitle() );
		assertEquals ( "The device is not registered with an account.\nFor more info check ./adb logcat", shadowOf ( dialog ).getMessage() );
		
		int mark = Game.lines().size();
		eAmazonGameCircle.SubmitScore ( "unseen", 10, 7 );
		// The flush ensures that any work SubmitScore queued has run, so the empty check cannot
		// pass just because that work is still pending.
		Game.flushGLThread();
		assertEquals ( List.of(), Game.since ( mark ) );
		// A missing best score shows the submission never reached the leaderboards.
		assertNull ( AGLeaderboards.getBestScore ( "unseen" ) );
	}
	
	@Test
	public void scoresLeaderboardsAndAchievementsReachTheService () throws Exception
	{
		Game.start();
		eAmazonGameCircle.Initialize ( true, true );
		eAmazonGameCircle.StartService ( 1 );
		Game.await ( "eAmazonGameCircle.OnStartServiceResponse(1, 1)" );
		eAmazonGameCircle.SubmitScore ( "weekly", 300, 5 );
		// The response echoes the leaderboard name and the id 5, and the best score becomes 300.
		Game.await ( "eAmazonGameCircle.OnSubmitScoreResponse(1, weekly, 5)" );
		assertEquals ( Long.valueOf ( 300 ), AGLeaderboards.getBestScore ( "weekly" ) );
		
		// OVERLAYS_SHOWN is a static list, so it is cleared and only this test's overlays are
		// compared.
		AmazonGamesClient.OVERLAYS_SHOWN.clear();
		// A null id opens the overview of all leaderboards, logged as "leaderboards"; a name opens
		// only that leaderboard.
		eAmazonGameCircle.ShowLeaderboard ( null );
		eAmazonGameCircle.ShowLeaderboard ( "weekly" );
		eAmazonGameCircle.ShowAchievements();
		assertEquals ( List.of ( "leaderboards", "leaderboard weekly", "achievements" ), AmazonGamesClient.OVERLAYS_SHOWN );
		// A progress of 50 is stored exactly as given.
		eAmazonGameCircle.ReportAchievement ( "first-win", 50f );
		assertEquals ( Float.valueOf ( 50f ), AGAchievements.getProgress ( "first-win" ) );
	}
	
	@Test
	public void pauseReleasesResumeStartsAgainAtZeroAndStopServiceShutsDown () throws Exception
	{
		ActivityController<eMainActivity> game = Game.start();
		eAmazonGameCircle.Initialize ( true, true );
		eAmazonGameCircle.StartService ( 9 );
		Game.await ( "eAmazonGameCircle.OnStartServiceResponse(1, 9)" );
		// Pausing the activity releases the client.
		game.pause();
		assertFalse ( AmazonGamesClient.isInitialized() );
		game.resume();
		// Resuming restarts the service without being asked, and its response carries id 0 instead
		// of the 9 used before.
		Game.await ( "eAmazonGameCircle.OnStartServiceResponse(1, 0)" );
		assertTrue ( AmazonGamesClient.isInitialized() );
		
		// After StopService, a pause and resume must not start the client again: only the
		// activity's own OnPause lines appear.
		eAmazonGameCircle.StopService();
		assertFalse ( AmazonGamesClient.isInitialized() );
		int mark = Game.lines().size();
		game.pause().resume();
		// The flush gives any restart queued by resume the chance to log before the lines are
		// compared.
		Game.flushGLThread();
		assertEquals ( List.of ( "eMainActivity.OnPause(1)", "eMainActivity.OnPause(0)" ), Game.since ( mark ) );
	}
}
