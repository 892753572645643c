// Stand-in for Amazon's in-app purchasing SDK (v1), with only what the project calls: see PurchasingManager.
package com.amazon.inapp.purchasing;

public class Receipt
{
	final String m_sku, m_purchaseToken;
	Receipt ( String sku, String purchaseToken ) { m_sku = sku; m_purchaseToken = purchaseToken; }
	public String getSku () { return m_sku; }
	public String getPurchaseToken () { return m_purchaseToken; }
}
