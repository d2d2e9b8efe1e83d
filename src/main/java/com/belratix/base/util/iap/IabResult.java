/*
 * Immutable pair of a code and a message. Success means exactly the service's OK code 0, so every
 * helper code and every non-zero service code is a failure.
 */
package com.belratix.base.util.iap;

/**
 * The outcome of an IabHelper operation: the billing service's response code, or one of
 * IabHelper's own negative codes, with a message for the log.
 */
public class IabResult
{
	private final int response;
	private final String message;

	IabResult(int response, String message)
	{
		this.response = response;
		this.message = message;
	}

	public int getResponse()
	{
		return response;
	}

	public boolean isSuccess()
	{
		return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure()
	{
		return !isSuccess();
	}

	@Override
	public String toString()
	{
		// For example: "IabResult: Setup successful. (response: 0)".
		return "IabResult: " + message + " (response: " + response + ")";
	}
}
