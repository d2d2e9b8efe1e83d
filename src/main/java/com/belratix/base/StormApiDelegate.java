/*
 * Two hooks that come before and after each result reaches the call's own delegate.
 */
package com.belratix.base;

/**
 * Watches every server call: told just before and just after the call's own delegate gets the
 * callResult.
 */
public interface StormApiDelegate {
	public void willReceiveResult(StormHashMap callResult);

	public void didReceiveResult(StormHashMap callResult);
}
