/*
 * Launches the game's activity through Robolectric the way the launcher does and lets tests read
 * what the engine receives. Each engine call appears as a log message under tag "engine". lines()
 * reads them all, and tests take its size as a mark before acting and compare since(mark)
 * afterwards. Asynchronous work is awaited either by pumping the main looper (until, await) or by
 * queueing a marker on the GL thread (flushGLThread). s_running holds the started game, which quit
 * destroys after each test, and frame() draws through eMainActivity's static renderer on the test
 * thread.
 */
package com.ixvovik.android;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Starts the game as the launcher does and reads what reaches the engine stand-in (log tag "engine"). */
public class Game
{
	/**
	 * The controller of the last started game. start replaces it without destroying an earlier
	 * one, so each test starts once and relies on quit.
	 */
	static ActivityController<eMainActivity> s_running = null;
	
	@SuppressWarnings("unchecked")
	public static ActivityController<eMainActivity> start ( Intent launch ) throws Exception
	{
		// The activity class comes from the launch intent's component, so a different launcher
		// activity would be built without changing this code; the unchecked cast assumes it is an
		// eMainActivity.
		Class<eMainActivity> activity = (Class<eMainActivity>) Class.forName ( launch.getComponent().getClassName() );
		// setup runs create, start, postCreate and resume, then makes the activity visible, as a
		// real launch would.
		return s_running = Robolectric.buildActivity ( activity, launch ).setup();
	}
	
	public static ActivityController<eMainActivity> start () throws Exception
	{
		return start ( launchIntent() );
	}
	
	public static Intent launchIntent ()
	{
		Context app = RuntimeEnvironment.getApplication();
		// The package manager returns null here if the manifest declares no launcher entry, and
		// start would then fail on getComponent.
		return app.getPackageManager().getLaunchIntentForPackage ( app.getPackageName() );
	}
	
	/** Destroys the running game, as a confirmed quit does, which also empties the attachments. */
	public static void quit ()
	{
		// Some tests destroy the activity themselves, as the quit-confirmation test does, so
		// destroy is called only on a live game.
		if ( s_running != null && !s_running.get().isDestroyed() ) s_running.destroy();
		s_running = null;
	}
	
	/** Plays one frame as the GL thread would. */
	public static void frame ()
	{
		// Calls onDrawFrame directly on the test thread with a null GL10, not on the GL thread.
		eMainActivity.s_glRenderer.onDrawFrame ( null );
	}
	
	public static List<String> since ( int mark )
	{
		List<String> lines = lines();
		// subList is a view over the list lines() has just built, so later log lines never show up
		// in it; a mark above the current count makes subList throw.
		return lines.subList ( mark, lines.size() );
	}
	
	public static List<String> lines ()
	{
		// Builds a fresh list on every call, keeping only the message of each log item.
		return ShadowLog.getLogsForTag ( "engine" ).stream().map ( item -> item.msg ).collect ( Collectors.toList() );
	}
	
	/** Runs the main thread's queue until the condition holds. */
	public static void until ( BooleanSupplier condition, String what ) throws InterruptedException
	{
		// Polls for up to 10 seconds, sleeping 10 ms between tries.
		for ( long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep ( 10 ) )
		{
			// Idling the main looper runs the callbacks posted to it, which is where asynchronous
			// responses reach the main thread.
			shadowOf ( Looper.getMainLooper() ).idle();
			if ( condition.getAsBoolean() ) return;
		}
		// On timeout the failure lists every engine line so far, showing what arrived instead.
		fail ( what + " never came; the engine got " + lines() );
	}
	
	/** Waits until the engine has logged this line. */
	public static void await ( String line ) throws InterruptedException
	{
		until ( () -> lines().contains ( line ), line );
	}
	
	/** Runs the main thread's queue, then waits until the GL thread has run everything queued so far. */
	public static void flushGLThread () throws InterruptedException
	{
		shadowOf ( Looper.getMainLooper() ).idle();
		CountDownLatch done = new CountDownLatch ( 1 );
		// The GL thread runs queued events in order, so when this one counts down, every event
		// queued before it has run.
		eMainActivity.s_glSurfaceView.queueEvent ( done::countDown );
		// Fails after 10 seconds instead of hanging if the GL thread never gets to the event.
		assertTrue ( done.await ( 10, TimeUnit.SECONDS ) );
	}
	
	/** An attachment that records each call it gets. */
	public static class Recorder implements eMainActivity.Attachement
	{
		/**
		 * A copy-on-write list lets the test read or iterate the calls while another thread adds
		 * to them.
		 */
		public final List<String> calls = new CopyOnWriteArrayList<String>();
		public void onCreate ( Bundle savedInstanceState ) { calls.add ( "onCreate" ); }
		public void onStart () { calls.add ( "onStart" ); }
		public void onResume () { calls.add ( "onResume" ); }
		public void onPause () { calls.add ( "onPause" ); }
		public void onStop () { calls.add ( "onStop" ); }
		public void onDestroy () { calls.add ( "onDestroy" ); }
		public void onSaveInstanceState ( Bundle outState ) { calls.add ( "onSaveInstanceState" ); }
		/**
		 * Keeps the request and result codes; for example, request 7 with RESULT_OK is recorded as
		 * "onActivityResult 7 -1".
		 */
		public void onActivityResult ( int requestCode, int resultCode, Intent data ) { calls.add ( "onActivityResult " + requestCode + " " + resultCode ); }
	}
}
