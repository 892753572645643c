/*
 * Wraps the Amazon GameCircle client in static entry points for native code: choose features,
 * start or stop the service, submit scores, report achievements and show overlays. Initialize
 * should come before StartService, because StartService passes myGameFeatures, which stays null
 * until one of the Initialize methods sets it. StartService also registers an Attachement with
 * eMainActivity, so the client is re-initialized on resume, released on pause and shut down on
 * destroy. The client callback sets isServiceAvailable, which gates the other calls. Results go
 * back through native callbacks queued on s_glSurfaceView, and callbackAddr is returned unchanged.
 */
package com.ixvovik.amazon;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import com.amazon.ags.api.AGResponseCallback;
import com.amazon.ags.api.AmazonGamesCallback;
import com.amazon.ags.api.AmazonGamesClient;
import com.amazon.ags.api.AmazonGamesFeature;
import com.amazon.ags.api.AmazonGamesStatus;
import com.amazon.ags.api.achievements.AGAchievements;
import com.amazon.ags.api.leaderboards.AGLeaderboards;
import com.amazon.ags.api.leaderboards.SubmitScoreResponse;
import com.ixvovik.android.eMainActivity;

import java.util.EnumSet;

public class eAmazonGameCircle
{
	/**
	 * These byte codes are passed to the native callbacks as their success argument.
	 */
	private static final byte FAIL = 0;
	private static final byte SUCCESS = 1;
	private static EnumSet<AmazonGamesFeature> myGameFeatures = null;
	private static Attachement attachement = null;
	/**
	 * Written by the client callbacks and read by IsServiceAvailable.
	 */
	static boolean isServiceAvailable = false;
	
    private static boolean IsServiceAvailable()
    {
        // Both must hold: the flag from the last client callback and the client's own initialized
        // state.
        return isServiceAvailable && AmazonGamesClient.isInitialized();
    }
	
    /**
     * callbackAddr is only echoed back to OnStartServiceResponse. Lifecycle re-initialization
     * passes 0.
     */
    private static AmazonGamesCallback _CreateCallback(final int callbackAddr)
    {
        AmazonGamesCallback callback = new AmazonGamesCallback()
        {
            @Override
            public void onServiceNotReady(final AmazonGamesStatus notReadyStatus)
            {
                // Cleared at once so that later submit, show and report calls are skipped.
                isServiceAvailable = false;
                // The alert is built on the UI thread. It picks its message from the status, falls
                // back to "Unknown error." for any other status, and shows the status name in the
                // title.
                eMainActivity.s_activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        String error = "Unknown error.";
                        if ( notReadyStatus.equals( AmazonGamesStatus.CANNOT_INITIALIZE ))
                        {
                            error = " Attempting to parse API Key from assets directory\n" +
                					"Signature checking:<obscured>\n" +
                					"Fingerpirint checking:<obscured>\n" +
                                    "Failed to decode: certificate fingerprint can't be verified!";
                        }
                        else if (notReadyStatus.equals( AmazonGamesStatus.NOT_AUTHENTICATED))
                        {
                            error =	"The device is not registered with an account.";
                        }
                        else if (notReadyStatus.equals( AmazonGamesStatus.NOT_AUTHORIZED))
                        {
                            error =	"The game is not authorized to use the service.";
                        }
                        AlertDialog.Builder ad = new AlertDialog.Builder(eMainActivity.s_activity);
                        ad.setTitle("Amazon Game Circle - " + notReadyStatus.toString() );
                        ad.setMessage( error + "\nFor more info check ./adb logcat");
                        ad.setNegativeButton("Dismiss", null);
                        ad.setCancelable(true);
                        ad.show();
                    }
                });
                // Native code learns of the failure separately, through the GL queue, with FAIL.
                eMainActivity.s_glSurfaceView.queueEvent(new Runnable()
                {
                    public void run()
                    {
                        OnStartServiceResponse(FAIL, callbackAddr);
                    }
                });
            }

            @Override
            public void onServiceReady(AmazonGamesClient amazonGamesClient)
            {
                isServiceAvailable = true;
                eMainActivity.s_glSurfaceView.queueEvent(new Runnable()
                {
                    public void run()
                    {
                        OnStartServiceResponse(SUCCESS, callbackAddr);
                    }
                });
            }
        };
        return callback;
    }
    
    
	static public void Initialize(final EnumSet<AmazonGamesFeature> features)
	{
		myGameFeatures = features;
	}
	
	/**
	 * If both flags are false, no branch runs and myGameFeatures keeps its previous value, which
	 * may still be null.
	 */
	public static void Initialize(final boolean achievements, final boolean leaderboards)
	{
		if(achievements && leaderboards)
		{
	        myGameFeatures = EnumSet.of(AmazonGamesFeature.Achievements, AmazonGamesFeature.Leaderboards);
		}else
		if(achievements)
		{
			myGameFeatures = EnumSet.of(AmazonGamesFeature.Achievements);
		}else
		if(leaderboards)
		{
			myGameFeatures = EnumSet.of(AmazonGamesFeature.Leaderboards);
		}
	}
	
	public static void StartService(final int callbackAddr)
	{
		try
		{
			// The previous attachment is removed before a new one is added. Any exception is
			// swallowed, so in that case OnStartServiceResponse may never be called.
			eMainActivity.RemoveAttachement(attachement);
			attachement = new Attachement();
			eMainActivity.AddAttachement(attachement);
			AmazonGamesClient.initialize( eMainActivity.s_activity, _CreateCallback(callbackAddr), myGameFeatures);
		}catch(Exception e){}
	}
	
	public static void StopService()
	{
		try
		{
			// The attachement field is not cleared here; only onDestroy sets it to null.
			eMainActivity.RemoveAttachement(attachement);
			AmazonGamesClient.shutdown();
		}catch(Exception e){}
	}
	
    public static void SubmitScore(final String leaderboardId, final int score, final int callbackAddr)
    {
		// When the service is unavailable, nothing is submitted and OnSubmitScoreResponse is never
		// called.
		if (IsServiceAvailable())
		{
			try
			{
				AGLeaderboards.submitScore(leaderboardId, score, new AGResponseCallback<SubmitScoreResponse>()
						{
							@Override
							public void onComplete( SubmitScoreResponse result )
							{
								// The result is mapped to SUCCESS or FAIL, and the leaderboard id
								// is passed back along with callbackAddr.
								final byte success = !result.isError() ? SUCCESS : FAIL;
								eMainActivity.s_glSurfaceView.queueEvent(new Runnable()
								{
									public void run()
									{
										OnSubmitScoreResponse(success, leaderboardId, callbackAddr);
									}
								});
							}
						} , null);
			}
			catch(Exception e) {}
		}
    }
    
    public static void ShowLeaderboard(final String leaderboardId)
    {
    	if(IsServiceAvailable())
    	{
    		try
    		{
		    	// A null id opens the overlay listing all leaderboards instead of a single one.
		    	if ( leaderboardId != null )
		    	{
		    		AGLeaderboards.showLeaderboardOverlay(leaderboardId);
		    	}
		    	else
		    	{
		    		AGLeaderboards.showLeaderboardsOverlay();
		    	}
    		}
    		catch(Exception e)
    		{
    			
    		}
    	}
    }
    
    public static void ReportAchievement(final String identifier, final float progress)
    {
    	if(IsServiceAvailable())
    	{
	    	// Unlike the other calls, this one has no try block, and it passes a null callback, so
	    	// native code gets no result.
	    	AGAchievements.updateProgress(identifier, progress, null);
    	}
    }
    
    public static void ShowAchievements()
    {
    	if(IsServiceAvailable())
    	{
    		AGAchievements.showAchievementsOverlay();
    	}
    }
    
    
    //Native callback
	public static native void OnStartServiceResponse(byte success, int callbackAddr);
	public static native void OnSubmitScoreResponse(byte success, String arg, int callbackAddr);
	
	/**
	 * Ties the client to the activity lifecycle. Only onResume, onPause and onDestroy do anything.
	 */
	public static class Attachement implements eMainActivity.Attachement 
	{

		@Override
		public void onCreate(Bundle savedInstanceState) {
		}

		@Override
		public void onStart() {
		}

		@Override
		public void onStop() {
		}

		@Override
		public void onResume()
		{
			try
			{
				// Re-initializes with callbackAddr 0, so OnStartServiceResponse from a resume
				// reports 0 to native code.
				AmazonGamesClient.initialize(eMainActivity.s_activity, _CreateCallback(0), myGameFeatures);
			}catch(Exception e){}
		}

		@Override
		public void onPause()
		{
			try
			{
				// Released on pause and initialized again in onResume.
				AmazonGamesClient.release();
			}catch(Exception e){}
			
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
		}

		@Override
		public void onDestroy()
		{
			try
			{
				AmazonGamesClient.shutdown();
				// Cleared only after shutdown returns; if shutdown throws, the field keeps its
				// value.
				attachement = null;
			}catch(Exception e){}
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
		}
	}
	
}
