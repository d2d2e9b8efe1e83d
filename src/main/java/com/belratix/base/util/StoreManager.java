package com.belratix.base.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;

import com.belratix.app.AppConfig;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.utilities.DialogManager;
import com.belratix.dolphin.view.MessageDialogView;

/**
 * Process-wide store facade. The concrete subclass is chosen once from AppConfig.MARKET_SOURCE and
 * reused for the life of the process.
 */
public abstract class StoreManager
{
    public static boolean IAP_DEBUG_BLOCKING_OUR_SERVER = false;
    
    public static boolean IAP_DEBUG_BLOCKING_CONFIRMATION = false;
    
    public static boolean IAP_DEBUG_BLOCKING_ONSTART_PING = false;
    
	public interface Delegate{
		void processTransaction();
		void processTransactionResponse(StormHashMap details);
		void transactionCanceled(boolean userCanceled);
	}
	
	protected Delegate delegate;
	private static StoreManager instance;
	
	/* 
	 * Indicates whether we have product listings on sale
	 */
	protected boolean hasProductsOnSale = false;

	/**
	 * Created lazily on first call. "amazon" selects AmazonStoreManager and any other source
	 * selects GoogleStoreManager. This is not synchronized, so concurrent first calls may each
	 * construct an instance.
	 */
	public static StoreManager instance()
	{
		if (instance == null) {
			if (AppConfig.MARKET_SOURCE.equals("amazon")) {
				instance = new AmazonStoreManager();
			}
			else{
				instance = new GoogleStoreManager();
			}
		}
				
		return instance;
	}

	/** Billing support as the legacy IAPService found it: 1 supported, 0 not, -1 not checked yet. */
	protected int iapSupported = -1;

	public abstract boolean isIAPSupported();

	public abstract void resetIAPSupported();
	
	public abstract void setContext(Activity activity);

	public Delegate delegate() {
		return delegate;
	}
	
	public void setDelegate(Delegate newDelegate) {
		this.delegate = newDelegate;
	}
	
	/**
	 * Installs a fallback delegate only when none is set, so a response or cancel with no listener
	 * still reaches the user as a dialog.
	 */
	private void setDefaultDelegate()
	{
		if (this.delegate == null) {
			setDelegate(new Delegate()
			{
				public void processTransaction()
				{
				}

				public void processTransactionResponse(StormHashMap details)
				{
					// Fallback handling where the listener
					// or UI might not have handled the error
					DialogManager.instance().showDialog(CallCenter.getGameActivity(), details);
				}

				public void transactionCanceled(boolean userCanceled)
				{
					ViewUtil.setProcessing(false);
					if (!userCanceled) {
						MessageDialogView dialog = MessageDialogView.getView(CallCenter.getGameActivity(), "header_failure.png", "Purchase failed. Please try again.", null, null, null);
						dialog.show();
					}
				}
			});
		}
	}

	public void close() {}

	/** Shows the Market's purchase screen (legacy IAPService); a failure to start reports the purchase failed. */
	public void startBuyActivity(PendingIntent pendingIntent, Intent intent)
	{
		try {
			CallCenter.getGameActivity().startIntentSender(pendingIntent.getIntentSender(), intent, 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			transactionCanceled(false);
		}
	}

	protected abstract boolean buyItem(String productID, int amount);

    /**
     * The delegate is kept after this call so the later response or cancel reaches the same
     * listener.
     */
    void processTransaction()
	{
		setDefaultDelegate();

		if (delegate != null) {
			delegate.processTransaction();
		}
	}
	
	/**
	 * This method should be called only once at the end of processing a transaction;
	 * the delegate is cleared afterwards so future transactions do not use it
	 */
	void processTransactionResponse(final StormHashMap details)
	{
		// The fallback is installed first, so delegate is non-null below. Clearing it afterwards
		// means a later transaction without its own delegate gets a fresh fallback.
		setDefaultDelegate();

		if (delegate != null) {
			delegate.processTransactionResponse(details);
			delegate = null;
		}
	}

	void transactionCanceled(boolean userCanceled)
	{
		// The same fallback-then-clear order as the response path: a cancel with no listener still
		// hides processing and reports failure.
		this.setDefaultDelegate();

		if (delegate != null) {
			delegate.transactionCanceled(userCanceled);
			delegate = null;
		}
	}
	
	/**
	 * Replaces any previous delegate, including one still waiting for a response, before starting
	 * the purchase.
	 */
	public boolean buyItem(String productID, int amount, StoreManager.Delegate delegate)
	{
		this.delegate = delegate;
		return buyItem(productID, amount);

	}

	public abstract void ping(Context context);

	public void setHasProductsOnSale( boolean hasProductsOnSale ) {
		this.hasProductsOnSale = hasProductsOnSale;	
	}
		
	public boolean hasProductsOnSale() {
		return this.hasProductsOnSale;
	}
}
