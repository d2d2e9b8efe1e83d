/*
 * Passes screen events to GameController, but only once AppBase.hasLoaded is set. Screen-off
 * always calls screenOff. screenOn is called either when the screen lights without the keyguard
 * restricting input, or when the user unlocks.
 */
package com.belratix.dolphin.controllers;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.belratix.app.AppConfig;
import com.belratix.app.controllers.GameController;
import com.belratix.dolphin.AppBase;

public class DeviceStateBroadcastReceiver extends BroadcastReceiver 
{
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		if(AppConfig.INFO_LOGGING )
		{
			Log.d( AppConfig.LOG_TAG, "DeviceStateBroadcastReceiver.onReceive(" + intent.getAction() + ")" );
		}

		// Events that arrive before loading are dropped, not queued.
		if( AppBase.hasLoaded )
		{
			if( Intent.ACTION_SCREEN_OFF.equals( intent.getAction() ) )
			{
				GameController.instance().screenOff();
			}
			else if( Intent.ACTION_SCREEN_ON.equals( intent.getAction() ) )
			{
				//Handle the lock screen case
				KeyguardManager km = (KeyguardManager) AppBase.instance().getSystemService( Context.KEYGUARD_SERVICE );
				// While the keyguard restricts input, screenOn is held back until
				// ACTION_USER_PRESENT arrives after unlock.
				if( !km.inKeyguardRestrictedInputMode() ) 
				{
					GameController.instance().screenOn();
				}
			}
			else if ( Intent.ACTION_USER_PRESENT.equals( intent.getAction() ) )
			{
				GameController.instance().screenOn();
			}
		}
	}
}
