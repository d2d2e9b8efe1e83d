/*
 * Connects Amazon in-app purchasing callbacks to the game's server. setContext registers one
 * observer with PurchasingManager, and buyItem starts a purchase request. The observer's
 * onPurchaseResponse checks the response and either reports failure through
 * processTransactionResponse or passes the receipt data on. processPurchaseResponse sends that
 * data to the server with the observer as delegate, so apiCalledWithResult gets the reply. If
 * AppBase has not loaded yet, it queues the data as a RecoveredPurchase for ping to send later.
 */
package com.belratix.base.util;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.belratix.app.AppConfig;
import com.belratix.base.StormApiRequestDelegate;
import com.belratix.base.StormHashMap;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.StormApi;

import java.text.DateFormat;
import java.util.Date;
import java.util.Vector;

/**
 * Tracks In App Purchases made through the Amazon SDK and sends them
 * to the backend server.
 */
public class AmazonStoreManager extends StoreManager {

  private AmazonPurchasingObserver observer;
  /**
   * Stays false until the SDK calls onSdkAvailable, so buyItem starts nothing before then.
   */
  private boolean sdkAvailable = false;
  /**
   * Filled by processPurchaseResponse before the app has loaded, and read by ping.
   */
  private Vector<RecoveredPurchase> recoveredPurchases = new Vector<RecoveredPurchase>();

  /**
   * Only the first call creates and registers the observer; later calls only log, and the observer
   * keeps the first activity as its context.
   */
  @Override
  public void setContext(Activity activity) {
    debugLog("setContext(" + activity.toString() + " " + activity.hashCode() + ")");
    if (observer == null) {
      observer = new AmazonPurchasingObserver(activity);
      debugLog("PurchasingManager.registerObserver(" + observer.hashCode() + ")");
      PurchasingManager.registerObserver(observer);
    }
  }
  
  @Override
  public void resetIAPSupported() {}
  
  @Override
  public boolean isIAPSupported() {
    return sdkAvailable;
  }
  
  /**
   * Only a quantity of 1 is accepted. A true result means the request was started; the outcome
   * arrives later in onPurchaseResponse, and the request id is only logged.
   */
  @Override
  protected boolean buyItem(String productId, int quantity) {
    boolean result = false;
    debugLog("buyItem(" + productId + ", " + quantity + ")");
    if (quantity == 1 && observer != null && sdkAvailable) {
      result = true;
      debugLog("PurchasingManager.initiatePurchaseRequest(" + productId + ")");
      final String requestId = PurchasingManager.initiatePurchaseRequest(productId);
      debugLog("RequestID = " + requestId);
    }
    return result;
  }

  /**
   * Passes a map holding only success=false to processTransactionResponse, the same method a
   * server reply reaches through apiCalledWithResult.
   */
  private void showFailureResponse() {
    debugLog("Amazon IAP Failed");
    StormHashMap callResult = new StormHashMap();
    callResult.put("success", false);
    processTransactionResponse(callResult);
  }
  
  
  /**
   * requestId and status are only logged; the server call receives just the user id, purchase
   * token and SKU.
   */
  private void processPurchaseResponse(final String amazonUserId, final String requestId, final String purchaseToken, final String sku, final int status) {
    debugLog(String.format("processPurchaseResponse(amazonUserId=%s, requestId=%s, purchaseToken=%s, sku=%s, status=%d)", amazonUserId, requestId, purchaseToken, sku, status));
    // When this flag is set, the purchase is only logged: it never reaches the server or the
    // queue.
    if (IAP_DEBUG_BLOCKING_OUR_SERVER) {
      debugLog("Amazon iap debug:blocked request to our server " + DateFormat.getDateTimeInstance().format(new Date()));
    } else {
      if (!AppBase.hasLoaded) {
        // prior to storm8 ready, just save the purchaseToken and sku. 
        // and process it later (after the API initialized and user has passed the terms) 
        final RecoveredPurchase recoveredPurchase = new RecoveredPurchase(amazonUserId, purchaseToken, sku);
        recoveredPurchases.add(recoveredPurchase);
        debugLog("Storm8 API not ready yet.  Enqueueing recovered purchase for later.");
      } else {
        debugLog("Dispatching purchase information to server.");
        StormApi.instance().processAmazonMarketTransaction(amazonUserId, purchaseToken, sku, observer);
      }
    }
  }
    
  @Override
  /**
   * Processes any pending purchases that haven't been dispatched 
   * back to Storm8's server yet.
   */
  public void ping(final Context context) {
    // Each queued purchase is sent to the server with the observer as delegate, so every reply
    // comes back through apiCalledWithResult.
    assert(AppBase.hasLoaded);
    for (RecoveredPurchase p : recoveredPurchases) {
      debugLog(String.format("Processing recovered purchase (amazonUserId=%s, purchaseToken=%s, sku=%s)", p.amazonUserId, p.purchaseToken, p.sku));
      p.processPurchase();
    }
  }
 
  
  private void debugLog(final String msg) {
    if (AppConfig.IAP_LOGGING) {
      Log.d(AppConfig.LOG_TAG, "AmazonStoreManager: " + msg);
    }
  }

  /**
   * Receives purchasing events from the Amazon SDK.
   */
  private class AmazonPurchasingObserver extends BasePurchasingObserver implements StormApiRequestDelegate {
    AmazonPurchasingObserver(Context context) {
      super(context);
    }
    /**
     * This is the entry point where any in app purchases go through once a processed
     * (or failed).
     */
    @Override
    public void onPurchaseResponse(final PurchaseResponse purchaseResponse) {
      debugLog("onPurchaseResponse called");
      if (purchaseResponse == null) {
        debugLog("onPurchaseResponse - Failure: purchaseResponse == null");
        showFailureResponse();
        return;
      }
      // Any status other than SUCCESSFUL, including null, ends in a failure report; the status
      // ordinal is logged.
      final PurchaseResponse.PurchaseRequestStatus status = purchaseResponse.getPurchaseRequestStatus();
      if (status == null || status != PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL) {
        if (status == null) {
          debugLog("onPurchaseResponse - Failure: purchase request status == null");
        } else {
          debugLog("onPurchaseResponse - Failure: purchage request status != SUCCESSFUL.  Status=" + status.ordinal());
        }
        
        showFailureResponse();
        return;
      }
      
      final Receipt receipt = purchaseResponse.getReceipt();
      if (receipt == null) {
        debugLog("onPurchaseResponse - Failure: receipt == null");
        showFailureResponse();
        return;
      }
      
      final String amazonUserId = purchaseResponse.getUserId();
      final String purchaseToken = receipt.getPurchaseToken();
      final String sku = receipt.getSku();
      final String requestId = purchaseResponse.getRequestId();
      // All four values must be present. Each missing one is logged separately, followed by a
      // single failure report.
      if (amazonUserId == null || purchaseToken == null || sku == null || requestId == null) {
        if (amazonUserId == null) {
          debugLog("onPurchaseResponse - Failure: amazonUserId == null");
        }
        if (purchaseToken == null) {
          debugLog("onPurchaseResponse - Failure: purchaseToken == null");
        }
        if (sku == null) {
          debugLog("onPurchaseResponse - Failure: sku == null");
        }
        if (requestId == null) {
          debugLog("onPurchaseResponse - Failure: requestId == null");
        }
        showFailureResponse();
        return;
      }
      processPurchaseResponse(amazonUserId, requestId, purchaseToken, sku, status.ordinal());
    }
    
    @Override
    public void onSdkAvailable(boolean isSandboxMode) {
      // For example, a non-QA build running in sandbox mode gets false, while a QA build gets true
      // in either mode, as long as ENABLE_IAP is set.
      debugLog("Amazon IAP SDK available, isSandbox=" + isSandboxMode);
      // sandbox mode is only allowed for QA builds
      sdkAvailable = AppConfig.ENABLE_IAP && (AppConfig.IS_QA || !isSandboxMode);
    }
    
    /** 
     * The delegate callback for handling a purchase with Storm8's server.
     */
    @Override
    public void apiCalledWithResult(StormHashMap callResult) 
    {
      // A null result from the server is handled like a failed purchase.
      if (callResult == null) {
        debugLog("Received callResult == null from Storm8 Server");
        showFailureResponse();
      } else {
        debugLog("Received response from Storm8 Server - success = " + callResult.getString("success"));
        processTransactionResponse(callResult);
      }
    }
  }

  /**
   * Stores the three values the server call needs. As an inner class, it uses the outer class's
   * observer at the moment processPurchase runs.
   */
  private class RecoveredPurchase {
    private String amazonUserId;
    private String purchaseToken;
    private String sku;
    
    public RecoveredPurchase(String amazonUserId, String purchaseToken, String sku) {
      this.amazonUserId = amazonUserId;
      this.purchaseToken = purchaseToken;
      this.sku = sku;
    }
    
    public void processPurchase() {
      StormApi.instance().processAmazonMarketTransaction(amazonUserId, purchaseToken, sku, observer);
    }
  }
}
