// Stand-in for Amazon's In-App Purchasing SDK (com.amazon.inapp.purchasing.Receipt). Only the members
// AmazonStoreManager uses.
package com.amazon.inapp.purchasing;

/** Proof of one purchase, which the game server checks with Amazon. */
public class Receipt
{
	private final String sku;
	private final String purchaseToken;

	Receipt(String sku, String purchaseToken) {
		this.sku = sku;
		this.purchaseToken = purchaseToken;
	}

	public String getSku() {
		return sku;
	}

	public String getPurchaseToken() {
		return purchaseToken;
	}
}
