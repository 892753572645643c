// Stand-in for Amazon GameCircle's leaderboards: keeps each board's best score; a submit made while
// the client is not initialized answers with an error, on the main thread.
package com.amazon.ags.api.leaderboards;

import android.os.Handler;
import android.os.Looper;

import com.amazon.ags.api.AGResponseCallback;
import com.amazon.ags.api.AmazonGamesClient;

import java.util.HashMap;
import java.util.Map;

public class AGLeaderboards
{
	static final Map<String, Long> s_bestScores = new HashMap<String, Long>();
	
	public static Long getBestScore ( String leaderboardId ) { return s_bestScores.get ( leaderboardId ); }
	
	public static void submitScore ( String leaderboardId, long score, final AGResponseCallback<SubmitScoreResponse> callback, Object userData )
	{
		final boolean error = !AmazonGamesClient.isInitialized();
		if ( !error ) s_bestScores.merge ( leaderboardId, score, Math::max );
		new Handler ( Looper.getMainLooper() ).post ( () -> callback.onComplete ( new SubmitScoreResponse ( error ) ) );
	}
	
	public static void showLeaderboardOverlay ( String leaderboardId ) { AmazonGamesClient.OVERLAYS_SHOWN.add ( "leaderboard " + leaderboardId ); }
	
	public static void showLeaderboardsOverlay () { AmazonGamesClient.OVERLAYS_SHOWN.add ( "leaderboards" ); }
}
