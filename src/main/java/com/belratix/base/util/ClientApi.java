package com.belratix.base.util;

import com.belratix.app.model.GameContext;
import com.belratix.dolphin.model.ChangeEvent;

/**
 * Lazy singleton without synchronization.
 */
public class ClientApi 
{
	static ClientApi instance = null;

	public static ClientApi instance()
	{
		if (instance == null)
		{
			instance = new ClientApi();
		}
		return instance;
	}

	/**
	 * Saves the associated settings as true or false
	 * @param settingValue
	 * @param settingName
	 */
	public void setUserInfo(boolean settingValue, String settingName)
	{
		// Records a change event and updates the cached userInfo, so both stay in step. Booleans
		// are sent as "1" or "0".
		ChangeEvent.UserInfo ue = new ChangeEvent.UserInfo();

		ue.time = GameContext.instance().now();
		ue.setting = settingName;
		ue.value = settingValue ? "1" : "0";
		GameContext.instance().addChangeEvent(ue);
		GameContext.instance().userInfo.setValue(settingName, settingValue);
	}

	/**
	 * Sets the tutorialState of the user, recording a change event
	 * only when the state differs from the current one.
	 * @param tutorialState
	 */
	public void setTutorialState(int tutorialState)
	{
		GameContext gcontext = GameContext.instance();
		// Setting the same state again records no event.
		if (gcontext.userInfo.tutorialState != tutorialState)
		{
			ChangeEvent.UserInfo ue = new ChangeEvent.UserInfo();

			ue.time = gcontext.now();
			ue.setting = "tutorialState";
			ue.value = new Integer(tutorialState).toString();
			gcontext.addChangeEvent(ue);
			gcontext.userInfo.tutorialState = tutorialState;
		}
	}

}
