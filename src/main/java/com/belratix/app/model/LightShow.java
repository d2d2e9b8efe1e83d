/*
 * Keeps no light state of its own. Every getter, every setter and each frame update is passed to
 * the LightShowDriveStar that driveStarInstanceForThisModel creates, which is reached again
 * through associatedView.
 */
package com.belratix.app.model;

import com.belratix.app.view.LightShowDriveStar;
import com.belratix.dolphin.drive.DriveModel;
import com.belratix.dolphin.drive.DriveStar;

/**
 * The club's light show: spot lights sweeping along the walls and a turning light on the floor,
 * switched on while music plays. The lights live in the LightShowDriveStar, so this model forwards
 * to its view; a view built anew starts with both lights off.
 */
public class LightShow extends DriveModel {

	@Override
	public DriveStar driveStarInstanceForThisModel() {
		return new LightShowDriveStar(this);
	}

	protected LightShowDriveStar lights() {
		// The cast depends on the associated view being the one driveStarInstanceForThisModel
		// made, and that method only ever returns a LightShowDriveStar.
		return (LightShowDriveStar)associatedView();
	}

	public boolean movingLightsEnabled() {
		return lights().movingLightsEnabled();
	}

	public void enableMovingLights(boolean enabled) {
		lights().enableMovingLights(enabled);
	}

	public boolean groundLightEnabled() {
		return lights().groundLightEnabled();
	}

	public void enableGroundLight(boolean enabled) {
		lights().enableGroundLight(enabled);
	}

	/**
	 * Called by the game loop every frame.
	 */
	public void updateLightShow(float secondsPassed) {
		// secondsPassed is handed on unchanged, so all timing of the lights is done in the view.
		lights().updateLightShow(secondsPassed);
	}
}
