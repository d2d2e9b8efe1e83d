/*
 * Decides which action a touch on the board starts under the current mode, and returns 0 when that
 * action is not allowed at the point. actionAtPoint maps the mode to an action with
 * getActionForMode and wraps it with the point and the current item. For wall decorations it sets
 * the wrapper's rotation from the wall the point lies on, then passes the wrapper to
 * isValidAction. isValidAction checks placement actions (8 and 7) and unstoring (10) against the
 * board, and hands every other action to isActionValidOnCell on the occupied cell.
 */
package com.belratix.app.controllers.helpers;

import android.util.Log;

import com.belratix.app.AppConfig;
import com.belratix.app.controllers.InputHandling.GameInputHandler;
import com.belratix.app.model.Board;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.Cell;
import com.belratix.app.model.Item;
import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.controllers.helpers.ActionTransitionsBase;
import com.belratix.dolphin.controllers.helpers.ActionWrapper;
import com.belratix.dolphin.controllers.helpers.GameMode;
import com.belratix.dolphin.drive.geometry.Vertex;

public class ActionTransitions extends ActionTransitionsBase
{	
	public static boolean isValidAction(ActionWrapper wrapper) {
		boolean valid = false;
		Cell cell = ActionTransitionsBase.getTargetCellForWrapper(wrapper);
		
		// item placement
		if (wrapper.action == 8 || wrapper.action == 7) {
			Item item = Item.loadById(wrapper.itemId);
			// An ordinary item on an occupied cell skips this block and falls through to the cell
			// check at the end of the method.
			if (cell == null || item.isGroundTile() || item.isWallTile() || item.isWallDecoration()) {
				Board board = Board.currentBoard();
				Vertex point = wrapper.getTargetPoint();
				
				if (item.isGroundTile()) {
					return board.isOnBoard(point, item);
				} else if (item.isWallTile() || item.isWallDecoration()) {
					// The rotation picks the wall type, and the point must be a wall point whose
					// slot accepts this item.
					int targetWallType = BoardManager.instance().wallTypeForItemRotation(wrapper.itemRotation);
					return board.isValidWallPoint(point) && BoardManager.instance().canPlaceOnWall(point, wrapper.itemId, targetWallType);
				} else {
					return BoardManager.instance().canAddCell(wrapper.getTargetPoint(), wrapper.itemId);					
				}
			}
		} else if (wrapper.action == 10) {
			// Unstoring is only allowed onto an empty cell; on an occupied cell it stays false.
			if (cell == null) {
				valid = BoardManager.instance().canUnstore(wrapper.getTargetPoint(), wrapper.itemId);
			}
			return valid;
		}
		
		if (cell != null) {
			valid = isActionValidOnCell(wrapper.action, cell);
		}
		return valid;
	}
	
	public static int actionAtPoint(Vertex touchedPoint, int mode) {
		int action = getActionForMode(mode);
		ActionWrapper wrapper = ActionWrapper.wrapperWithAction(action, touchedPoint, CallCenter.getGameActivity().getCurrentItemId());
		
		// Only wall decorations get a rotation here: z == 0 gives rotation 0 and x == 0 gives
		// rotation 1.
		Item item = Item.loadById(CallCenter.getGameActivity().getCurrentItemId());
		// If it's one of the decoration item then add some customization.
		if(null != item && item.isWallDecoration())
		{
			// Touched at the corner where the two walls meet: take the wall type from the screen touch.
			if(0 == touchedPoint.x && 0 == touchedPoint.z)
			{
				int wallType = GameInputHandler.wallTypeForWallIntersectionAt(GameInputHandler.instance().currentlyProcessingScreenTouchPoint);
				wrapper.itemRotation = BoardManager.instance().getItemRotationForWallType(wallType);			
			}
			else if(0 == touchedPoint.z)
				wrapper.itemRotation = 0;
			else if(0 == touchedPoint.x)
				wrapper.itemRotation = 1;
		}
		
		// If the user touched in a place where an action is not valid
		// return no action.
		if (!isValidAction(wrapper)) {
			action = 0;
		}
		
		// Logs the point, the mode and the final action, so a rejected touch shows up as action 0.
		if (AppConfig.ACTION_LOGGING) {
			Log.d(AppConfig.LOG_TAG, "ActionTransitions.actionAtPoint(" + touchedPoint + "," + GameMode.modeToString(mode) + ") -@(" + GameMode.actionToString(action) + ")");
		}		
		return action;
	}
	
}
