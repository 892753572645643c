// Stand-in for Amazon's in-app purchasing SDK (v1), with only what the project calls: see PurchasingManager.
package com.amazon.inapp.purchasing;

public class Item
{
	final String m_sku, m_price;
	Item ( String sku, String price ) { m_sku = sku; m_price = price; }
	public String getSku () { return m_sku; }
	public String getPrice () { return m_price; }
}
