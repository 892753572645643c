// Stand-in for Amazon's in-app purchasing SDK (v1). Each request returns its id and answers the
// registered observer later on the main thread. Item data comes from the catalogue that a caller
// fills (addItem). It answers unpaid: a purchase fails unless a caller's allowPurchase lets that
// sku be bought; a bought sku's receipt is listed by purchase updates from then on.
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class PurchasingManager
{
	static final String USER_ID = "sandbox-user";
	static final Map<String, Item> s_catalogue = new HashMap<String, Item>();
	static final Set<String> s_buyable = new HashSet<String>();
	static final Set<Receipt> s_receipts = new LinkedHashSet<Receipt>();
	static BasePurchasingObserver s_observer = null;
	static int s_requests = 0;
	
	public static void addItem ( String sku, String price ) { s_catalogue.put ( sku, new Item ( sku, price ) ); }
	
	public static void allowPurchase ( String sku ) { s_buyable.add ( sku ); }
	
	/** Forgets the catalogue, what may be bought and the receipts. */
	public static void reset () { s_catalogue.clear(); s_buyable.clear(); s_receipts.clear(); }
	
	public static void registerObserver ( final BasePurchasingObserver observer )
	{
		s_observer = observer;
		// Always reports sandbox mode here; the SDK reports false outside its tester.
		answer ( () -> observer.onSdkAvailable ( true ) );
	}
	
	public static String initiateItemDataRequest ( Set<String> skus )
	{
		final Map<String, Item> items = new HashMap<String, Item>();
		for ( String sku : skus )
		{
			// An unknown sku is simply left out here, where the SDK lists it among the unavailable
			// skus.
			if ( s_catalogue.containsKey ( sku ) ) items.put ( sku, s_catalogue.get ( sku ) );
		}
		final BasePurchasingObserver observer = s_observer;
		return answer ( () -> observer.onItemDataResponse ( new ItemDataResponse ( items ) ) );
	}
	
	public static String initiatePurchaseRequest ( String sku )
	{
		final BasePurchasingObserver observer = s_observer;
		if ( !s_buyable.contains ( sku ) )
		{
			return answer ( () -> observer.onPurchaseResponse ( new PurchaseResponse ( PurchaseResponse.PurchaseRequestStatus.FAILED, null, USER_ID ) ) );
		}
		final Receipt receipt = new Receipt ( sku, UUID.randomUUID().toString() );
		s_receipts.add ( receipt );
		return answer ( () -> observer.onPurchaseResponse ( new PurchaseResponse ( PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL, receipt, USER_ID ) ) );
	}
	
	public static String initiatePurchaseUpdatesRequest ( Offset offset )
	{
		final Set<Receipt> receipts = new LinkedHashSet<Receipt> ( s_receipts );
		final BasePurchasingObserver observer = s_observer;
		return answer ( () -> observer.onPurchaseUpdatesResponse ( new PurchaseUpdatesResponse ( receipts ) ) );
	}
	
	static String answer ( Runnable response )
	{
		new Handler ( Looper.getMainLooper() ).post ( response );
		// Request ids here count up from 1; the SDK's are opaque strings.
		return String.valueOf ( ++s_requests );
	}
}
