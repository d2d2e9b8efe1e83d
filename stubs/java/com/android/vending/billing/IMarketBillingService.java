// Stand-in for the legacy Android Market billing v2 AIDL interface (com.android.vending.billing.IMarketBillingService),
// which IAPService binds. Only the members IAPService calls. No Market exists here: a service that is not a
// local Stub answers every request with RESULT_BILLING_UNAVAILABLE ("not paid": no purchase intent, no request id).
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IMarketBillingService extends IInterface
{
	Bundle sendBillingRequest(Bundle bundle) throws RemoteException;

	/** The service side. A test subclasses it to play the Market in its own process. */
	public static abstract class Stub extends Binder implements IMarketBillingService
	{
		private static final String DESCRIPTOR = "com.android.vending.billing.IMarketBillingService";

		/**
		 * Unlike a generated AIDL Stub, this one does not override onTransact, so requests sent to
		 * it as binder transactions from another process never reach sendBillingRequest.
		 */
		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public IBinder asBinder() {
			return this;
		}

		/** A local Stub is used as it is; any other binder gets the "not paid" answer. */
		public static IMarketBillingService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface local = obj.queryLocalInterface(DESCRIPTOR);
			if (local instanceof IMarketBillingService) {
				return (IMarketBillingService)local;
			}
			return new NotPaid(obj);
		}

		private static class NotPaid implements IMarketBillingService
		{
			// RESULT_BILLING_UNAVAILABLE in the v2 numbering (IAPConsts.ResponseCode)
			private static final int RESULT_BILLING_UNAVAILABLE = 3;

			private final IBinder remote;

			NotPaid(IBinder remote) {
				this.remote = remote;
			}

			public IBinder asBinder() {
				return remote;
			}

			public Bundle sendBillingRequest(Bundle bundle) {
				Bundle response = new Bundle();
				response.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
				return response;
			}
		}
	}
}
