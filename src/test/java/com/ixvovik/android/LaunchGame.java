/*
 * Launches the game, draws three frames on the test thread and prints every engine line, so
 * startup output can be viewed without asserting on it.
 */
package com.ixvovik.android;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: launches the game as the launcher does, plays the GL thread for a few frames and prints what reached the engine. */
@RunWith(RobolectricTestRunner.class)
public class LaunchGame
{
	@Test
	public void run () throws Exception
	{
		Game.start();
		for ( int frame = 0; frame < 3; ++frame ) Game.frame();
		Game.lines().forEach ( System.out::println );
	}
}
