/*
 * Routes board actions for the current board. selectionHandler picks a handler by whether the
 * board is foreign, playActionSound picks a sound from the wrapper's action code and target cell,
 * and performAction applies the action through BoardManager. performAction records the user's
 * cash, experience, favor and karma before acting, so the amounts shown in animated labels are
 * whatever the BoardManager call changed. After any valid action it refreshes the tutorial UI when
 * the user is in the tutorial, and it always refreshes the original and resulting cell views.
 */
package com.belratix.app.controllers.helpers;

import android.util.Log;

import com.belratix.app.AppConfig;
import com.belratix.app.controllers.GameController;
import com.belratix.app.model.AppConstants;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.Cell;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.controllers.InputHandling.ConfirmModel;
import com.belratix.dolphin.controllers.InputHandling.SelectionHandlerDelegate;
import com.belratix.dolphin.controllers.InputHandling.SelectionManagerDelegate;
import com.belratix.dolphin.controllers.helpers.ActionWrapper;
import com.belratix.dolphin.controllers.helpers.GameLoopTimerSelector;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.UserInfo;

import java.util.ArrayList;
import java.util.List;

public class NightclubSelectionManager implements SelectionManagerDelegate {
	
	private static NightclubSelectionManager instance = null;
	
	/**
	 * Creates the shared manager on the first call and returns that same object on every later
	 * call.
	 */
	public static NightclubSelectionManager instance() 
	{
		if (null == instance) {
			instance = new NightclubSelectionManager();
		}
		return instance;
	}

	@Override
	public SelectionHandlerDelegate selectionHandler() 
	{
		// The choice is made on every call, so switching between a foreign board and the user's
		// own board takes effect without resetting this manager.
		if (GameContext.instance().isCurrentBoardForeign()) {
			return NightclubForeignSelectionHandler.instance();
		} 
		return NightclubSelectionHandler.instance();
	}

	@Override
	public void playActionSound(ActionWrapper wrapper) {
		
		Item item = Item.loadById(wrapper.itemId);
		if (item != null) 
		{
			switch(wrapper.action)
			{
			case 2:
			case 7:
				// Cases 2 and 7 share one branch and then test the action again to choose the crop
				// or decoration sound.
				if(wrapper.action == 2)
					AppBase.instance().playSound("plant_crop");
				else
					AppBase.instance().playSound("plant_decoration");
				break;
			case 5:
				Cell cell = ActionTransitions.getTargetCellForWrapper(wrapper);
				if (cell != null) {
					// The stove's subcategory picks the sound suffix, and out-of-range values fall
					// back to 1. For example, a subcategory of 0 or 5 plays "stove_cook1".
					int numStove = cell.getItem().subcategory;
					//the stoves are numbered from 1 to 3
					if(numStove < 1 || numStove > 3)
						numStove = 1;
					AppBase.instance().playSound("stove_cook" + numStove);
				}
				break;
			case 6:
				cell = ActionTransitions.getTargetCellForWrapper(wrapper);
				if (cell != null) {
					// s is the number of preparation stages, or 0 when the list is null. While the
					// cell state is at or below s the pre-preparation sound plays, otherwise the
					// cook sound plays. For example, 2 stages and state 3 gives "stove_cook1".
					int s = 0;
					ArrayList<StormHashMap> preStages = cell.getSecondaryItem().preparationStages;
					if(preStages != null)
						s = preStages.size();
					if(cell.getState() <= s)
						AppBase.instance().playSound("stove_prepare_pre");
					else
						AppBase.instance().playSound("stove_cook1");
				}
				break;
			case 8:
				AppBase.instance().playSound("plow_land");
				break;
			case 12:
				AppBase.instance().playSound("water_crop");
				break;
			case 11:
				AppBase.instance().playSound("fertilize_crop");
				break;
			}
		}
	}
	
	@Override
	public void performAction(ActionWrapper wrapper) 
	{
		GameContext gcontext = GameContext.instance();
		Vertex point = wrapper.getTargetPoint();
		// The cell is resolved once up front and may be null. Cases 2/7 and 8 treat a null cell as
		// a signal to add a new cell at the point.
		Cell cell = ActionTransitions.getTargetCellForWrapper(wrapper);
		
		if (AppConfig.ACTION_LOGGING) { 
			Log.d(AppConfig.LOG_TAG, "FashionSelectionManager.performAction(" + wrapper + ") - start@(" + cell + ")"); 
		}

		boolean ok = false;
		Cell newCell = null;
		
		UserInfo ui = GameContext.instance().userInfo;
		// These values are recorded before any BoardManager call so each case can report the
		// change it caused. For example, cash of 500 before and 450 after shows -50.
		long origCash = ui.cash;
		int origExp = ui.displayExperience;
		long origFavor = ui.favorAmount;
		int origKarma = ui.karmaAmount;

		if (ActionTransitions.isValidAction(wrapper)) 
		{
			Item item = Item.loadById(wrapper.itemId);
			switch (wrapper.action)
			{
			case 2:
			case 7:
				// A null cell, or an active ground-tile or wall-item placement mode, means the
				// item replaces ground or a wall, or is added as a new cell, instead of updating
				// an existing cell.
				if(cell == null || CallCenter.getGameActivity().isPlacingGroundTile() || CallCenter.getGameActivity().isPlacingWallItems())
				{	
					if (item.isGroundTile())
					{
						BoardManager.instance().replaceGround(wrapper.itemId, point);
						CallCenter.getGameActivity().marketTabView.updateItemViews();
					}
					else if(item.isWallDecoration() || item.isWallTile())
					{
						// The wall axis comes from the point: a positive x selects the X wall,
						// otherwise a positive z selects the Z wall. When both are zero, a
						// rotation of 0 means X.
						if(point.x > 0)
							BoardManager.instance().replaceWallX(wrapper.itemId, (int)point.x);
						else if (point.z > 0)
							BoardManager.instance().replaceWallZ(wrapper.itemId, (int)point.z);
						else if(wrapper.itemRotation == 0)
							BoardManager.instance().replaceWallX(wrapper.itemId, (int)point.x);
						else
							BoardManager.instance().replaceWallZ(wrapper.itemId, (int)point.z);
						
						CallCenter.getGameActivity().marketTabView.updateItemViews();
					}
					else
					{
						Cell addedCell = BoardManager.instance().addCell(point, wrapper.itemId);
						if (null != addedCell) {
							// The target is looked up again from the wrapper, so the refresh at
							// the end uses whatever getTargetCellForWrapper now returns for the
							// point.
							newCell = ActionTransitions.getTargetCellForWrapper(wrapper);
						}
					}
				}
				else
				if (BoardManager.instance().updateCell(cell, wrapper.itemId)) {
					newCell = cell;
				}
				{
					// This block runs after either branch, even when nothing was placed. It shows
					// value and icon pairs for the cash, favor and experience changes. For action
					// 2 it also adds mastery points once the user reaches the minimum mastery
					// level and the item has mastery.
					List<Long> array = new ArrayList<Long>();

					array.add(ui.cash - origCash);
					array.add(2130837556L);
					
					array.add(ui.favorAmount - origFavor);
					array.add(2130837725L);
					
					array.add((long)(ui.displayExperience - origExp));
					array.add(2130837714L);
					
					if (wrapper.action == 2) {
						if (ui.getLevel() >= gcontext.appConstants.minimumLevelForItemMastery && item.hasItemMastery()) {
							array.add((long)gcontext.appConstants.masteryPointsForPlantingItem);
							array.add(2130837859L);
						}
					}
					
					CallCenter.getGameActivity().showAnimatedLabel(array, point);
				}
				// The market tabs are redrawn only when they are visible.
				if (CallCenter.getGameActivity().marketTabVisible()) {
					CallCenter.getGameActivity().showAllMarketTabs();
				}			
				break;
				
			case 3:
				boolean isHarvestOk = false;
				int itemId = 0;
				// Factory cells report their secondary item for the animation, and all other cells
				// report their own item id. Cells with itemId 2 are harvested as ground tiles.
				if (cell.getItem().isFactory()) {
					itemId = cell.secondaryItemId;
					isHarvestOk = BoardManager.instance().harvestContractCell(cell);
				} else if(2 == cell.itemId) {
					itemId = cell.itemId;
					isHarvestOk = BoardManager.instance().harvestGroundTile(cell);
				} else {
					itemId = cell.itemId;
					isHarvestOk = BoardManager.instance().harvestCell(cell);
				}

				if (isHarvestOk)
				{
					GameController.instance().setSelectedCell(null);
					// The selection is cleared, and the label data is built from the cash and
					// experience changes since they were recorded.
					List<Long> resultData = BoardManager.setupHarvestAnimationData(itemId, ui.cash - origCash, 
							ui.displayExperience - origExp, ui.getLevel(), gcontext.appConstants.masteryPointsForHarvestingItem);
					CallCenter.getGameActivity().showAnimatedLabel(resultData, point);
					
					newCell = ActionTransitions.getTargetCellForWrapper(wrapper);
					// Factory harvests queue the serve sound on the game loop timer. Other
					// harvests play the cash sound immediately.
					if (cell.getItem().isFactory()) {
						// play the harvesting sound later
						GameLoopTimerSelector timerSelector = new GameLoopTimerSelector("stove_serve_sound", new Runnable() {
							@Override
							public void run() {
		                        AppBase.instance().playSound("stove_serve");								
							}
				        }, 0.50d, 0.0d, true);

						GameController.instance().addGameLoopTimerSelector(timerSelector);
					} else {
						AppBase.instance().playSound("cash");
					}
					
				}
				break;
				
			case 5:
				if (cell != null) {
					item = Item.loadById(wrapper.itemId);
					if (BoardManager.instance().startContractCell(cell, item.id)) 
					{
						ok = true;
						newCell = cell;

						// When the cell has pre-preparation stages it stays selected and
						// ConfirmModel is attached to it with suggested mode 5. Otherwise the
						// selection is cleared.
						if( 0 < cell.numberOfPrePrepStages() ){
							GameController.instance().setSelectedCell(cell);
	
							ConfirmModel.instance().setAttachedCell(cell);
							ConfirmModel.instance().setSuggestedMode(5);
						}
						else{
							GameController.instance().setSelectedCell(null);
						}
						
						List<Long> array = new ArrayList<Long>();
						
						// The cash shown is the negative of the item's cost, not the change in the
						// recorded cash.
						array.add((long)-item.cost);
						array.add(2130837556L);
						if (ui.getLevel() >= gcontext.appConstants.minimumLevelForItemMastery && item.hasItemMastery()) {
							array.add((long)gcontext.appConstants.masteryPointsForPlantingItem);
							array.add(2130837859L);
						}
						
						CallCenter.getGameActivity().showAnimatedLabel(array, point);
					}
				}
				break;
								
			case 6:
				// Cells whose secondary item id is 0 are skipped.
				if (cell != null && cell.getSecondaryItem().id != 0) 
				{
					List<StormHashMap> prepStages = cell.getSecondaryItem().preparationStages;
					
					// The level is read before preparing, so the mastery check uses the level the
					// user had before any experience from this step.
					int origLevel = ui.getLevel();
					
					if (BoardManager.instance().prepareContractCell(cell)) 
					{
						// When the state equals the stage count and completion is exactly 1.0,
						// mode 3 is suggested. For example, 3 stages at state 3 and fully complete
						// gives mode 3. When the state equals the pre-preparation stage count, the
						// suggestion is dropped and the activity goes to mode 0.
						if ((cell.getState() == prepStages.size()) && (1.0f == cell.percentCompleted())) {
							// Move to HARVEST state
							ConfirmModel.instance().setSuggestedMode(3);
						} else if(cell.numberOfPrePrepStages() == cell.getState()){
							//move to selection state
							ConfirmModel.instance().removeSuggestion();
							CallCenter.getGameActivity().setMode(0);
						}

						int expStarAdded = ui.displayExperience - origExp;
						AppConstants ac = gcontext.appConstants;
						
						List<Long> array = new ArrayList<Long>();
						// Below the mastery level only the experience gain is listed. At or above
						// it, mastery points come first and experience second.
						if (origLevel < ac.minimumLevelForItemMastery) {
							array.add((long)expStarAdded);
							array.add(2130837714L);
						} else {
							array.add((long)ac.masteryPointsForPlantingItem);
							array.add(2130837859L);
							array.add((long)expStarAdded);
							array.add(2130837714L);
						}

						CallCenter.getGameActivity().showAnimatedLabel(array, point);

						ok = true;
					}
					
				}
				break;
								
			case 8:
				if (cell != null) {
					// With a cell, the cell is cleared. Without one, a cleared-item cell is added
					// at the point. In both cases ok holds the result.
					ok = BoardManager.instance().clearContractCell(cell);
				} else {
					if (BoardManager.instance().addCell(point, Item.ITEM_ID_CLEARED) != null) {
						ok = true;
					}
					else{
						ok = false;
					}
				}
				
				if (ok) {
					GameController.instance().setSelectedCell(null);
					newCell = ActionTransitions.getTargetCellForWrapper(wrapper);
					CallCenter.getGameActivity().showAnimatedLabel(ui.cash - origCash, 0L, ui.displayExperience - origExp, 0L, point);
					
					// The cleaning sound is deferred through the game loop timer, the same way as
					// the factory serve sound.
					GameLoopTimerSelector timerSelector = new GameLoopTimerSelector("stove_clean_sound", new Runnable() {
						@Override
						public void run() {
	                        AppBase.instance().playSound("stove_clean");								
						}
			        }, 0.5d, 0.0d, true);
					GameController.instance().addGameLoopTimerSelector(timerSelector);			
				}
				break;
                
			case 10:
			{
				// This places a stored item at the point. The decoration sound plays only when a
				// cell comes back.
				Cell unstoreCell = BoardManager.instance().unstore(point, wrapper.itemId);
				if(unstoreCell != null)
				{
					newCell = ActionTransitions.getTargetCellForWrapper(wrapper);
					AppBase.instance().playSound("plant_decoration");
				}
			}
				break;
			    
			case 11:
				if (cell != null) {
					// The cost is read before fertilizeCell runs, so the label shows the cost that
					// was charged.
					int fertilizerCost = cell.getFertilizeCost();
					ok = BoardManager.instance().fertilizeCell(cell);
					
					if (ok) {
						CallCenter.getGameActivity().showAnimatedLabel(0L, -fertilizerCost, 0L, 0L, point);
					}					
				}
				break;
				
			case 12:
				if (cell != null) {
					
					// Cells with itemId 2 are watered as ground tiles, matching the harvest
					// routing.
					if (2 == cell.itemId) {
						ok = BoardManager.instance().waterGroundTile(cell);
					} else {
						ok = BoardManager.instance().waterCell(cell);
					}
					
					if (ok) {
						// Cash and experience show the configured watering bonuses rather than
						// measured changes, while karma shows the measured change.
						CallCenter.getGameActivity().showAnimatedLabel(
								gcontext.appConstants.waterActionCashBonus, 0L, gcontext.appConstants.waterActionExpBonus, 
								  ui.karmaAmount - origKarma, 0L, point);
						CallCenter.getGameActivity().updateWateringLabel();
						CallCenter.getGameActivity().updateKarmaBar();
						GameController.instance().setSelectedCell(null);
						GameController.instance().addInstantDanceAvatar(point.x, point.z);
					}					
				}
				break;	
			}
	
			//Check if we need to refresh tutorial mode.
			if (TutorialParser.instance().isUserInTutorial()){
				//Refresh Tutorial UI
				TutorialParser.instance().updateTutorialUI();
			}
		}
		
		// Update cells
		if (null != newCell) {
			// Both views are refreshed even when the action was invalid or failed, and even when
			// they are the same cell.
			newCell.refreshView();
		}
		if (null != cell) {
			cell.refreshView();
		}
		
		// Only cases 5, 6, 8, 11 and 12 set ok, so other actions log false here.
		if (AppConfig.ACTION_LOGGING) { Log.d(AppConfig.LOG_TAG, "FashionSelectionManager.performAction(" + wrapper + ") - end@(" + ok + "," + cell + "," + newCell + ")"); }
	}
}
