// Stand-in for the Play Store's billing service: products and owned purchases kept in memory.
// It answers unpaid: a sku is bought only after a caller's allowPurchase, and owned only after
// that purchase or a caller's grant.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class LocalBillingService extends IInAppBillingService.Stub
{
	final Context m_context;
	final Map<String, String> m_prices = new LinkedHashMap<String, String>();
	final Set<String> m_buyable = new HashSet<String>();
	final Map<String, String[]> m_owned = new LinkedHashMap<String, String[]>();	// token -> sku, purchase data
	int m_purchases = 0;
	
	public LocalBillingService ( Context context ) { m_context = context; }
	
	public synchronized void addProduct ( String sku, String price ) { m_prices.put ( sku, price ); }
	
	public synchronized void allowPurchase ( String sku ) { m_buyable.add ( sku ); }
	
	public synchronized String grant ( String sku )
	{
		String token = sku + ".token." + ++m_purchases;
		String data = new JSONObject ( Map.of ( "productId", sku, "purchaseToken", token ) ).toString();
		m_owned.put ( token, new String[] { sku, data } );
		return data;
	}
	
	public synchronized Bundle getSkuDetails ( int apiVersion, String packageName, String type, Bundle skusBundle )
	{
		ArrayList<String> details = new ArrayList<String>();
		for ( String sku : skusBundle.getStringArrayList ( "ITEM_ID_LIST" ) )
		{
			if ( m_prices.containsKey ( sku ) )
			{
				details.add ( new JSONObject ( Map.of ( "productId", sku, "price", m_prices.get ( sku ) ) ).toString() );
			}
		}
		Bundle answer = new Bundle();
		answer.putInt ( "RESPONSE_CODE", 0 );
		answer.putStringArrayList ( "DETAILS_LIST", details );
		return answer;
	}
	
	public synchronized Bundle getBuyIntent ( int apiVersion, String packageName, String sku, String type, String developerPayload )
	{
		Bundle answer = new Bundle();
		if ( !m_buyable.contains ( sku ) )
		{
			answer.putInt ( "RESPONSE_CODE", 3 );	// billing unavailable: unpaid
			return answer;
		}
		// Ownership is granted as soon as the buy intent is asked for, before any purchase screen;
		// the Play Store records a purchase only once it completes.
		Intent result = new Intent().putExtra ( "INAPP_PURCHASE_DATA", grant ( sku ) );
		answer.putInt ( "RESPONSE_CODE", 0 );
		answer.putParcelable ( "BUY_INTENT", PendingIntent.getActivity ( m_context, m_purchases, result, PendingIntent.FLAG_IMMUTABLE ) );
		return answer;
	}
	
	public synchronized Bundle getPurchases ( int apiVersion, String packageName, String type, String continuationToken )
	{
		ArrayList<String> skus = new ArrayList<String>(), data = new ArrayList<String>();
		for ( String[] purchase : m_owned.values() )
		{
			skus.add ( purchase[0] );
			data.add ( purchase[1] );
		}
		Bundle answer = new Bundle();
		answer.putInt ( "RESPONSE_CODE", 0 );
		answer.putStringArrayList ( "INAPP_PURCHASE_ITEM_LIST", skus );
		// No INAPP_DATA_SIGNATURE_LIST is put here, unlike the Play Store's answer. The type and
		// continuation token are ignored, so every owned purchase comes in one page.
		answer.putStringArrayList ( "INAPP_PURCHASE_DATA_LIST", data );
		return answer;
	}
	
	public synchronized int consumePurchase ( int apiVersion, String packageName, String purchaseToken )
	{
		return m_owned.remove ( purchaseToken ) != null ? 0 : 8;	// 8: item not owned
	}
}
