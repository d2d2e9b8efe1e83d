/*
 * Turns taps on the player's own board into actions through a two-step selection, sharing state in
 * the ConfirmModel, Cursor and SelectionHelper singletons. tappedCell resolves the action with
 * ActionTransitions.actionAtPoint. Placement actions (8, 7, 10) attach a phantom cell to the
 * Cursor and record the mode to confirm in ConfirmModel. With no action, it works out a suggested
 * mode and attaches the real cell or a phantom. Any other action is queued at once.
 * confirmTappedCell reads the stored suggestion back and queues the action, opens the market or
 * action menus, or switches mode. isActionValidOnCell and suggestedModeAtPoint hold the per-action
 * rules and the order in which suggestions are tried.
 */
package com.belratix.app.controllers.helpers;

import android.util.Log;

import com.belratix.app.AppConfig;
import com.belratix.app.activity.GameActivity;
import com.belratix.app.controllers.GameController;
import com.belratix.app.controllers.InputHandling.Cursor;
import com.belratix.app.controllers.InputHandling.GameInputHandler;
import com.belratix.app.model.Board;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.Cell;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.controllers.InputHandling.ConfirmModel;
import com.belratix.dolphin.controllers.InputHandling.SelectionHandlerBase;
import com.belratix.dolphin.controllers.InputHandling.SelectionHelper;
import com.belratix.dolphin.controllers.helpers.ActionWrapper;
import com.belratix.dolphin.controllers.helpers.GameMode;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.UserItem;
import com.belratix.dolphin.view.GroundAndWallDriveStar;

public class NightclubSelectionHandler extends SelectionHandlerBase {
	private static NightclubSelectionHandler instance = null;

	public static NightclubSelectionHandler instance() {
		if(instance == null) {
			instance = new NightclubSelectionHandler();
		}
		return instance;
	}

	@Override
	public boolean confirmTappedCell(Cell cell,Vertex point, Vertex gridPoint) {
		GameActivity gvc = CallCenter.getGameActivity();
		// The suggestion was stored by an earlier tappedCell; confirmPoint is only used in the log
		// line.
		int suggestedMode = ConfirmModel.instance().getSuggestedMode();

		Vertex confirmPoint = null;

		if(ConfirmModel.instance().getAttachedCell() != null)
			confirmPoint = ConfirmModel.instance().getAttachedCell().getPoint();
		if (AppConfig.ACTION_LOGGING) {
			Log.d(AppConfig.LOG_TAG, "FashionSelectionHandler.confirmTappedCell("+cell+","+point+","+gridPoint+") -@("+GameMode.modeToString(suggestedMode)+","+confirmPoint+")");                                
		}
		// Placement confirmations queue the mapped action for the current item. While the market
		// tab is visible the game returns to mode 10; otherwise it stays in the placing mode for
		// more placements.
		if (suggestedMode == 7 || suggestedMode == 6) {
			SelectionHelper.instance().addToQueueAction(ActionTransitions.getActionForMode(suggestedMode),point,gvc.getCurrentItemId());
			if (gvc.marketTabVisible()) {
				gvc.setMode(10);
			} else {
				if (gvc.mode != suggestedMode) {
					gvc.setMode(suggestedMode);
				}
			}

			ConfirmModel.instance().removeSuggestion();
			Cursor.instance().setAttachedCell(null);
		} else if (suggestedMode == 9) {
			SelectionHelper.instance().addToQueueAction(ActionTransitions.getActionForMode(suggestedMode),point,gvc.getCurrentItemId());
			ConfirmModel.instance().removeSuggestion();
			Cursor.instance().setAttachedCell(null);
			// If the user is done placing the item of this type from the inventory,
			// leave the placing mode.
			if( ((UserItem)GameContext.instance().storedItems().get(String.valueOf(gvc.getCurrentItemId()))).count ==0)
			{
				gvc.setMode(10);
				gvc.showInfoMessage("You have no more in your inventory.", 0, 2);
			}
		} else {
			if (suggestedMode == 1) {
				// Remember the cell you tapped and show the market.
				SelectionHelper.instance().cachedCellForMarket = cell;
				SelectionHelper.instance().setCachedPointForMarket(point);
				gvc.showMarketFromPlowed();
				ConfirmModel.instance().removeSuggestion();

				return false;
			} else if (suggestedMode == 8) {
				// cell may be null here
				int itemId;
				// With no cell here, -1 is queued as the item id.
				if (cell == null)
					itemId = -1;
				else
					itemId = cell.itemId;
				SelectionHelper.instance().addToQueueAction(ActionTransitions.getActionForMode(suggestedMode),point,itemId);

				ConfirmModel.instance().removeSuggestion();
			} else if (suggestedMode == 3) {
				// Harvesting uses the item id that ActionQueue has queued at this point, not the
				// current item.
				SelectionHelper.instance().addToQueueAction(ActionTransitions.getActionForMode(suggestedMode),point,ActionQueue.instance().getQueuedItemId(point));
				if (gvc.mode != suggestedMode) {
					gvc.setMode(suggestedMode);
				}

				ConfirmModel.instance().removeSuggestion();

			} else if (suggestedMode == 5) {
				// Unlike the other branches, this one leaves the suggestion in ConfirmModel. It
				// also dereferences cell, so cell must be non-null.
				SelectionHelper.instance().addToQueueAction(ActionTransitions.getActionForMode(suggestedMode), point, cell.itemId);

			} else if (suggestedMode == 4) {

				// DJ set items open the DJ set actions; any other item, or a cell with no item,
				// opens the contract actions.
				if(cell.getItem() != null){
					if(cell.getItem().isDjSet())
						gvc.showDjSetActions();
					else
						gvc.showContractActions(cell);
				}else
					gvc.showContractActions(cell);

				ConfirmModel.instance().removeSuggestion();
			} else {
				// Any other suggestion only switches to that mode (when non-zero) and is the only
				// path that returns true.
				if (suggestedMode != 0) {
					gvc.setMode(suggestedMode);
				}
				return true;
			}
		}

		return false;
	}

	@Override
	public void tappedCell(Cell cell, Vertex point, Vertex gridPoint, boolean confirmingTap) {
		GameActivity gvc = CallCenter.getGameActivity();
		int action ; 

		// Wall items and ground tiles are resolved on the grid point; everything else uses the raw
		// touch point.
		if(gvc.isPlacingWallItems() || gvc.isPlacingGroundTile()) {
			action = ActionTransitions.actionAtPoint(gridPoint, gvc.mode);			
		} else {
			action = ActionTransitions.actionAtPoint(point, gvc.mode);
		}

		if (AppConfig.ACTION_LOGGING) {
			Log.d(AppConfig.LOG_TAG, "FashionSelectionHandler.tappedCell("+cell+","+point+","+gridPoint+","+confirmingTap+") -@("+GameMode.modeToString(gvc.mode)+","+GameMode.actionToString(action)+")");
		}

		// when sliding from left to right.. we donot want to consider it as diff item tap..
		if ((action == 8 && (cell == null || cell.equals(Cursor.instance().getAttachedCell()))) || action == 7 || action == 10) {
			ActionWrapper wrapper = ActionWrapper.wrapperWithAction(action,gridPoint,gvc.getCurrentItemId());

			// Same rotation rule as ActionTransitions.actionAtPoint: the corner (0,0) takes its
			// wall type from the screen touch, z == 0 gives rotation 0 and x == 0 gives rotation
			// 1.
			if (point.x == 0 && point.z == 0) {
				CGPoint screenPoint = GameInputHandler.instance().currentlyProcessingScreenTouchPoint;
				int wallType = GameInputHandler.wallTypeForWallIntersectionAt(screenPoint);
				wrapper.itemRotation = BoardManager.instance().getItemRotationForWallType(wallType);
			} else if (point.z == 0) {
				wrapper.itemRotation = 0;
			} else if (point.x == 0) {
				wrapper.itemRotation = 1;
			}
			
			if (ActionTransitions.isValidAction(wrapper)) {
				// Use the chair variant aligned with a nearby table.
				if(Item.loadById(gvc.getCurrentItemId()).isChair()) {
					int itemId = BoardManager.instance().alignChairWithTable(gridPoint, gvc.getCurrentItemId());
					gvc.setCurrentItemId(itemId);
				}

				// it is valid location for given item. accept the action
				Cell phantomCell = new Cell(gridPoint, gvc.getCurrentItemId());
				phantomCell.phantom = true;
				Cursor.instance().setAttachedCell(phantomCell);
				ConfirmModel.instance().setSuggestedMode(ActionTransitions.getModeForAction(action));
				ConfirmModel.instance().setAttachedCell(phantomCell);		
			} else {
				// On an invalid spot the cursor follows an empty cell with a non-phantom cell; an
				// occupied cell leaves the cursor as it was.
				if (cell == null) {
					Cursor.instance().setAttachedCell(new Cell(gridPoint, gvc.getCurrentItemId()));
				}
			}
		} else if (action == 0) {
			// at this point the action is not determined so let's set the attached cell as a phantom
			// if there is a suggested mode let's show the cursor
			int suggestedMode = 0;
			if (cell != null) {
				// Suggestions are chosen in this order: the cursor's own cell that can't be placed
				// here gets 0. The cursor's phantom gets 6, unless it is a wall decoration whose
				// current orientation doesn't fit this wall. Any other cell gets the normal
				// suggestion, and empty cells use the grid point.
				if(cell.equals(Cursor.instance().getAttachedCell()) && !Cursor.instance().cursorValidAtCurrentPoint()) {
					// The attached cell can't be positioned here; suggest nothing.
				} else if (cell.equals(Cursor.instance().getAttachedCell()) && Cursor.instance().getAttachedCell().phantom) {
					boolean canPlace = true;
					if(cell.getItem().isWallDecoration()) {
						int type;
						GroundAndWallDriveStar dstar;
						// The orientation is read from the cell's view, which this cast expects to
						// be a GroundAndWallDriveStar.
						dstar = (GroundAndWallDriveStar)cell.associatedView();
						type = dstar.getItemOrientation();
						type = BoardManager.instance().wallTypeForItemRotation(type);
						if (!BoardManager.instance().canPlaceOnWall(point, cell.itemId, type)) {
							canPlace = false;
						}
					}
					if (canPlace) {
						suggestedMode = 6;
					} else {
						suggestedMode = ActionTransitions.suggestedModeAtPoint(point, gvc.mode);
					}
				} else {
					suggestedMode = ActionTransitions.suggestedModeAtPoint(point, gvc.mode);
				}
			} else {
				suggestedMode = ActionTransitions.suggestedModeAtPoint(gridPoint, gvc.mode);
			}

			// is wall placement
			boolean placingWall = false;
			// A negative x or z is treated as a tap on a wall.
			if(point.x < 0 || point.z < 0)
				placingWall = true;

			// If nothing is suggested, a wall tap only counts in the market tab.
			if (suggestedMode != 0 || (placingWall && gvc.isMarketTabMode())) {
				if (cell != null) {
					ConfirmModel.instance().setAttachedCell(cell);
					boolean wantToKeepOldSelection = false;
					// This special case applies only on a confirming tap on a stove that is at its
					// last pre-prep or post-prep stage, or that has flag bit 0x200.
					if (cell.getItem().isStove() && (cell.lastPrePrepStage() ||
							cell.lastPostPrepStage() || (cell.getItem().flags & 0x200) != 0 ) && confirmingTap) {
						// At the last pre-prep stage the suggestion, the cursor cell and the
						// selection are all cleared.
						if(cell.lastPrePrepStage()) {
							ConfirmModel.instance().setSuggestedMode(0);
							Cursor.instance().setAttachedCell(null);
							wantToKeepOldSelection = true;
						} else {
							// The suggestion is kept when the secondary item has no stages or at
							// most one stage remains after pre-prep; otherwise 3 is forced. For
							// example, 3 stages with 2 pre-prep leave 1, so the suggestion is
							// kept; 4 stages with 2 pre-prep leave 2, so 3 is suggested.
							if(cell.getSecondaryItem().preparationStages == null || 
									(cell.getSecondaryItem().preparationStages.size() - cell.numberOfPrePrepStages()) <= 1 ) {
								// Single stage simmer
								ConfirmModel.instance().setSuggestedMode(suggestedMode);
							} else {
								ConfirmModel.instance().setSuggestedMode(3);
							}
						}
					} else {
						ConfirmModel.instance().setSuggestedMode(suggestedMode);
					}
					if(wantToKeepOldSelection) {
						GameController.instance().setSelectedCell(null);
					} else {
						GameController.instance().setSelectedCell(cell);
					}
				} else {

					// The phantom item defaults to SelectionHelper's cursor id. On a wall, it is
					// the decoration on wall x at gridPoint.x when the wall type is 1, and on wall
					// z at gridPoint.z otherwise.
					int itemId = SelectionHelper.instance().getSuggestedCursorId();
					if(placingWall) {
						CGPoint screenPoint = DriveEngine.currentScene.screenCoordinatesForVertex(point);
						if (GameInputHandler.wallTypeForWallIntersectionAt(screenPoint) == 1) {
							itemId = Board.currentBoard().getWallx().getDecorationItemId((int)gridPoint.x);			
						} else {
							itemId = Board.currentBoard().getWallz().getDecorationItemId((int)gridPoint.z);
						}

					}

					// Use the chair variant aligned with a nearby table.
					Item cursorItem = Item.loadById(itemId);
					if(cursorItem != null && cursorItem.isChair()) {
						itemId = BoardManager.instance().alignChairWithTable(gridPoint, itemId);
					}

					// empty cell tapped on the board
					Cell phantomCell = new Cell(gridPoint, itemId);
					phantomCell.phantom = true;
					Cursor.instance().setAttachedCell(phantomCell);
					ConfirmModel.instance().setSuggestedMode(suggestedMode);
					ConfirmModel.instance().setAttachedCell(phantomCell);
				}
			}
		} else {
			// user has started a valid action, reset the confirmation box
			SelectionHelper.instance().addToQueueAction(action, point, ActionQueue.instance().getQueuedItemId(point));
			Cursor.instance().setAttachedCell(null);
		}
	}

	@Override
	public boolean isActionValidOnCell(int action, Cell cell) {
		boolean valid = false;

		// In the market tab only the empty-cell actions apply.
		if (action != 0 && action != 7 && action != 10 && CallCenter.getGameActivity().isMarketTabMode()) {
			return valid;
		}

		switch(action) {
		case 7:
			// only empty cells
			valid = cell == null;
			break;
		case 10:
			// only empty cells
			valid = cell == null;
			break;
		case 8:
		{
			// Every case except 7, 10 and 0 dereferences cell, so callers must pass a non-null
			// cell for those actions.
			valid = cell.canClean();
		}
		break;

		case 5:
			valid = cell.getItem().isFactory();
			break;

		case 4:
		{
			valid = cell.canShowActions();
		}
		break;
		case 1:
		case 2:
			valid = cell.canShowMarket();
			break;
		case 6:
		{
			if (TutorialParser.instance().prepareAllowedForCell(cell)) {
				// Preparing needs a contract factory that is not ready to serve, with progress
				// exactly 0 or 1, and preprocessing either not completed or at 1. A cell at 0.5
				// progress is rejected.
				valid = cell.isFactoryWithContract() &&
						(cell.isPreprocessingCompleted()==false || cell.percentCompleted()==1.0f) &&
						cell.readyToServe() == false &&
						(cell.percentCompleted()==0.0f || cell.percentCompleted()==1.0f) &&
						(cell.getItem().flags & 0x200) == 0; // skip multi-stage items
			}
		}
		break;
		case 11:
		{
			valid = BoardManager.instance().canFertilizeCell(cell);
		}
		break;
		case 3:
		{
			if(TutorialParser.instance().harvestAllowedForCell(cell)) {
				// Factories use the contract harvest rule, and other cells use the plain harvest
				// rule. Both are gated by the tutorial, and actions not listed in the switch stay
				// false.
				if (cell.getItem().isFactory()) {
					valid = BoardManager.instance().canHarvestContractCell(cell);
				} else {
					valid = BoardManager.instance().canHarvestCell(cell);
				}
			}
		}
		break;
		case 0:
			// do nothing for no action mode :)
			valid = false;
			break;
		}
		return valid;
	}

	@Override
	public int suggestedModeAtPoint(Vertex point, int currentMode) {
		int suggestedMode = 0;
		Cell cell = Board.currentBoard().getCell(point);

		// In modes 8 and 10 every tap suggests 0, which clears the selection.
		switch (currentMode) {
		case 8:
		case 10:
			// if in store/unstore remove any selection
			suggestedMode = 0;
			break;
			
		default:
			// if the user taps on a cell which is occupied let's try to find most probable action
			if (cell != null) {
				if (currentMode == 9) {
					suggestedMode = 0;
				} else if (isActionValidOnCell(4, cell)) {
					suggestedMode = 4;
				} else if (isActionValidOnCell(8, cell) && TutorialParser.instance().patchAllowed(cell)) {
					suggestedMode = 7;
				} else if (isActionValidOnCell(3, cell) && TutorialParser.instance().harvestAllowedForCell(cell)) {
					suggestedMode = 3;
				} else if ((isActionValidOnCell(2, cell) || isActionValidOnCell(1, cell)) && TutorialParser.instance().marketAllowed()) {
					if (currentMode == 1) {
						suggestedMode = 2;
					} else {
						suggestedMode = 1;
					}
				} else if (isActionValidOnCell(6, cell) && 
						!(ActionQueue.instance().getCurrentWrapper() != null && ActionQueue.instance().getCurrentWrapper().cell == cell && cell.lastPrePrepStage())){
					suggestedMode = 5;
				} else {
					suggestedMode = 0;
				}
			} else {
				// keep the current placing mode if the item can go here
				if ((currentMode == 6 || currentMode == 9) && 
						BoardManager.instance().canOccupyCell(point, CallCenter.getGameActivity().getCurrentItemId(), null)) {
					suggestedMode = currentMode;
				} else {
					suggestedMode = 0;
				}
			}
			break;
		}

		return suggestedMode;
	}
}
