// Stand-in for the embedded SDK's PopUtils: nothing here asks for a frame capture, so it does nothing.
package com.muzhiwan.embed.sdk;

import javax.microedition.khronos.opengles.GL10;

public class PopUtils
{
	public static void capture ( GL10 gl ) { }
}
