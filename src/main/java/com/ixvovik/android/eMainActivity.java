/*
 * Hosts the native engine. onCreate passes paths, device and screen data to native code, then
 * installs a GL surface whose renderer creates the native app and renders it frame by frame on the
 * GL thread. Lifecycle events go both to native calls and to every registered Attachement
 * listener. Touches are packed into three pointer slots and queued to the GL thread. GL-thread
 * jobs that the UI thread must wait for use the PrepareGLThread/ExitGLThread counter. A pending
 * URL and a pending push token are kept in statics and picked up by the renderer at frame time.
 */
package com.ixvovik.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.muzhiwan.embed.sdk.PopUtils;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

public class eMainActivity extends Activity
{
	/**
	 * Runs on the GL thread. While the lock screen is on, frames skip native work. The first
	 * allowed frame creates the native app, and later frames deliver any pending URL and token
	 * before rendering, so within one renderer native creation comes before the first OnRender.
	 */
	public static class OpenGLRenderer implements GLSurfaceView.Renderer
	{
		boolean m_nativeAppCreated = false;
		
		public void onDrawFrame ( GL10 gl ) 
		{
			if ( s_activity.UnpauseFromLockScreen() )
			{	
				if ( !m_nativeAppCreated )
				{
					m_nativeAppCreated = true;
					s_activity.onCreateNativeApplication();
				}
				else
				{
					s_activity.onHandleOpenURL();
					s_activity.onDidRegisterPushNotifications();
					OnRender();
				}
			}
			
			// Called on every frame, including frames skipped for the lock screen and the frame
			// that creates the native app.
			PopUtils.capture(gl);
		}

		public void onSurfaceChanged ( GL10 gl, int width, int height ) 
		{
			// The new size is not forwarded to native code; the surface is only cleared to opaque
			// black.
			gl.glClearColor ( 0.0f, 0.0f, 0.0f, 1.0f );
			gl.glClear ( GLES20.GL_COLOR_BUFFER_BIT );
		}
		
		public void onSurfaceCreated ( GL10 gl, EGLConfig config ) { }
		
		public boolean isCreated () { return m_nativeAppCreated; }
	}
	
	public static class OpenGLSurfaceView extends GLSurfaceView
	{
		/**
		 * Keeps one EGL context in the static s_eglContext across surface recreations.
		 * createContext reuses it, and destroyContext frees it only once s_activityWillDie is set,
		 * so a normal pause keeps GL resources alive.
		 */
		static class OpenGLContextFactory implements EGLContextFactory
		{
			public EGLContext createContext ( EGL10 egl, EGLDisplay display, EGLConfig eglConfig )
			{
				if ( s_eglContext == null )
				{
					// Requests an ES 1 context, matching setEGLContextClientVersion(1). Native
					// code is told about a new rendering context only when one is actually
					// created.
					s_eglContext = egl.eglCreateContext ( display, eglConfig, EGL10.EGL_NO_CONTEXT, new int[] {EGL14.EGL_CONTEXT_CLIENT_VERSION, 1, EGL14.EGL_NONE} );
					OnCreateRenderingContext ();
				}
				
				return s_eglContext;
			}
			
			public void destroyContext ( EGL10 egl, EGLDisplay display, EGLContext context ) 
			{
				if ( s_activityWillDie )
				{
					s_eglContext = null;
					// s_eglContext is cleared first so that a later createContext builds a fresh
					// context.
					egl.eglDestroyContext ( display, context );
				}
			}
		};
		
		public OpenGLSurfaceView ( Context context )
		{
			super ( context );
			setEGLContextClientVersion ( 1 );
			setEGLContextFactory ( new OpenGLContextFactory() );
			// A new view gets a new renderer whose flag starts false, so its first allowed frame
			// calls onCreateNativeApplication again.
			s_glRenderer = new OpenGLRenderer();
			setRenderer ( s_glRenderer );
		}
	}
	
	// TOUCH PHASES
	static final byte TOUCH_BEGAN		= 1;
	static final byte TOUCH_ENDED		= 2;
	static final byte TOUCH_MOVED		= 4;
	static final byte TOUCH_CANCELED	= 8;
	
	// LIBRARY LOADER - tries each build variant of the native engine library
	static
	{
		// Each load is tried on its own and any failure is swallowed, so any one library that is
		// present is enough; if none loads, the first native call throws UnsatisfiedLinkError.
		try{ System.loadLibrary ( "ixvoVikAndroid-Google" ); } catch ( UnsatisfiedLinkError e ) {} catch ( Exception e ) {}
		try{ System.loadLibrary ( "ixvoVikAndroid-Amazon" ); } catch ( UnsatisfiedLinkError e ) {} catch ( Exception e ) {}
		try{ System.loadLibrary ( "ixvoVikAndroid" ); } catch ( UnsatisfiedLinkError e ) {} catch ( Exception e ) {}
	}
	
	// ACTIVITY LIFECYCLE LISTENER
	public interface Attachement
	{
		/**
		 * Each method is called from the activity method of the same name, under the
		 * s_attachements lock and in registration order. onResume is skipped while the screen is
		 * locked and is instead called from the GL thread when the lock lifts.
		 */
		public void onCreate	( Bundle savedInstanceState );
		public void onStart		();
		public void onResume	();
		public void onPause		();
		public void onStop		();
		public void onDestroy	();
		public void onSaveInstanceState ( Bundle outState );
		public void onActivityResult ( int requestCode, int resultCode, Intent data );
	}
	
	// NATIVE METHODS
	public static native void OnInitialize ( Activity context, AssetManager assetManager, String documentsFilePath, String deviceUUID, String version, int screenWidth, int screenHeight );
	public static native void OnInitializePushNotifications ( String deviceID_received );
	public static native byte OnRecievePushNotification ( String id, String title, String text, byte type );
	public static native void OnCreateNativeApplication ();
	public static native void OnCreateRenderingContext ();
	public static native void OnHandleOpenURL ( String urlData );
	public static native void OnSaveInstanceState ();
	public static native void OnDestroyRenderingContext ();
	/**
	 * Takes three pointer slots indexed by pointer ID 0 to 2; each slot's phase is a TOUCH_
	 * constant, or 0 when that pointer has no event.
	 */
	public static native void OnSendTouches ( byte type1, byte type2, byte type3, float x1, float x2, float x3, float y1, float y2, float y3 );
	/**
	 * Receives 0 on resume or when the lock screen lifts, 1 on pause and -1 on stop.
	 */
	public static native void OnPause ( byte pause );
	public static native void OnRender ();
	public static native void OnDestroy ();
	
	// VARIABLES
	static List<Attachement> s_attachements = new ArrayList<Attachement>();
	/**
	 * Counts the GL-thread jobs the UI thread is still waiting on; it is volatile so the loop in
	 * WaitForGLThread sees the GL thread's decrement.
	 */
	static volatile int s_glWaitCount = 0;
	/**
	 * Set in onCreate. GetApplicationVersion, OpenURL and ConnectedToInternet reach the activity
	 * through it.
	 */
	public static eMainActivity s_activity = null;
	
	public static OpenGLSurfaceView s_glSurfaceView = null;
	public static OpenGLRenderer s_glRenderer = null;
	public static EGLContext s_eglContext = null;
	/**
	 * Taken from the launching intent's data and consumed once, on the GL thread, by
	 * onHandleOpenURL.
	 */
	public static String s_callbackURL = null;
	public static String s_deviceToken = null;
	/**
	 * Set together with the token by RegisterDeviceToken and cleared once the token reaches native
	 * code; both sides lock eMainActivity.class.
	 */
	private static boolean s_renewDeviceToken = false;
	private boolean m_isRunning = false;
	
	public static int s_screenWidth = 0;
	public static int s_screenHeight = 0;
	
	/**
	 * Set only by the quit dialog's Yes button and reset in onCreate; while it is true,
	 * destroyContext frees the shared EGL context.
	 */
	public static boolean s_activityWillDie = false;
	/**
	 * True while the keyguard restricts input. While it is set, each frame skips native work and
	 * polls the keyguard again.
	 */
	private boolean m_lockScreenOn = false;
	
	/**
	 * Returns this package's versionName, or null if the lookup fails.
	 */
	public static String GetApplicationVersion ()
	{
		PackageInfo pInfo = null;
		
		try
		{
			pInfo = s_activity.getPackageManager().getPackageInfo ( s_activity.getPackageName(), 0 );
		}
		catch ( PackageManager.NameNotFoundException e ) { e.printStackTrace(); }
		
		return pInfo != null ? pInfo.versionName : null;
	}
	
	public static boolean RunsOnSimulator ()
	{
		return Build.MODEL.equals ( "google_sdk" );
	}
	
	/**
	 * Listeners added before onCreate also receive onCreate. Duplicates are kept, and each copy is
	 * called.
	 */
	public static void AddAttachement ( Attachement attachement )
	{
		synchronized ( s_attachements )
		{
			s_attachements.add ( attachement ); 
		}
	}
	
	/**
	 * When a listener was added more than once, only its first entry is removed; null is ignored.
	 */
	public static void RemoveAttachement ( Attachement attachement )
	{
		if ( attachement != null )
		{
			synchronized ( s_attachements )
			{
				s_attachements.remove ( attachement ); 
			}
		}
	}
	
	/**
	 * Returns false when there is no surface view, so callers neither queue GL work nor wait. On
	 * true, the caller must queue a job that ends with ExitGLThread, or WaitForGLThread keeps
	 * looping.
	 */
	public static boolean PrepareGLThread ()
	{
		boolean allowed = false;
		
		if ( s_glSurfaceView != null )
		{
			++s_glWaitCount;
			allowed = true;
		}
		
		return allowed;
	}
	
	/**
	 * The count is clamped at zero. Otherwise an extra exit (0 to -1) would let the next Prepare
	 * bring the count only to 0, and the wait would return before its job ran.
	 */
	public static void ExitGLThread ()
	{
		--s_glWaitCount;
		
		if ( s_glWaitCount < 0 )
		{
			s_glWaitCount = 0;
		}
	}
	
	public static void WaitForGLThread ()
	{
		while ( s_glWaitCount > 0 );	// Busy wait until the GL thread is done
	}
	
	/**
	 * A newer token replaces one not yet delivered, so only the latest reaches
	 * OnInitializePushNotifications.
	 */
	public static synchronized void RegisterDeviceToken ( String deviceToken )
	{
		s_deviceToken = deviceToken;
		s_renewDeviceToken = true;
	}
	
	public boolean IsRunning () { return m_isRunning; }
	
	/**
	 * Called by the renderer on every frame. It polls the keyguard only while the lock was on. On
	 * the frame the lock lifts, listeners get onResume and native code gets OnPause(0), both on
	 * the GL thread. Returns true when native work may run.
	 */
	public boolean UnpauseFromLockScreen ()
	{
		if ( m_lockScreenOn )
		{
			KeyguardManager myKM = (KeyguardManager) getApplicationContext().getSystemService ( Context.KEYGUARD_SERVICE );
			
			m_lockScreenOn = myKM.inKeyguardRestrictedInputMode();
			
			if ( !m_lockScreenOn )
			{
				synchronized ( s_attachements )
				{	
					for ( Attachement attachement : s_attachements )
					{
						attachement.onResume(); 
					}
				}
				
				OnPause ( (byte) 0 );
			}
		}
		
		return !m_lockScreenOn;
	}
	
	@Override
	public void onCreate ( Bundle savedInstanceState )
	{
		super.onCreate ( savedInstanceState );
		
		// Published first so GetApplicationVersion, called a few lines below, can use it.
		s_activity = this;
		// Reset so a leftover value cannot make destroyContext free the shared EGL context.
		s_activityWillDie = false;
		
		AssetManager assetManager = getAssets();
		String documentsDir = getApplicationContext().getFilesDir().getAbsolutePath();
		
		WindowManager wm = (WindowManager) getApplicationContext().getSystemService ( Context.WINDOW_SERVICE );
		// Display size in pixels at launch; the same values are stored statically and passed to
		// OnInitialize.
		int screenWidth = wm.getDefaultDisplay().getWidth();
		int screenHeight = wm.getDefaultDisplay().getHeight();
		
		String deviceID = Settings.Secure.getString ( getBaseContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID ); 
		String appVersion = GetApplicationVersion();
		
		s_screenWidth = screenWidth;
		s_screenHeight = screenHeight;
		
		// Native initialization runs before the GL view exists, so OnCreateRenderingContext and
		// OnCreateNativeApplication come after it.
		OnInitialize ( s_activity, assetManager, documentsDir, deviceID, appVersion, screenWidth, screenHeight );
		
		// A launch URL is only stored here; the renderer delivers it later, after the native app
		// has been created.
		if ( getIntent() != null && getIntent().getData() != null )
		{
			s_callbackURL = getIntent().getData().toString();
		}
		
		s_glSurfaceView = new OpenGLSurfaceView ( this );
		setContentView ( s_glSurfaceView ); 
		
		// Subclass hook, called after the GL view becomes the content and before listeners get
		// onCreate.
		onCreateDerivate ( savedInstanceState );
		
		synchronized ( s_attachements )
		{
			for ( Attachement attachement : s_attachements )
			{
				attachement.onCreate ( savedInstanceState );
			}
		}
	}
	
	protected void onCreateDerivate ( Bundle savedInstanceState ) { }
	
	public void onCreateNativeApplication ()
	{
		OnCreateNativeApplication ();
	}
	
	/**
	 * Runs on the GL thread on each rendered frame; clearing the URL means each URL is delivered
	 * only once.
	 */
	public void onHandleOpenURL ()
	{
		if ( s_callbackURL != null )
		{
			OnHandleOpenURL ( s_callbackURL );
			s_callbackURL = null;
		}
	}
	
	/**
	 * Delivers a pending token once, on the GL thread. A null token passed to RegisterDeviceToken
	 * is still forwarded as null.
	 */
	public void onDidRegisterPushNotifications ()
	{
		// Locked with RegisterDeviceToken, so a token that arrives meanwhile is not wiped.
		synchronized ( eMainActivity.class )
		{
			if ( s_renewDeviceToken )
			{
				OnInitializePushNotifications ( s_deviceToken );
				s_deviceToken = null;
				s_renewDeviceToken = false;
			}
		}
	}
	
	@Override
	public void onStart ()
	{
		super.onStart ();
		
		synchronized ( s_attachements )
		{
			for ( Attachement attachement : s_attachements )
			{
				attachement.onStart(); 
			}
		}
		
		m_isRunning = true;
	}
	
	@Override
	public void onStop () 
	{
		// Native code is told first, with -1, before listeners and the framework stop.
		OnPause ( (byte) -1 );
		
		synchronized ( s_attachements )
		{	
			for ( Attachement attachement : s_attachements )
			{
				attachement.onStop(); 
			}
		}
		
		super.onStop ();
		m_isRunning = false;
	}
	
	@Override
	protected void onResume ()
	{
		// The GL view is resumed in both branches. Only the unlocked branch also resumes listeners
		// and native code; in the locked case UnpauseFromLockScreen does this on a later frame.
		KeyguardManager myKM = (KeyguardManager) getApplicationContext().getSystemService ( Context.KEYGUARD_SERVICE );
		
		m_lockScreenOn = myKM.inKeyguardRestrictedInputMode();
		
		if ( !m_lockScreenOn )
		{
			s_glSurfaceView.onResume();
			super.onResume();
			
			synchronized ( s_attachements )
			{	
				for ( Attachement attachement : s_attachements )
				{
					attachement.onResume();
				}
			}
			
			OnPause ( (byte) 0 );
		}
		else
		{
			s_glSurfaceView.onResume();
			super.onResume();
		}
	}
	
	@Override
	protected void onPause ()
	{
		// Pausing the view first stops frames. The custom factory keeps the EGL context unless the
		// app is quitting.
		s_glSurfaceView.onPause();
		
		synchronized ( s_attachements )
		{	
			for ( Attachement attachement : s_attachements )
			{
				attachement.onPause();
			}
		}
		
		OnPause ( (byte) 1 );
		
		super.onPause ();
	}
	
	@Override
	public void onBackPressed ()
	{
		// Pauses the engine and listeners while the dialog shows. No resumes them through
		// onResume, and Yes finishes the activity.
		onPause();
		
		ApplicationInfo ai = getApplicationInfo();
		// A null ApplicationInfo leaves the name null and selects the message without a name.
		String applicationName = (String) ( ai != null ? getPackageManager().getApplicationLabel ( ai ) : null );
		
		AlertDialog.Builder ad = new AlertDialog.Builder ( s_activity );
		
		ad.setTitle ( "Quit ?" );
		
		if ( applicationName == null )
		{
			ad.setMessage ( "Are sure you want to quit ?" );
		}
		else
		{
			ad.setMessage ( "Are sure you want to quit " + applicationName + " ?" );
		}
		
		ad.setPositiveButton ( "Yes", new DialogInterface.OnClickListener()
		{
			public void onClick ( DialogInterface dialog, int id )
			{ 
				// Set before finish so that destroyContext, run when the surface is torn down,
				// frees the EGL context.
				s_activityWillDie = true;
				s_activity.finish(); 
			}
		});
		
		ad.setNegativeButton ( "No", new DialogInterface.OnClickListener()
		{
			public void onClick ( DialogInterface dialog, int id )
			{
				// Calls onResume directly to undo the onPause done when Back was pressed.
				s_activity.onResume();
			}
		});
		
		// The dialog cannot be cancelled, so one of the two buttons must be chosen to leave it.
		ad.setCancelable ( false );
		ad.show();
	}
	
	@Override
	protected void onActivityResult ( int requestCode, int resultCode, Intent data )
	{
		super.onActivityResult ( requestCode, resultCode, data );
		
		synchronized ( s_attachements )
		{	
			for ( Attachement attachement : s_attachements )
			{
				attachement.onActivityResult ( requestCode, resultCode, data );
			}
		}
	}
	
	@Override
	protected void onDestroy ()
	{
		// Native OnDestroy runs on the GL thread while this thread waits, before listeners are
		// destroyed.
		if ( PrepareGLThread() )
		{
			s_glSurfaceView.queueEvent ( new Runnable()
			{
				public void run ()
				{
					OnDestroy ();
					ExitGLThread ();
				}
			});
			
			WaitForGLThread ();
		}
		
		synchronized ( s_attachements )
		{
			for ( Attachement attachement : s_attachements )
			{
				attachement.onDestroy();
			}
			
			// Cleared under the lock after every listener has received onDestroy.
			s_attachements.clear();
		}
		
		super.onDestroy ();
		
		// The process is killed after teardown, so statics such as s_eglContext never carry over
		// into a later activity.
		int pid = android.os.Process.myPid();
		android.os.Process.killProcess ( pid );
	}
	
	@Override
	protected void onSaveInstanceState ( Bundle outState )
	{
		// Uses the same queue-and-wait pattern as onDestroy, so native state is saved before
		// listeners write to outState.
		if ( PrepareGLThread() )
		{
			s_glSurfaceView.queueEvent ( new Runnable()
			{
				public void run ()
				{
					OnSaveInstanceState ();
					ExitGLThread ();
				}
			});
			
			WaitForGLThread ();
		}
		
		synchronized ( s_attachements )
		{	
			for ( Attachement attachement : s_attachements )
			{
				attachement.onSaveInstanceState ( outState );
			}
		}
		
		super.onSaveInstanceState ( outState );
	}
	
	@Override
	public boolean onTouchEvent ( MotionEvent e )
	{
		final int actionMasked = e.getActionMasked();
		
		final int actionIndex = e.getActionIndex();
		// The pointer ID, not the index, selects the slot, so a finger keeps its slot while others
		// lift.
		final int pointerID = e.getPointerId(actionIndex);
		
		// Three slots, one for each pointer ID 0 to 2; an unset phase stays 0. For example, a
		// second finger down with ID 1 at (120, 40) gives phases {0,1,0}, x {0,120,0} and y
		// {0,40,0}.
		final byte phases[] = new byte[3];
		final float x[] = new float[] { 0, 0, 0 };
		final float y[] = new float[] { 0, 0, 0 };
		
		switch ( actionMasked )
		{
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				// Pointers with ID 3 or higher are dropped.
				if ( pointerID < 3 )
				{
					phases[pointerID] = TOUCH_BEGAN;
					x[pointerID] = e.getX ( actionIndex );
					y[pointerID] = e.getY ( actionIndex );
				}
				break;
				
			case MotionEvent.ACTION_MOVE:
				// A move event reports every tracked pointer as moved, with its current position.
				for ( int i = 0; i < e.getPointerCount(); i++ )
				{
					int pointerID2 = e.getPointerId(i);
	
					if ( pointerID2 < 3 )
					{
						phases[pointerID2] = TOUCH_MOVED;
						x[pointerID2] = e.getX ( i );
						y[pointerID2] = e.getY ( i );
					}
				}
				break;
				
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				if ( pointerID < 3 )
				{
					phases[pointerID] = TOUCH_ENDED;
					x[pointerID] = e.getX ( actionIndex );
					y[pointerID] = e.getY ( actionIndex );
				}
				break;
				
			case MotionEvent.ACTION_CANCEL:
				for ( int i = 0; i < e.getPointerCount(); i++ )
				{
					int pointerID2 = e.getPointerId(i);

	  				if ( pointerID2 < 3 )
	  				{
	  					phases[pointerID2] = TOUCH_CANCELED;
		  				x[pointerID2] = e.getX ( i );
		  				y[pointerID2] = e.getY ( i );
	  				}
				}
				break;
		}
		
		// Nothing is sent when every pointer involved had ID 3 or higher, or when the action
		// matched none of the cases above.
		if ( phases[0] != 0 || phases[1] != 0 || phases[2] != 0 )
		{
			// Copied into locals captured by the Runnable, which runs later on the GL thread after
			// this method has returned.
			final byte ph0 = phases[0];
			final byte ph1 = phases[1];
			final byte ph2 = phases[2];
			
			final float x0 = x[0];
			final float x1 = x[1];
			final float x2 = x[2];
			final float y0 = y[0];
			final float y1 = y[1];
			final float y2 = y[2];
			
			s_glSurfaceView.queueEvent ( new Runnable()
			{
				public void run ()
				{
					OnSendTouches ( ph0, ph1, ph2, x0, x1, x2, y0, y1, y2 );
				}
			});
		}
		
		// Every touch event is reported as consumed.
		return true;
	}
}
