// Stand-in for Amazon's In-App Purchasing SDK (com.amazon.inapp.purchasing.BasePurchasingObserver), a jar no
// registry here serves. Only the members AmazonStoreManager uses.
package com.amazon.inapp.purchasing;

import android.content.Context;

/** Receives the SDK's events; a subclass overrides the ones it wants. */
public class BasePurchasingObserver
{
	public BasePurchasingObserver(Context context) {
	}

	/** Called once the observer is registered. */
	public void onSdkAvailable(boolean isSandboxMode) {
	}

	/** Called with the outcome of each purchase request. */
	public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
	}
}
