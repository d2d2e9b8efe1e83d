// Stand-in for the C2DM push client library (com.google.android.c2dm.C2DMBaseReceiver), which no registry here
// serves. Only the members AppBase, GameControllerBase and C2DMReceiver use. No push service exists here:
// registration answers with an id made from the sender id and the app's package (the same for the same pair),
// no messages come, and the heart beat calls do nothing.
package com.google.android.c2dm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** The manifest's push receiver; the app's C2DMReceiver extends it with an empty body. */
public class C2DMBaseReceiver extends BroadcastReceiver
{
	public C2DMBaseReceiver() {
	}

	/** No push service sends registrations or messages here. */
	@Override
	public void onReceive(Context context, Intent intent) {
	}

	/** Returns the registration id for senderId and the app's package. */
	public static String registerC2DM(Context context, String senderId) {
		return "c2dm:" + senderId + ":" + context.getPackageName();
	}

	/** Restarts the heart beat while the game runs. */
	public static void gameStarted(Context context) {
	}

	/** Stops the heart beat when the game stops. */
	public static void gameStopped(Context context) {
	}
}
