// Stand-in for the C2DM push client library (com.google.android.c2dm.C2DMBaseReceiver), which no registry here
// serves. Only the members AppBase, GameControllerBase and C2DMReceiver use. No push service exists here:
// registration gives no id unless a test's own call to setTestRegistrationId provides one, and the heart beat
// calls do nothing.
package com.google.android.c2dm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** The manifest's push receiver; the app's C2DMReceiver extends it with an empty body. */
public class C2DMBaseReceiver extends BroadcastReceiver
{
	private static String testRegistrationId;

	public C2DMBaseReceiver() {
	}

	/** No push service sends registrations or messages here. */
	@Override
	public void onReceive(Context context, Intent intent) {
	}

	/** Returns the registration id for senderId, or null when the service gives none. */
	public static String registerC2DM(Context context, String senderId) {
		return testRegistrationId;
	}

	/** Restarts the heart beat while the game runs. */
	public static void gameStarted(Context context) {
	}

	/** Stops the heart beat when the game stops. */
	public static void gameStopped(Context context) {
	}

	/** For tests only: the id later registerC2DM calls return. */
	public static void setTestRegistrationId(String registrationId) {
		testRegistrationId = registrationId;
	}
}
