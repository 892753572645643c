// Stand-in for Amazon's in-app purchasing SDK (v1), with only what the project calls: see PurchasingManager.
package com.amazon.inapp.purchasing;

import java.util.Set;

public class PurchaseUpdatesResponse
{
	public enum PurchaseUpdatesRequestStatus { SUCCESSFUL, FAILED }
	
	final Set<Receipt> m_receipts;
	PurchaseUpdatesResponse ( Set<Receipt> receipts ) { m_receipts = receipts; }
	/**
	 * Always SUCCESSFUL in this stub, while the SDK's response can be FAILED.
	 */
	public PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus () { return PurchaseUpdatesRequestStatus.SUCCESSFUL; }
	public Set<Receipt> getReceipts () { return m_receipts; }
}
