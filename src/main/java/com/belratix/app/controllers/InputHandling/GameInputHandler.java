package com.belratix.app.controllers.InputHandling;

import android.util.Log;

import com.belratix.app.AppConfig;
import com.belratix.app.activity.GameActivity;
import com.belratix.app.controllers.GameController;
import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.app.model.Board;
import com.belratix.app.model.Cell;
import com.belratix.app.model.Item;
import com.belratix.app.view.ItemModifyView;
import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.controllers.InputHandling.ConfirmModel;
import com.belratix.dolphin.controllers.InputHandling.GameInputHandlerBase;
import com.belratix.dolphin.controllers.InputHandling.InteractiveReward;
import com.belratix.dolphin.controllers.InputHandling.SelectionHelper;
import com.belratix.dolphin.controllers.helpers.GameLoopTimerSelector;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.Wall;
import com.belratix.dolphin.view.WallDriveStar;

/*
 * GameInputHandler Description :
 * 1)Class to handle the user input on the game world
 * Development Notes :
 * 1)Singleton
 */
public class GameInputHandler extends GameInputHandlerBase {

	private static GameInputHandler instance = null;

	/*
	 * Returns instance of this class.
	 */
	public static GameInputHandler instance() {
		if (instance == null) {
			instance = new GameInputHandler();
		}
		return instance;
	}

	// ///////////////////////////////////////////////////////////
	// Event handling
	// ///////////////////////////////////////////////////////////

	/*
	 * Input:- point Description :- Check's if user has clicked on a item,which is on the world.
	 */
	@Override
	protected void touchDown(CGPoint point) {
		if (AppConfig.INPUT_LOGGING) {
			Log.d(AppConfig.LOG_TAG, "GameInputHandler.touchDown(" + point + ") @ " + this);
		}

		// While placing ground tiles or wall items without an attached cell, nothing is selected directly
		GameActivity gvc = CallCenter.getGameActivity();
		// While placing ground tiles or wall items with nothing attached, rewards and items are
		// not hit-tested.
		if ((gvc.isPlacingGroundTile() || gvc.isPlacingWallItems()) && !(Cursor.instance().getAttachedCell() != null)) {
			lastTouchDownCell = null;
		}
		else {
			// Check if user has clicked on any of the reward star
			lastTouchDownReward = InteractiveReward.instance().interactiveRewardDriveStar().selectRewardAtScreenPoint(point);
			if (lastTouchDownReward != null) {
				lastTouchDownCell = null;
				return;
			}
			else {
				// Check if user has clicked on any item
				lastTouchDownCell = DriveEngine.selectAtScreenPoint(point);
				// While placing ground tiles only ground items can be selected
				if (lastTouchDownCell != null && CallCenter.getGameActivity().isPlacingGroundTile() && !lastTouchDownCell.getItem().isGroundTile()) {
					lastTouchDownCell = null;
				}

			}
		}
		
		// Conditions to check that the mouse down event has happened on wall or ground
		if (lastTouchDownCell == null && gvc.isPlacingWallItems()) {
			Cell c = Cursor.instance().getAttachedCell();
			if (c != null) {
				Vertex cp = c.getPoint();
				Wall wall = Board.currentBoard().getWallx();
				int wallTapped = ((WallDriveStar) wall.associatedView()).wallIntersectionAt(point);
				if (cp.x == wallTapped && cp.z == 0)
					lastTouchDownCell = c;
				else {
					if (wallTapped == -1 && cp.x == 0) {
						wall = Board.currentBoard().getWallz();
						wallTapped = ((WallDriveStar) wall.associatedView()).wallIntersectionAt(point);

						if (cp.z == wallTapped) {
							lastTouchDownCell = c;
						}
					}
				}
			}
			else {
				// With nothing attached, the tap is moved to the ground cell next to the tapped
				// wall. The adjusted point is what the delayed handler receives.
				point = pointForGroundNextToWallAt(point);
			}
		}
		if (gvc.isPlacingGroundTile() || gvc.isPlacingWallItems()) {
			Cell c = Cursor.instance().getAttachedCell();
			if (c != null && lastTouchDownCell != null) {
				Vertex cp = c.getPoint();
				// A touch within 1.55 of the attached cell's point is treated as a touch on the
				// attached cell itself, which makes small items easier to grab.
				if ((lastTouchDownCell.getPoint().distance(cp) < 1.55F) && lastTouchDownCell != null)
					lastTouchDownCell = c;
			}
		}
		// Touching the attached cell switches the input mode, otherwise the current selection is dropped
		if (lastTouchDownCell == Cursor.instance().getAttachedCell()) {
			// In a tutorial, touching the attached cell resets instead of entering input mode 1. A
			// null touch that matches no attached cell also resets.
			if (lastTouchDownCell != null && !TutorialParser.instance().isUserInTutorial()) {
				inputMode = 1;
			}
			else {
				reset();
			}
		}
		else {
			if (lastTouchDownCell != ConfirmModel.instance().getAttachedCell()) {
				ConfirmModel.instance().removeSuggestion();
			}
			// In modes 9 and 10, touching elsewhere commits the current drag, unless the attached
			// cell is phantom.
			if ((gvc.mode == 10 || gvc.mode == 9)
					&& ((Cursor.instance().getAttachedCell() == null || !Cursor.instance().getAttachedCell().phantom))) {
				Cursor.instance().doneMovingCell();
			}

			reset();
		}

		if (lastTouchDownCell != null) {
			if (lastTouchDownCell.isTappable()) {
				// Schedule the delayed touch down handling for the touched item
				final CGPoint p = point;
				// The timer waits 0.15 seconds before it fires. touchUp fires it early by the same
				// name, so a quick tap still runs touchDownDelayed before the release is handled.
				GameLoopTimerSelector timerSelector = GameLoopTimerSelector.timerSelector("GameInputHandler.touchDownDelayed(CGPoint)", new Runnable() {
					CGPoint tdPoint = p;

					@Override
					public void run() {
						touchDownDelayed(tdPoint);
					}
				}, 0.15, 0, true);
				GameController.instance().addGameLoopTimerSelector(timerSelector);
			}
		}
	}

	/*
	 * Input:- point Description :- Check's if user has released his click from the item, which is on the world.
	 */
	@Override
	protected void touchUp(CGPoint point) {
		if (AppConfig.INPUT_LOGGING) {
			Log.d(AppConfig.LOG_TAG, "GameInputHandler.touchUp(" + point + ") @ " + this);
		}
		GameActivity gvc = CallCenter.getGameActivity();

		// This must run first so that the delayed touch-down effects are applied before the tap is
		// interpreted.
		GameController.instance().fireGameLoopTimedSelector("GameInputHandler.touchDownDelayed(CGPoint)");
		if (lastTouchDownReward != null) {
			lastTouchDownReward.collect();
			lastTouchDownReward = null;
		}
		else {
			if (gvc.isPlacingWallItems()) {
				// Wall taps are moved to the adjacent ground cell, so tappedCell and the D-pad
				// state receive a ground point.
				point = pointForGroundNextToWallAt(point);
			}

			/*
			 * In modes 9 and 10 or with the market tab visible, the touched item gets the item modify view
			 */
			if (gvc.mode == 9 || gvc.mode == 10 || gvc.marketTabVisible()) {
				/*
				 * Show the item modify view for rotatable or storable items
				 */ 
				if (lastTouchDownCell != null) {
					Item item = lastTouchDownCell.getItem();
					if (item != null && (item.isRotatable() || item.isStorable())) {
						ItemModifyView.instance().update(lastTouchDownCell);
						ItemModifyView.instance().show();
					}

				}
				/*
				 * Touching anything other than the attached cell drops the attached cell
				 */
				if (lastTouchDownCell != Cursor.instance().getAttachedCell()) {
					// This commits or reverts the drag and detaches the cell, so later
					// getAttachedCell calls in this method return null.
					Cursor.instance().doneMovingCell();
					reset();
				}

				/*
				 * Only call tappedCell in mode 9 or with the market tab visible, when tapping nothing or the attached cell
				 */
				if (gvc.mode == 9 || gvc.marketTabVisible()) {
					if (lastTouchDownCell == null || lastTouchDownCell == Cursor.instance().getAttachedCell()) {
						SelectionHelper.instance().tappedCell(lastTouchDownCell, point);
					}
				}
			}
			else {
				SelectionHelper.instance().tappedCell(lastTouchDownCell, point);
				// Outside the modify modes, the touch is used up once it has been tapped.
				lastTouchDownCell = null;
			}
			// Show the item modify view for an attached wall decoration in market tab mode
			Cell c = Cursor.instance().getAttachedCell();
			if (c != null) {
				Item item = c.getItem();
				if (gvc.isMarketTabMode() && !gvc.isPlacingWallItems() && item.isWallDecoration()
						&& (item.isRotatable() || item.isStorable())) {
					ItemModifyView.instance().update(c);
					ItemModifyView.instance().show();
				}
			}
			// Save the click state of DPAD BUTTONS	
			saveStateForDPad(point);
		}	
	}

	/*
	 * Input :- Point Output :- Point Description :- Returns a click point, nearest wall so ground and wall item can co-exist in placing objects
	 */
	public static CGPoint pointForGroundNextToWallAt(CGPoint point) {
		Wall wall = Board.currentBoard().getWallx();
		int wallTapped = ((WallDriveStar) wall.associatedView()).wallIntersectionAt(point);
		// A result of -1 from wallIntersectionAt means the wall was missed. If both walls are
		// missed, the point is returned unchanged.
		if (wallTapped != -1) {
			point = DriveEngine.currentScene.screenCoordinatesForVertex(Vertex.make(wallTapped + 0.5f, 0, 0.5f));
		}
		else {
			wall = Board.currentBoard().getWallz();
			wallTapped = ((WallDriveStar) wall.associatedView()).wallIntersectionAt(point);
			if (wallTapped != -1) {
				point = DriveEngine.currentScene.screenCoordinatesForVertex(Vertex.make(0.5f, 0, wallTapped + 0.5f));
			}
		}
		return point;
	}

	/*
	 * Input :- Point Output :- Wall Type Description :- Returns 2 if the point hits only the z wall, otherwise 1
	 */
	public static int wallTypeForWallIntersectionAt(CGPoint point) {
		int wallType = 1;
		Wall wall = Board.currentBoard().getWallx();
		int wallTapped = ((WallDriveStar) wall.associatedView()).wallIntersectionAt(point);
		if (wallTapped != -1) {
			wallType = 1;
		}
		else {
			wall = Board.currentBoard().getWallz();
			wallTapped = ((WallDriveStar) wall.associatedView()).wallIntersectionAt(point);
			if (wallTapped != -1) {
				wallType = 2;
			}
		}
		return wallType;
	}
}
