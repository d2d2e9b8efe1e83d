/*
 * Cursor is the one shared cursor that drags an attached cell over the board, using attachedCell,
 * originalCellPosition, currentlyMoving and allowedOutside inherited from CursorBase. moveCursorTo
 * turns a screen point into a snapped world point and, unless outside placement is still allowed,
 * moves it onto a wall hit or clamps it to the board. doneMovingCellAt puts the cell back where
 * the drag began, asks BoardManager to move it, refreshes views and detaches it.
 * cursorValidAtCurrentPoint tells whether the current point passes any of several placement
 * checks.
 */
package com.belratix.app.controllers.InputHandling;

import android.util.Log;

import com.belratix.app.AppConfig;
import com.belratix.app.model.Board;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.Cell;
import com.belratix.app.model.Item;
import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.controllers.InputHandling.CursorBase;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.Wall;
import com.belratix.dolphin.view.GroundAndWallDriveStar;
import com.belratix.dolphin.view.WallDriveStar;

/**
 * @class Cursor
 * 
 * @brief Extension of CursorBase, which will contain the attached cell and other methods
 * as needed
 * *Singleton
 * 
 * 
 */

public class Cursor extends CursorBase {

	private static Cursor instance = null;

	/**
	 * Created on the first call and reused on every later call.
	 */
	public static Cursor instance() {
		if (instance == null) {
			instance = new Cursor();
		}
		return instance;
	}

	@Override
	public boolean cursorValidAtCurrentPoint() {
		// The checks run in order and the first one that passes makes the point valid. A wall item
		// is also valid whenever the game is not placing wall items.
		boolean valid = false;
		if (attachedCell != null) {
			if (attachedCell.getItem().isWallTile() || attachedCell.getItem().isWallDecoration()) {
				// The cast expects the attached cell's view to be a GroundAndWallDriveStar, whose
				// orientation gives the wall type.
				int wallType = BoardManager.instance().wallTypeForItemRotation(((GroundAndWallDriveStar)attachedCell.associatedView()).getItemOrientation());
				if (BoardManager.instance().canPlaceOnWall(attachedCell.getPoint(), attachedCell.itemId, wallType) || !CallCenter.getGameActivity().isPlacingWallItems())
					valid = true;
			}
			if (!valid && BoardManager.instance().canOccupyCell(attachedCell.getPoint(), attachedCell.itemId, attachedCell)) {
				valid = true;
			}
			if (!valid && BoardManager.instance().canUpdateCell(Board.currentBoard().getExactCell(attachedCell.getPoint()), attachedCell.itemId)) {
				valid = true;
			}
			if (!valid && CallCenter.getGameActivity().isPlacingGroundTile() && Board.currentBoard().isOnBoard(attachedCell.getPoint(), attachedCell.getItem())) {
				valid = true;
			}
		}
		return valid;
	}

	// Move the cursor to a new location.
	// Check all edge cases to make sure the item cannot be placed off
	// of the board
	@Override
	public void moveCursorTo(CGPoint currentPoint) {
		if (AppConfig.ACTION_LOGGING) {
			Log.d(AppConfig.LOG_TAG, "Cursor.moveCursorTo(" + currentPoint + ")");
		}
		// Wall decorations move only while wall items are being placed.
		if (attachedCell != null && (!(attachedCell.getItem().isWallDecoration()) || CallCenter.getGameActivity().isPlacingWallItems())) {
			currentlyMoving = true;
			Vertex destinationPoint = DriveEngine.currentScene.worldPointFromScreenPoint(currentPoint);
			destinationPoint.snapToGrid();
			Item item = Item.loadById(attachedCell.itemId);
			boolean insideBoard = BoardManager.instance().insideAllowedBoard(item, destinationPoint);
			// Once the item has been inside the allowed board, later moves are clamped instead of
			// allowed outside.
			if (insideBoard)
				allowedOutside = false;
			int itemXDenominator = item.getXWorldPointDenominator();
			int itemZDenominator = item.getZWorldPointDenominator();
			destinationPoint.snapToGrid(itemXDenominator, itemZDenominator);
			if (!allowedOutside && !insideBoard) {
				// A negative coordinate means the touch is off the floor, so the x wall and then
				// the z wall are tried; a hit at index 3 on the x wall gives x 3, z 0. With no hit
				// the cursor stays where it was.
				if (destinationPoint.x < 0 || destinationPoint.z < 0) {
					Wall wall = Board.currentBoard().getWallx();
					int testVal = ((WallDriveStar) wall.associatedView()).wallIntersectionAt(currentPoint);
					if (testVal != -1) {
						DriveEngine.currentScene.screenCoordinatesForVertex(Vertex.make(testVal + 0.5f, 0, 0.5f));
						destinationPoint.x = testVal;
						destinationPoint.z = 0;
					}
					else {
						wall = Board.currentBoard().getWallz();
						testVal = ((WallDriveStar) wall.associatedView()).wallIntersectionAt(currentPoint);
						if (testVal != -1) {
							DriveEngine.currentScene.screenCoordinatesForVertex(Vertex.make(0.5f, 0, testVal + 0.5f));
							destinationPoint.x = 0;
							destinationPoint.z = testVal;
						}
						else {
							return;
						}	
					}
				}
				if (destinationPoint.x < 0) {
					destinationPoint.x = 0;
				}
				if (destinationPoint.z < 0) {
					destinationPoint.z = 0;
				}
				// Board sizes are 120 per cell, so a width of 1200 clamps x to 9, the last cell.
				if ((destinationPoint.x) * 120 >= Board.currentBoard().width) {
					destinationPoint.x = (Board.currentBoard().width - 120) / 120f;
				}
				if ((destinationPoint.z) * 120 >= Board.currentBoard().height) {
					destinationPoint.z = (Board.currentBoard().height - 120) / 120f;
				}
			}
			attachedCell.setPoint(destinationPoint);
			attachedCell.refreshView();
			associatedView().refresh();
			DriveEngine.currentScene.dirtyBillboardSort();
		}

	}

	@Override
	public void doneMovingCell() {
		if (attachedCell != null)
			doneMovingCellAt(attachedCell.getPoint());
	}

	// Handle end to a drag event
	@Override
	public void doneMovingCellAt(Vertex destinationPoint) {
		if (AppConfig.ACTION_LOGGING) {
			Log.d(AppConfig.LOG_TAG, "Cursor.doneMovingCellAt(" + destinationPoint + ")");
		}
		if (attachedCell != null) {
			currentlyMoving = false;
			// Moving back to the start point first means a failed move leaves the cell, and its
			// refreshed view, at its original spot.
			attachedCell.setPoint(originalCellPosition);
			if (BoardManager.instance().moveCell(attachedCell, destinationPoint, 0)) {
				if (AppBase.HAS_TABLES_AND_CHAIRS()) {
					CallCenter.getGameActivity().rotateChair(attachedCell);
				}
				// The cell at the destination may not be attachedCell, so both views are refreshed
				// in that case.
				Cell newCell = Board.currentBoard().getCell(destinationPoint);
				if (attachedCell != newCell) {
					attachedCell.refreshView();
				}
				newCell.refreshView();
			}	
			else {
				
				attachedCell.refreshView();
			}
			// Detaching ends the drag; the cursor view is then refreshed without a cell.
			this.setAttachedCell(null);
			this.refreshView();
		}
	}

}
