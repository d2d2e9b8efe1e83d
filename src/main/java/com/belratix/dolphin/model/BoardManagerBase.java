/*
 * Checks and applies the player's actions on board cells: placing, upgrading, moving, storing,
 * unstoring, selling, harvesting, fertilizing, building and running contracts. Most actions pair a
 * canX check with an X method that calls it first, then record a ChangeEvent stamped with
 * GameContext.now(), change the shared UserInfo balances and update the Cell. Cash and experience
 * rewards are queued on the InteractiveReward singleton; this object registers as its delegate and
 * adds the values to UserInfo in rewardCollected. Positions arrive as Vertex values and become
 * cell x and z by multiplying by 120, and stored items sit in a map keyed by the unrotated item id
 * as a string.
 */
package com.belratix.dolphin.model;

import android.graphics.RectF;
import android.util.Log;

import com.belratix.app.AppConfig;
import com.belratix.app.R;
import com.belratix.app.activity.GameActivity;
import com.belratix.app.controllers.GameController;
import com.belratix.app.controllers.InputHandling.Cursor;
import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.app.model.AppConstants;
import com.belratix.app.model.Board;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.Cell;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.app.view.ItemMasteryDialogView;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.ViewUtil;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.activity.GameActivityBase;
import com.belratix.dolphin.controllers.InputHandling.ConfirmModel;
import com.belratix.dolphin.controllers.InputHandling.InteractiveReward;
import com.belratix.dolphin.controllers.InputHandling.InteractiveReward.RewardType;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.UserInfo.GainMasteryResult;
import com.belratix.dolphin.model.UserInfo.GainQuestMasteryResult;
import com.belratix.dolphin.utilities.DialogManager;
import com.belratix.dolphin.view.QuestMasteryDialogView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class BoardManagerBase implements InteractiveReward.Delegate {

	/**
	 * Result codes returned by fertilizeAll and gather; the gatherAll methods also return 0, the
	 * Failed value, when the selector method cannot be looked up.
	 */
	public static final int BoardManagerResultFailed = 0;
	public static final int BoardManagerResultSuccess = 1;
	public static final int BoardManagerResultInsufficientFavor = 2;
	public static final int BoardManagerResultNoTarget = 3;

	/**
	 * Caps how many floating harvest labels a gather shows; gather divides the number of matching
	 * cells by this to pick every Nth cell.
	 */
	protected static final int MAX_ANIMATED_LABELS_TO_SHOW = 10;

	protected BoardManagerBase() {
		// Registering here means the most recently constructed manager receives every collected
		// reward; a second instance would replace the first as delegate.
		InteractiveReward.instance().delegate = this;
	}

	/**
	 * The cell is detached from the cursor, the confirm model and the selection before it leaves
	 * the board, so none of them keeps pointing at a removed cell. The removed flag is set last,
	 * after the board no longer lists the cell.
	 */
	protected void removeCellFromBoard(Cell cell) {
		if (Cursor.instance().getAttachedCell() == cell)
			Cursor.instance().setAttachedCell(null);
		if (ConfirmModel.instance().attachedCell == cell)
			ConfirmModel.instance().setAttachedCell(null);
		if (GameController.instance().selectedCell == cell)
			GameController.instance().setSelectedCell(null);

		GameContext.instance().board.removeCell(cell);
		cell.setRemoved(true);
	}

	/**
	 * Returns the board width, clipped while the user is in the tutorial on their own board: level
	 * 1 caps it at 240 and level 2 at 360. Example: a 600-wide board at level 1 gives 240; at
	 * level 3 no cap applies and 600 is returned. With no current board the result is 0, which
	 * insideAllowedBoard treats as nothing allowed.
	 */
	public int allowedWidth() {
		int allowed = 0;
		int extraLimit = 0;

		GameContext gameContext = GameContext.instance();
		if (TutorialParser.instance().isUserInTutorial()
				&& !gameContext.isCurrentBoardForeign()) {
			int level = 0;
			// A missing userInfo leaves the level at 0, so no tutorial cap is applied.
			if (gameContext.userInfo != null)
				level = gameContext.userInfo.getLevel();

			if(level == 1) extraLimit = 60*4;
			else if(level == 2)	extraLimit = 60*6;
		}

		Board board = Board.currentBoard();
		if(board !=null)
			allowed = board.width;

		// The cap only shrinks the width; a board narrower than the cap keeps its own width.
		if(extraLimit > 0 && allowed > extraLimit)
			allowed = extraLimit;

		return allowed;
	}
	/**
	 * Same rule as allowedWidth applied to the board height, with the same level 1 and level 2
	 * caps of 240 and 360.
	 */
	public int allowedHeight() {
		int allowed = 0;
		int extraLimit = 0;

		GameContext gameContext = GameContext.instance();
		if (TutorialParser.instance().isUserInTutorial()
				&& !gameContext.isCurrentBoardForeign()) {
			if (gameContext.userInfo.getLevel() == 1)
				extraLimit = 60*4;
			else if (gameContext.userInfo.getLevel() == 2)
				extraLimit = 60*6;
		}
		Board board = Board.currentBoard();
		if (board != null)
			allowed = board.height;

		if (extraLimit > 0 && allowed > extraLimit)
			allowed = extraLimit;
		return allowed;
	}

	/**
	 * An item fits when both its origin and its far corner lie inside the allowed area. The corner
	 * adds the item size divided by 120 to move from cell units into Vertex units; a 240-wide item
	 * at x 1.0 has its corner at x 3.0.
	 */
	public boolean insideAllowedBoard(Item item, Vertex itemLoc) {
		Vertex upperRightLoc = Vertex.make(itemLoc);
		upperRightLoc.x += item.width / 120f;
		upperRightLoc.z += item.height / 120f;

		return insideAllowedBoard(itemLoc) && insideAllowedBoard(upperRightLoc);
	}

	/**
	 * Bounds are inclusive: with an allowed width of 240 the limit is 2.0, so x 2.0 passes and x
	 * 2.01 fails. A zero allowed width or height rejects every point.
	 */
	public boolean insideAllowedBoard(Vertex point) {
		float maxXPoint = allowedWidth() / 120f;
		float maxYPoint = allowedHeight() / 120f;

		if (maxXPoint <= 0 || maxYPoint <= 0 || point.x < 0 || point.z < 0
				|| point.x > maxXPoint || point.z > maxYPoint)
			return false;
		else
			return true;
	}

	public boolean canPlaceOnWall(Vertex centerPoint, int itemId) {
		return false;
	}

  /**
   * Tests rect1 against only the middle "body" of rect2, trimming rect2 along its longer axis by
   * its shorter side at each end. Example: rect2 of width 360 and height 120 gets a side inset of
   * 120, so its body runs from left+120 to left+240 across the full height. The four-argument
   * RectF.intersects also sets rect1 to the overlap when it returns true.
   */
  protected boolean rectIntersectsRect2Body(RectF rect1, RectF rect2) {
    int topInset = 0;
    int sideInset = 0;
    // A square rect2 takes the else branch and is trimmed top and bottom by its own width, which
    // leaves a body with no height.
    if (rect2.width() > rect2.height()) {
      sideInset = (int) rect2.height();
    } else {
      topInset = (int) rect2.width();
    }

    int rect2BodyX = (int) rect2.left + sideInset;
    int rect2BodyY = (int) rect2.top + topInset;

    return rect1.intersects(rect2BodyX, rect2BodyY, rect2BodyX + rect2.width() - sideInset * 2, rect2BodyY + rect2.height() - topInset * 2);
  }
	
  /**
   * Converts the Vertex position to cell units, then tests the cell's rectangle against the new
   * item's rectangle. Two fences whose boxes overlap only count as intersecting if one of them
   * reaches into the middle body of the other, so fences can touch at their ends.
   */
  public boolean intersectsAtPoint(Cell cell, Vertex centerPoint, Item newItem) {
    boolean rectanglesIntersect = false;
    Item cellItem = cell.getItem();
    
    int itemX = (int)(centerPoint.x * 120);
    int itemY = (int)(centerPoint.z * 120);

    RectF cellRect = new RectF(cell.x, cell.z, cell.x + cellItem.width, cell.z + cellItem.height);
    RectF newItemRect = new RectF(itemX, itemY, itemX + newItem.width, itemY + newItem.height);
    
    rectanglesIntersect = RectF.intersects(cellRect, newItemRect);
    if (rectanglesIntersect) {
      if (newItem.isFence() && cellItem.isFence()) {
        // The second check runs only when the first returned false, so cellRect has not been
        // shrunk by RectF.intersects when it is passed in again.
        if (!rectIntersectsRect2Body(cellRect, newItemRect) && !rectIntersectsRect2Body(newItemRect, cellRect)) {
          rectanglesIntersect = false;
        }
      }
    }
    
    return rectanglesIntersect;
  }
	
	/**
	 * Items with a requirementItemId can only be placed by replacing an existing cell, so a null
	 * cellToReplace rejects them. Non-virtual items must lie on the board and inside the allowed
	 * width and height; virtual items skip these bounds but still must not overlap any cell.
	 */
	public boolean canOccupyCell(Vertex centerPoint, int itemId, Cell cellToReplace) {		
		Item item = Item.loadById(itemId);
		if (item == null || (cellToReplace == null && item.requirementItemId != 0))
			return false;	
		
		// Example of the bound check: with an allowed width of 240, an item 120 wide at x 1.5 ends
		// at 180 + 120 = 300 and is rejected.
		if (!item.isVirtual()
				&& (!Board.currentBoard().isOnBoard(centerPoint, item)
						|| (allowedWidth() > 0 && ((centerPoint.x * 120 + item.width) > allowedWidth())) || 
						(allowedHeight() > 0 && ((centerPoint.z * 120 + item.height) > allowedHeight())))) {
			return false;
		}
		
		List<Cell> cells = Board.currentBoard().getCells();
		for (Cell cell: cells) {
			// The cell being replaced or moved is skipped so an item does not collide with its own
			// old position.
			if (cell.equals(cellToReplace))
				continue;
			
			if(intersectsAtPoint(cell, centerPoint, item)) {				
				return false;
			}
		}
		return true;
	}
	
	/**
	 * The tutorial can veto preparation; otherwise the cell decides through isInPreparation.
	 */
	public boolean canPrepareCell(Cell cell) {
		if (!TutorialParser.instance().prepareAllowedForCell(cell))
			return false;
		
		return cell.isInPreparation();
	}
	
	/**
	 * Each call advances the cell one preparation stage, giving preparation experience for that
	 * stage. When the stage count runs out the cell either waits for construction or starts
	 * growing and pays its finish experience.
	 */
	public boolean prepareCell(Cell cell) {
		if (!canPrepareCell(cell))
			return false;
		
		GameContext context = GameContext.instance();
		
		// generate change event
		ChangeEvent.PrepareCell event = new ChangeEvent.PrepareCell();
		event.time = context.now();
		event.x = cell.x;
		event.z = cell.z;
		event.itemId = cell.itemId;
		// The event is added before the state changes, so it carries the cell's position and item
		// as they were when the player acted.
		context.addChangeEvent(event);
		
		// iterate the preparation stage
		cell.setState(cell.getState() + 1);
		
		UserInfo userInfo = context.userInfo;
		// if now it's done, start the real construction
		if (cell.currentPreparationStage() < 0) {
			// Clears the 0x200 flag that addCell sets for items with preparation stages, and
			// resets the stage counter.
			cell.flags &= ~0x200;
			cell.setState(0);
			if (cell.getItem().isConstructable()) {
				// Constructable items get the 0x100 flag, which buildConstructable clears once the
				// parts are supplied; their growth timer is not started here.
				cell.flags |= 0x100;
				GameActivity gvc = CallCenter.getGameActivity();
        gvc.showConstructableActionsIfNeeded(cell);
			} else {
				cell.setStartTime(context.now());
        List<Integer> experiences = cell.getItem().netFinishExperience();
        for (int experience : experiences) {
          InteractiveReward.instance().addReward(RewardType.Experience, experience, cell);
        }
			}
		} else {
			InteractiveReward.instance().addReward(RewardType.Experience, cell.getItem()
					.preparationExperience(), cell);
		}
		
		// Mastery is granted at every preparation step, not only the last one.
		GainMasteryResult masteryResult = userInfo.gainMastery(cell.itemId,
				context.appConstants.masteryPointsForPlantingItem);
		BoardManagerBase.showItemMasteryRankedUpDialog(masteryResult);
		
		cell.refreshView();
		
		return true;
	}
	
	/**
	 * Rejects a null cell, an update to the item already there, or a transition the cell does not
	 * allow, then applies the full placement check with the cell as the one being replaced, so
	 * cost, level and overlap rules all apply.
	 */
	public boolean canUpdateCell(Cell cell, int newItemId) {
		if (cell == null || cell.itemId == newItemId || !cell.canTransitionToItemId(newItemId))
			return false;
		
		return canAddCell(cell.getPoint(), newItemId, cell);
	}
	
	  /**
	   * Amount of cash already spent but not yet flushed; always 0 here, which makes
	   * flushCachedQuantityChangesIfNecessary compare the cost against the full cash balance.
	   */
	  public int cachedCashDelta() {
	    return 0;
	  }
	
	/**
	 * Replaces the cell's item in place, charges the new item's cash and favor costs, and grants
	 * experience, item mastery and quest mastery.
	 */
	public boolean updateCell(Cell cell, int newItemId) {
		int curTime = GameContext.instance().now();
		
		if (!canUpdateCell(cell, newItemId)) {
			return false;
		}
		Item newItem = Item.loadById(newItemId);
		if (newItem != null) {

			// The flush runs before the event is added and the cash is deducted, so any pending
			// changes are handled ahead of this purchase.
			flushCachedQuantityChangesIfNecessary(newItem.cost);

			ChangeEvent.UpdateCell event = new ChangeEvent.UpdateCell();
			event.time = curTime;
			event.x = cell.x;
			event.z = cell.z;
			// The event stores the old item id next to the new one, which is why it is built
			// before setItemId.
			event.itemId = cell.itemId;
			event.newItemId = newItemId;
			GameContext.instance().addChangeEvent(event);

			cell.setItemId(newItemId);
			// Items with maturity 0 keep a start time of 0; others start their timer now.
			if (newItem.maturity == 0) {
				cell.startTime = 0;
			} else {
			cell.startTime = curTime;
			}
			// All previous flags are dropped; 0x100 is set again only when the new item still has
			// parts missing from storage.
			cell.flags = 0;
			if (!BoardManager.instance().missingParts(newItemId).isEmpty())
				cell.flags |= 0x100;

			UserInfo userInfo = GameContext.instance().userInfo;
			userInfo.cash -= newItem.cost;
      userInfo.favorAmount -= newItem.favorCost;
      InteractiveReward.instance().addReward(RewardType.Experience, newItem.experience, cell);

			GainMasteryResult masteryResult = userInfo.gainMastery(newItemId,
					GameContext.instance().appConstants.masteryPointsForPlantingItem);
			BoardManagerBase.showItemMasteryRankedUpDialog(masteryResult);
			GainQuestMasteryResult questMasteryResult;
			// Clearing gives a quest mastery amount of 5 and every other update gives 10, both
			// keyed by the unrotated id.
			if(newItemId == Item.ITEM_ID_CLEARED) {
				questMasteryResult = userInfo.gainQuestMasteryForItemId(newItem.getUnrotatedItemId(), 5);
			}
			else {
				questMasteryResult = userInfo.gainQuestMasteryForItemId(newItem.getUnrotatedItemId(), 10);
			}
			BoardManagerBase.showQuestMasteryRankedUpDialog(questMasteryResult);

			// The running spend totals grow by the same amounts just taken from cash and favor.
			userInfo.totalSpentCash += newItem.cost;
      userInfo.totalSpentFavorPoints += newItem.favorCost;
			
			return true;
		}
		
		return false;	
	}
	
	public boolean canAddCell(Vertex point, int itemId) {
		return canAddCell(point, itemId, null);
	}
	
	/**
	 * The item must fit at the point first. Then the user must meet cash, favor, group size and
	 * level or unlock requirements, or already hold at least one copy in storage, which skips all
	 * of those requirements. The factory, contract and per-item limits below apply in both cases.
	 */
	public boolean canAddCell(Vertex point, int itemId, Cell replacingCell) {
		if (canOccupyCell(point, itemId, replacingCell)) {
			
			Item item = Item.loadById(itemId);
			UserInfo userInfo = GameContext.instance().userInfo;
			int itemsInStorage = BoardManager.instance().numberOfItemsInStorage(itemId);
			// The user's group size plus one is compared, so a user with group size 2 meets a
			// minGroupSize of 3.
			if ((userInfo.cash >= item.cost && 
			     userInfo.favorAmount >= item.favorCost && 
			     userInfo.groupSize + 1 >= item.minGroupSize && 
				 (userInfo.getLevel() >= item.minLevel || item.isUnlocked())) ||
				 itemsInStorage != 0) {
				{
				  if (AppBase.FASHION_STORY()) {
  				  // Once the factory limit is reached, only factories with a favor cost can be added
            if (item.isFactory() && hasMaxFactories() && item.favorCost == 0)
              return false;
				  } else {
            // Only special factories may exceed the factory limit
	          if (item.isFactory() && !item.isSpecialFactory() && hasMaxFactories())
	            return false;					  
				  }
				  // Contract items are never placed through this path.
				  if (item.isContract()) {
				    return false;
				  }
				  if (hasMaxItems(item)) {
				    return false;
				  }
					return true;
				}
			}	
		}
		
		return false;	
	}
	
	/**
	 * Places a new item at the point, charges its costs, and grants add-to-world experience and
	 * quest mastery. Returns the new cell, or null when canAddCell or the item lookup fails.
	 */
	public Cell addCell(Vertex point, int itemId) {
		if (!canAddCell(point, itemId, null))
			return null;
		
		Item item = Item.loadById(itemId);
		if (item == null)
			return null;
		
		flushCachedQuantityChangesIfNecessary(item.cost);

		int curTime = GameContext.instance().now();

		ChangeEvent.AddCell event = new ChangeEvent.AddCell();
		event.time = curTime;
		// Coordinates are truncated to whole cell units; a point of (2.5, 1.25) becomes (300, 150)
		// in both the event and the cell.
		event.x = (int)(point.x * 120);
		event.z = (int)(point.z * 120);
		event.itemId = itemId;
		GameContext.instance().addChangeEvent(event);
		
		Cell cell = new Cell((int)(point.x * 120), (int)(point.z * 120), itemId, curTime);
		cell.flags |= 8;
		cell.state = 0;
		
		int experience = cell.getItem().addToWorldExperience();
		
		// Items with preparation stages start with flag 0x200 and no timer, so prepareCell must
		// run through their stages; otherwise constructable items get 0x100 and wait for
		// buildConstructable.
		if (cell.getItem().preparationStages != null && !cell.getItem().preparationStages.isEmpty()) {
			cell.flags |= 0x200;
			cell.startTime = 0;
		} else if (cell.getItem().isConstructable()) {
			cell.flags |= 0x100;	
		}

		Board.currentBoard().addCell(cell);
		
		UserInfo userInfo = GameContext.instance().userInfo;
		userInfo.cash -= item.cost;
    userInfo.favorAmount -= item.favorCost;
		
    InteractiveReward.instance().addReward(RewardType.Experience, experience, cell);
   
    // Placement always gives quest mastery amount 5, and unlike updateCell no item mastery.
    GainQuestMasteryResult questMasteryResult = userInfo.gainQuestMasteryForItemId(item.getUnrotatedItemId(), 5);
    BoardManagerBase.showQuestMasteryRankedUpDialog(questMasteryResult);
    
	userInfo.totalSpentCash += item.cost;
  userInfo.totalSpentFavorPoints += item.favorCost;
	
	// After placing a constructable item, the game view is switched to mode 0 and the Home display
	// state.
	if (cell.getItem().isConstructable()) {
		GameActivity gvc = CallCenter.getGameActivity();
		gvc.setMode(0);
    	gvc.setDisplayState(GameActivityBase.GameDisplayState.Home);
	}
	
    return cell;
	}
	
	/**
	 * A limit of 0 or less means no factory limit. Special factories are not counted, and the loop
	 * stops as soon as the count reaches the limit. Example: with a limit of 3, the third ordinary
	 * factory found returns true.
	 */
	public boolean hasMaxFactories(){
		GameContext gameContext = GameContext.instance();
		int factoryLimit = gameContext.userInfo.maxFactories();
		
		if (factoryLimit > 0) {
			int factoryCount = 0;
			Iterator<Cell> iter = gameContext.board.cells.iterator();
			while (iter.hasNext()) {
			  Cell cell = iter.next();
			  Item item = cell.getItem();
			  if (item != null && item.isFactory() && !item.isSpecialFactory() && (++factoryCount >= factoryLimit)) {
			    return true;
			  }
			}
		}
		
		return false;
	}
	
	/**
	 * Counts copies of the item on the board by unrotated id, so every rotation counts as the same
	 * item. If the board alone is below the limit, stored copies are added. Example: maxAllowed 2,
	 * one on the board and one stored gives 2 and returns true.
	 */
	public boolean hasMaxItems(ItemBase item) {
		if (item.maxAllowed > 0) {
			int count = 0;
			int unrotatedItemId = item.getUnrotatedItemId();
			GameContext gameContext = GameContext.instance();
			Iterator<Cell> iter = gameContext.board.cells.iterator();
			while (iter.hasNext()) {
				Cell cell = iter.next();
				if (cell.getItem().getUnrotatedItemId() == unrotatedItemId) {
					count++;
				}
			}
			
			if (count >= item.maxAllowed)
				return true;
			
			// let's check the store
			UserItem ui = (UserItem)gameContext.storedItems().get(String.valueOf(unrotatedItemId));
			if (ui != null)
				count += ui.count;
			
			if (count >= item.maxAllowed)
				return true;
		}
		
		return false;
	}
	
	/**
	 * Storage is keyed by the unrotated id, so any rotation of an item reports the same stored
	 * count. Unknown items or items with no entry give 0.
	 */
	public int numberOfItemsInStorage(int itemId) {
		Item item = Item.loadById(itemId);
		if (item != null) {
			UserItem ui = (UserItem)GameContext.instance().storedItems().get(new Integer(item.getUnrotatedItemId()).toString());
			if (ui != null)
				return ui.count;
		}
		
		return 0;
	}


	/**
	 * A move must change the position or switch to another item id, and the cell must allow
	 * moving. Switching items, for example to another rotation, is only allowed within the same
	 * nonzero group and subgroup. The final fit check excludes the cell itself.
	 */
	public boolean canMoveCell(Cell cellToMove, Vertex newPoint, int newItemId) {
	  if (cellToMove != null && (!cellToMove.getPoint().equals(newPoint) ||
		(newItemId != 0 && cellToMove.itemId != newItemId)) &&
		cellToMove.canMove()) {
			
			if (newItemId > 0) {
				Item item = Item.loadById(cellToMove.itemId);
				if (item.group == 0 || item.subgroup == 0)
					return false;
				
				Item newItem = Item.loadById(newItemId);
				if (newItem == null || item.group != newItem.group || item.subgroup != newItem.subgroup)
					return false;
			} 

		// A newItemId of 0 or less keeps the cell's current item for the fit check.
		return canOccupyCell(newPoint, (newItemId <=0) ? cellToMove.itemId : newItemId, cellToMove);	
	}
		
		return false;
	}
	
	/**
	 * Records the move with both the old and the new position and item before changing the cell,
	 * then updates x and z in cell units. No cost is charged.
	 */
	public boolean moveCell(Cell cellToMove, Vertex newPoint, int newItemId) {		
		if (!canMoveCell(cellToMove, newPoint, newItemId))
			return false;
		
		ChangeEvent.MoveCell event = new ChangeEvent.MoveCell();
		event.time = GameContext.instance().now();
		event.x = cellToMove.x;
		event.z = cellToMove.z;
		event.itemId = cellToMove.itemId;
		event.newX = (int)(newPoint.x * 120);
		event.newZ = (int)(newPoint.z * 120);		
		event.newItemId = newItemId;
		GameContext.instance().addChangeEvent(event);
		
		cellToMove.x = (int)(newPoint.x * 120);
		cellToMove.z = (int)(newPoint.z * 120);
		// A newItemId of 0 means the item stays the same; only the position changes.
		if (newItemId > 0)
			cellToMove.setItemId(newItemId);
		
		return true;
	}
	
	/**
	 * Needs room at the point and at least one stored copy under the item's unrotated id.
	 */
	public boolean canUnstore(Vertex point, int itemId) {
		if (canOccupyCell(point, itemId, null)) {
			Item item = Item.loadById(itemId);
			if (item != null)
				return hasStoredItemId(itemId);
		}
		
		return false;
	}
	
	public boolean hasStoredItemId(int itemId){
		int unRotatedItemId = Item.loadById(itemId).getUnrotatedItemId();
		UserItem ui = (UserItem)GameContext.instance().storedItems().get(String.valueOf(unRotatedItemId));
		if (ui != null && ui.count > 0) {
			return true;
		}
		
		return false;
	}
	
	public boolean canHarvestCell(Cell cell){
		if (cell != null && cell.canHarvest()) {
			if (!TutorialParser.instance().harvestAllowedForCell(cell)) {
				return false;
			} else {
				return true;
			}
		}
		return false;
		
	}
	
	/**
	 * Harvests with a change event and then tells the tutorial about the harvest; the tutorial is
	 * not told when the harvest fails.
	 */
	public boolean harvestCell(Cell cell){
		if (harvestCell(cell, true)) {
			TutorialParser.instance().harvestCell(cell);
		} else {
			return false;
		}
		
		return true;	
	}
	
	/**
	 * Proceeds when the cell is watered even if it is not ready to harvest; in that case only the
	 * watering bonus is paid. A ready cell also pays its income and harvest experience, grants
	 * mastery and resets its flags and timer. Gather passes false so it can send one combined
	 * event instead of one per cell.
	 */
	public boolean harvestCell(Cell cell, boolean sendChangeEvent){	
		if (!cell.isWatered() && !canHarvestCell(cell))
			return false;
		
		GameContext context = GameContext.instance();
		
		int curTime = context.now();
		
		if (sendChangeEvent) {
			ChangeEvent.HarvestCell event = new ChangeEvent.HarvestCell();
			event.time = curTime;
			event.x = cell.x;
			event.z = cell.z;
			event.itemId = cell.itemId;
			context.addChangeEvent(event);
		}

		// additional water harvest bonus
		long waterBonus = 0;
		int expBonus = 0;
		Item item = Item.loadById(cell.itemId);
		     
		// The watering bonus depends on bit 1 of the flags, and clearing the bit ensures it is
		// paid only once. Karma goes straight to UserInfo, while cash and experience are queued as
		// rewards below.
		if ((cell.flags & 1) != 0) {
		  context.userInfo.karmaAmount += context.appConstants.waterHarvestKarmaBonus;
		  waterBonus = context.appConstants.waterHarvestCashBonus;
		  expBonus = context.appConstants.waterHarvestExperienceBonus;
		  cell.flags &= ~1;
		}		
		
		UserInfo userInfo = context.userInfo;
		// canHarvestCell is checked again here because the outer check may have passed only on
		// isWatered.
		if (canHarvestCell(cell)) {

			waterBonus += cell.income();
			expBonus += cell.harvestExperience();
			
			GainMasteryResult masteryResult = userInfo.gainMastery(cell.itemId,
					context.appConstants.masteryPointsForHarvestingItem);
			BoardManagerBase.showItemMasteryRankedUpDialog(masteryResult);
			
			// Quest mastery is skipped during gather, which calls with sendChangeEvent false.
			if (sendChangeEvent) {
        GainQuestMasteryResult questMasteryResult = userInfo.gainQuestMasteryForItemId(cell.itemId, 1);
        BoardManagerBase.showQuestMasteryRankedUpDialog(questMasteryResult);
      }
		
			// The cell becomes the harvested item if the item defines one. Only flag 0x400
			// survives the reset, and the timer restarts now for items that mature.
			if (item.harvestedItemId > 0)
				cell.setItemId(item.harvestedItemId);
			int keepFlags = (cell.flags & 0x400);
			cell.flags = 0;
			cell.flags |= keepFlags;
			cell.setStartTime(item.maturity > 0 ? curTime : 0);
		}
		
		// Both rewards are queued even when they are 0, for example on a watered cell that is not
		// ready and has no bonus configured.
		InteractiveReward.instance().addReward(InteractiveReward.RewardType.Cash, (int)waterBonus, cell);
    InteractiveReward.instance().addReward(InteractiveReward.RewardType.Experience, (int)expBonus, cell);
    
    return true;	
	}
	
	/**
	 * Takes one copy out of storage and places it as a new cell. The storage entry is removed when
	 * its count reaches zero, so storage never holds an entry with count 0.
	 */
	public Cell unstore(Vertex point, int itemId) {
		int unRotatedItemId = Item.loadById(itemId).getUnrotatedItemId();
		if (!canUnstore(point, itemId))
			return null;			
		
		GameContext context = GameContext.instance();
		
		UserItem ui = (UserItem)context.storedItems().get(String.valueOf(unRotatedItemId));
		if (ui != null && ui.count > 0) {
			if (ui.count == 1)
				context.storedItems().remove(String.valueOf(unRotatedItemId));
			else
				ui.count--;
		}
		else
			return null;

		int curTime = context.now();

		ChangeEvent.UnstoreCell event = new ChangeEvent.UnstoreCell();
		event.time = curTime;
		event.x = (int)(point.x * 120);
		event.z = (int)(point.z * 120);
		event.itemId = itemId;
		GameContext.instance().addChangeEvent(event);
		
		Item item = Item.loadById(itemId);
		// Items that mature start their timer now; others start at 0. Unlike addCell, no cost is
		// charged and no flags are set.
		Cell cell = new Cell((int)(point.x * 120), (int)(point.z * 120), itemId, (item.maturity > 0 ? curTime : 0));
		context.board.addCell(cell);
		return cell;
	}
	
	/**
	 * Pays the selling price, takes the item's happiness and population away from the user unless
	 * the cell is still under construction, records the sale and removes the cell. In games with
	 * walls and ground the cash is queued as a reward; otherwise it is added to UserInfo at once.
	 */
	public boolean sellCell(Cell cell) {
	  if (cell == null)
	    return false;
	  
		Item item = Item.loadById(cell.itemId);
		
		if (AppBase.HAS_WALLS_AND_GROUND()) {
		  InteractiveReward.instance().addReward(RewardType.Cash, (int)item.sellingPrice, cell);
		} else {
		  GameContext.instance().userInfo.cash += item.sellingPrice;
		}
		
		if (!cell.isUnderConstruction()) {
			GameContext.instance().userInfo.happiness -= item.happiness;
			GameContext.instance().userInfo.population -= item.population;
		}

		int curTime = GameContext.instance().now();
		ChangeEvent.SellCell event = new ChangeEvent.SellCell();
		event.time = curTime;
		event.x = cell.x;
		event.z = cell.z;
		event.itemId = cell.itemId;
		GameContext.instance().addChangeEvent(event);
		
		removeCellFromBoard(cell);
		
		return true;
	}
	
	/**
	 * Only storable items can be stored. The cell leaves the board and the storage count for its
	 * unrotated id goes up by one, or a new entry with count 1 is created.
	 */
	public boolean storeCell(Cell cell) {
		if (cell != null && cell.getItem().isStorable()) {
			int curTime = GameContext.instance().now();
			ChangeEvent.StoreCell event = new ChangeEvent.StoreCell();
			event.time = curTime;
			event.x = cell.x;
			event.z = cell.z;
			event.itemId = cell.itemId;
			GameContext.instance().addChangeEvent(event);

			removeCellFromBoard(cell);

			HashMap<String, UserItem> storedItems = GameContext.instance().storedItems();
			int unRotatedItemId = cell.getItem().getUnrotatedItemId();
			UserItem ui = storedItems.get(String.valueOf(unRotatedItemId));
			if (ui != null) {
				ui.count += 1;
				ui.lastStoredTime = GameContext.instance().now();
			} else {
				ui = new UserItem();
				ui.itemId = unRotatedItemId;
				ui.count = 1;
				ui.giftName = "";
				ui.lastStoredTime = GameContext.instance().now();
				storedItems.put(String.valueOf(unRotatedItemId), ui);
			}
			
			return true;
		}
		return false;
	}
	
	/**
	 * The user needs at least the fertilize cost in favor, and the cell must allow fertilizing.
	 */
	public boolean canFertilizeCell(Cell cell) {
		if (cell == null)
			return false;
		
		UserInfo userInfo = GameContext.instance().userInfo;
		
		if (userInfo.favorAmount < cell.getFertilizeCost())
			return false;

		return cell.canFertilize();
	}

	/**
	 * Charges the fertilize cost in favor and sets bit 2 on the cell's flags. Quest mastery of 3
	 * is granted only for cells that are not dead, and it is credited to the contract's secondary
	 * item when there is one.
	 */
	public boolean fertilizeCell(Cell cell) {
	 //Apply fertilizer	
		if (cell == null || !canFertilizeCell(cell)) 
			return false;
		
		boolean fertilizeQuestMastery = false;
		GameContext context = GameContext.instance();
		int curTime = context.now();
		
		ChangeEvent.FertilizeCell event = new ChangeEvent.FertilizeCell();
		event.time = curTime;
		event.x = cell.x;
		event.z = cell.z;
		event.itemId = cell.itemId;
		GameContext.instance().addChangeEvent(event);
	
    context.userInfo.favorAmount -= cell.getFertilizeCost();
    if (!cell.isDead())
    	fertilizeQuestMastery = true;
    
    cell.flags |= 2;
    if (fertilizeQuestMastery) {
    	Item fertilizeItem;
		if (cell.secondaryItemId > 0)
			fertilizeItem = Item.loadById(cell.secondaryItemId);
		else
			fertilizeItem = Item.loadById(cell.itemId);
		GainQuestMasteryResult questMasteryResult = context.userInfo.gainQuestMasteryForItemId(fertilizeItem.getUnrotatedItemId(), 3);
	    BoardManagerBase.showQuestMasteryRankedUpDialog(questMasteryResult);
    }
    context.userInfo.totalSpentFavorPoints += cell.getFertilizeCost();
	return true;
	}
		
	/**
	 * For a rotatable chair, checks the neighbouring squares in this order: z+1, x+1, z-1 and x-1,
	 * giving angles 0, 100, 200 and 300. The first dining table found sets the result to the
	 * unrotated chair id plus that angle. Example: only a table at x-1 gives base id + 300. With
	 * no table nearby, the chair id passed in is returned unchanged.
	 */
	public int alignChairWithTable (Vertex atPoint, int chairId) {
		int ret = chairId;
		 
		Item item = Item.loadById(chairId);
		if (item != null && item.isChair() && item.isRotatable()) {
			int baseChairId = item.getUnrotatedItemId();
			// let's see if we can find a table around here, so we can align the chair
			int x = (int)atPoint.x;
			int z = (int)atPoint.z;
			Vertex point = Vertex.make(atPoint);
			 
			int angle = 0;
			
			Board board = Board.currentBoard();
			
			// Runs twice, with i = 1 and then i = -1; angle keeps increasing across both passes.
			for (int i = 1; i >= -1; i-=2) {
				point.z = z + i;
				point.x = x;
				Cell cell = board.getCell(point);
				if (cell != null && cell.getItem().isDiningTable()) {
					ret = baseChairId + angle;
					break;
				}
				angle += 100;
			
				point.z = z;
				point.x = x + i;
				cell = board.getCell(point);
				if (cell != null && cell.getItem().isDiningTable()) {
					ret = baseChairId + angle;
					break;
				}
				angle += 100;
			}
		
		}
		
		return ret;
	}
	
	public boolean canHarvestContractCell(Cell cell){
		return cell.canHarvestContract();
	}
		
	/**
	 * Pays the secondary item's income scaled by the user's mastery multiplier, plus the watering
	 * bonus, and then empties the contract slot. Example: income 100 with a multiplier of 1.5
	 * gives 150 cash, before any watering bonus.
	 */
	public boolean harvestContractCell(Cell cell){
		if (!canHarvestContractCell(cell))
			return false;

		GameContext context = GameContext.instance();
		
		ChangeEvent.HarvestContractCell event = new ChangeEvent.HarvestContractCell();
		event.time = context.now();
		event.x = cell.x;
		event.z = cell.z;
		event.itemId = cell.itemId;
		context.addChangeEvent(event);
		
		int cashBonus = 0;
		int experienceBonus = 0;

		UserInfo userInfo = context.userInfo;
		Item secondaryItem = Item.loadById(cell.secondaryItemId);
		
		// Unlike harvestCell, the watered state here comes from isWatered() and no flag bit is
		// cleared, because all flags are reset at the end.
		if (cell.isWatered()) {
			AppConstants appConstants = context.appConstants;
			userInfo.karmaAmount += appConstants.waterHarvestKarmaBonus;
			cashBonus += appConstants.waterHarvestCashBonus;
			experienceBonus += appConstants.waterHarvestExperienceBonus;
		}

		cashBonus += (int)(secondaryItem.income * UserItemMastery.incomeMultiplier(secondaryItem.id));
		experienceBonus += secondaryItem.harvestExperience;

		InteractiveReward.instance().addReward(RewardType.Cash, (int)cashBonus, cell);
		InteractiveReward.instance().addReward(RewardType.Experience, (int)experienceBonus, cell);

		GainMasteryResult masteryResult = userInfo.gainMastery(cell.secondaryItemId,
				context.appConstants.masteryPointsForHarvestingItem);
		BoardManagerBase.showItemMasteryRankedUpDialog(masteryResult);
		
		TutorialParser.instance().harvestContract(secondaryItem.id);
		
		GainQuestMasteryResult questMasteryResult = context.userInfo.gainQuestMasteryForItemId(cell.secondaryItemId, 6);
		BoardManagerBase.showQuestMasteryRankedUpDialog(questMasteryResult);
		
		// Resetting the secondary item, state, timer and flags leaves the factory ready for a new
		// contract.
		cell.secondaryItemId = 0;
		cell.state = 0;
		cell.startTime = 0;
		cell.flags = 0;
		
		return true;
	}
	
	public boolean existsSomethingToFertilize() {
		List<Cell> cells = GameContext.instance().board.getCells();
	
		for (Cell cell : cells) {
			if (cell.canFertilize())
				return true;	
		}
		
		return false;
	}
	
	/**
	 * Fertilizes every cell that allows it, for a single charge of the fertilize-all item's favor
	 * cost. Favor is only charged and the event only sent if at least one cell was fertilized;
	 * otherwise NoTarget is returned and nothing is spent.
	 */
	public int fertilizeAll() {
		Item fertilizeItem = Item.loadById(GameContext.instance().appConstants.fertilizeAllItemId);
		if (GameContext.instance().userInfo.favorAmount < fertilizeItem.favorCost) {
			return BoardManagerResultInsufficientFavor;
		}
		
		boolean sendFertilizeAllEvent = false;
		List<Cell> cells = GameContext.instance().board.getCells();
	
		for (Cell cell : cells) {	
			if (cell.canFertilize()) {
				sendFertilizeAllEvent = true;
				cell.flags |= 2;
			}
		}
		
		if (sendFertilizeAllEvent) {
      ChangeEvent.FertilizeAll event = new ChangeEvent.FertilizeAll();
      GameContext.instance().addChangeEvent(event);
      GameContext.instance().userInfo.favorAmount -= fertilizeItem.favorCost;
		}
		
		return (sendFertilizeAllEvent) ? BoardManagerResultSuccess : BoardManagerResultNoTarget;
	}
	
	/**
	 * Harvests every cell for which the reflected boolean method cellSelector returns true. It
	 * charges gatherItem's favor cost and sends the given event only once, and only if at least
	 * one cell matched. Per-cell harvests run with sendChangeEvent false, so the single combined
	 * event stands for all of them.
	 */
	protected int gather(int itemId, ChangeEvent event, Method cellSelector) {
		Item gatherItem = Item.loadById(itemId);
        if (GameContext.instance().userInfo.favorAmount < gatherItem.favorCost)
        {
			return BoardManagerResultInsufficientFavor;
		}
		
		boolean sendGatherEvent = false;
		// count the cells that can be gathered
		int numberOfCanGatheredCells = 0;
		List<Cell> cells = GameContext.instance().board.getCells();
		for (Cell cell: cells) {
			try {
				if ((Boolean)cellSelector.invoke(cell))
					++numberOfCanGatheredCells;
			} catch (IllegalArgumentException e) {}
			catch (IllegalAccessException e) {}
			catch (InvocationTargetException e) {}
		}
		// get the freq for displaying labels for each cell
		int everyNthlabelToShow = Math.max((int)Math.floor(numberOfCanGatheredCells / BoardManagerBase.MAX_ANIMATED_LABELS_TO_SHOW), 1);
		
		int  userLevel = GameContext.instance().userInfo.getLevel();
	
		// iterate over the cells: harvest the matching ones and show labels for some of them
		for (int i=0; i < cells.size(); ++i) {
			 Cell cell = cells.get(i);
			 // Cash and experience are read before the harvest so the label can show what this
			 // cell added.
			 long oldCoins = GameContext.instance().userInfo.cash;
			 int oldExp = GameContext.instance().userInfo.experience;
				try {
					if ((Boolean)cellSelector.invoke(cell) == false)
						continue;
					sendGatherEvent = true;
					
					boolean harvested = harvestCell(cell, false);
					if(!harvested) {
						Log.d(AppConfig.LOG_TAG, "How can we failed to harvest [" + cell + "] that is ready to be harvested??");
						continue;
					}	
					// display some labels
					if ((everyNthlabelToShow == 1) || (i % everyNthlabelToShow == 0)) {
				        List<Long> labelArray = BoardManager.setupHarvestAnimationData(cell.itemId,
												GameContext.instance().userInfo.cash -  oldCoins,
												GameContext.instance().userInfo.experience - oldExp,
												userLevel,
												GameContext.instance().appConstants.masteryPointsForHarvestingItem);
				        CallCenter.getGameActivity().addNewAnimatedLabel(labelArray, cell.getPoint());			        
					}
					
			} catch (IllegalArgumentException e) {}
			catch (IllegalAccessException e) {}
			catch (InvocationTargetException e) {}
			
	       
		}
		
	   // Pending labels are shown even when no cell matched.
	   CallCenter.getGameActivity().showDynamicAnimatedLabels();
	   if (sendGatherEvent) {
		  event.time = GameContext.instance().now();
	      GameContext.instance().addChangeEvent(event);
	      GameContext.instance().userInfo.favorAmount -= gatherItem.favorCost;
	   }
	   
		return sendGatherEvent ? BoardManagerResultSuccess : BoardManagerResultNoTarget;
		
	}
	
	/**
	 * Looks up Cell.canGather by reflection and gathers with it; a failed lookup returns 0, the
	 * Failed code.
	 */
	public int gatherAllAnimalsTrees() {
		try {
			final Method canGather = Cell.class.getMethod("canGather");
			return gather(GameContext.instance().appConstants.gatherAllAnimalsTreesItemId, new ChangeEvent.GatherAllAnimalsTrees(), canGather);
		}  catch (SecurityException e) {}
		catch (NoSuchMethodException e) {}
		
		return 0;
	}
	
	/**
	 * Same as gatherAllAnimalsTrees, but selects cells with canGatherWateredBuildings and uses the
	 * watered-buildings item's favor cost.
	 */
	public int gatherAllWateredBuildings() {
		try {
			final Method canGather = Cell.class.getMethod("canGatherWateredBuildings");
			return gather(GameContext.instance().appConstants.gatherAllWateredBuildingItemId, new ChangeEvent.GatherAllWateredBuildings(), canGather);
		}  catch (SecurityException e) {}
		catch (NoSuchMethodException e) {}
		
		return 0;
	}
	
	/**
	 * Completes the rest of a quest part by paying favor. Example: threshold 10 and progress 7
	 * leave 3 units, so quest mastery is requested three times after the cost is paid. Returns
	 * false only for parts without an FP cost or when the user lacks favor, in which case an
	 * insufficient-FP dialog is shown. A zero remaining cost returns true without charging.
	 */
	public boolean finishQuestPartWithFp(QuestPart questPart, Quest quest) {
		if (questPart.totalFpCost > 0)  {
			final GameContext gameContext = GameContext.instance();
			final UserInfo userInfo = gameContext.userInfo;
			final int currentProgress = userInfo.questProgressForQuestId(quest.id, questPart.partId);
			int finishedProgress = questPart.threshold - currentProgress;
			
			final int cost = questPart.fpCostToFinishAtProgress(currentProgress);
			if (cost > 0) {
				if (cost > userInfo.favorAmount) {
					DialogManager.instance().showDialog(AppBase.instance().currentActivity(), "dialogInsufficientFP");
					return false;
				}
				ChangeEvent.FinishQuestPartWithFp ce = new ChangeEvent.FinishQuestPartWithFp();
				ce.time = GameContext.instance().now();
				ce.questId = quest.id;
				ce.questPartId = questPart.partId;
				GameContext.instance().addChangeEvent(ce);
				userInfo.favorAmount -= cost;
				for (int i = 0; i < finishedProgress; i++) {
					GainQuestMasteryResult questMasteryResult = userInfo.gainQuestMasteryForItemId(questPart.itemId, questPart.questType);
					BoardManagerBase.showQuestMasteryRankedUpDialog(questMasteryResult);
				}
				userInfo.totalSpentFavorPoints += cost;
			}
			return true;
		}
		return false;
	}
		
	/**
	 * No work is done here; flushCachedQuantityChangesIfNecessary calls it before purchases that
	 * would exceed the unflushed cash.
	 */
	public void flushCachedQuantityChanges() {
	}

	/**
	 * Flushes when the cost is more than the cash left after the cached delta. Example: 500 cash,
	 * delta 0 and a cost of 600 trigger a flush; a cost of 400 does not.
	 */
	public  void flushCachedQuantityChangesIfNecessary(long costOfPurchase) {
		if (costOfPurchase > GameContext.instance().userInfo.cash - cachedCashDelta()) {
			flushCachedQuantityChanges();
		}
	}

	/**
	 * Lets callers pass an untyped result; anything other than a GainMasteryResult, including
	 * null, is ignored.
	 */
	public static void showItemMasteryRankedUpDialog(Object obj) {
		if (obj instanceof GainMasteryResult) {
			GainMasteryResult masteryResult = (GainMasteryResult) obj;
			showItemMasteryRankedUpDialog(masteryResult);
		}
	}

	/**
	 * Shows the mastery dialog only for a successful gain that ranked up. The item's mastery list
	 * is zero-based, so level N reads entry N - 1.
	 */
	public static void showItemMasteryRankedUpDialog(GainMasteryResult masteryResult) {
		if (masteryResult != null && masteryResult.success && masteryResult.rankedUp) {
			String itemIdString = String.format("%d", masteryResult.itemId);
			UserItemMastery userItemMastery = GameContext.instance().userItemMastery.get(itemIdString);
			ItemMastery itemMastery = GameContext.instance().itemMastery.get(itemIdString).get(userItemMastery.masteryLevel - 1);
			ItemMasteryDialogView dialog = new ItemMasteryDialogView(CallCenter.getGameActivity(), userItemMastery, itemMastery);
			ViewUtil.showOverlay(dialog);
		}
	}

	/**
	 * The quest is looked up by the string form of its id; a missing quest still reaches the
	 * quest-button check in showQuestMasteryRankedUpDialogForQuest.
	 */
	public static void showQuestMasteryRankedUpDialog(GainQuestMasteryResult qgainResult) {
		if (qgainResult.questRankedUp) {
			Quest quest = (Quest) GameContext.instance().quests.get(String.valueOf(qgainResult.questId));
			showQuestMasteryRankedUpDialogForQuest(quest);
		}
	}
	
	/**
	 * Shows the quest mastery overlay unless the quest has a part of type 14. Whether or not a
	 * dialog was shown, the quest button is hidden once the user has no current quests.
	 */
	public static void showQuestMasteryRankedUpDialogForQuest(final Quest quest) {
		if (quest != null) {
			boolean doNotShow = false;
			if (quest.parts != null) {
				for (QuestPart part : quest.parts.values()) {
					// Facebook quest parts
					if (part.questType == 14) {
						doNotShow = true;
					}
				}
			}
			if (!doNotShow) {
		        QuestMasteryDialogView questMasteryDialogView = QuestMasteryDialogView.viewWithQuest(AppBase.instance().currentActivity(), quest, true);
		        ViewUtil.showOverlay(questMasteryDialogView);
			}
		}
		GameContext gc = GameContext.instance();
    	List<Quest> allQuests = gc.userInfo.currentQuests();
    	if (allQuests.size() == 0) 
    		CallCenter.getGameActivity().showQuestButton(false);
	}
	
	/**
	 * Only refreshes the on-board expansion view; no board or user state is reset.
	 */
	public void reset() {
    OnBoardExpansion.instance().refreshView();
  }
  
  /**
   * Returns the cells whose item matches both category and subcategory, leaving out those still
   * under construction.
   */
  public List<Cell> getCells(int category, int subcategory) {
    ArrayList<Cell> list = new ArrayList<Cell>();
    
    List<Cell> cells = Board.currentBoard().getCells();
    for (Cell cell: cells) {
      if (cell.getItem().category == category && cell.getItem().subcategory == subcategory && cell.isUnderConstruction() == false)
        list.add(cell);
    }
    return list;
  }
  
  /**
   * Builds a flat list of value and drawable id pairs for a harvest label: coins, then experience,
   * then mastery points when the user's level reaches the item-mastery minimum and the item has
   * mastery. The list therefore holds 4 or 6 entries.
   */
  public static List<Long>  setupHarvestAnimationData(int itemId,
			  long coins,	
			  long exp,
			  int  userLevel,
			  int  masteryProgress) {
	  
		Item item = Item.loadById(itemId);
  		List<Long> imageArray = new LinkedList<Long>();
  		imageArray.add(new Long(coins));   	
  		imageArray.add(Long.valueOf(R.drawable.coins_small));
  		imageArray.add(new Long(exp));
  		imageArray.add(Long.valueOf(R.drawable.exp_small));
  		
  		// add the MP reward
  		if ((userLevel >= GameContext.instance().appConstants.minimumLevelForItemMastery) && (item.hasItemMastery())) {
  			imageArray.add(new Long(masteryProgress));
  			imageArray.add(Long.valueOf(R.drawable.mastery_small));
  		}
  		return imageArray;
	}
  
  /**
   * Wall type is the item rotation plus one, so rotation 0 is wall type 1;
   * getItemRotationForWallType undoes this.
   */
  public int wallTypeForItemRotation(int itemRotation) {
    return itemRotation + 1;
  }
  
  public boolean storeItem(Item item) {
    return storeItem(item.id, 1);
  }
  
  /**
   * Adds numberItems copies to storage under the unrotated id without touching the board or
   * recording an event. A non-positive id or a non-storable item returns false.
   */
  public boolean storeItem(int itemId, int numberItems) {
    if (itemId <= 0) {
      return false;
    }
    Item item = Item.loadById(itemId);
    if (item.isStorable()) {
        HashMap<String, UserItem> storedItems = GameContext.instance().storedItems();
        int unRotatedItemId = item.getUnrotatedItemId();
        UserItem ui = storedItems.get(String.valueOf(unRotatedItemId));
        if (ui != null) {
          ui.count += numberItems;
          ui.lastStoredTime = GameContext.instance().now();
        } else {
          ui = new UserItem();
          ui.itemId = unRotatedItemId;
          ui.count = numberItems;
          ui.giftName = "";
          ui.lastStoredTime = GameContext.instance().now();
          storedItems.put(String.valueOf(unRotatedItemId), ui);
        }
        
        return true;
      }
    return false;   
  }
  
  public boolean storeItem(int itemId) {
    return storeItem(itemId, 1);
  }
  
  /**
   * Checks the contract item's cash, favor, group size and level or unlock requirements. Unlike
   * canAddCell, the group size is compared without adding one and stored copies do not waive the
   * costs.
   */
  public boolean canStartContractCell(Cell cell, int secondaryItemId) {
    if (!cell.canStartContractWithSecondaryItemId(secondaryItemId)) {
      return false; 
    }
    
    UserInfo userInfo = GameContext.instance().userInfo;
    Item secondaryItem = Item.loadById(secondaryItemId);
    if (userInfo.cash >= secondaryItem.cost && userInfo.favorAmount >= secondaryItem.favorCost
        && userInfo.groupSize >= secondaryItem.minGroupSize
        && (userInfo.getLevel() >= secondaryItem.minLevel || secondaryItem.isUnlocked())) {
      return true;
    }
    
    return false;
  }
  
  /**
   * Charges the contract's costs, puts the secondary item on the factory cell and starts it in one
   * of three ways. With no preparation stages it grants experience and mastery now. For an easy
   * item with stages it skips to the last stage and starts the timer with the same rewards.
   * Otherwise the experience comes later from prepareContractCell, and expBonus stays 0 here.
   */
  public boolean startContractCell(Cell cell, int secondaryItemId) {
    if (!canStartContractCell(cell, secondaryItemId))
      return false;
    
    Item secondaryItem = Item.loadById(secondaryItemId);
    
    flushCachedQuantityChangesIfNecessary(secondaryItem.cost);
    
    ChangeEvent.StartContractCell event = new ChangeEvent.StartContractCell();
    event.time = GameContext.instance().now();
    event.x = cell.x;
    event.z = cell.z;
    event.itemId = cell.itemId;
    event.secondaryItemId = secondaryItemId;
    GameContext.instance().addChangeEvent(event);
    
    UserInfo userInfo = GameContext.instance().userInfo;
    userInfo.cash -= secondaryItem.cost;
    userInfo.favorAmount -= secondaryItem.favorCost;
    
    
    int expBonus = 0; 
    
    // Contracts without preparation stages give their full experience and planting mastery when
    // they start.
    if (secondaryItem.preparationStages == null || secondaryItem.preparationStages.size() == 0) {
      expBonus = secondaryItem.experience;
      GainMasteryResult masteryResult = userInfo.gainMastery(secondaryItemId, GameContext.instance().appConstants.masteryPointsForPlantingItem);
      BoardManagerBase.showItemMasteryRankedUpDialog(masteryResult);
    } 
    
    GainQuestMasteryResult questMasteryResult = userInfo.gainQuestMasteryForItemId(secondaryItemId, 4);
    BoardManagerBase.showQuestMasteryRankedUpDialog(questMasteryResult);

    cell.secondaryItemId = secondaryItemId;
    cell.setState(0);
    cell.setStartTime(0);
    
    int stages = (secondaryItem.preparationStages != null) ? secondaryItem.preparationStages.size() : 0;
    
	// For an easy factory the state jumps straight to the stage count, which
	// canPrepareContractCell treats as finished preparing.
	if (cell.getItem().isEasy() && stages > 0) {
		cell.setState(stages);		
        cell.setStartTime(GameContext.instance().now());
		expBonus = secondaryItem.experience;
		GainMasteryResult masteryResult = userInfo.gainMastery(secondaryItemId,
										GameContext.instance().appConstants.masteryPointsForPlantingItem);
		BoardManagerBase.showItemMasteryRankedUpDialog(masteryResult);
	}else if (secondaryItem.getPreprocessingStageCount() <= 0) {
				cell.setStartTime(GameContext.instance().now());
	}
	  
	// In Fashion Story, a virtual factory adds the experience directly to UserInfo instead of
	// queuing it as a reward.
	if (!cell.getItem().isVirtual()) {
		InteractiveReward.instance().addReward(RewardType.Experience, expBonus, cell);
	} else {
		if (AppBase.FASHION_STORY()) {
			userInfo.setExperience(userInfo.experience + expBonus);
		} else {
			InteractiveReward.instance().addReward(RewardType.Experience, expBonus, cell);
		}
	}
    
    return true;
  }
  
  public void refreshAllCells() {
    GameContext.instance().board.refreshAll();
  }
  
  public boolean canClearContractCell(Cell cell) {
    return cell.canClearContract();
  }
  
  /**
   * Empties a finished or cleared contract slot without paying anything; rewards come from
   * harvestContractCell.
   */
  public boolean clearContractCell(Cell cell) {
    if (!canClearContractCell(cell))
      return false;

    ChangeEvent.ClearContractCell event = new ChangeEvent.ClearContractCell();
    event.time = GameContext.instance().now();
    event.x = cell.x;
    event.z = cell.z;
    event.itemId = cell.itemId;
    GameContext.instance().addChangeEvent(event);

    cell.secondaryItemId = 0;
    cell.setState(0);
    cell.setStartTime(0);
    cell.flags = 0;
    
    return true;
  }
  
  public int getItemRotationForWallType(int wallType) {
    return wallType - 1;
  }
  
  public boolean canCancelContract(Cell cell) {
    return cell.canCancelContract();
  }
  
  /**
   * Refunds part of the contract's cash cost and empties the slot. Example: cost 1000 and a refund
   * percentage of 50 give 500 cash back, truncated to int. The favor cost is not refunded.
   */
  public boolean cancelContract(Cell cell) {
    if (!canCancelContract(cell)) {
      return false;
    }
    
    ChangeEvent.CancelContractCell event = new ChangeEvent.CancelContractCell();
    event.time = GameContext.instance().now();
    event.x = cell.x;
    event.z = cell.z;
    event.itemId = cell.itemId;
    GameContext.instance().addChangeEvent(event);

    Item secondaryItem = Item.loadById(cell.secondaryItemId);
    
    UserInfo userInfo = GameContext.instance().userInfo;
    AppConstants appConstants = GameContext.instance().appConstants;
    userInfo.cash += (int)(secondaryItem.cost * appConstants.cancelFactoryContractRefundPercentage / 100);

    cell.secondaryItemId = 0;
    cell.state = 0;
    cell.startTime = 0;
    cell.flags = 0;
  
    return true;
  }
    
  /**
   * Preparation is blocked by the tutorial, for cells without a contract or dead cells, once every
   * stage is done, and for easy factories. If a timer is running, the next stage must wait until
   * startTime plus maturity times the factory's multiplier, unless the cell is fertilized.
   * Example: start 1000, maturity 600 and multiplier 0.5 give a done time of 1300.
   */
  boolean canPrepareContractCell(Cell cell) {
    if (!TutorialParser.instance().prepareAllowedForCell(cell))
      return false;
    
    if (!cell.isFactoryWithContract() || cell.isDead()) {
      return false;
    }
    
    List<StormHashMap> preparationStages = cell.getSecondaryItem().preparationStages;
    if (cell.state >= preparationStages.size() || cell.getItem().isEasy()) {
      return false;
    }
    
    if (cell.startTime > 0) {
      Item secondaryItem = cell.getSecondaryItem();
      int time = GameContext.instance().now();
      int doneTime = cell.startTime + (int)(secondaryItem.maturity * cell.getItem().getMaturityMultiplier());
      if (time < doneTime && (cell.flags & CellBase.CELL_FLAG_FERTILIZED) == 0)
        return false;
    }
    return true;
  }
  
  /**
   * Advances the contract one stage and starts the timer when the state reaches the preprocessing
   * count. Each stage gives an equal share of the secondary item's experience, with integer
   * division: 100 experience over 3 stages gives 33 per stage.
   */
  public boolean prepareContractCell(Cell cell) {
    if (!canPrepareContractCell(cell)) {
      return false;
    }
    
    ChangeEvent.PrepareContractCell event = new ChangeEvent.PrepareContractCell();
    event.time = GameContext.instance().now();
    event.x = cell.x;
    event.z = cell.z;
    event.itemId = cell.itemId;
    GameContext.instance().addChangeEvent(event);
    
    cell.state = cell.state + 1;
    if (cell.state == cell.getSecondaryItem().getPreprocessingStageCount()) 
      cell.startTime = GameContext.instance().now();
    
    InteractiveReward.instance().addReward(RewardType.Experience, cell.getSecondaryItem().experience / cell.getSecondaryItem().preparationStages.size(), cell);
  
    UserInfo userInfo = GameContext.instance().userInfo;
    GainMasteryResult masteryResult = userInfo.gainMastery(cell.secondaryItemId, 
    GameContext.instance().appConstants.masteryPointsForPlantingItem);
    BoardManagerBase.showItemMasteryRankedUpDialog(masteryResult);
    
    TutorialParser.instance().advancePreparationOnCell(cell);
    
    cell.refreshView();
    
    return true;
  }

  /**
   * A cell can be built only while it is under construction and every required part is in storage.
   */
  public boolean canBuildConstructable(Cell cell) {
    if (missingParts(cell.itemId).isEmpty() && cell.isUnderConstruction())
      return true;
    return false;
  }
  
  /**
   * Finishes construction by clearing flag 0x100, starting the timer at the event's time, taking
   * each part's quantity out of storage and paying the item's finish experience.
   */
  public boolean buildConstructable(Cell cell) {
    if (canBuildConstructable(cell)) {      
      ChangeEvent.BuildConstructable event = new ChangeEvent.BuildConstructable();
      event.time = GameContext.instance().now();
      event.x = cell.x;
      event.z = cell.z;
      event.itemId = cell.itemId;
      GameContext.instance().addChangeEvent(event);
      
      cell.flags &= ~0x100;
      cell.startTime = event.time;
      
      // Gain quest mastery
      UserInfo userInfo = GameContext.instance().userInfo;
      GainQuestMasteryResult questMasteryResult = userInfo.gainQuestMasteryForItemId(cell.itemId, 15);
      BoardManagerBase.showQuestMasteryRankedUpDialog(questMasteryResult);
      
      Item item = cell.getItem();
      // The part quantities are taken out only here, after canBuildConstructable has confirmed
      // that missingParts is empty.
      for (String itemIdString : cell.getItem().parts().keySet()) {
        int quantity = item.parts().getDictionary(itemIdString).getInt("quantity");
        userInfo.unstoreItem(Integer.valueOf(itemIdString), quantity);
      }
      
      List<Integer> experiences = item.netFinishExperience();
      for (int experience : experiences) {
        InteractiveReward.instance().addReward(RewardType.Experience, experience, cell);
      }
      
      return true;
    }
    return false;
  }
  
  @Override
  public void rewardCollected(RewardType rewardType, int value) {
    GameContext context = GameContext.instance();
    switch (rewardType) {
    case Cash:
      context.userInfo.cash += value;
      break;

    case Experience:
      context.userInfo.setDisplayExperience(context.userInfo.displayExperience + value);
      break;

    case Karma:
      context.userInfo.karmaAmount += value;
      GameActivity activity = CallCenter.getGameActivity();
      // The karma bar is refreshed here because karma changes in this path and no other shown path
      // refreshes it.
      activity.updateKarmaBar();
      break;

    case Food:
      context.userInfo.food += value;
      context.userInfo.pendingFood -= value;
      break;

    default:
      break;
    }
  }

  /**
   * Returns, for each part whose required quantity is above the stored count, a map with the
   * shortfall and the part's name, keyed by the part id string. Example: 5 needed and 2 stored
   * gives quantity 3. An item without parts, or with every part in storage, gives an empty map.
   */
  public StormHashMap missingParts(int itemId) {
    Item item = Item.loadById(itemId);
    if (item.parts() == null) {
      return new StormHashMap();
    }
    
    StormHashMap parts = item.parts();
    StormHashMap missingParts = new StormHashMap();
    int delta;
    for (String itemIdString : parts.keySet()) {
      delta = parts.getDictionary(itemIdString).getInt("quantity") - numberOfItemsInStorage(Integer.valueOf(itemIdString));
      if (delta > 0) {
        StormHashMap dictionary = new StormHashMap();
        dictionary.put("quantity", delta);
        dictionary.put("name", Item.loadById(Integer.valueOf(itemIdString)).name);
        missingParts.put(itemIdString, dictionary);
      }
    }
    
    return missingParts;
  }
  
  /**
   * No DJ set here; callers get null.
   */
  public DjSet getCurrentDjSet() {
    return null;
  }
}
