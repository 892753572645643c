/*
 * Checks eMainActivity, the activity that hosts the engine. It covers the call order at launch and
 * on the first frames, lifecycle and keyguard handling, touches, back-to-quit, state saving,
 * activity results, the static attachment list and the GL-thread helpers. Engine calls are read as
 * Game.lines(), and attachments are observed through a Game.Recorder added before launch so that
 * it sees onCreate. Lifecycle reaches the engine as OnPause, with 1 for pause, -1 for stop and 0
 * for resume. The attachment list and GL view are static, so @After destroys each test's game,
 * which empties the list.
 */
package com.ixvovik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.Display;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	/**
	 * JUnit builds a new instance for each test, so every test starts with an empty recorder.
	 */
	final Game.Recorder attachment = new Game.Recorder();
	
	@After
	public void quit () { Game.quit(); }
	
	@Test
	public void launchInitializesTheEngineThenSetsTheGLViewThenCreatesTheAttachments () throws Exception
	{
		eMainActivity.AddAttachement ( attachment );
		// ANDROID_ID is set before launch because OnInitialize reports it during onCreate.
		Settings.Secure.putString ( org.robolectric.RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-7" );
		eMainActivity game = Game.start().get();
		
		Display display = game.getWindowManager().getDefaultDisplay();
		// OnInitialize is the first engine line and carries the files dir, the device id, version
		// "1.0" and the default display's width and height.
		assertEquals ( "eMainActivity.OnInitialize(object, object, " + game.getFilesDir().getAbsolutePath() + ", device-7, 1.0, "
			+ display.getWidth() + ", " + display.getHeight() + ")", Game.lines().get ( 0 ) );
		// The GL view is the first child of the content view.
		assertSame ( eMainActivity.s_glSurfaceView, ( (ViewGroup) game.findViewById ( android.R.id.content ) ).getChildAt ( 0 ) );
		// Attachments receive onCreate as their first call.
		assertEquals ( "onCreate", attachment.calls.get ( 0 ) );
	}
	
	@Test
	public void firstFrameCreatesTheAppThenTheURIAndTokenReachTheEngineOnce () throws Exception
	{
		// The launch intent carries a URI, which the engine must receive exactly once.
		Game.start ( Game.launchIntent().setData ( Uri.parse ( "game://open/level2" ) ) );
		// The token is registered before the first frame, so it has to wait for the native app
		// like the URI does.
		eMainActivity.RegisterDeviceToken ( "token-1" );
		int mark = Game.lines().size();
		
		Game.frame();
		// The first frame only creates the native application: the URI and token are not sent yet,
		// and nothing is rendered.
		assertEquals ( List.of ( "eMainActivity.OnCreateNativeApplication()" ), Game.since ( mark ) );
		Game.frame();
		Game.frame();
		// On the second frame the URI and the token follow, and then rendering starts; the third
		// frame only renders, which shows both were delivered once.
		assertEquals ( List.of ( "eMainActivity.OnCreateNativeApplication()", "eMainActivity.OnHandleOpenURL(game://open/level2)",
			"eMainActivity.OnInitializePushNotifications(token-1)", "eMainActivity.OnRender()", "eMainActivity.OnRender()" ), Game.since ( mark ) );
	}
	
	@Test
	public void keyguardHoldsTheEngineAndAttachmentsBackUntilTheUnlockingFrame () throws Exception
	{
		eMainActivity.AddAttachement ( attachment );
		ActivityController<eMainActivity> game = Game.start();
		Game.frame();
		KeyguardManager keyguard = game.get().getSystemService ( KeyguardManager.class );
		// Restricted input mode makes the keyguard appear locked while the game is paused.
		shadowOf ( keyguard ).setinRestrictedInputMode ( true );
		game.pause();
		// Launch calls are cleared so that only calls from here on count.
		attachment.calls.clear();
		int mark = Game.lines().size();
		
		game.resume();
		Game.frame();
		// While the keyguard is locked, resume plus a frame give nothing to either the engine or
		// the attachments; both are held back.
		assertEquals ( List.of(), Game.since ( mark ) );
		assertEquals ( List.of(), attachment.calls );
		
		shadowOf ( keyguard ).setinRestrictedInputMode ( false );
		// The first frame after unlocking delivers the deferred resume to the engine and then
		// renders, and at that point the attachments receive onResume.
		Game.frame();
		assertEquals ( List.of ( "eMainActivity.OnPause(0)", "eMainActivity.OnRender()" ), Game.since ( mark ) );
		assertEquals ( List.of ( "onResume" ), attachment.calls );
	}
	
	@Test
	public void surfaceChangeClearsTheScreen () throws Exception
	{
		Game.start();
		List<String> calls = new ArrayList<String>();
		// A proxy GL10 that records each method name with its arguments and does nothing else.
		GL10 gl = (GL10) Proxy.newProxyInstance ( GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
			( proxy, method, args ) -> { calls.add ( method.getName() + Arrays.toString ( args ) ); return null; } );
		eMainActivity.s_glRenderer.onSurfaceChanged ( gl, 320, 470 );
		// The surface change sets the clear colour to opaque black and then clears; 16384 is
		// GL_COLOR_BUFFER_BIT.
		assertEquals ( List.of ( "glClearColor[0.0, 0.0, 0.0, 1.0]", "glClear[16384]" ), calls );
	}
	
	@Test
	public void lifecycleReachesTheAttachmentsAndTheEngine () throws Exception
	{
		eMainActivity.AddAttachement ( attachment );
		ActivityController<eMainActivity> game = Game.start();
		int mark = Game.lines().size();
		// start logs nothing, while pause, stop and resume log 1, -1 and 0.
		game.pause().stop().start().resume();
		assertEquals ( List.of ( "eMainActivity.OnPause(1)", "eMainActivity.OnPause(-1)", "eMainActivity.OnPause(0)" ), Game.since ( mark ) );
		// Attachments receive every lifecycle call in order, including the launch ones.
		assertEquals ( List.of ( "onCreate", "onStart", "onResume", "onPause", "onStop", "onStart", "onResume" ), attachment.calls );
	}
	
	/**
	 * Builds an event whose pointers have the given ids, at x = 10 + id and y = 20 + id; for
	 * example, id 2 sits at (12, 22). The index bits in the action pick which pointer acts.
	 */
	static MotionEvent touch ( int action, int... ids )
	{
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[ids.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[ids.length];
		for ( int i = 0; i < ids.length; ++i )
		{
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = ids[i];
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = 10 + ids[i];
			coords[i].y = 20 + ids[i];
		}
		return MotionEvent.obtain ( 0, 0, action, ids.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0 );
	}
	
	@Test
	public void touchesReachTheEngineOnTheGLThreadInTheirPointersSlots () throws Exception
	{
		eMainActivity game = Game.start().get();
		int mark = Game.lines().size();
		game.onTouchEvent ( touch ( MotionEvent.ACTION_DOWN, 0 ) );
		// The pointer with id 2 goes down at index 1.
		game.onTouchEvent ( touch ( MotionEvent.ACTION_POINTER_DOWN | ( 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT ), 0, 2 ) );
		// The pointer with id 3 goes down at index 2; this event produces no engine line at all.
		game.onTouchEvent ( touch ( MotionEvent.ACTION_POINTER_DOWN | ( 2 << MotionEvent.ACTION_POINTER_INDEX_SHIFT ), 0, 2, 3 ) );
		game.onTouchEvent ( touch ( MotionEvent.ACTION_MOVE, 0, 2, 3 ) );
		game.onTouchEvent ( touch ( MotionEvent.ACTION_POINTER_UP | ( 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT ), 0, 2 ) );
		game.onTouchEvent ( touch ( MotionEvent.ACTION_CANCEL, 0 ) );
		// Touches are handed to the GL thread, so that thread is flushed before the lines are
		// read.
		Game.flushGLThread();
		// Each line holds three action codes, then three x values, then three y values, one slot
		// per pointer id: 1 for down, 2 for up, 4 for move, 8 for cancel. For example, the second
		// line puts 1, 12 and 22 in slot 2. The move line fills slots 0 and 2 and drops id 3,
		// which has no slot, so six events give five lines.
		assertEquals ( List.of (
			"eMainActivity.OnSendTouches(1, 0, 0, 10, 0, 0, 20, 0, 0)",
			"eMainActivity.OnSendTouches(0, 0, 1, 0, 0, 12, 0, 0, 22)",
			"eMainActivity.OnSendTouches(4, 0, 4, 10, 0, 12, 20, 0, 22)",
			"eMainActivity.OnSendTouches(0, 0, 2, 0, 0, 12, 0, 0, 22)",
			"eMainActivity.OnSendTouches(8, 0, 0, 10, 0, 0, 20, 0, 0)" ), Game.since ( mark ) );
	}
	
	@Test
	public void backAsksToQuitNoResumesYesFinishesAndDestroyRunsOnDestroyOnTheGLThread () throws Exception
	{
		eMainActivity.AddAttachement ( attachment );
		ActivityController<eMainActivity> game = Game.start();
		int mark = Game.lines().size();
		
		game.get().onBackPressed();
		// Back shows a confirmation dialog instead of finishing.
		AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals ( "Quit ?", shadowOf ( quit ).getTitle() );
		assertEquals ( "Are sure you want to quit DL ?", shadowOf ( quit ).getMessage() );
		// Choosing no pauses and then resumes the engine, giving OnPause(1) and then OnPause(0).
		quit.getButton ( DialogInterface.BUTTON_NEGATIVE ).performClick();
		shadowOf ( Looper.getMainLooper() ).idle();
		assertEquals ( List.of ( "eMainActivity.OnPause(1)", "eMainActivity.OnPause(0)" ), Game.since ( mark ) );
		
		game.get().onBackPressed();
		// Yes only finishes the activity; OnDestroy reaches the engine with the actual destroy
		// below.
		ShadowAlertDialog.getLatestAlertDialog().getButton ( DialogInterface.BUTTON_POSITIVE ).performClick();
		shadowOf ( Looper.getMainLooper() ).idle();
		assertTrue ( game.get().isFinishing() );
		game.pause().stop().destroy();
		assertTrue ( Game.lines().contains ( "eMainActivity.OnDestroy()" ) );
		assertEquals ( "onDestroy", attachment.calls.get ( attachment.calls.size() - 1 ) );
		// After each attachment has received onDestroy, destroy empties the static attachment
		// list.
		assertTrue ( eMainActivity.s_attachements.isEmpty() );
	}
	
	@Test
	public void saveStateReachesTheEngineBeforeItReturnsThenTheAttachments () throws Exception
	{
		eMainActivity.AddAttachement ( attachment );
		// The engine line is already there when saveInstanceState returns, so the check needs no
		// waiting.
		Game.start().saveInstanceState ( new Bundle() );
		assertTrue ( Game.lines().contains ( "eMainActivity.OnSaveInstanceState()" ) );
		assertTrue ( attachment.calls.contains ( "onSaveInstanceState" ) );
	}
	
	@Test
	public void activityResultsReachEveryAttachment () throws Exception
	{
		Game.Recorder other = new Game.Recorder();
		eMainActivity.AddAttachement ( attachment );
		eMainActivity.AddAttachement ( other );
		// Every attachment receives the result, not only the first.
		shadowOf ( Game.start().get() ).callOnActivityResult ( 7, Activity.RESULT_OK, new Intent() );
		assertTrue ( attachment.calls.contains ( "onActivityResult 7 -1" ) );
		assertTrue ( other.calls.contains ( "onActivityResult 7 -1" ) );
	}
	
	@Test
	public void removingIgnoresNullAndTakesOneOccurrence ()
	{
		eMainActivity.AddAttachement ( attachment );
		// Adding the same attachment twice keeps both entries.
		eMainActivity.AddAttachement ( attachment );
		// Removing null changes nothing.
		eMainActivity.RemoveAttachement ( null );
		eMainActivity.RemoveAttachement ( attachment );
		assertEquals ( List.of ( attachment ), eMainActivity.s_attachements );
		// No game is started here for quit to destroy, so the second entry is removed to leave the
		// static list empty for the next test.
		eMainActivity.RemoveAttachement ( attachment );
	}
	
	@Test
	public void glThreadNeedsAViewAndItsCountNeverGoesBelowZero () throws Exception
	{
		// Without a view there is no GL thread to prepare, so PrepareGLThread returns false.
		eMainActivity.s_glSurfaceView = null;
		assertFalse ( eMainActivity.PrepareGLThread() );
		Game.start();
		assertTrue ( eMainActivity.PrepareGLThread() );
		// Exiting more times than preparing leaves the count at 0 rather than negative.
		eMainActivity.ExitGLThread();
		eMainActivity.ExitGLThread();
		assertEquals ( 0, eMainActivity.s_glWaitCount );
		// The count is zero here, so the test finishes only if this call returns.
		eMainActivity.WaitForGLThread();
	}
	
	@Test
	public void versionIsTheManifestsAndOnlyTheModelGoogleSdkIsASimulator () throws Exception
	{
		Game.start();
		assertEquals ( "1.0", eMainActivity.GetApplicationVersion() );
		// Of the two models tried, only "google_sdk" counts as a simulator.
		ShadowBuild.setModel ( "google_sdk" );
		assertTrue ( eMainActivity.RunsOnSimulator() );
		ShadowBuild.setModel ( "sdk_gphone64" );
		assertFalse ( eMainActivity.RunsOnSimulator() );
	}
}
