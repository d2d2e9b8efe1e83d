/*
 * Static helpers that convert between input modes and game actions and decide whether an
 * ActionWrapper may run. Checks and mode suggestions go to the selection handler behind
 * SelectionHelper's manager delegate, and BoardManager answers for points with no cell. Sound and
 * execution are forwarded to the same delegate. actionAtPoint and suggestedModeAtPoint combine
 * these checks with ActionQueue state and the selected item.
 */
package com.belratix.dolphin.controllers.helpers;

import android.util.Log;

import com.belratix.app.AppConfig;
import com.belratix.app.controllers.helpers.ActionQueue;
import com.belratix.app.controllers.helpers.ActionTransitions;
import com.belratix.app.model.Board;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.Cell;
import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.controllers.InputHandling.SelectionHandlerDelegate;
import com.belratix.dolphin.controllers.InputHandling.SelectionHelper;
import com.belratix.dolphin.drive.geometry.Vertex;

public class ActionTransitionsBase
{
  ///////////////////////////////////////////////////////////////////////////////////////////////
  // * mode <-> action mapping
  ///////////////////////////////////////////////////////////////////////////////////////////////

	public static int getActionForMode(int inputMode) {
  	// Modes and actions use different numbers for the same idea (Prepare is mode 5 but action 6),
  	// so values are converted here and never cast. Move, None and every mode without a case
  	// (ShowActions, SearchTreasure, ShowOrderSlots, OrderSlots, Rob) give GameActionNone.
  	int outputAction;

    switch (inputMode) {
      case GameMode.GameModeShowMarket:
        outputAction = GameMode.GameActionShowMarket;
        break;
      case GameMode.GameModeMarket:
        outputAction = GameMode.GameActionMarket;
        break;
      case GameMode.GameModeHarvest:
        outputAction = GameMode.GameActionHarvest;
        break;
      case GameMode.GameModePrepare:
        outputAction = GameMode.GameActionPrepare;
        break;
      case GameMode.GameModeStartContract:
        outputAction = GameMode.GameActionStartContract;
        break;
      case GameMode.GameModePutInWorld:
        outputAction = GameMode.GameActionPutInWorld;
        break;
      case GameMode.GameModeClear:
        outputAction = GameMode.GameActionClear;
        break;
      case GameMode.GameModeSell:
        outputAction = GameMode.GameActionSell;
        break;
      case GameMode.GameModeStorage:
        outputAction = GameMode.GameActionStorage;
        break;
      case GameMode.GameModeFertilize:
        outputAction = GameMode.GameActionFertilize;
        break;
      case GameMode.GameModeWater:
        outputAction = GameMode.GameActionWater;
        break;
      case GameMode.GameModeFeed:
        outputAction = GameMode.GameActionFeed;
        break;
      case GameMode.GameModeUseService:
        outputAction = GameMode.GameActionUseService;
        break;
      case GameMode.GameModeDoMission:
        outputAction = GameMode.GameActionDoMission;
        break;
      case GameMode.GameModeFight:
        outputAction = GameMode.GameActionFight;
        break;
      case GameMode.GameModeMove:
        outputAction = GameMode.GameActionNone;
        break;
      case GameMode.GameModeNone:
      default:
        outputAction = GameMode.GameActionNone;
    }

    return outputAction;
  }

	public static int getModeForAction(int inputAction) {
  	// This is not the exact inverse of getActionForMode: GameActionPrepare gives GameModeNone
  	// instead of GameModePrepare. Actions without a case, such as ShowActions, BuyAnimal,
  	// CollectAnimal or Rob, also give GameModeNone.
  	int outputMode;
    
    switch (inputAction) {
      case GameMode.GameActionShowMarket:
        outputMode = GameMode.GameModeShowMarket;
        break;
      case GameMode.GameActionMarket:
        outputMode = GameMode.GameModeMarket;
        break;
      case GameMode.GameActionHarvest:
        outputMode = GameMode.GameModeHarvest;
        break;
      case GameMode.GameActionPutInWorld:
        outputMode = GameMode.GameModePutInWorld;
        break;
      case GameMode.GameActionPrepare:
        outputMode = GameMode.GameModeNone;
        break;
      case GameMode.GameActionClear:
        outputMode = GameMode.GameModeClear;
        break;
      case GameMode.GameActionSell:
        outputMode = GameMode.GameModeSell;
        break;
      case GameMode.GameActionStorage:
        outputMode = GameMode.GameModeStorage;
        break;
      case GameMode.GameActionFertilize:
        outputMode = GameMode.GameModeFertilize;
        break;
      case GameMode.GameActionWater:
        outputMode = GameMode.GameModeWater;
        break;
      case GameMode.GameActionStartContract:
        outputMode = GameMode.GameModeStartContract;
        break;
      case GameMode.GameActionFeed:
        outputMode = GameMode.GameModeFeed;
        break;
      case GameMode.GameActionUseService:
        outputMode = GameMode.GameModeUseService;
        break;
      case GameMode.GameActionDoMission:
        outputMode = GameMode.GameModeDoMission;
        break;
      case GameMode.GameActionFight:
        outputMode = GameMode.GameModeFight;
        break;
      default:
        outputMode = GameMode.GameModeNone;
    }
    
    return outputMode;
  }

  ///////////////////////////////////////////////////////////////////////////////////////////////
  // * state queries
  ///////////////////////////////////////////////////////////////////////////////////////////////

  public static boolean isActionValidOnCell(int action, Cell cell)
  {
  	// Without a selection handler every action counts as invalid; otherwise the handler's answer
  	// is returned unchanged and logged when action logging is on.
  	boolean isValid = false;


		SelectionHandlerDelegate selectionHandler = SelectionHelper.instance().managerDelegate.selectionHandler();

		if(null == selectionHandler)
			return false;

		isValid = selectionHandler.isActionValidOnCell(action, cell);

		if (AppConfig.ACTION_LOGGING) Log.d(AppConfig.LOG_TAG, "ActionTransitionsBase.isActionValidOnCell("+GameMode.actionToString(action)+","+cell+") -@("+isValid+")");

    return isValid;
  }

  public static int suggestedModeAtPoint(Vertex point, int selectedMode) {
  	// A queued point gets no suggestion unless the action at the head of the queue is a prepare
  	// action; in that case the selection handler is still asked. Without a handler the result
  	// stays GameModeNone.
  	int suggestedMode = GameMode.GameModeNone;

    ActionQueue actionQueue = ActionQueue.instance();
    if ((!actionQueue.isQueued(point)) || (actionQueue.getCurrentWrapper().action == GameMode.GameActionPrepare)) {

				SelectionHandlerDelegate selectionHandler = SelectionHelper.instance().managerDelegate.selectionHandler();
				if(null != selectionHandler)
				{
					suggestedMode = selectionHandler.suggestedModeAtPoint(point, selectedMode);
				}

        if (AppConfig.ACTION_LOGGING) Log.d(AppConfig.LOG_TAG, "ActionTransitionsBase.suggestedModeAtPoint("+point+","+GameMode.modeToString(selectedMode)+") -@("+GameMode.modeToString(suggestedMode)+")");
    }
    else {
      suggestedMode = GameMode.GameModeNone;
    }

    return suggestedMode;
  }

  public static int actionAtPoint(Vertex targetPoint, int selectedMode) {
  	// Turns the mode into an action and tests it with the selected item at this point. An invalid
  	// pair comes back as GameActionNone, which enqueueWrapper ignores.
  	int action = getActionForMode(selectedMode);
    int selectedItemId = CallCenter.getGameActivity().getCurrentItemId();

    ActionWrapper wrapper = ActionWrapper.wrapperWithAction(action, targetPoint, selectedItemId);

      if (ActionTransitions.isValidAction(wrapper) == false) {
        action = GameMode.GameActionNone;
      }
    

    if (AppConfig.ACTION_LOGGING) Log.d(AppConfig.LOG_TAG, "ActionTransitionsBase.actionAtPoint("+targetPoint+","+GameMode.modeToString(selectedMode)+") -@("+GameMode.actionToString(action)+")");

    return action;
  }

  // the board cell the wrapper's action targets
  public static Cell getTargetCellForWrapper(ActionWrapper wrapper) {
  	// The lookup uses both the point and the wrapper's item id, so the result can depend on the
  	// item carried; null means no cell occupies the target.
  	Cell cell = Board.currentBoard().targetCellAtPoint(wrapper.targetPoint, wrapper.itemId);

    if (AppConfig.ACTION_LOGGING) Log.d(AppConfig.LOG_TAG, "ActionTransitionsBase.getTargetCellForWrapper("+wrapper+") -@("+cell+")");

    return cell;
  }


  public static boolean isValidAction(ActionWrapper wrapper)
  {
  	// Put-in-world and clear ask the selection handler when a cell exists and
  	// BoardManager.canAddCell when none does. Sell, and every action not named here, need an
  	// existing cell. Storage is valid only on a point with no cell where BoardManager.canUnstore
  	// agrees.
  	boolean isValid = false;

  	int itemId = wrapper.itemId;
		Vertex targetPoint = wrapper.targetPoint;
		Cell cell = getTargetCellForWrapper(wrapper);
    if ((wrapper.action == GameMode.GameActionPutInWorld) ||
        (wrapper.action == GameMode.GameActionClear)) {
      if (cell != null) {
          isValid = isActionValidOnCell(wrapper.action, cell);
      }
      else {
				// isValid is still false at this point, so the OR-assignment just takes
				// canAddCell's result.
				isValid |= BoardManager.instance().canAddCell(targetPoint, itemId);
      }
    }
    else if (wrapper.action == GameMode.GameActionSell) {
      if (cell != null) {
          isValid = isActionValidOnCell(GameMode.GameActionSell, cell);
      }
    }
    else if (wrapper.action == GameMode.GameActionStorage) {
          if (cell == null)
    {
            isValid = BoardManager.instance().canUnstore(targetPoint, itemId);
    }
      }
    else {
      if (cell != null) {
          isValid = isActionValidOnCell(wrapper.action, cell);
      }
    }

    return isValid;
  }


  ///////////////////////////////////////////////////////////////////////////////////////////////
  // * action execution
  ///////////////////////////////////////////////////////////////////////////////////////////////

	public static void playActionSound(ActionWrapper wrapper)
  {
  	// ActionQueueBase calls this when a wrapper reaches the head of the queue and performAction
  	// when the wrapper's duration has passed.
  	SelectionHelper.instance().managerDelegate.playActionSound(wrapper);
  }

	public static void performAction(ActionWrapper wrapper)
  {
  	SelectionHelper.instance().managerDelegate.performAction(wrapper);
  }
 
}
