/*
 * Binds the club's Avatar model to the shared avatar drawing; the constructor only hands the model
 * to the base class.
 */
package com.belratix.app.view;

import com.belratix.app.model.Avatar;
import com.belratix.dolphin.view.AvatarDriveStarBase;

/**
 * Drive star for the club's avatars. Drawing, walking frames and the status bubble all come from
 * AvatarDriveStarBase.
 */
public class AvatarDriveStar extends AvatarDriveStarBase
{
	public AvatarDriveStar(Avatar model)
	{
		super(model);
	}
}
