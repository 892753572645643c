/*
 * Static helpers let native game code reach the current Android activity for store and sharing
 * features. Initialize must run first, because every helper reads assets or starts activities
 * through the stored s_activity. setplatform chooses which store the rating link opens.
 * rateappingame reads dialog text from an asset, shows a rating prompt on the UI thread and
 * reports the player's choice back through the native OnRatePopupResponse. tellafriend builds a
 * share intent from two text assets.
 */
package com.melrarex.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class Support 
{
	/**
	 * Set only by Initialize and shared by every helper, so it stays null until Initialize has
	 * been called.
	 */
	public static Activity				s_activity;
	/**
	 * Read only by rateapp: false selects the Google Play URI scheme and true selects the Amazon
	 * scheme.
	 */
	public static boolean              s_amazonPlatform = false;

	public static class Platform
	{
		public static final byte    AMAZON_KINDLE           = 0;
		public static final byte	GOOGLE_PLAY				= 1;
		public static final byte 	GOOGLE_PLAY_DEBUG_SIMULATION = 2;
		public static final byte 	ANDROID                 = 3;
		public static final byte 	ANDROID_PAID            = 4;
	}

    public static native byte OnGetBuildTarget();
    /**
     * Returns whatever the native library reports, so the library must already be loaded before
     * this is called.
     */
    public static byte GetTargetPlatform() {
        return OnGetBuildTarget();
    }

    public static native byte OnGetBuildTargetSDK();
    public static byte GetTargetPlatformSDK() {
        return OnGetBuildTargetSDK();
    }

	public static void Initialize( Activity sender )
	{
		s_activity = sender;
	}


    public static void setplatform( boolean isAmazon )
    {
        s_amazonPlatform = isAmazon;
    }

	/**
	 * Returns only the first line of the asset, or null if the asset is empty or opening or
	 * reading it throws, because exceptions are printed and swallowed.
	 */
	public static String getfullversionname()
	{
		InputStream     in = null;
		String 			nameofpack = null;
		try
		{
			AssetManager am = s_activity.getAssets();
			in = am.open("store.purchase_id.txt");
			BufferedReader r = new BufferedReader(new InputStreamReader(in));
			nameofpack = r.readLine();

			r.close();
			in.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return nameofpack;
	}

	public static void rateapp()
    {
        Uri uri = null;
        final String GOOGLE_MARKET  = "market://details?id=";
        final String AMAZON_MARKET  = "amzn://apps/android?p=";

        if ( s_amazonPlatform == false )
        {
            uri = Uri.parse(GOOGLE_MARKET + s_activity.getPackageName());
        }
        else
        {
            uri = Uri.parse(AMAZON_MARKET + s_activity.getPackageName());
        }
		final Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
		try 
		{
			s_activity.startActivity(goToMarket);
		} 
		catch (ActivityNotFoundException e)
		{
			Toast.makeText(s_activity.getApplicationContext(), "Couldn't launch the market", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Fills title, message, rate, later and never from successive asset lines; any lines after the
	 * fifth are read but ignored, and a shorter file leaves the remaining labels null.
	 */
	public static void rateappingame()
	{
		String title, message, rate, later, never;
		
    	title 		= null;
    	message		= null;
    	rate		= null;
    	later		= null;
    	never		= null;
    	
        AssetManager am = s_activity.getAssets();
        
		try 
		{
	        InputStream is = am.open("store.rate.txt");
		
			BufferedReader r = new BufferedReader(new InputStreamReader(is));
			
			// Lines in order: title, message, rate button, later button, never button
			while (true)
			{
				String read = r.readLine();
				
				if ( read == null ) break;
				
				String str = "";
				char ch;
				
				// Turn literal "\n" sequences into line breaks
				int	len = read.length();
				for( int i = 0; i < len; ++i )
				{
					ch = read.charAt(i);
					// At the last character ch2 repeats ch, so a trailing backslash cannot pair
					// with anything and is kept as is.
					char ch2 = (i<len-1) ? read.charAt(i+1) : ch;
					// A two-character backslash-n sequence becomes one newline: the line Hi\nthere
					// yields Hi and there on separate lines.
					if ( ch == '\\' && ch2 == 'n')
					{
						++i;
						str += '\n';
					}
					else
					{
						str += ch;		
					}
				}
                // Each line fills the first slot that is still null, and an empty line stores an
                // empty string, so it still takes up its slot.
                if ( title == null )
                {
                    title = str;
                }
                else 
                if ( message == null )
                {
                    message = str;
                }
                else if ( rate == null )
                {
                    rate = str;
                }
                else if ( later == null )
                {
                    later = str;
                }
                else if ( never == null )
                {
                    never = str;
                }
            }
			r.close();
			is.close();

			// The anonymous Runnable and listeners can only capture final locals, so the labels
			// are copied here.
			final String dialogTitle = title, dialogMessage = message, positiveText = rate, neutralText = later, negativeText = never;
			// Android views must be created on the UI thread, so the dialog is built and shown
			// inside a posted Runnable.
			s_activity.runOnUiThread(new Runnable()
	        {
				@Override
				public void run() 
				{
	                AlertDialog.Builder ad = new AlertDialog.Builder(s_activity);
	                ad.setTitle(dialogTitle);
	                ad.setMessage(dialogMessage);
	                ad.setPositiveButton(positiveText, new DialogInterface.OnClickListener() 
	                {
	                    @Override
	                    public void onClick(DialogInterface dialog, int id) 
	                    {
	                        // Reports 1 and then opens the store page; the neutral button reports
	                        // -1 and the negative button reports 0.
	                        OnRatePopupResponse(1);
	                        rateapp();
	                    }
	                });

	                ad.setNeutralButton(neutralText, new DialogInterface.OnClickListener() 
	                {
	                    @Override
	                    public void onClick(DialogInterface dialog, int id) 
	                    {
	                        OnRatePopupResponse(-1);
	                    }
	                });

	                ad.setNegativeButton(negativeText, new DialogInterface.OnClickListener() 
	                {
	                    @Override
	                    public void onClick(DialogInterface dialog, int id) 
	                    {
	                        OnRatePopupResponse(0);
	                    }
	                });
	                // Because the dialog cannot be cancelled, it closes only through one of the
	                // three buttons, so one response code is always reported.
	                ad.setCancelable(false);
	                ad.show();
	            }
	        });
		}
        catch (  IOException e)
        {
            e.printStackTrace();
        }
	}

	/**
	 * Each asset supplies only its first line, read as UTF-8; a read failure is swallowed and
	 * leaves that text null, while a failure to open an asset skips the share entirely.
	 */
	public static void tellafriend()
	{
        AssetManager am = s_activity.getAssets();
        
        InputStream is;
		try 
		{
			String subject = null;
			is = am.open("tellafriend.subject.txt");
			try
			{
	           BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
	           subject = reader.readLine();
	           reader.close();
			}
			catch (Exception e) {}
			is.close();
			
			String body = null;
			is = am.open("tellafriend.body.txt");
			try
			{
			   BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			   body = reader.readLine();
			   reader.close();
			}
			catch (Exception e) {}
			is.close();
			
			final Intent intent = new Intent(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
			intent.putExtra(Intent.EXTRA_TEXT, body);
			// Content counts as HTML when it contains < and either a closing tag or a self-closing
			// tag: <b>Hi</b> becomes text/html, while a < b stays text/plain.
			if(body != null && body.contains("<") && (body.contains("</") || body.contains("/>")))
			{
				
		        intent.setType("text/html");

			}
			else
			{	
				intent.setType("text/plain");
			}
		    try 
			{
		        // The chooser offers every app that accepts ACTION_SEND with the chosen MIME type,
		        // not only mail apps.
		        s_activity.startActivity(Intent.createChooser(intent, "Send mail"));
			    
		    } 
			catch (android.content.ActivityNotFoundException ex) 
			{
		        Toast.makeText(s_activity, "There are no email applications installed.", Toast.LENGTH_SHORT).show();
		    }
		}
        catch (  IOException e)
        {
            e.printStackTrace();
        }
	}

    /**
     * Receives 1, -1 or 0 from the rating dialog buttons.
     */
    public static native void OnRatePopupResponse(int response);

}
