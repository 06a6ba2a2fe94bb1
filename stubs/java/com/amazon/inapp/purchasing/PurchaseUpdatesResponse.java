// Stand-in for Amazon In-App Purchasing's PurchaseUpdatesResponse: the receipts a restore finds.
package com.amazon.inapp.purchasing;

import java.util.HashSet;
import java.util.Set;

public class PurchaseUpdatesResponse {

	public enum PurchaseUpdatesRequestStatus { SUCCESSFUL, FAILED }

	private final String userId;
	private final Set<Receipt> receipts;

	PurchaseUpdatesResponse(String userId, Set<Receipt> receipts) {
		this.userId = userId;
		this.receipts = receipts;
	}

	public String getUserId() { return userId; }
	public PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus() { return PurchaseUpdatesRequestStatus.SUCCESSFUL; }
	public Set<Receipt> getReceipts() { return receipts; }
	/**
	 * Always empty here; the real SDK lists revoked skus.
	 */
	public Set<String> getRevokedSkus() { return new HashSet<String>(); }
}
