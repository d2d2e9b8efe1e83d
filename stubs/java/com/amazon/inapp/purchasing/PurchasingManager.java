// Stand-in for Amazon's In-App Purchasing SDK (com.amazon.inapp.purchasing.PurchasingManager). Only the members
// AmazonStoreManager uses. No Amazon store exists here: the SDK reports a live store (not sandbox mode, which a
// non-QA build refuses before any request), and every purchase request ends FAILED ("not paid") at the registered
// observer, unless a test's own call to setTestOutcome says otherwise.
package com.amazon.inapp.purchasing;

/** Entry point of the SDK: one registered observer receives every event. */
public class PurchasingManager
{
	private static BasePurchasingObserver observer;
	private static int lastRequestId = 0;

	private static PurchaseResponse.PurchaseRequestStatus testStatus = PurchaseResponse.PurchaseRequestStatus.FAILED;
	private static String testUserId;
	private static String testPurchaseToken;

	/** Registers the observer and tells it the SDK is there (live, not sandbox). */
	public static void registerObserver(BasePurchasingObserver purchasingObserver) {
		observer = purchasingObserver;
		// The call back comes synchronously, inside registerObserver, where the real SDK reports
		// availability to the observer asynchronously after registration.
		observer.onSdkAvailable(false);
	}

	/**
	 * Answers the registered observer at once, before the request id is returned. A SUCCESSFUL outcome
	 * (tests only) carries a receipt for the requested sku.
	 */
	public static String initiatePurchaseRequest(String sku) {
		String requestId = String.valueOf(++lastRequestId);
		if (observer != null) {
			boolean paid = testStatus == PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL;
			Receipt receipt = paid ? new Receipt(sku, testPurchaseToken) : null;
			observer.onPurchaseResponse(new PurchaseResponse(requestId, testUserId, testStatus, receipt));
		}
		return requestId;
	}

	/** For tests only: the outcome of later purchase requests (FAILED until a test sets another). */
	public static void setTestOutcome(PurchaseResponse.PurchaseRequestStatus status, String userId, String purchaseToken) {
		testStatus = status;
		testUserId = userId;
		testPurchaseToken = purchaseToken;
	}
}
