// Stand-in for Amazon In-App Purchasing's PurchaseResponse: the outcome of a purchase request and its receipt when it succeeded.
package com.amazon.inapp.purchasing;

public class PurchaseResponse {

	public enum PurchaseRequestStatus { SUCCESSFUL, FAILED }

	private final String requestId, userId;
	private final Receipt receipt;

	PurchaseResponse(String requestId, String userId, Receipt receipt) {
		this.requestId = requestId;
		this.userId = userId;
		this.receipt = receipt;
	}

	public String getRequestId() { return requestId; }
	public String getUserId() { return userId; }
	/**
	 * No receipt reads as FAILED; the real SDK has more statuses.
	 */
	public PurchaseRequestStatus getPurchaseRequestStatus() { return receipt != null ? PurchaseRequestStatus.SUCCESSFUL : PurchaseRequestStatus.FAILED; }
	public Receipt getReceipt() { return receipt; }
}
