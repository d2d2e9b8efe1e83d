/*
 * One callback per call; the result map's success flag tells a failure from a success.
 */
package com.belratix.base;

/**
 * Receives the callResult of one server call, always on the UI thread. A failed call gives
 * {success:false}, plus connectionError:true when no response arrived at all.
 */
public interface StormApiRequestDelegate {
	public void apiCalledWithResult(StormHashMap result);
}
