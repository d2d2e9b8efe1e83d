/*
 * Handles taps on another player's board, where the only action offered is watering (mode and
 * action 12), limited by the visitor's water count in GameContext.foreignProfileInfo. tappedCell
 * first asks ActionTransitions.actionAtPoint and queues any non-zero action directly. Otherwise it
 * takes the suggested mode, and for 12 with water left it stores the suggestion and the cell in
 * ConfirmModel. Below level 10 it instead explains why a cell can't be watered. The confirming tap
 * then reaches confirmTappedCell, which queues the watering through SelectionHelper and always
 * clears the suggestion.
 */
package com.belratix.app.controllers.helpers;

import com.belratix.app.R;
import com.belratix.app.activity.GameActivity;
import com.belratix.app.model.Board;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.Cell;
import com.belratix.app.model.GameContext;
import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.controllers.InputHandling.ConfirmModel;
import com.belratix.dolphin.controllers.InputHandling.SelectionHandlerBase;
import com.belratix.dolphin.controllers.InputHandling.SelectionHelper;
import com.belratix.dolphin.drive.geometry.Vertex;

public class NightclubForeignSelectionHandler extends SelectionHandlerBase {
	/**
	 * Created lazily on the first call to instance(); every later call returns this same object.
	 */
	private static NightclubForeignSelectionHandler instance = null;
	
	public static NightclubForeignSelectionHandler instance() {
		if(instance == null) {
			instance = new NightclubForeignSelectionHandler();
		}
		return instance;
	}
	
	@Override
	public boolean confirmTappedCell(Cell cell, Vertex point, Vertex gridPoint) {
		GameActivity gvc = CallCenter.getGameActivity();

		// Only a pending watering suggestion does anything; any other suggestion is simply cleared
		// and the tap is not passed on.
		if (ConfirmModel.instance().suggestedMode == 12) {
			// Check if you're allowed to water this cell before letting the action through.
			if (cell.canWater()) {
				GameContext gcontext = GameContext.instance();
				// Watering is queued only when a foreign profile is loaded and its water count is
				// above 0. Otherwise the mode still switches but nothing is queued.
				if (gcontext.foreignProfileInfo != null && gcontext.foreignProfileInfo.water > 0) {
					SelectionHelper.instance().addToQueueAction(12, point, gvc.getCurrentItemId());
				}
			}
			
			if (gvc.mode != ConfirmModel.instance().suggestedMode) {
				gvc.setMode(ConfirmModel.instance().getSuggestedMode());
			}
		}

		ConfirmModel.instance().removeSuggestion();
		// Always false, whatever the suggestion was.
		return false;
	}

	@Override
	public void tappedCell(Cell cell, Vertex point, Vertex gridPoint, boolean confirmingTap) {
		int suggestedMode;
		GameActivity gvc = CallCenter.getGameActivity();
		GameContext gcontext = GameContext.instance();
		
		// A non-zero result is queued straight away in the else branch, with no confirmation step.
		int action = ActionTransitions.actionAtPoint(point, gvc.mode);
		
		// Actions that are not allowed here come back as 0;
		// then fall back to the suggested mode at the tapped point.
		if (action == 0) {
			suggestedMode = ActionTransitions.suggestedModeAtPoint(point, gvc.mode);
			
			// A watering suggestion is kept only while the visitor has water left, so a later
			// confirming tap has both the mode and the cell to act on.
			if (suggestedMode == 12) {
				if (gcontext.foreignProfileInfo != null && gcontext.foreignProfileInfo.water > 0) {
					ConfirmModel.instance().setSuggestedMode(suggestedMode);
					ConfirmModel.instance().setAttachedCell(cell);
				}
			}
			// Below level 10, tell the user why the cell can't be watered.
			else if (gcontext.userInfo.getLevel() < 10) {
				if (gcontext.foreignProfileInfo != null && gcontext.foreignProfileInfo.water > 0) {
					if (cell != null) {
						if (cell.isWaterable()) {
							// If it's watered, we'll display an error message.
							String errStr = AppBase.instance().getResources().getString(R.string.error_already_watered);
							CallCenter.getGameActivity().showInfoMessage(String.format(errStr, cell.getItem().name), 1, 2);
						} else if (cell.getItem().canWater()) {
							// If it's withered, we'll display an error message.
							String errStr = AppBase.instance().getResources().getString(R.string.error_withered_item_cannot_be_watered);
							CallCenter.getGameActivity().showInfoMessage(String.format(errStr, cell.getItem().name), 1, 2);
						}
					}
				}
			}
		} else {
			SelectionHelper.instance().addToQueueAction(action, point, gvc.getCurrentItemId());
		}
	}
	
	@Override
	public boolean isActionValidOnCell(int action, Cell cell) {
		boolean valid = false;

		switch (action) {
		case 12:
			// Action 12 is the only action recognised here; any other action returns false.
			valid = BoardManager.instance().canWaterCell(cell);
			break;
		}
		
		return valid;	
	}
	
	@Override
	public int suggestedModeAtPoint(Vertex point, int currentMode) {
		int suggestedMode = 0;
		
		Cell cell = Board.currentBoard().getCell(point);
		if (cell != null) {
			// Suggests 12 only for an occupied cell that can be watered; empty or unwaterable
			// cells return 0.
			if (cell.canWater())
				suggestedMode = 12;
		}
		return suggestedMode;
	}
}
