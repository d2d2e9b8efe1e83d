/*
 * Links the grounds model to its view: when the drive engine asks this model for its drive star,
 * it gets a new LandDriveStar built around the model.
 */
package com.belratix.app.model;

import com.belratix.app.view.LandDriveStar;
import com.belratix.dolphin.drive.DriveModel;
import com.belratix.dolphin.drive.DriveStar;

/**
 * The grounds around the club: the lot, the street lamps and the parked cars. It holds no state of
 * its own; LandDriveStar lays everything out from the board size.
 */
public class Land extends DriveModel {

	@Override
	public DriveStar driveStarInstanceForThisModel() {
		return new LandDriveStar(this);
	}
}
