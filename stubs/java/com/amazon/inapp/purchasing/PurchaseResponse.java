// Stand-in for Amazon's In-App Purchasing SDK (com.amazon.inapp.purchasing.PurchaseResponse). Only the members
// AmazonStoreManager uses, plus the constructor PurchasingManager makes it with.
package com.amazon.inapp.purchasing;

/** The outcome of one purchase request. */
public class PurchaseResponse
{
	public enum PurchaseRequestStatus {
		SUCCESSFUL,
		FAILED,
		INVALID_SKU,
		ALREADY_ENTITLED
	}

	private final String requestId;
	private final String userId;
	private final PurchaseRequestStatus purchaseRequestStatus;
	private final Receipt receipt;

	PurchaseResponse(String requestId, String userId, PurchaseRequestStatus purchaseRequestStatus, Receipt receipt) {
		this.requestId = requestId;
		this.userId = userId;
		this.purchaseRequestStatus = purchaseRequestStatus;
		this.receipt = receipt;
	}

	public String getRequestId() {
		return requestId;
	}

	public String getUserId() {
		return userId;
	}

	public PurchaseRequestStatus getPurchaseRequestStatus() {
		return purchaseRequestStatus;
	}

	/** null unless the purchase succeeded. */
	public Receipt getReceipt() {
		return receipt;
	}
}
