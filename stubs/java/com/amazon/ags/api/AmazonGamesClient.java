// Stand-in for Amazon GameCircle's client; the sign-in service is not rebuilt. initialize answers on
// the main thread: ready while a player is signed in (by default), else not ready with the status
// that a caller set (setNotReadyStatus). As there is no service screen, the overlays shown are kept.
package com.amazon.ags.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class AmazonGamesClient
{
	public static final List<String> OVERLAYS_SHOWN = new ArrayList<String>();
	static AmazonGamesStatus s_notReadyStatus = null;
	static EnumSet<AmazonGamesFeature> s_features = null;
	static boolean s_initialized = false;
	
	public static void setNotReadyStatus ( AmazonGamesStatus status ) { s_notReadyStatus = status; }
	
	public static EnumSet<AmazonGamesFeature> getFeatures () { return s_features; }
	
	/**
	 * The activity is ignored here and the answer comes on the next main-looper turn, whereas
	 * GameCircle answers only once it has bound to its service.
	 */
	public static void initialize ( Activity activity, final AmazonGamesCallback callback, EnumSet<AmazonGamesFeature> features )
	{
		s_features = features;
		new Handler ( Looper.getMainLooper() ).post ( () ->
		{
			s_initialized = s_notReadyStatus == null;
			if ( s_initialized ) callback.onServiceReady ( new AmazonGamesClient() );
			else callback.onServiceNotReady ( s_notReadyStatus );
		});
	}
	
	public static boolean isInitialized () { return s_initialized; }
	
	public static void release () { s_initialized = false; }
	
	public static void shutdown () { s_initialized = false; s_features = null; }
}
