/*
 * Describes another game of the family and reports whether it can be started on this device.
 */
package com.belratix.dolphin.model;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import com.belratix.base.activity.CallCenter;

/**
 * Another game of the family that the server lists in the more-games panel: its package name
 * (appLaunchUrl) and how many notifications it has waiting for the player.
 */
public class GameAppDescription {
	public String appLaunchUrl;
	public int notification;

	public GameAppDescription() {
	}

	/**
	 * True when the game is installed and can be started. When it is not installed the store page
	 * is resolved instead and this gives false; when neither resolves, CallCenter throws
	 * ActivityNotFoundException.
	 */
	public boolean launchable(Context context) throws ActivityNotFoundException {
		Intent intent = CallCenter.getGameAppIntent(context, appLaunchUrl);
		// Only the action is looked at. ACTION_MAIN gives true and any other action gives false.
		return Intent.ACTION_MAIN.equals(intent.getAction());
	}
}
