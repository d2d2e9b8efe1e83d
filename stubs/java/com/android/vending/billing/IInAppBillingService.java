// Stand-in for Google Play's in-app billing v3 AIDL interface (com.android.vending.billing.IInAppBillingService),
// which the real app gets from the Play Store's service. Only the members IabHelper calls.
// No Play Store exists here: a service that is not a local Stub is answered "not paid" (nothing is sold
// and nothing is owned). Only a test's own Stub, bound by the test itself, can answer otherwise.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;

public interface IInAppBillingService extends IInterface
{
	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

	int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

	/** The service side. A test subclasses it to play the Play Store in its own process. */
	public static abstract class Stub extends Binder implements IInAppBillingService
	{
		private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

		/**
		 * Unlike a generated AIDL Stub, this one does not override onTransact, so calls that reach
		 * it as binder transactions from another process are not dispatched to its methods; only
		 * callers in the same process that get it back from asInterface can use it.
		 */
		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public IBinder asBinder() {
			return this;
		}

		/** A local Stub is used as it is; any other binder gets the "not paid" answers. */
		public static IInAppBillingService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface local = obj.queryLocalInterface(DESCRIPTOR);
			if (local instanceof IInAppBillingService) {
				return (IInAppBillingService)local;
			}
			return new NotPaid(obj);
		}

		/** Billing v3 is there, nothing is owned, no item can be bought and none consumed. */
		private static class NotPaid implements IInAppBillingService
		{
			private static final int RESULT_OK = 0;
			private static final int RESULT_ITEM_UNAVAILABLE = 4;
			private static final int RESULT_ITEM_NOT_OWNED = 8;

			private final IBinder remote;

			NotPaid(IBinder remote) {
				this.remote = remote;
			}

			public IBinder asBinder() {
				return remote;
			}

			/**
			 * The Play Store answers 3 (billing unavailable) for an API version or item type it
			 * does not support; this stub answers 0 (OK) for any apiVersion, packageName and type.
			 */
			public int isBillingSupported(int apiVersion, String packageName, String type) {
				return RESULT_OK;
			}

			public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
				Bundle response = new Bundle();
				response.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
				return response;
			}

			public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
				Bundle response = new Bundle();
				response.putInt("RESPONSE_CODE", RESULT_OK);
				response.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
				response.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
				response.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
				return response;
			}

			public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
				return RESULT_ITEM_NOT_OWNED;
			}
		}
	}
}
