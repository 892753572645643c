// Stand-in for Amazon's in-app purchasing SDK (v1), with only what the project calls: see PurchasingManager.
package com.amazon.inapp.purchasing;

public class PurchaseResponse
{
	/**
	 * Only two statuses here; the SDK's enum also has INVALID_SKU and ALREADY_ENTITLED.
	 */
	public enum PurchaseRequestStatus { SUCCESSFUL, FAILED }
	
	final PurchaseRequestStatus m_status;
	final Receipt m_receipt;
	final String m_userId;
	PurchaseResponse ( PurchaseRequestStatus status, Receipt receipt, String userId ) { m_status = status; m_receipt = receipt; m_userId = userId; }
	public PurchaseRequestStatus getPurchaseRequestStatus () { return m_status; }
	public Receipt getReceipt () { return m_receipt; }
	public String getUserId () { return m_userId; }
}
