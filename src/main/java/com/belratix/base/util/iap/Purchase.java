/*
 * Parses a purchase's JSON once, reading its order id, sku and consume token, and keeps the raw
 * JSON and signature alongside so they can be sent on unchanged.
 */
package com.belratix.base.util.iap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One in-app purchase as the billing service signed it: the original JSON and its signature are
 * kept untouched, because the game server checks the signature over exactly that text.
 */
public class Purchase
{
	private final String orderId;
	private final String sku;
	private final String token;
	private final String originalJson;
	private final String signature;

	Purchase(String jsonPurchaseInfo, String signature) throws JSONException
	{
		// Malformed JSON makes the JSONObject constructor throw JSONException, so no Purchase is
		// built from it.
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		// optString gives an empty string for a missing key, so absent fields read as "" and never
		// as null.
		this.orderId = o.optString("orderId");
		// The sku is read from the "productId" key, and Inventory keys its map by this value.
		this.sku = o.optString("productId");
		this.token = o.optString("purchaseToken");
		this.originalJson = jsonPurchaseInfo;
		this.signature = signature;
	}

	public String getOrderId()
	{
		return orderId;
	}

	public String getSku()
	{
		return sku;
	}

	/** The token the service consumes the purchase by. */
	String getToken()
	{
		return token;
	}

	public String getOriginalJson()
	{
		return originalJson;
	}

	public String getSignature()
	{
		return signature;
	}
}
