/*
 * Robolectric tests for Support's store, rating and tell-a-friend helpers. Before each test a game
 * activity is started, handed to Support and the platform flag is set to false. Each test then
 * calls a helper and checks the intent the activity was asked to start, the dialog that was built
 * or the toast that was shown. getNextStartedActivity takes intents off the shadow's queue, so
 * successive reads follow call order. Turning on checkActivities makes an unresolvable
 * startActivity fail, which is how the toast fallbacks are reached.
 */
package com.melrarex.mobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Looper;

import com.ixvovik.android.Game;
import com.ixvovik.android.eMainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SupportTest
{
	/**
	 * The activity under test, made afresh before each test and given to Support.
	 */
	eMainActivity game;
	
	@Before
	public void start () throws Exception
	{
		game = Game.start().get();
		Support.Initialize ( game );
		Support.setplatform ( false );
	}
	
	@After
	public void quit () { Game.quit(); }
	
	@Test
	public void targetPlatformIsTheEnginesBuildTarget ()
	{
		assertEquals ( Support.Platform.ANDROID, Support.GetTargetPlatform() );
		assertEquals ( Support.Platform.ANDROID, Support.GetTargetPlatformSDK() );
	}
	
	@Test
	public void fullVersionNameIsThePurchaseIdsFirstLine ()
	{
		// The expected name is the package id used in the links below, com.dorvolio.com.DL, with
		// .full appended.
		assertEquals ( "com.dorvolio.com.DL.full", Support.getfullversionname() );
	}
	
	@Test
	public void rateAppOpensTheStorePageOfThePlatformOrToasts ()
	{
		Support.rateapp();
		assertEquals ( "market://details?id=com.dorvolio.com.DL", shadowOf ( game ).getNextStartedActivity().getDataString() );
		Support.setplatform ( true );
		Support.rateapp();
		assertEquals ( "amzn://apps/android?p=com.dorvolio.com.DL", shadowOf ( game ).getNextStartedActivity().getDataString() );
		
		// With activity checking on, startActivity fails when nothing resolves the intent, so
		// rateapp has to fall back to the toast.
		shadowOf ( game.getApplication() ).checkActivities ( true );
		Support.rateapp();
		assertEquals ( "Couldn't launch the market", ShadowToast.getTextOfLatestToast() );
	}
	
	/**
	 * Each call asks Support for a new dialog and returns the latest one shown, so every button is
	 * tried on a dialog of its own.
	 */
	AlertDialog rateDialog ()
	{
		Support.rateappingame();
		return ShadowAlertDialog.getLatestAlertDialog();
	}
	
	void click ( AlertDialog dialog, int button )
	{
		dialog.getButton ( button ).performClick();
		// Idling the main looper runs the work the button click posted, so its effects exist
		// before the next assertion.
		shadowOf ( Looper.getMainLooper() ).idle();
	}
	
	@Test
	public void rateInGameShowsTheAssetsTextsAndAnswersEachButton ()
	{
		AlertDialog dialog = rateDialog();
		assertEquals ( "Rate this game", shadowOf ( dialog ).getTitle() );
		assertEquals ( "If you enjoy playing, please take a moment to rate it.\nThanks for your support!", shadowOf ( dialog ).getMessage() );
		assertEquals ( "Rate now", dialog.getButton ( DialogInterface.BUTTON_POSITIVE ).getText() );
		assertEquals ( "Later", dialog.getButton ( DialogInterface.BUTTON_NEUTRAL ).getText() );
		assertEquals ( "No, thanks", dialog.getButton ( DialogInterface.BUTTON_NEGATIVE ).getText() );
		
		// Only lines logged after this count are compared, whatever setup wrote before.
		int mark = Game.lines().size();
		click ( dialog, DialogInterface.BUTTON_POSITIVE );
		assertEquals ( "market://details?id=com.dorvolio.com.DL", shadowOf ( game ).getNextStartedActivity().getDataString() );
		click ( rateDialog(), DialogInterface.BUTTON_NEUTRAL );
		click ( rateDialog(), DialogInterface.BUTTON_NEGATIVE );
		// The order follows the clicks: positive answers 1, neutral -1 and negative 0.
		assertEquals ( List.of ( "Support.OnRatePopupResponse(1)", "Support.OnRatePopupResponse(-1)", "Support.OnRatePopupResponse(0)" ), Game.since ( mark ) );
	}
	
	@Test
	public void tellAFriendSendsMailThroughAChooserOrToasts ()
	{
		Support.tellafriend();
		Intent chooser = shadowOf ( game ).getNextStartedActivity();
		assertEquals ( Intent.ACTION_CHOOSER, chooser.getAction() );
		assertEquals ( "Send mail", chooser.getStringExtra ( Intent.EXTRA_TITLE ) );
		// The chooser carries the actual send intent in EXTRA_INTENT.
		Intent mail = chooser.getParcelableExtra ( Intent.EXTRA_INTENT );
		assertEquals ( Intent.ACTION_SEND, mail.getAction() );
		assertEquals ( "text/plain", mail.getType() );
		assertEquals ( "Try this game", mail.getStringExtra ( Intent.EXTRA_SUBJECT ) );
		// The body ends with the same market link that rateapp opens.
		assertEquals ( "I am playing a game on Android, have a look: market://details?id=com.dorvolio.com.DL", mail.getStringExtra ( Intent.EXTRA_TEXT ) );
		
		shadowOf ( game.getApplication() ).checkActivities ( true );
		Support.tellafriend();
		assertEquals ( "There are no email applications installed.", ShadowToast.getTextOfLatestToast() );
	}
	
	/** An activity whose assets hold a mail with an accented subject and an HTML body. */
	public static class HtmlMail extends Activity
	{
		/**
		 * Writes a temporary zip with the two mail texts under assets/ and loads it into a new
		 * AssetManager, so Support reads these texts in place of the app's. A new file is written
		 * on every call.
		 */
		@Override
		public AssetManager getAssets ()
		{
			try
			{
				File apk = File.createTempFile ( "mail", ".apk" );
				try ( ZipOutputStream zip = new ZipOutputStream ( new FileOutputStream ( apk ) ) )
				{
					zip.putNextEntry ( new ZipEntry ( "assets/tellafriend.subject.txt" ) );
					zip.write ( "Salut, \u00e7a va ?".getBytes ( StandardCharsets.UTF_8 ) );
					zip.putNextEntry ( new ZipEntry ( "assets/tellafriend.body.txt" ) );
					zip.write ( "<b>Play</b>".getBytes() );
				}
				AssetManager assets = new AssetManager();
				assets.addAssetPath ( apk.getPath() );
				return assets;
			}
			catch ( Exception e ) { throw new RuntimeException ( e ); }
		}
	}
	
	@Test
	public void tellAFriendSendsABodyWithTagsAsHtml ()
	{
		// setup() takes the activity through create, start and resume before it is handed to
		// Support.
		Activity html = Robolectric.buildActivity ( HtmlMail.class ).setup().get();
		Support.Initialize ( html );
		Support.tellafriend();
		Intent mail = shadowOf ( html ).getNextStartedActivity().getParcelableExtra ( Intent.EXTRA_INTENT );
		// A body holding tags is sent as text/html rather than text/plain.
		assertEquals ( "text/html", mail.getType() );
		// The subject was stored as UTF-8 and must keep its ç.
		assertEquals ( "Salut, \u00e7a va ?", mail.getStringExtra ( Intent.EXTRA_SUBJECT ) );
		assertEquals ( "<b>Play</b>", mail.getStringExtra ( Intent.EXTRA_TEXT ) );
	}
}
