/*
 * Callback contract through which an avatar display view reports its two button taps.
 */
package com.belratix.dolphin.view;

import android.view.View;

/**
 * Handles the undo-all and buy-all requests that an avatar display view passes on.
 */
public interface AvatarChangeDelegate {
	/**
	 * The requester is the AvatarDisplayView whose button was tapped.
	 */
	public void undoAllRequested(View requester);

	public void buyAllRequested(View requester);
}
