// Stand-in for Amazon's in-app purchasing SDK (v1), with only what the project calls: see PurchasingManager.
package com.amazon.inapp.purchasing;

import android.content.Context;

public abstract class BasePurchasingObserver
{
	public BasePurchasingObserver ( Context context ) { }
	public void onSdkAvailable ( boolean isSandboxMode ) { }
	public void onItemDataResponse ( ItemDataResponse itemDataResponse ) { }
	public void onPurchaseResponse ( PurchaseResponse purchaseResponse ) { }
	public void onPurchaseUpdatesResponse ( PurchaseUpdatesResponse purchaseUpdatesResponse ) { }
}
