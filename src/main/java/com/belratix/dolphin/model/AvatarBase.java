/*
 * Models an avatar that walks across a board. It keeps a position (x, z), a facing given by one of
 * four ROTATION_ constants, and a path of points. setPath scales two endpoints into the
 * pathfinder's grid and fills the path. After that, step() is called repeatedly: it moves the
 * avatar stepSize along the current segment, sets the facing from the direction of travel, and at
 * the last point marks reachedDestination and asks its view to update. Other helpers turn the
 * avatar toward another avatar or a cell, or place it beside a cell according to the item's
 * rotation. walking() returns false here, so step() does nothing unless a subclass overrides it.
 */
package com.belratix.dolphin.model;

import com.belratix.app.model.Board;
import com.belratix.app.model.GameContext;
import com.belratix.dolphin.drive.DriveModel;
import com.belratix.dolphin.drive.PathFinder;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.view.AvatarDriveStarBase;

import java.util.ArrayList;
import java.util.List;

public class AvatarBase extends DriveModel {

	public enum AvatarEmotionState {
		None, Happy, Unhappy, Waiting, WaitingForDrink, Thinking, NoMirror, NoChangingRoom;
	}

	public float x;
	public float z;

	/**
	 * Holds one of the ROTATION_ constants. It is set by step() and by the turn and face helpers
	 * below.
	 */
	public int avatarOrientation;

	public boolean hide;

	public boolean walking() {
		return false;
	}

	public boolean isActive() {
		return false;
	}

	public boolean act() {
		return false;
	}

	public boolean processActionAnimation() {
		return false;
	}


	public void reset() {
		associatedBoard = null;
	}
	
	public List<String> getTextures(){
		return new ArrayList<String>();
	}
	
	private Board associatedBoard;

	public final Board associatedBoard() {
		return associatedBoard;
	}

	public final void setAssociatedBoard(Board newBoard) {
		associatedBoard = newBoard;
	}

	/**
	 * In step(), moving toward larger x gives SE, toward smaller x NW, toward larger z SW and
	 * toward smaller z NE. The face helpers also compare these values with an item's rotation.
	 */
	public static final int ROTATION_SW = 0;
	public static final int ROTATION_SE = 1;
	public static final int ROTATION_NE = 2;
	public static final int ROTATION_NW = 3;

	public AvatarEmotionState emotionState = AvatarEmotionState.None;

	protected boolean reachedDestination;

	protected float stepSize;

	/**
	 * Fraction from 0 to 1 of the way from path point pathTarget - 1 to path point pathTarget.
	 */
	protected float stepProgress;
	
	protected PathFinder.Path path = new PathFinder.Path();

	/**
	 * Index of the path point being walked toward. setPath starts it at 1 so that segment 0→1 is
	 * walked first, and step() clamps it to the last index on arrival.
	 */
	private int pathTarget;
	
	/**
	 * When the constants are not loaded yet, stepSize falls back to 0, so stepProgress never grows
	 * and the avatar stays put.
	 */
	public AvatarBase() {
		  if (GameContext.instance().appConstants != null)
			  stepSize = GameContext.instance().appConstants.avatarStepSize;
		  else
			  stepSize = 0;
	  }
	
	public boolean step() {
		
		boolean madeStep = false;
		if(walking()) {
			if(!reachedDestination) {
				// A path with fewer than two points has no segment, so the avatar counts as
				// arrived at once.
				if(path.points.size() >= 2) {
					PathFinder.PathPoint p,oldP;
					p = path.get(pathTarget);
					oldP = path.get(pathTarget - 1);
					// Dividing stepSize by the segment length keeps the speed constant in world
					// distance. Example: stepSize 0.1 on a segment of length 2 adds 0.05 per call,
					// so that segment takes 20 calls.
					float speedAdjustment = (float) Math.sqrt(((p.x - oldP.x) * (p.x - oldP.x)) + ((p.y - oldP.y) * (p.y - oldP.y)));
					stepProgress += stepSize / speedAdjustment;
					float oldX = x;
					float oldY = z;
					if(stepProgress >= 1) { //We reached the next path point
						// Any overshoot past 1 is dropped: progress restarts at 0 on the next
						// segment instead of carrying the remainder forward.
						stepProgress = 0;
						//Move to the next path point
						pathTarget += 1;
						//Might as well set the location to be 'precise'
						x = p.x;
						z = p.y;						
						if(pathTarget < path.points.size()) {
							PathFinder.PathPoint nextPoint = path.get(pathTarget);
							PathFinder.PathPoint nextOldPoint = path.get(pathTarget - 1);
						}
					} else {
						x = oldP.x + ((p.x - oldP.x) * stepProgress);
						z = oldP.y + ((p.y - oldP.y) * stepProgress);
					}		
					madeStep = true;
					
					//Dynamically set angle
					if(Math.abs((x - oldX)) > Math.abs((z - oldY))) {
						// This branch runs only when x changed more than z this call. On a tie or
						// no movement the z branch runs, and if z is also unchanged the old facing
						// is kept.
						if(x > oldX) {
							avatarOrientation = ROTATION_SE;
						} else if(x < oldX) {
							avatarOrientation = ROTATION_NW;
						}
					} else {
						if(z > oldY) {
							avatarOrientation = ROTATION_SW;							
						} else if(z < oldY) {
							avatarOrientation = ROTATION_NE;
						}
					}

					// Once past the last point, pathTarget is pulled back to the final index so
					// later get() calls stay in range. The view is refreshed through a cast that
					// expects an AvatarDriveStarBase.
					if(pathTarget >= path.points.size()) {
						pathTarget = path.points.size() - 1;
						reachedDestination = true;	
						((AvatarDriveStarBase)associatedView).forceAvatarUpdate();						
					}
					
				} else {
					reachedDestination = true;
				}
			}
		}
		
		return madeStep;
	}
	
	/**
	 * Scales both vertices in place by the pathfinder's grid ratio, so the caller's objects are
	 * changed. The start and end squares are marked walkable during the search and then restored,
	 * which lets a path begin or end on a blocked square. Returns false when findPath fails.
	 */
	public boolean setPath(Vertex point1, Vertex point2, PathFinder pathfinder) {
		
		boolean ret = true;
		point1.x *= pathfinder.gridRatio();
		point1.z *= pathfinder.gridRatio();
		point2.x *= pathfinder.gridRatio();
		point2.z *= pathfinder.gridRatio();

		boolean oldSolid1 = pathfinder.getMap((int)point1.x, (int)point1.z);
		boolean oldSolid2 = pathfinder.getMap((int)point2.x, (int)point2.z);
		pathfinder.setMap((int)point1.x, (int)point1.z, false);
		pathfinder.setMap((int)point2.x, (int)point2.z, false);

		pathTarget = 1;
		
		if(!pathfinder.findPath(point1.x, point1.z, point2.x, point2.z, path)) {
			ret = false;
		}
		
		pathfinder.setMap((int)point1.x, (int)point1.z, oldSolid1);
		pathfinder.setMap((int)point2.x, (int)point2.z, oldSolid2);		
		return ret;
	}	
	
	public boolean isTappable() {
		return false;
	}

	/**
	 * Greater x on the other avatar gives SE, or NE if it also has smaller z. Equal x gives SW or
	 * NE depending on z. Smaller x gives SW only when the other avatar has greater z, and NW
	 * otherwise.
	 */
	public void turnToAvatar(AvatarBase otherAvatar) {
		if (this.x < otherAvatar.x) {
			if (this.z <= otherAvatar.z) {
				this.avatarOrientation = ROTATION_SE;
			} else {
				this.avatarOrientation = ROTATION_NE;
			}
		} else if (this.x == otherAvatar.x) {
			if (this.z <= otherAvatar.z) {
				this.avatarOrientation = ROTATION_SW;
			} else {
				this.avatarOrientation = ROTATION_NE;
			}
		} else {
			// this.x > otherAvatar.x
			if (this.z < otherAvatar.z) {
				this.avatarOrientation = ROTATION_SW;
			} else {
				this.avatarOrientation = ROTATION_NW;
			}
		}
	}

	/**
	 * Divides cell coordinates by 120 to compare them with the avatar's grid position. The tests
	 * run in order, so an avatar with smaller x than the cell faces SE whatever its z.
	 */
	public void turnToCell(CellBase cell) {
		if (this.x < (cell.x / 120)) {
			this.avatarOrientation = ROTATION_SE;
		} else if (this.z < (cell.z / 120)) {
			this.avatarOrientation = ROTATION_SW;
		} else if (this.x >= ((cell.x + cell.getItem().width) / 120)) {
			this.avatarOrientation = ROTATION_NW;
		} else {
			this.avatarOrientation = ROTATION_NE;
		}
	}
	

	
	/**
	 * Places the avatar beside the side the item faces and turns it back toward the cell. Example:
	 * a cell at (240, 360) whose item is 240 high and rotated SW puts the avatar at (2, 5), facing
	 * NE. An unknown rotation leaves position and facing unchanged.
	 */
	public void setLocationToFaceCell(CellBase cell) {
		switch (cell.getItem().getRotation()) {
		case ROTATION_SW:
			this.x = (cell.x / 120);
			this.z = ((cell.z / 120) + (cell.getItem().height / 120));
			this.avatarOrientation = ROTATION_NE;
			break;
		case ROTATION_SE:
			this.x = ((cell.x / 120) + (cell.getItem().width / 120));
			this.z = (cell.z / 120);
			this.avatarOrientation = ROTATION_NW;
			break;
		case ROTATION_NE:
			this.x = (cell.x / 120);
			this.z = (cell.z / 120) - (cell.getItem().height / 120);
			this.avatarOrientation = ROTATION_SW;
			break;
		case ROTATION_NW:
			this.x = (cell.x / 120) - (cell.getItem().width / 120);
			this.z = (cell.z / 120);
			this.avatarOrientation = ROTATION_SE;
			break;
		default:
			
			break;
		}

	}
	
	/**
	 * Computes the same positions as setLocationToFaceCell without touching any avatar. The int
	 * locals drop fractions, and an unknown rotation yields (0, 0, 0).
	 */
	public static Vertex locationToFaceCell(CellBase cell) {
		int x = 0;
		int z = 0;
		switch (cell.getItem().getRotation()) {
		case ROTATION_SW:
			x = (cell.x / 120);
			z = (cell.z / 120) + (cell.getItem().height / 120);
			break;
		case ROTATION_SE:
			x = (cell.x / 120) + (cell.getItem().width / 120);
			z = (cell.z / 120);
			break;
		case ROTATION_NE:
			x = (cell.x / 120);
			z = (cell.z / 120) - (cell.getItem().height / 120);
			break;
		case ROTATION_NW:
			x = (cell.x / 120) - (cell.getItem().width / 120);
			z = (cell.z / 120);
			break;
		default:
			break;
		}
		return Vertex.make(x, 0, z);

	}	
	
	public int avatarOrientation() {
		return avatarOrientation;
	}

}
