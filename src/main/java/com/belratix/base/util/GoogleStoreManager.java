package com.belratix.base.util;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.belratix.app.AppConfig;
import com.belratix.base.StormApiRequestDelegate;
import com.belratix.base.StormHashMap;
import com.belratix.base.util.iap.IabHelper;
import com.belratix.base.util.iap.IabResult;
import com.belratix.base.util.iap.Inventory;
import com.belratix.base.util.iap.Purchase;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.StormApi;

/**
 * Google Play billing store. Purchases go to the server first and are then consumed.
 */
class GoogleStoreManager extends StoreManager implements StormApiRequestDelegate
{

	// (arbitrary) request code for the purchase flow
	static final int RC_REQUEST = 10001;

	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() 
	{
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) 
		{
			if (AppConfig.IAP_LOGGING) 
				Log.d(AppConfig.LOG_TAG, "onQueryInventoryFinished");
			// Purchases still owned at startup are re-sent to the server and consumed. inventory
			// is not null-checked when the query fails.
			for(Purchase p : inventory.getAllPurchases()) 
			{
				if (AppConfig.IAP_LOGGING) 
					Log.d(AppConfig.LOG_TAG, "found old purchase, consuming "+p.getSku());

				sendProcessTransactionRequest(p);
			}
		}
	};

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() 
	{
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
		{
			if (result.isFailure()) 
			{
				StormHashMap callResult = new StormHashMap();
				// success is 0 here, where the Amazon path uses false. getBoolean reads both as
				// false.
				callResult.put("success", 0);
				callResult.put("processedIds", null);
				if(delegate != null)
					delegate.processTransactionResponse(callResult);
			} 
			else 
			{
				// Shows the processing indicator, which apiCalledWithResult hides again.
				ViewUtil.setProcessing(true);
				sendProcessTransactionRequest(purchase);
			}
		}
	};

	public static StoreManager instance() 
	{
		StoreManager manager = StoreManager.instance();
		return (manager instanceof GoogleStoreManager) ? (GoogleStoreManager)manager : null;
	}

	public GoogleStoreManager() 
	{
		if (AppConfig.IAP_LOGGING) 
			IabHelper.instance().enableDebugLogging(true);

		IabHelper.instance().startSetup(new IabHelper.OnIabSetupFinishedListener() 
		{
			public void onIabSetupFinished(IabResult result) 
			{
				if (!result.isSuccess()) 
				{
					// There was a problem.
					Log.e(AppConfig.LOG_TAG, "IAB connection error! Response: " + result.getResponse());
				} 
				else
					IabHelper.instance().queryInventoryAsync(mGotInventoryListener);
			}
		});
	}

	@Override
	public void setContext(Activity activity)
	{
	}

	@Override
	public void resetIAPSupported()
	{
	}

	@Override
	public boolean isIAPSupported()
	{
		return AppConfig.ENABLE_IAP;	
	}

	@Override
	public boolean buyItem(String itemId, int quantity)
	{
		if (AppConfig.IAP_LOGGING) 
			Log.d(AppConfig.LOG_TAG, "buyitem "+itemId+" quantity "+quantity);

		// launch the purchase (this will start an Activity from the UI thread and return immediately)
		// the result will be delivered through the callback method defined above
		Log.d("Storm8", "activity: "+AppBase.instance().currentActivity().getClass().getName());
		// Always returns true, even when IAP is disabled; the result comes only through
		// mPurchaseFinishedListener.
		IabHelper.instance().launchPurchaseFlow(AppBase.instance().currentActivity(), itemId, RC_REQUEST, mPurchaseFinishedListener);

		return true;	
	}	

	/** Sends the purchase to the server and consumes it. */
	public void sendProcessTransactionRequest(Purchase purchase) 
	{
		if (AppConfig.IAP_LOGGING) 
			Log.d(AppConfig.LOG_TAG, "sendProcessTransactionRequest "+purchase.getSku());

		String signedData = purchase.getOriginalJson();
		String signature = purchase.getSignature();
		String transId = purchase.getOrderId();

		// sends the server the signed data and signature and sets itself as delegate 
		StormApi stormapi = StormApi.instance();
		// This instance is the delegate, so the server reply arrives in apiCalledWithResult.
		stormapi.processAndroidMarketTransactions(transId, signedData, signature, this);

		// consume this purchase
		IabHelper.instance().consumeAsync(purchase, null);
	}

	@Override
	public void ping(Context context) 
	{
		return;
	}

	@Override
	public void close() 
	{
		if (IabHelper.instance() != null) 
			IabHelper.instance().dispose();

		IabHelper.instance().close();

	}

	// called when the server responds to sending it the payment data confirmation
	public void apiCalledWithResult(StormHashMap callResult) 
	{
		if (AppConfig.IAP_LOGGING) 
			Log.d(AppConfig.LOG_TAG, "apiCalledWithResult "+callResult);

		ViewUtil.setProcessing(false);

		// forward the callback to delegate if it exists
		if (delegate != null) 
			delegate.processTransactionResponse(callResult);
	}

}
