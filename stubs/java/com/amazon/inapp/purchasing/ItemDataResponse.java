// Stand-in for Amazon's in-app purchasing SDK (v1), with only what the project calls: see PurchasingManager.
package com.amazon.inapp.purchasing;

import java.util.Map;

public class ItemDataResponse
{
	/**
	 * No request status or unavailable skus are kept here, unlike the SDK's response.
	 */
	final Map<String, Item> m_items;
	ItemDataResponse ( Map<String, Item> items ) { m_items = items; }
	public Map<String, Item> getItemData () { return m_items; }
	public String toString () { return "ItemDataResponse " + m_items.keySet(); }
}
