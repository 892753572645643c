/*
 * Static entry points that forward requests to PurchasingManager. Initialize must register the
 * observer first, so that item, purchase and restore responses reach MyPurchasingObserver.
 */
package com.ixvovik.amazon;

import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.ixvovik.android.eMainActivity;

import java.util.HashSet;
import java.util.Set;

class eAmazonPurchase
{
	public static void Initialize()
	{
		PurchasingManager.registerObserver(new MyPurchasingObserver(eMainActivity.s_activity));
	}
	
	public static void StartPurchaseRequest(String str)
	{
		PurchasingManager.initiatePurchaseRequest(str);
	}

	public static void InitDataItemRequest(String[] str, int stringCount)
	{
		Set<String> s = new HashSet<String>();
		// Only the first stringCount entries are used. The HashSet merges duplicate SKUs.
		for (int i = 0; i < stringCount; i += 1)
		{
			s.add(str[i]);
		}
		PurchasingManager.initiateItemDataRequest(s);
	}
		
	public static void RestorePurchases()
	{
		// Offset.BEGINNING asks for updates from the start, and they arrive in
		// onPurchaseUpdatesResponse.
		PurchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);
	}
}
