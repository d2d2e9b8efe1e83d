/*
 * Runs in-app purchases through the Market billing service. Each call is an IAPRequest subclass
 * that calls the bound remote service right away, or waits in a queue until onServiceConnected
 * binds and drains that queue. Requests that get a valid request id are kept in sentRequests, so a
 * later RESPONSE_CODE broadcast reaches that request's responseCodeReceived through onStartCommand
 * and checkResponseCode. A purchase notification first leads to getPurchaseInformation with a
 * fresh nonce. The PURCHASE_STATE_CHANGED reply goes to purchaseStateChanged, which accepts the
 * signed data only if its nonce is still in knownNonces. Purchased orders go to the server API,
 * whose answer arrives in apiCalledWithResult and confirms the notifications; other results are
 * confirmed directly and reported to StoreManager.
 */
package com.belratix.base.util;

import static com.belratix.base.util.IAPConsts.BILLING_RESPONSE_INVALID_REQUEST_ID;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;
import com.belratix.app.AppConfig;
import com.belratix.base.StormApiRequestDelegate;
import com.belratix.base.StormHashMap;
import com.belratix.base.util.IAPConsts.PurchaseState;
import com.belratix.base.util.IAPConsts.ResponseCode;
import com.belratix.dolphin.StormApi;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IAPService extends Service implements
        ServiceConnection, StormApiRequestDelegate {
    /**
     * Static, so every instance shares it. It stays null until onServiceConnected and is reset to
     * null on disconnect or on a RemoteException, which makes runIfConnected fall back to binding.
     */
    private static IMarketBillingService service;

    /**
     * Holds requests waiting for the bind to complete; runPendingRequests drains them in FIFO
     * order.
     */
    private static LinkedList<IAPRequest> pendingRequests = new LinkedList<IAPRequest>();
    /**
     * Keyed by the request id the billing service returned. An entry is removed when its
     * RESPONSE_CODE broadcast arrives, so a code for an untracked id is ignored.
     */
    private static HashMap<Long, IAPRequest> sentRequests = new HashMap<Long, IAPRequest>();

    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Holds nonces issued by generateNonce and not yet consumed. purchaseStateChanged rejects
     * signed data whose nonce is absent here, and removing it on use lets each nonce succeed once.
     */
    private static HashSet<Long> knownNonces = new HashSet<Long>();

    /**
     * Base for one billing call. Subclasses put the remote call in run and may override
     * responseCodeReceived; makeRequestBundle uses the enclosing service's getPackageName.
     */
    abstract class IAPRequest {
        /**
         * The onStartCommand start id this request belongs to, or -1 when no start intent produced
         * it. runPendingRequests passes the largest non-negative one to stopSelf.
         */
        private final int startId;
        protected long requestId;

        public IAPRequest(int startId) {
            this.startId = startId;
        }

        public int getStartId() {
            return startId;
        }

        /**
         * Returns true both when the call ran now and when it was queued behind a bind. It returns
         * false only when the bind itself failed, and then the request is dropped.
         */
        public boolean runRequest() {
            if (runIfConnected()) {
                return true;
            }

            // The request is queued only after bindService succeeds, so a failed bind leaves
            // nothing in pendingRequests.
            if (bindToMarketBillingService()) {
                pendingRequests.add(this);
                return true;
            } else {
                return false;
            }
        }

        public boolean runIfConnected() {
            if (AppConfig.IAP_LOGGING) {
                Log.d(AppConfig.LOG_TAG, getClass().getSimpleName());
            }

            // With no binding this returns false without calling run, so the caller can start a
            // bind.
            if (service != null) {
                try {
                    requestId = run();

                    if (AppConfig.IAP_LOGGING) {
                        Log.d(AppConfig.LOG_TAG, "request id: " + requestId);
                    }

                    // Negative ids, such as the invalid-id constant, are not tracked, so no
                    // response code is routed back to that request; it still counts as run.
                    if (requestId >= 0) {
                        sentRequests.put(requestId, this);
                    }

                    return true;
                } catch (RemoteException e) {
                    onRemoteException(e);
                }
            }

            return false;
        }

        protected void onRemoteException(RemoteException e) {
            if (AppConfig.IAP_LOGGING) {
                Log.w(AppConfig.LOG_TAG, "remote billing service crashed");
            }
            // Clearing the shared binding makes the next request rebind instead of using the dead
            // service.
            service = null;
        }

        protected abstract long run() throws RemoteException;

        /**
         * RESULT_OK does nothing here. Any other code reports success false to StoreManager, with
         * a dialog description only for RESULT_ERROR and RESULT_SERVICE_UNAVAILABLE; other codes
         * carry no dialog.
         */
        protected void responseCodeReceived(ResponseCode responseCode) {
            if (responseCode != ResponseCode.RESULT_OK) {
                StormHashMap callResult = new StormHashMap();
                callResult.put("success", false);

                StormHashMap dialogDict = new StormHashMap();
                dialogDict.put("dialogType", "MessageDialogView");
                dialogDict.put("headerImage", "header_failure.png");
                if (responseCode == ResponseCode.RESULT_ERROR) {
                    dialogDict.put("description", "Purchase failed. Please Try again.");
                    callResult.put("dialogMessageDictionary", dialogDict);
                } else if (responseCode == ResponseCode.RESULT_SERVICE_UNAVAILABLE) {
                    dialogDict.put("description", "Service unavailable. Please check network connection.");
                    callResult.put("dialogMessageDictionary", dialogDict);
                }
                StoreManager.instance().processTransactionResponse(callResult);
            }
        }

        /**
         * Every request carries these three keys; subclasses add their own parameters to the
         * returned bundle.
         */
        protected Bundle makeRequestBundle(String method) {
            Bundle request = new Bundle();
            request.putString("BILLING_REQUEST", method);
            request.putInt("API_VERSION", 1);
            request.putString("PACKAGE_NAME", getPackageName());
            return request;
        }

        protected void logResponseCode(String method, Bundle response) {
            ResponseCode responseCode = ResponseCode.valueOf(response.getInt("RESPONSE_CODE"));
            if (AppConfig.IAP_LOGGING) {
                Log.e(AppConfig.LOG_TAG, method + " received " + responseCode.toString());
            }
        }
    }

    /**
     * Asks whether billing is supported and stores the answer synchronously in
     * StoreManager.iapSupported as 1 or 0.
     */
    class CheckBillingSupported extends IAPRequest {
        public CheckBillingSupported() {
            super(-1);
        }

        @Override
        protected long run() throws RemoteException {
            Bundle request = makeRequestBundle("CHECK_BILLING_SUPPORTED");
            Bundle response = service.sendBillingRequest(request);
            int responseCodeIndex = response.getInt("RESPONSE_CODE");
            if (AppConfig.IAP_LOGGING) {
                ResponseCode responseCode = ResponseCode.valueOf(responseCodeIndex);
                Log.i(AppConfig.LOG_TAG, "CheckBillingSupported response code: " + responseCode);
            }

            // The bundle holds the enum's index, so the value is compared by ordinal; only
            // RESULT_OK gives 1.
            StoreManager.instance().iapSupported =
                    (responseCodeIndex == ResponseCode.RESULT_OK.ordinal()) ? 1 : 0;

            // The answer already came back in the bundle. Returning the invalid id keeps this
            // request out of sentRequests.
            return BILLING_RESPONSE_INVALID_REQUEST_ID;
        }

        @Override
        protected void responseCodeReceived(ResponseCode responseCode) {
        }
    }

    /**
     * Starts a purchase. The service returns a PendingIntent that StoreManager launches, and the
     * outcome later comes back as a RESPONSE_CODE matched by REQUEST_ID.
     */
    class RequestPurchase extends IAPRequest {
        public final String productId;
        public final String developerPayload;

        public RequestPurchase(String itemId) {
            this(itemId, null);
        }

        public RequestPurchase(String productId, String developerPayload) {
            super(-1);
            this.productId = productId;
            this.developerPayload = developerPayload;
        }

        @Override
        protected long run() throws RemoteException {
            Bundle request = makeRequestBundle("REQUEST_PURCHASE");
            request.putString("ITEM_ID", productId);
            // When no payload was given, DEVELOPER_PAYLOAD is left out of the bundle rather than
            // sent empty.
            if (developerPayload != null) {
                request.putString("DEVELOPER_PAYLOAD", developerPayload);
            }

            Bundle response = service.sendBillingRequest(request);
            PendingIntent pendingIntent
                    = (PendingIntent) response.getParcelable("PURCHASE_INTENT");
            // Without an intent there is nothing to launch, and returning the invalid id keeps the
            // request out of sentRequests.
            if (pendingIntent == null) {
                Log.e(AppConfig.LOG_TAG, "Error with requestPurchase");
                return BILLING_RESPONSE_INVALID_REQUEST_ID;
            }

            Intent intent = new Intent();

            StoreManager.instance().startBuyActivity(pendingIntent, intent);

            // A missing REQUEST_ID also yields the invalid id, so the request is then not tracked.
            return response.getLong("REQUEST_ID", BILLING_RESPONSE_INVALID_REQUEST_ID);
        }

        @Override
        protected void responseCodeReceived(ResponseCode responseCode) {
            // User cancellation goes to StoreManager as a cancel instead of the base class's
            // failure result.
            if (responseCode == ResponseCode.RESULT_USER_CANCELED) {
                StoreManager.instance().transactionCanceled(true);
            } else {
                super.responseCodeReceived(responseCode);
            }
        }
    }

    /**
     * Acknowledges notification ids to the billing service. Its response code is only logged, and
     * any later broadcast for it does nothing.
     */
    class ConfirmNotifications extends IAPRequest {
        final String[] notifyIds;

        public ConfirmNotifications(int startId, String[] notifyIds) {
            super(startId);
            this.notifyIds = notifyIds;
        }

        @Override
        protected long run() throws RemoteException {
            Bundle request = makeRequestBundle("CONFIRM_NOTIFICATIONS");
            request.putStringArray("NOTIFY_IDS", notifyIds);

            Bundle response = service.sendBillingRequest(request);
            logResponseCode("confirmNotifications", response);
            return response.getLong("REQUEST_ID", BILLING_RESPONSE_INVALID_REQUEST_ID);
        }

        @Override
        protected void responseCodeReceived(ResponseCode responseCode) {
        }
    }

    /**
     * Fetches the signed purchase data for notification ids. The answer arrives as a
     * PURCHASE_STATE_CHANGED broadcast that carries the nonce sent here.
     */
    class GetPurchaseInformation extends IAPRequest {
        final String[] notifyIds;
        long nonce;

        public GetPurchaseInformation(int startId, String[] notifyIds) {
            super(startId);
            this.notifyIds = notifyIds;
        }

        @Override
        protected long run() throws RemoteException {
            // The nonce is generated before the remote call so that onRemoteException can retract
            // it. Each run issues a new nonce.
            this.nonce = generateNonce();

            Bundle request = makeRequestBundle("GET_PURCHASE_INFORMATION");
            request.putLong("NONCE", this.nonce);
            request.putStringArray("NOTIFY_IDS", notifyIds);

            Bundle response = service.sendBillingRequest(request);
            logResponseCode("getPurchaseInformation", response);
            return response.getLong("REQUEST_ID", BILLING_RESPONSE_INVALID_REQUEST_ID);
        }

        @Override
        protected void onRemoteException(RemoteException e) {
            super.onRemoteException(e);
            // A failed call will never be answered, so its nonce is dropped from knownNonces.
            removeNonce(this.nonce);
        }
    }

    /**
     * Attaches a context by hand so that bindService and getPackageName work. ContextWrapper
     * allows attachBaseContext only once per instance.
     */
    public void setContext(Context context) {
        this.attachBaseContext(context);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding to this service is refused; work arrives only through onStartCommand.
        return null;
    }

    /**
     * Dispatches on the intent action, and unrecognized actions do nothing. START_NOT_STICKY means
     * the system does not recreate the service after killing it unless start intents are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (AppConfig.IAP_LOGGING) {
            Log.i(AppConfig.LOG_TAG, "onStartCommand() action: " + action);
        }

        if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action)) {
            String signedData = intent.getStringExtra("inapp_signed_data");
            String signature = intent.getStringExtra("inapp_signature");
            purchaseStateChanged(startId, signedData, signature);
        } else if ("come.storm8.GET_PURCHASE_INFORMATION".equals(action)) {
            String notifyId = intent.getStringExtra("notification_id");
            getPurchaseInformation(startId, new String[] { notifyId });
        } else if ("com.android.vending.billing.RESPONSE_CODE".equals(action)) {
            // A missing id becomes -1, which never matches, because only non-negative ids are
            // stored in sentRequests.
            long requestId = intent.getLongExtra("request_id", -1);
            // A missing code defaults to RESULT_ERROR.
            int responseCodeIndex = intent.getIntExtra("response_code",
                    ResponseCode.RESULT_ERROR.ordinal());
            ResponseCode responseCode = ResponseCode.valueOf(responseCodeIndex);
            checkResponseCode(requestId, responseCode);
        }

        return START_NOT_STICKY;
    }

    /**
     * Returns true once the bind is requested; the binder arrives later in onServiceConnected. A
     * refused bind or a SecurityException returns false.
     */
    private boolean bindToMarketBillingService() {
        try {
            if (AppConfig.IAP_LOGGING) {
                Log.i(AppConfig.LOG_TAG, "binding to Market billing service");
            }
            boolean bindResult = bindService(
                    new Intent("com.android.vending.billing.MarketBillingService.BIND"), this,
                    Context.BIND_AUTO_CREATE);

            if (bindResult) {
                return true;
            } else {
                if (AppConfig.IAP_LOGGING) {
                    Log.e(AppConfig.LOG_TAG, "Could not bind to service.");
                }
            }
        } catch (SecurityException e) {
            Log.e(AppConfig.LOG_TAG, "Security exception: " + e);
        }
        return false;
    }

    public boolean checkBillingSupported() {
        return new CheckBillingSupported().runRequest();
    }

    public boolean requestPurchase(String productId, String developerPayload) {
        return new RequestPurchase(productId, developerPayload).runRequest();
    }

    private boolean confirmNotifications(int startId, String[] notifyIds) {
        return new ConfirmNotifications(startId, notifyIds).runRequest();
    }

    private boolean getPurchaseInformation(int startId, String[] notifyIds) {
        // StoreManager is told that a transaction is in progress before the information request is
        // sent.
        StoreManager.instance().processTransaction();
        return new GetPurchaseInformation(startId, notifyIds).runRequest();
    }

    /**
     * Parses the signed JSON, notes whether any order is PURCHASED or CANCELED, and collects
     * notification ids. For example, orders in states PURCHASED and CANCELED set both flags, and
     * the purchase branch wins.
     */
    private void purchaseStateChanged(int startId, String signedData, String signature) {
        long nonce = 0;
        boolean purchased = false;
        boolean canceled = false;
        ArrayList<String> notificationIds = new ArrayList<String>();

        try {
            JSONObject jObject = new JSONObject(signedData);
            nonce = jObject.optLong("nonce");
            JSONArray orders = jObject.optJSONArray("orders");
            if (orders != null) {
                int numTransactions = orders.length();
                for (int i = 0; i < numTransactions; i++) {
                    // getJSONObject and getInt throw on a missing or wrong-typed entry, and the
                    // catch below then drops the whole broadcast without reporting.
                    JSONObject order = orders.getJSONObject(i);
                    PurchaseState purchaseState = PurchaseState.valueOf(
                            order.getInt("purchaseState"));

                    if (purchaseState == PurchaseState.PURCHASED) {
                        purchased = true;
                    } else if (purchaseState == PurchaseState.CANCELED) {
                        canceled = true;
                    }

                    if (order.has("notificationId")) {
                        String notificationId = order.getString("notificationId");
                        notificationIds.add(notificationId);
                    }
                }
            }
        } catch (JSONException e) {
            return;
        }

        // Only accept data answering a nonce this service generated itself
        if (!isNonceKnown(nonce)) {
            if (AppConfig.IAP_LOGGING) {
                Log.w(AppConfig.LOG_TAG, "Nonce not found: " + nonce);
            }
            return;
        }

        // The nonce is removed before acting, so a replayed broadcast with the same nonce is
        // rejected.
        removeNonce(nonce);

        // Purchased data goes to the server with its signature. Its notifications are confirmed
        // only when apiCalledWithResult reports success.
        if (purchased) {
            StormApi.instance().processAndroidMarketTransactions(startId, signedData, signature, this);
        } else {
            if (!notificationIds.isEmpty()) {
                String[] notifyIds = notificationIds.toArray(new String[notificationIds.size()]);
                confirmNotifications(startId, notifyIds);
            }
            // Passes true when no order was in the CANCELED state.
            StoreManager.instance().transactionCanceled(!canceled);
        }
    }

    /**
     * Callback from the server API. On success it confirms the notification ids the server
     * returned, using the result's id as the start id. Every result, success or not, is then
     * passed to StoreManager.
     */
    public void apiCalledWithResult(StormHashMap callResult) {
        if (AppConfig.IAP_LOGGING) {
            Log.d(AppConfig.LOG_TAG, "IAPService.apiCalledWithResult(" + callResult + ")");
        }

        boolean success = callResult.getBoolean("success");
        if (success) {
            int startId = callResult.getInt("id");

            List<?> notificationIds = callResult.getArray("notificationIds");
            if ((notificationIds != null) && !notificationIds.isEmpty()) {
                String[] notifyIds = new String[notificationIds.size()];
                int i = 0;
                for (Object id : notificationIds) {
                    // Ids are converted with toString, so entries that are not strings are sent as
                    // their text.
                    notifyIds[i++] = id.toString();
                }
                confirmNotifications(startId, notifyIds);
            }
        }

        StoreManager.instance().processTransactionResponse(callResult);
    }

    private void checkResponseCode(long requestId, ResponseCode responseCode) {
        // remove both looks up and forgets the request, so a second broadcast with the same id
        // finds nothing.
        IAPRequest request = sentRequests.remove(requestId);
        if (request != null) {
            if (AppConfig.IAP_LOGGING) {
                String requestName = request.getClass().getSimpleName();
                Log.d(AppConfig.LOG_TAG, requestName + ": " + responseCode);
            }
            request.responseCodeReceived(responseCode);
        }
    }

    /**
     * Runs queued requests in order until the queue empties or the binding is lost. A request that
     * cannot run stays at the head while a new bind starts, so it is retried on the next
     * connection. For example, start ids 3, -1 and 5 all running ends with stopSelf(5).
     */
    private void runPendingRequests() {
        int maxStartId = -1;
        for (;;) {
            IAPRequest request = pendingRequests.peek();
            if (request == null) {
                break;
            }

            if (request.runIfConnected()) {
                // A request is removed only after it ran, so one that failed is not lost.
                pendingRequests.remove();
                if (maxStartId < request.getStartId()) {
                    maxStartId = request.getStartId();
                }
            } else {
                bindToMarketBillingService();
                return;
            }
        }

        // stopSelf(int) stops the service only if the id is the most recent start id, so a newer
        // start keeps it running. Requests that all have -1 never stop it.
        if (maxStartId >= 0) {
            if (AppConfig.IAP_LOGGING) {
                Log.i(AppConfig.LOG_TAG, "stopping service, startId: " + maxStartId);
            }
            stopSelf(maxStartId);
        }
    }

    public void onServiceConnected(ComponentName name, IBinder boundService) {
        if (AppConfig.IAP_LOGGING) {
            Log.d(AppConfig.LOG_TAG, "Billing service connected");
        }

        // Wraps the binder and immediately drains the requests queued while binding.
        service = IMarketBillingService.Stub.asInterface(boundService);

        runPendingRequests();
    }

    public void onServiceDisconnected(ComponentName name) {
        if (AppConfig.IAP_LOGGING) {
            Log.w(AppConfig.LOG_TAG, "Billing service disconnected");
        }
        // Only the binding is cleared; pending requests stay queued for the next connection.
        service = null;
    }

    /**
     * unbindService throws IllegalArgumentException when this connection is not bound; ignoring it
     * lets unbind be called at any time.
     */
    public void unbind() {
        try {
            this.unbindService(this);
        } catch (IllegalArgumentException e) {}
    }

    /**
     * SecureRandom makes nonces unpredictable. Each one is recorded so that isNonceKnown can check
     * it in purchaseStateChanged.
     */
    public static long generateNonce() {
        long nonce = RANDOM.nextLong();
        knownNonces.add(nonce);
        return nonce;
    }

    public static void removeNonce(long nonce) {
        knownNonces.remove(nonce);
    }

    public static boolean isNonceKnown(long nonce) {
        return knownNonces.contains(nonce);
    }

}
