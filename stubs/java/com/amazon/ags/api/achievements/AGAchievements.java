// Stand-in for Amazon GameCircle's achievements: keeps each achievement's progress.
package com.amazon.ags.api.achievements;

import com.amazon.ags.api.AGResponseCallback;
import com.amazon.ags.api.AmazonGamesClient;

import java.util.HashMap;
import java.util.Map;

public class AGAchievements
{
	static final Map<String, Float> s_progress = new HashMap<String, Float>();
	
	public static Float getProgress ( String achievementId ) { return s_progress.get ( achievementId ); }
	
	/**
	 * The callback is never called in this stub, unlike GameCircle, which answers each update.
	 */
	public static void updateProgress ( String achievementId, float percentComplete, AGResponseCallback<?> callback )
	{
		s_progress.put ( achievementId, percentComplete );
	}
	
	public static void showAchievementsOverlay () { AmazonGamesClient.OVERLAYS_SHOWN.add ( "achievements" ); }
}
