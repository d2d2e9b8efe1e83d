/*
 * Turns the billing service's integer codes into enums, and maps any code outside the range to a
 * fixed fallback instead of throwing.
 */
package com.belratix.base.util;

/**
 * Constants of the legacy Market billing service (API v2) as IAPService reads them. The enum order
 * is the service's numbering, so ordinal() is the int the service sends.
 */
public class IAPConsts
{
	/** Returned in place of a request id when the service gave none. */
	public static final long BILLING_RESPONSE_INVALID_REQUEST_ID = -1;

	/** The RESPONSE_CODE values of the billing service. */
	public enum ResponseCode {
		/**
		 * RESULT_OK is ordinal 0, so valueOf(0) gives it; adding or reordering constants would
		 * shift every mapping.
		 */
		RESULT_OK,
		RESULT_USER_CANCELED,
		RESULT_SERVICE_UNAVAILABLE,
		RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE,
		RESULT_DEVELOPER_ERROR,
		RESULT_ERROR;

		/** A code the service does not define reads as RESULT_ERROR. */
		public static ResponseCode valueOf(int index) {
			ResponseCode[] values = ResponseCode.values();
			// For example, -1 and 7 (one past RESULT_ERROR at 6) both give RESULT_ERROR.
			if (index < 0 || index >= values.length) {
				return RESULT_ERROR;
			}
			return values[index];
		}
	}

	/** The purchaseState of an order in the signed purchase data. */
	public enum PurchaseState {
		/**
		 * Ordinals 0 to 2 map to PURCHASED, CANCELED and REFUNDED; for example, valueOf(3) falls
		 * back to CANCELED.
		 */
		PURCHASED,
		CANCELED,
		REFUNDED;

		/** A state the service does not define reads as CANCELED: it is no purchase. */
		public static PurchaseState valueOf(int index) {
			PurchaseState[] values = PurchaseState.values();
			if (index < 0 || index >= values.length) {
				return CANCELED;
			}
			return values[index];
		}
	}
}
