/*
 * Keeps the billing service behind one shared instance. startSetup binds the service and sets
 * setupDone only when isBillingSupported answers OK, and every later operation checks that flag
 * first. queryInventoryAsync and consumeAsync each start a new thread for their blocking service
 * calls and post the listener back through a main-looper Handler. launchPurchaseFlow stores the
 * request code and listener, and the activity must pass its activity results to
 * handleActivityResult to finish the flow. Every outcome becomes an IabResult; dispose unbinds the
 * service and close forgets the instance.
 */
package com.belratix.base.util.iap;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.belratix.app.AppConfig;
import com.belratix.dolphin.AppBase;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide helper over Google Play's in-app billing service (API v3). It binds the service,
 * lists the purchases still owned, runs the purchase screen and consumes purchases. The signed
 * purchase data is not checked here: GoogleStoreManager sends it with its signature to the game
 * server, which checks it. Query and consume run on a worker thread and report on the main thread.
 */
public class IabHelper
{
	// Response codes of the billing service
	static final int BILLING_RESPONSE_RESULT_OK = 0;
	/**
	 * Only these two service codes are named here; any other service code is passed through
	 * unchanged inside an IabResult.
	 */
	static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	// The helper's own result codes
	static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	/**
	 * These helper codes are negative, which sets them apart from the service's own non-negative
	 * codes.
	 */
	static final int IABHELPER_BAD_RESPONSE = -1002;
	static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	static final int IABHELPER_USER_CANCELLED = -1005;
	static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	static final int IABHELPER_MISSING_TOKEN = -1007;
	static final int IABHELPER_UNKNOWN_ERROR = -1008;

	/**
	 * Version 3 is passed on every service call, and setup checks support for exactly this
	 * version.
	 */
	private static final int API_VERSION = 3;
	/**
	 * Every call uses this type, so only in-app items are queried, bought or consumed.
	 */
	private static final String ITEM_TYPE_INAPP = "inapp";

	// Keys of the service's bundles and of the purchase screen's result intent
	private static final String RESPONSE_CODE = "RESPONSE_CODE";
	private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/**
	 * No locking guards this field.
	 */
	private static IabHelper instance;

	private final Context context;
	private boolean debugLog = false;

	/**
	 * volatile because the query and consume worker threads read service and setupDone, which the
	 * connection callbacks write.
	 */
	private volatile IInAppBillingService service;
	private ServiceConnection serviceConnection;
	private volatile boolean setupDone = false;

	// The purchase screen that is showing, if any
	private int requestCode;
	/**
	 * Together with requestCode, marks the one pending purchase screen; a second launch overwrites
	 * the first flow's listener.
	 */
	private OnIabPurchaseFinishedListener purchaseListener;

	/**
	 * Created on first call with the application's context. close() drops it, so the call after
	 * that starts a new, unbound helper.
	 */
	public static IabHelper instance()
	{
		if (instance == null) {
			instance = new IabHelper(AppBase.instance());
		}
		return instance;
	}

	private IabHelper(Context context)
	{
		// The application context is kept so the binding is not tied to any one activity.
		this.context = context.getApplicationContext();
	}

	public void enableDebugLogging(boolean enable)
	{
		debugLog = enable;
	}

	/**
	 * Binds the billing service and checks that it supports in-app items. Where no service answers
	 * the intent, the listener hears "billing unavailable" at once.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener)
	{
		logDebug("Starting in-app billing setup.");
		// Each call makes a new connection, and dispose needs this exact object to unbind.
		serviceConnection = new ServiceConnection()
		{
			public void onServiceConnected(ComponentName name, IBinder binder)
			{
				logDebug("Billing service connected.");
				// asInterface turns the raw binder into the typed proxy that the other methods
				// call.
				service = IInAppBillingService.Stub.asInterface(binder);
				IabResult result;
				try {
					// setupDone is set only on OK; any other response leaves it false, so later
					// calls report billing as unavailable.
					int response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
					if (response == BILLING_RESPONSE_RESULT_OK) {
						setupDone = true;
						result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.");
					} else {
						result = new IabResult(response, "Error checking for billing v3 support.");
					}
				} catch (RemoteException e) {
					// The listener still hears of the failure, and setupDone stays false.
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
				}
				logDebug(result.toString());
				if (listener != null) {
					listener.onIabSetupFinished(result);
				}
			}

			public void onServiceDisconnected(ComponentName name)
			{
				logDebug("Billing service disconnected.");
				// A dropped connection clears both fields, so calls report billing as unavailable
				// until the service connects again.
				service = null;
				setupDone = false;
			}
		};

		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Limiting the intent to the Play Store package means only that package's service can
		// answer it.
		serviceIntent.setPackage("com.android.vending");
		// The resolve check comes first, and bindService runs only when at least one service
		// matches.
		List<ResolveInfo> services = context.getPackageManager().queryIntentServices(serviceIntent, 0);
		if (services != null && !services.isEmpty()
				&& context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE)) {
			// Once bound, the listener hears the result from onServiceConnected instead.
			return;
		}

		// Nothing was bound, so the connection is dropped and dispose will not try to unbind it.
		serviceConnection = null;
		IabResult result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.");
		logDebug(result.toString());
		if (listener != null) {
			listener.onIabSetupFinished(result);
		}
	}

	/**
	 * Lists the in-app purchases the user owns and has not consumed. A failed query reports an
	 * empty inventory.
	 */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener)
	{
		// The Handler is created on the calling thread but bound to the main looper, so the
		// listener always runs on the UI thread.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable()
		{
			public void run()
			{
				Inventory inventory = new Inventory();
				final IabResult result = queryPurchases(inventory);
				// A failure partway through can leave a partly filled inventory, so it is swapped
				// for an empty one; for example, a failure on page two also drops page one's
				// purchases.
				final Inventory found = result.isSuccess() ? inventory : new Inventory();
				logDebug(result.toString());
				// With no listener the query still runs, and its result is only logged.
				if (listener != null) {
					handler.post(new Runnable()
					{
						public void run()
						{
							listener.onQueryInventoryFinished(result, found);
						}
					});
				}
			}
		}).start();
	}

	private IabResult queryPurchases(Inventory inventory)
	{
		// Checked before service is touched, since service stays null until the connection is
		// made.
		if (!setupDone) {
			return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.");
		}
		try {
			String continueToken = null;
			// Pages follow the continuation token: the first call passes null, each page's token
			// goes into the next call, and an empty or missing token ends the loop.
			do {
				Bundle ownedItems = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, continueToken);
				int response = getResponseCode(ownedItems);
				if (response != BILLING_RESPONSE_RESULT_OK) {
					return new IabResult(response, "Error refreshing inventory (querying owned items).");
				}

				ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
				ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
				// Both lists must be present, and they are read in step, with index i of one
				// matching index i of the other.
				if (purchaseDataList == null || signatureList == null) {
					return new IabResult(IABHELPER_BAD_RESPONSE, "Bundle returned from getPurchases() doesn't contain required fields.");
				}
				for (int i = 0; i < purchaseDataList.size(); i++) {
					// The Purchase constructor can throw JSONException, which ends the whole query
					// with a bad-response result.
					inventory.addPurchase(new Purchase(purchaseDataList.get(i), signatureList.get(i)));
				}

				continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
			} while (!TextUtils.isEmpty(continueToken));
		} catch (RemoteException e) {
			return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
		} catch (JSONException e) {
			return new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
		}
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
	}

	/**
	 * Shows Google Play's purchase screen for sku. The outcome arrives through
	 * handleActivityResult with the same requestCode; a purchase that cannot start is reported to
	 * the listener at once.
	 */
	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener)
	{
		IabResult result;
		if (!setupDone) {
			result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.");
		} else {
			try {
				logDebug("Constructing buy intent for " + sku);
				// The empty string goes in as the developer payload, so purchases carry no
				// payload.
				Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, "");
				int response = getResponseCode(buyIntentBundle);
				if (response == BILLING_RESPONSE_RESULT_OK) {
					PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
					// The listener and code are stored only once a buy intent exists, just before
					// the screen starts, so handleActivityResult can match the reply.
					this.requestCode = requestCode;
					this.purchaseListener = listener;
					// The empty Intent and the zero flags add nothing to what the pending intent
					// already carries.
					activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
					return;
				}
				result = new IabResult(response, "Unable to buy item");
			} catch (IntentSender.SendIntentException e) {
				// The listener was stored just before the failed send, so it is cleared; no result
				// for this flow will come through handleActivityResult.
				purchaseListener = null;
				result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
			} catch (RemoteException e) {
				result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
			}
		}

		logDebug(result.toString());
		if (listener != null) {
			// A failure reported at once never carries a purchase.
			listener.onIabPurchaseFinished(result, null);
		}
	}

	/**
	 * Takes the result of the purchase screen started by launchPurchaseFlow and reports it to that
	 * flow's listener. Returns false when the result belongs to no purchase flow, so the activity
	 * handles it itself.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		// For example, with 7 stored, a result for code 8 is not this flow's; after a flow ends,
		// the cleared listener also turns away repeats.
		if (purchaseListener == null || requestCode != this.requestCode) {
			return false;
		}

		OnIabPurchaseFinishedListener listener = purchaseListener;
		// Cleared before the listener runs, so a new flow started from inside the callback keeps
		// its own listener.
		purchaseListener = null;

		IabResult result;
		Purchase purchase = null;
		if (data == null) {
			result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result");
		} else {
			// A result intent without a RESPONSE_CODE extra counts as OK.
			int response = getResponseCode(data.getExtras());
			String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
			String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);

			// Success needs both an OK activity result and a service OK code, and then the data
			// and the signature must both be present and parse.
			if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
				if (purchaseData == null || signature == null) {
					result = new IabResult(IABHELPER_UNKNOWN_ERROR, "IAB returned null purchaseData or dataSignature");
				} else {
					try {
						purchase = new Purchase(purchaseData, signature);
						result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
					} catch (JSONException e) {
						result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
					}
				}
			} else if (resultCode == Activity.RESULT_OK) {
				// The screen finished, but the service reported an error, and its code is passed
				// through.
				result = new IabResult(response, "Problem purchasing item.");
			} else if (resultCode == Activity.RESULT_CANCELED) {
				result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
			} else {
				result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
			}
		}

		logDebug(result.toString());
		if (listener != null) {
			listener.onIabPurchaseFinished(result, purchase);
		}
		// Returns true even on failure, because the result belonged to this flow and has been
		// reported.
		return true;
	}

	/**
	 * Tells the service the purchase is used up, so it can be bought again. The listener, when
	 * given, hears the outcome on the main thread.
	 */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
	{
		// As in queryInventoryAsync, the work runs on a new thread and the listener is posted to
		// the main looper.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable()
		{
			public void run()
			{
				final IabResult result = consume(purchase);
				logDebug(result.toString());
				if (listener != null) {
					handler.post(new Runnable()
					{
						public void run()
						{
							listener.onConsumeFinished(purchase, result);
						}
					});
				}
			}
		}).start();
	}

	private IabResult consume(Purchase purchase)
	{
		if (!setupDone) {
			return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.");
		}
		String token = purchase.getToken();
		// A purchase without a token cannot be named to the service, so no call is made and
		// MISSING_TOKEN is returned.
		if (TextUtils.isEmpty(token)) {
			return new IabResult(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + purchase.getSku());
		}
		try {
			// Only OK counts as consumed; any other service code is returned as it is.
			int response = service.consumePurchase(API_VERSION, context.getPackageName(), token);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				return new IabResult(response, "Error consuming sku " + purchase.getSku());
			}
		} catch (RemoteException e) {
			return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + purchase.getOriginalJson());
		}
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
	}

	/** Unbinds the billing service; nothing can be bought until the next setup. */
	public void dispose()
	{
		logDebug("Disposing.");
		// Cleared first, so a worker thread that checks setupDone after this point skips the
		// service.
		setupDone = false;
		purchaseListener = null;
		// Only a connection that bindService accepted is unbound, since a failed setup already set
		// it to null.
		if (serviceConnection != null) {
			context.unbindService(serviceConnection);
			serviceConnection = null;
		}
		service = null;
	}

	/** Drops this helper, so the next instance() call makes a new one. */
	public void close()
	{
		// The identity check keeps an old helper from clearing a newer one's slot; close alone
		// does not unbind, so the service stays bound unless dispose has run.
		if (instance == this) {
			instance = null;
		}
	}

	/** The service sends the code as an int or a long; a bundle without one means OK. */
	private int getResponseCode(Bundle bundle)
	{
		// A null bundle is treated the same as a bundle without a code.
		Object code = (bundle == null) ? null : bundle.get(RESPONSE_CODE);
		if (code == null) {
			return BILLING_RESPONSE_RESULT_OK;
		}
		if (code instanceof Number) {
			// intValue covers both the int and the long form; for example, a Long 1 reads as 1.
			return ((Number)code).intValue();
		}
		Log.e(AppConfig.LOG_TAG, "IabHelper: unexpected type for response code: " + code.getClass().getName());
		return IABHELPER_BAD_RESPONSE;
	}

	private void logDebug(String msg)
	{
		// Messages are dropped unless enableDebugLogging(true) has been called.
		if (debugLog) {
			Log.d(AppConfig.LOG_TAG, "IabHelper: " + msg);
		}
	}
}
