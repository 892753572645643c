/*
 * Static helpers that decode encoded image bytes into pixel arrays, open a URL, report network
 * connectivity as a byte, and log Base64 digests of a package's signing signatures. OpenURL and
 * ConnectedToInternet reach the activity through eMainActivity.s_activity, so they need its
 * onCreate to have run first.
 */
package com.ixvovik.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class eAndroidUtils
{
	/**
	 * Returns width*height ARGB ints in row-major order, or null if the bytes do not decode; for
	 * example, a 64x32 target gives 2048 ints. Scaling happens only when both target sizes are
	 * positive and differ from the decoded size.
	 */
	public static int[] DecodeImage ( byte bytes[], int byteLength, int outputWidth, int outputHeight )
	{
		int[] output = null;
		
		Bitmap bm = BitmapFactory.decodeByteArray ( bytes, 0, byteLength );
		
		if ( bm != null )
		{
			if ( outputWidth > 0 && outputHeight > 0 )
			{
				if ( outputWidth != bm.getWidth() || outputHeight != bm.getHeight() )
				{
					bm = Bitmap.createScaledBitmap ( bm, outputWidth, outputHeight, false );
				}
			}
			
			output = new int[bm.getWidth() * bm.getHeight()];
			
			bm.getPixels ( output, 0, bm.getWidth(), 0, 0, bm.getWidth(), bm.getHeight() );
		}
		
		return output;
	}
	
	public static void OpenURL ( String address )
	{
		Intent i = new Intent ( Intent.ACTION_VIEW );
		i.setData ( Uri.parse ( address ) );
		eMainActivity.s_activity.startActivity ( i );
	}
	
	public static byte ConnectedToInternet ()
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) eMainActivity.s_activity.getSystemService ( Context.CONNECTIVITY_SERVICE );
		
		NetworkInfo activeNetworkInfo = null;
		// A failing lookup is treated like having no active network, so the result is 0.
		try { activeNetworkInfo = connectivityManager.getActiveNetworkInfo(); } catch ( Exception e ) {}
		
		boolean connected = ( activeNetworkInfo != null && activeNetworkInfo.isConnected() );
		return (byte) ( connected ? 1 : 0 );
	}
	
	public static void PrintBase64PackageKey ( Activity activity, String packagename )
	{
		try
		{
			PackageInfo info = activity.getPackageManager().getPackageInfo ( packagename, PackageManager.GET_SIGNATURES );
			
			// One digest is logged at debug level for each signature, and a missing package or
			// digest algorithm is silently ignored.
			for ( Signature signature : info.signatures )
			{
				MessageDigest md = MessageDigest.getInstance ( "SHA" );
				md.update ( signature.toByteArray() );
				
				String sig = Base64.encodeToString ( md.digest(), Base64.DEFAULT );
				
				Log.d ( "YOURHASH KEY:", sig );
			}
		}
		catch ( PackageManager.NameNotFoundException e ) {}
		catch ( NoSuchAlgorithmException e ) {}
	}
}
