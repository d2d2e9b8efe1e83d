/*
 * Applies the player's edits to the current board and records each one as a change event on the
 * shared game context, adjusting cash, favor, experience, stored items and views as it goes.
 * Placing, moving, selling and storing cells, replacing ground and wall tiles, serving food onto
 * counters, watering and harvesting all pass through here and mostly delegate to the base manager
 * or to Board.currentBoard(). Counter quantity edits are not sent at once; they collect in a
 * per-counter delta map and are flushed as ModifyStateCell events before any step that could make
 * them stale, such as buying past the player's effective cash or moving, updating, selling or
 * storing a counter. The single instance comes from instance(), and most methods need a current
 * board to exist.
 */
package com.belratix.app.model;

import android.graphics.RectF;

import com.belratix.app.R;
import com.belratix.app.controllers.GameController;
import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.ViewUtil;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.activity.S8Activity;
import com.belratix.dolphin.controllers.InputHandling.InteractiveReward;
import com.belratix.dolphin.drive.geometry.Rect;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.BoardManagerBase;
import com.belratix.dolphin.model.CellBase;
import com.belratix.dolphin.model.ChangeEvent;
import com.belratix.dolphin.model.CurrentBoardType;
import com.belratix.dolphin.model.DjSet;
import com.belratix.dolphin.model.MarketTab;
import com.belratix.dolphin.model.ProfileInfo;
import com.belratix.dolphin.model.UserInfo;
import com.belratix.dolphin.model.UserItem;
import com.belratix.dolphin.model.Wall;
import com.belratix.dolphin.view.GroundAndWallDriveStar;
import com.belratix.dolphin.view.MarketTabView;
import com.belratix.dolphin.view.MessageDialogView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class BoardManager extends BoardManagerBase {
	/**
	 * Created lazily by instance() on first use and reused afterwards.
	 */
	private static BoardManager instance = null;
	/**
	 * Pending counter quantity changes keyed "x,z,itemId,secondaryItemId" (built in
	 * updateCounter), valued as the net change of the counter's state since the last flush;
	 * cleared by reset and flushCachedQuantityChanges.
	 */
	private HashMap<String, Integer> cachedQuantityChanges = new HashMap<String, Integer>();
	
	public static BoardManager instance() {
		if (instance == null) {
			instance = new BoardManager();
		}
		return instance;
	}

	/**
	 * Builds the amount/icon pairs used for the floating reward label: coins and experience
	 * always, plus bonus mastery when the user's level reaches the app's mastery minimum and the
	 * item has mastery. For example, level below the minimum gives four entries [coins, coin icon,
	 * experience, experience icon]; otherwise six.
	 */
	public static List<Long> setupHarvestAnimationData(int itemId, long coins, 
			long experience, int userLevel, int bonusMastery)
	{
		Item item = Item.loadById(itemId);
	
		ArrayList<Long> data = new ArrayList<Long>();
		data.add(new Long(coins));							// number of coins
		data.add(new Long(R.drawable.coins_small));		// icon for coins
		data.add(new Long(experience));						// number of experience
		data.add(new Long(R.drawable.exp_small)); 				// icon for experience
		
		if (userLevel >= GameContext.instance().appConstants.minimumLevelForItemMastery 
			&& item.hasItemMastery()) {
			data.add(new Long(bonusMastery));
			data.add(new Long(R.drawable.mastery_small));	// icon for mastery
		}
		
		return data;
	}

	@Override
	public void reset(){
		this.cachedQuantityChanges.clear();
	}
	
	@Override
	public int cachedCashDelta() {
		int cashDelta = 0;
		for (Map.Entry<String, Integer> entry : cachedQuantityChanges.entrySet())
		{
			int deltaQuantity = entry.getValue();
			String [] coords = entry.getKey().split(","); 
			
			if (coords.length >= 4) {
				int itemId = Integer.parseInt(coords[3]);
				
				Item item = Item.loadById(itemId);

				if (item != null) {
					cashDelta -= deltaQuantity * item.incomePerUnit();
				}
			}
		}
		
		return cashDelta;
	}
	
	@Override
	public void flushCachedQuantityChanges() {
		for (Map.Entry<String, Integer> entry : cachedQuantityChanges.entrySet())
		{
			int deltaQuantity = entry.getValue();
			String [] coords = entry.getKey().split(","); 
			
			// Keys built by updateCounter always have four fields, so only malformed keys fail
			// this check.
			if (coords.length >= 3) {
				int x = Integer.parseInt(coords[0]);
				int z = Integer.parseInt(coords[1]);
				int itemId = Integer.parseInt(coords[2]);
				
				ChangeEvent.ModifyStateCell changeEvent = new ChangeEvent.ModifyStateCell();
				changeEvent.time = GameContext.instance().now();
				changeEvent.x = x;
				changeEvent.z = z;
				changeEvent.itemId = itemId;
				changeEvent.delta = deltaQuantity;
				
				GameContext.instance().addChangeEvent(changeEvent);		
			}
		}
		cachedQuantityChanges.clear();
	}

	@Override
	public int allowedWidth(){
		int allowed_width = 0;
		int total_width = 0;
		if (Board.currentBoard() != null) {
			total_width = Board.currentBoard().width;
		}
				
		if (allowed_width > 0 && total_width > allowed_width) {
			total_width = allowed_width;
		}
		
		return total_width;
	}
	
	
	
	@Override
	public int allowedHeight(){
		int allowed_height = 0;
		int total_height = 0;
		if (Board.currentBoard() != null) {
			total_height = Board.currentBoard().height;
		}
		
		if (allowed_height > 0 && total_height > allowed_height) {
			total_height = allowed_height;
		}
		
		return total_height;
	}	

	@Override
	public boolean canOccupyCell(Vertex point, int itemId, Cell extantCell) {
		boolean canOccupy = false;
		
		if (itemId != Item.ITEM_ID_CLEARED){	// not a dance tile cell
			Item item = Item.loadById(itemId);
			if (item == null || (!item.isWallTile() && !item.isGroundTile() && !item.isWallDecoration())) {
				canOccupy = super.canOccupyCell(point, itemId, extantCell);
			}
		}
		
		return canOccupy;
	}
	
	@Override
	public Cell addCell(Vertex point, int itemId) {
		// May substitute a different item id so a chair matches an adjacent table; everything
		// below uses the substituted id.
		itemId = alignChairWithTable(point, itemId);
		
		Item item = null;
		// Captured before placement so the change check further down can compare against it.
		DjSet oldDjSet = getCurrentDjSet();
		Cell cell = unstore(point, itemId);
		if (cell != null){
			item = Item.loadById(itemId);
			// A stored item whose flags have bit value 4 set triggers a full market tab refresh;
			// item views are updated in every storage case.
			if (item != null && (item.flags & 4)!=0) {
				CallCenter.getGameActivity().marketTabView.refresh();
			}
			CallCenter.getGameActivity().marketTabView.updateItemViews();
		} else {
			/* 	cash is about to be deducted, so sync
				any cached quantity changes */
			Item buyItem = Item.loadById(itemId);
			// Flushes when the price exceeds cash minus the pending cash delta; e.g. cash 100,
			// pending delta 30 and cost 80 gives 80 > 70, so counter changes are sent before the
			// purchase.
			if (buyItem != null && 
				buyItem.cost > GameContext.instance().userInfo.cash - this.cachedCashDelta()){
				flushCachedQuantityChanges();
			}
			
			cell = super.addCell(point, itemId);
			if (cell != null) {
				item = buyItem;
			}
		}
		
		if (item != null) {
			if (item.isStove()){
				CallCenter.getGameActivity().marketTabView.updateFactoryOverlay();
			} else if (item.isDjSet()) {
				resetCurrentDjSet();
				
				DjSet newDjSet = getCurrentDjSet();
				// Notifies only when a DJ set appears where none was, or the current DJ set's item
				// id differs; losing the current set does not notify here.
				if ((oldDjSet == null && newDjSet != null) ||
					(oldDjSet != null && newDjSet != null &&
					 oldDjSet.itemId != newDjSet.itemId)) {
					
					GameController.instance().currentDjSetDidChange();
				}
			}
		}

		return cell;
	}
	
	@Override
	public boolean updateCell(Cell cell, int newItemId) {
		boolean updated = false;
		
		if(cell == null || cell.getItem() == null || cell.getItem().id == 0) {
			return false;
		}
		
		if (cell.getItem().isCounter()) {
			flushCachedQuantityChanges();
		}
		
		updated = super.updateCell(cell,newItemId);
		
		return updated;
	}
	
	@Override
	public boolean moveCell(Cell cell, Vertex newPoint, int newRotation) {
		boolean moved = false;
		
		if(cell == null || cell.getItem() == null || cell.getItem().id == 0) {
			return false;
		}
		
		if (cell.getItem().isCounter()) {
			flushCachedQuantityChanges();
		}
		
		moved = super.moveCell(cell, newPoint, newRotation);
		
		return moved;
	}
	
	@Override
	public boolean sellCell(Cell cell){
		boolean sold = false;
		
		if(cell == null || cell.getItem() == null || cell.getItem().id == 0) {
			return false;
		}
		
		Board board = Board.currentBoard();
		if (cell.getItem().isWallDecoration()) {
			// Assumes the view of a wall decoration cell is a GroundAndWallDriveStar; the
			// orientation decides which wall, and the coordinate divided by 120 is used as the
			// wall index.
			GroundAndWallDriveStar gaw = (GroundAndWallDriveStar)cell.associatedView();
			int itemRotation = gaw.getItemOrientation();
			int wallType = wallTypeForItemRotation(itemRotation);				
			if (wallType == Wall.WALL_TYPE_X)
				sold = sellWallDecoration(cell.x/120,Wall.WALL_TYPE_X);
			else
				sold = sellWallDecoration(cell.z/120,Wall.WALL_TYPE_Z);
		} 
		else if (cell.getItem().isDjSet() && board.getDjSetCount()==1) {
			S8Activity activity = AppBase.instance().currentActivity();
			MessageDialogView sellVeto = MessageDialogView.getView(activity, R.drawable.header_failure, activity.getString(R.string.error_last_dj_set_cannot_be_sold), null, 0, null);
			ViewUtil.showOverlay(sellVeto);
		}
		else {
			if (cell.getItem().isCounter()) {
				flushCachedQuantityChanges();
			}
			
			// Determined before the sale so the comparison uses the board's state prior to
			// removal.
			boolean isCurrent = false;
			if (cell == board.currentDjCell()) {
				isCurrent = true;
			}
			
			if(super.sellCell(cell)){
				sold = true;
		
				if (cell.getItem().isStove()) {
					CallCenter.getGameActivity().marketTabView.updateFactoryOverlay();
				}
				else if(isCurrent) {
					resetCurrentDjSet();
					GameController.instance().currentDjSetDidChange();
				}
			}
		}
		
		return sold;
	}
	
	@Override
	public boolean storeCell(Cell cell) {
		boolean stored = false;
		
		if(cell == null || cell.getItem() == null || cell.getItem().id == 0) {
			return false;
		}
		Board board = Board.currentBoard();
		if (cell.getItem().isDjSet() && board.getDjSetCount()==1) {
			S8Activity activity = AppBase.instance().currentActivity();
			MessageDialogView storeVeto = MessageDialogView.getView(activity, R.drawable.header_failure, activity.getString(R.string.error_last_dj_set_cannot_be_stored), null, 0, null);
			ViewUtil.showOverlay(storeVeto);
		}
		else {
			if (cell.getItem().isCounter()) {
				flushCachedQuantityChanges();
			}
			
			// Read before the base store call, which may remove the cell from the board.
			boolean isCurrent = (cell == board.currentDjCell());
			if (super.storeCell(cell)) {
				
				if (cell.getItem().isStove()) {
					CallCenter.getGameActivity().marketTabView.updateFactoryOverlay();
				}
				else if (isCurrent) {
					resetCurrentDjSet();
					GameController.instance().currentDjSetDidChange();
				}
				stored = true;
				
				// Same value/icon pair layout as setupHarvestAnimationData, here a single pair.
				List<Long> array = new ArrayList<Long>();
				array.add(new Long(1));
				array.add(new Long(R.drawable.storage_small));
				CallCenter.getGameActivity().showAnimatedLabel(array, cell.getPoint());
			}
		}
			
		return stored;
	}
	
	@Override
	public boolean harvestContractCell(Cell cell) {
		boolean harvested = false;
		
		if(this.canHarvestContractCell(cell)){
			// serveItem updates the counter's state immediately, before the change event below is
			// queued.
			Cell counterCell = this.serveItem(cell.secondaryItemId, cell.getSecondaryItem().quantity);
			
			// No empty counter and none holding this item, even after collapseCounters, so nothing
			// is served and the method returns false.
			if (counterCell == null) {
				/* tell the user there is no counter to serve on */
				StormHashMap dict = new StormHashMap();
				dict.put("headerImage", "header_failure.png");
				dict.put("description", CallCenter.getGameActivity().getResources().getString(R.string.error_no_counter));
				
				MessageDialogView.getView(CallCenter.getGameActivity(), dict).show();
				
				/* go to counter tab */
				int counterTabIndex = -1;
				
				for (int i = 0; i < GameContext.instance().marketTabs.size(); ++i) {
					MarketTab mt = GameContext.instance().marketTabs.get(i);
					if (mt.category == Item.CATEGORY_COUNTERS) {
						counterTabIndex = i;
						break;
					}
				}
				
				if (counterTabIndex >= 0) {
					MarketTabView tabView = CallCenter.getGameActivity().marketTabView;
					tabView.selectTab(counterTabIndex);
				}
				
				return harvested;
			}
			
			
			ChangeEvent.HarvestRestaurantContractCell changeEvent = new ChangeEvent.HarvestRestaurantContractCell();
			changeEvent.time = GameContext.instance().now();			
			
			changeEvent.x = cell.x;
			changeEvent.z = cell.z;
			changeEvent.itemId = cell.itemId;
			changeEvent.counterX = counterCell.x;
			changeEvent.counterZ = counterCell.z;
			
			GameContext.instance().addChangeEvent(changeEvent);
			
			Item item = cell.getSecondaryItem();
			
			// Clears the contract so the cell is idle again; the item was read first because
			// getSecondaryItem depends on secondaryItemId.
			cell.secondaryItemId = 0;
			cell.setState(0);
			cell.setStartTime(0);
			cell.flags = 0;
			cell.refreshView();
			
			InteractiveReward.instance().addReward(InteractiveReward.RewardType.Experience, 
					item.harvestExperience, cell);
				
			// update mastery
			UserInfo userInfo = GameContext.instance().userInfo;
			// Mastery is credited to the item now on the counter, which serveItem set to the
			// contract's secondary item id.
			UserInfo.GainMasteryResult er = userInfo.gainMastery 
				(counterCell.secondaryItemId, 
				 GameContext.instance().appConstants.masteryPointsForHarvestingItem);
			showItemMasteryRankedUpDialog(er);
						
			TutorialParser.instance().harvestContract(item.id);
			
			harvested = true;
		}
		
		return harvested;
	}
	 
	
	/**
	 * Scans every cell of the current board; the result is a new list, so callers may modify it.
	 */
	public List<Cell> counters() {
		ArrayList<Cell> counters = new ArrayList<Cell>();
		for (Cell cell : Board.currentBoard().getCells()) {
			if (cell.getItem() != null && cell.getItem().isCounter()) {
				counters.add(cell);
			}
		}
		return counters;
	}

	/**
	 * A counter is non-empty when its secondaryItemId is positive, the same rule
	 * freeCounterForItemId uses for emptiness.
	 */
	public List<Cell> nonEmptyCounters() {
		List<Cell> allCounters = counters();
		List<Cell> counters = new ArrayList<Cell>();
        for(Cell cell : allCounters) {
			if (cell.secondaryItemId > 0) {
 				counters.add(cell);
			}
		}
		return counters;
	}


	/**
	 * Moves the entire stored stack of one item onto a counter and removes the stored entry;
	 * returns false and leaves storage untouched when no counter is available.
	 */
	public boolean serveItemFromInventory(int itemId) {
		GameContext context = GameContext.instance();
		// Expects a stored entry for this id to exist; its count becomes the served quantity.
		UserItem userItem = context.storedItems().get(Integer.toString(itemId));
		int quantity = userItem.count;
		
		Cell counterCell = serveItem(itemId, quantity);

		if (counterCell != null) {
			ChangeEvent.ServeItemFromInventory changeEvent = new ChangeEvent.ServeItemFromInventory();
			changeEvent.time = context.now();
			changeEvent.x = counterCell.x;
			changeEvent.z = counterCell.z;
			changeEvent.itemId = itemId;
			
			context.addChangeEvent(changeEvent);
			
			context.storedItems().remove(new Integer(itemId).toString());
		} else {
			return false;
		}
		
		return true;
	}
	

	/**
	 * Prefers the first empty counter; if none, returns the last counter already holding this
	 * item. Only when neither exists does it merge duplicate counters and retry for an empty one,
	 * returning null if that fails.
	 */
	public Cell freeCounterForItemId(int itemId) {
		Cell nonEmptyCounter = null;
		for (Cell cell : counters()) {
			// For counters [holding A, empty, holding B], a request for B returns the empty one at
			// once.
			if (cell.secondaryItemId <= 0) {
				return cell;
			} else if (cell.secondaryItemId == itemId) {
				nonEmptyCounter = cell;
			}
		}
		
		// collapse counters since nothing was found
		if (nonEmptyCounter == null) 
		{
			collapseCounters();
			
			// check again for a free counter now that counters have been collapsed
			for (Cell cell : counters()) {
				if (cell.secondaryItemId <= 0) {
					return cell;
				} 
			}			
		} 


		return nonEmptyCounter; 
	}
	
	/**
	 * Adds quantity to the chosen counter's state; an empty counter is first claimed for itemId.
	 * E.g. a counter holding 3 of the item becomes 3 + 5 = 8 when serving 5.
	 */
	public Cell serveItem(int itemId, int quantity) {
		Cell counterCell = freeCounterForItemId(itemId);

		if (counterCell != null) {
			// fill counter.
			if (counterCell.secondaryItemId <= 0) { // empty counter.
				counterCell.secondaryItemId = itemId;
			}
			counterCell.setState(counterCell.getState() + quantity);
			counterCell.refreshView();
			return counterCell;
		} else {
			return null;
		}
	}
	
	/**
	 * Sets a counter's quantity and records the difference in the pending map instead of sending
	 * it; reaching zero empties the counter and sends one event with the accumulated delta.
	 * Rejects non-counters, empty counters and negative quantities.
	 */
	public boolean updateCounter(Cell cell, int quantity) {
		if (!cell.getItem().isCounter() || 
			cell.getSecondaryItem().id <= 0 ||
		    quantity < 0) {
			return false;
		}

		String key = new StringBuilder(String.valueOf(cell.x))
		.append(",").append(String.valueOf(cell.z)) 
		.append(",").append(String.valueOf(cell.itemId)) 
		.append(",").append(String.valueOf(cell.secondaryItemId))
		.toString(); 

		// Trace with state 10: setting 7 stores 0 + 7 - 10 = -3; then setting 4 stores -3 + 4 - 7
		// = -6; then setting 0 sends -6 - 4 = -10, the full change from the original 10.
		int cachedDelta = 0;
		
		if (cachedQuantityChanges.containsKey(key)) {
			cachedDelta = cachedQuantityChanges.get(key);
		}
			
		if( quantity <= 0) {
			// The remaining state is subtracted so the sent delta covers emptying the counter
			// entirely.
			cachedDelta -= cell.getState();
			cell.setState(0);
			cell.secondaryItemId = 0;
			cell.flags = 0;
			cell.setStartTime(0);
			
			// On a foreign board no event is sent and the key is kept; the cell is still emptied
			// locally.
			if (!GameContext.instance().isCurrentBoardForeign()) {		
				ChangeEvent.ModifyStateCell changeEvent = new ChangeEvent.ModifyStateCell();
				changeEvent.time = GameContext.instance().now();
				changeEvent.x = cell.x;
				changeEvent.z = cell.z;
				changeEvent.itemId = cell.itemId;
				changeEvent.delta = cachedDelta;
				GameContext.instance().addChangeEvent(changeEvent);
				cachedQuantityChanges.remove(key);
			}
		} else {		
			if (!GameContext.instance().isCurrentBoardForeign()) {
				// Must run before setState below, since the delta uses the old state.
				cachedQuantityChanges.put(key, (cachedDelta + quantity - cell.getState()));
			}			
			cell.setState(quantity);
		}
		
		cell.refreshView();
		return true;
	}
	
	public boolean clearCounter(Cell cell) {
		// Only a counter that has an item and a nonzero state is cleared; pending deltas are
		// flushed first so they are sent before the ClearCounterCell event.
		boolean cleared = false;
		if (cell.getItem().isCounter() &&
			 cell.getSecondaryItem().id != 0 && 
			 cell.getState() != 0) {
			
			flushCachedQuantityChanges();	
			
			cell.secondaryItemId = 0;
			cell.setState(0);
			cell.setStartTime(0);
			cell.flags = 0;
			cell.refreshView();
			
			ChangeEvent.ClearCounterCell changeEvent = new ChangeEvent.ClearCounterCell();
			changeEvent.time = GameContext.instance().now();
			changeEvent.x = cell.x;
			changeEvent.z = cell.z;
			changeEvent.itemId = cell.itemId;
			
			GameContext.instance().addChangeEvent(changeEvent);
			
			cleared = true;
		}
		return cleared;
	}
	
	/**
	 * Applies an item's cost, favor cost and experience to the given user; a null item changes
	 * nothing.
	 */
	public void updateUser(UserInfo userInfo, Item item) {
		if (item != null) {
			userInfo.cash -= item.cost;
			userInfo.favorAmount -= item.favorCost;
			userInfo.setExperience(userInfo.experience + item.experience);
		}
	}
	
	/**
	 * An item with a positive stored count is always affordable, since placing it uses storage;
	 * otherwise cash, favor, group size and level must each meet the item's requirement.
	 */
	public boolean canAfford(int itemId) {
		HashMap<String, UserItem> storedItems = GameContext.instance().storedItems();
		UserItem userItem = storedItems.get(Integer.toString(itemId));
		if (userItem == null || userItem.count <= 0) {
			UserInfo userInfo = GameContext.instance().userInfo;
			Item item = Item.loadById(itemId); 
            if (userInfo.cash < item.cost) {
				return false;
			} else if (userInfo.favorAmount < item.favorCost) {
				return false;
			} else if (userInfo.groupSize < item.minGroupSize) {
				return false;
			} else if (userInfo.getLevel() < item.minLevel) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Uses one stored unit when any remain and returns false; otherwise deducts cost and favor
	 * cost from the user and returns true, so the result tells whether money was spent.
	 */
	public boolean chargeItemCost(int itemId) {
		boolean cashCharged = false;
		HashMap<String, UserItem> storedItems = GameContext.instance().storedItems();
		UserItem userItem = storedItems.get(Integer.toString(itemId));
		if (userItem != null && userItem.count > 0) {
			--userItem.count;
		} else {
			UserInfo userInfo = GameContext.instance().userInfo;
			Item item = Item.loadById(itemId); 
			
			/* 	cash is about to be deducted, so sync
				any cached quantity changes */
			if (item.cost > GameContext.instance().userInfo.cash - this.cachedCashDelta()){
				flushCachedQuantityChanges();
			}

			userInfo.cash -= item.cost;
			userInfo.favorAmount -= item.favorCost;
			cashCharged = true;
		}		
		
		return cashCharged;		
	}
	
	/**
	 * Adds one unit to the stored stack, creating it with count 1 and the current time when the
	 * item was not stored before.
	 */
	public void storeItemId(int itemId) {
		GameContext context = GameContext.instance();
		UserItem userItem = context.storedItems().get(Integer.toString(itemId));
		if (userItem != null) {
			++userItem.count;
		} else {
			userItem = new UserItem();
			userItem.itemId = itemId;
			userItem.count = 1;
			userItem.lastStoredTime = context.now();
			context.storedItems().put(Integer.toString(itemId), userItem);
		}
	}
	
	/**
	 * Swaps the ground tile at the point's truncated x and z for tileId, paying for it, storing
	 * the old tile and keeping the cell's flags. Returns true without charging when the tile is
	 * unchanged.
	 */
	public boolean replaceGround(int tileId, Vertex point) {
		Board board = Board.currentBoard();
		Ground ground = board.getGround();
		int x = (int)point.x;
		int z = (int)point.z;
		
		if (ground.itemId(x, z) == tileId) {
			return true; // no change
		}

		Item newItem = Item.loadById(tileId);
		if (newItem == null || !board.isOnBoard(point, newItem)) {
			return false;
		} 
		
		if (!newItem.isGroundTile()) {
			return false;
		}
		
		if (!canAfford(tileId)) {
			return false;
		}
		
		int oldTileId = ground.itemId(x, z);
		Item oldItem = Item.loadById(oldTileId);
		
		// A watered dance tile (flag bit 1, the bit waterGroundTile sets) replaced by a non-dance
		// tile is harvested first so its watering bonus is not lost.
		if (oldItem != null && oldItem.isDanceTile()) {
			if (!newItem.isDanceTile()) {				
				if ((ground.flags(x, z) & 1) != 0) {
					/* harvest the tile before it gets removed */
					harvestGroundTile(x, z);
				}
			}
		}
		
		chargeItemCost(tileId);
		
		ChangeEvent.ReplaceGround changeEvent = new ChangeEvent.ReplaceGround();
		changeEvent.time = GameContext.instance().now();
		changeEvent.x = x;
		changeEvent.z = z;
		changeEvent.itemId = newItem.id;
		
		GameContext.instance().addChangeEvent(changeEvent);

		// The removed tile goes into storage; an id of 0 means there was no tile to keep.
		if (oldTileId > 0) {
			storeItemId(oldTileId);
		}

		// Flags are read again here because harvestGroundTile may have reset them to 0.
		int flags = ground.flags(x, z);
		ground.setItemAndFlag(tileId, flags, x, z);

		ground.clearAssociatedView();
		ground.refreshView();
		return true;		
	}
	
	/**
	 * Replaces a wall tile or places a wall decoration at index on the X or Z wall, charging for
	 * it and granting the item's experience. Wall tiles keep the existing decoration and send the
	 * old tile to storage; decorations keep the tile and store any decorations they overlap.
	 */
	public boolean replaceWallHelper(int tileId, int index, int wallType) {
		boolean successfulReplacement = false;
		
		Item item = Item.loadById(tileId); 
		Vertex point;
		
		// The index is used as the coordinate along the chosen wall, with the other axis 0, which
		// is the form canPlaceOnWall accepts.
		if (wallType == Wall.WALL_TYPE_X)
			point = Vertex.make((float)index, 0, 0);
		else
			point = Vertex.make(0, 0, (float)index);

		if (!(item != null && (item.isWallTile() || (item.isWallDecoration() && canPlaceOnWall(point, tileId, wallType)))) ||
		    !canAfford(tileId)) {
			return false;
		}
		
		// Checked after affordability, so an unaffordable same-tile request returns false rather
		// than true.
		if (wallType == Wall.WALL_TYPE_X) { // wallx.
			if (tileId == Board.currentBoard().getWallx().getItemId(index))
				return true; // no change
		}
		else if (wallType == Wall.WALL_TYPE_Z) { // wallz.
			if (tileId == Board.currentBoard().getWallz().getItemId(index))
				return true; // no change
		}
			
		chargeItemCost(tileId);
		
		Board board = Board.currentBoard();
		int oldTileId = 0;

		if (wallType == Wall.WALL_TYPE_X) { // wallx.
			ChangeEvent.ReplaceWallx changeEvent = new ChangeEvent.ReplaceWallx();
			changeEvent.time = GameContext.instance().now();
			changeEvent.x = index;
			changeEvent.itemId = item.id;
			
			GameContext.instance().addChangeEvent(changeEvent);
			
			if (item.isWallTile()) {
				oldTileId = Board.currentBoard().getWallx().getItemId(index);
				board.getWallx().setItem(tileId, board.getWallx().getDecorationItemId(index), index);
			} else {
				// wall decoration
				List<Wall.RestaurantWallTile> tiles = Board.currentBoard().getWallx().getTiles();
				// index*120 is the start point compared against tile positions, which
				// storeOverlappingDecorations steps in multiples of 120.
				storeOverlappingDecorations(tiles, index*120, item.id);
				board.getWallx().setItem(board.getWallx().getItemId(index), tileId, index);
			}				
			
			board.getWallx().clearAssociatedView();
			board.getWallx().refreshView();
		} else {
			ChangeEvent.ReplaceWallz changeEvent = new ChangeEvent.ReplaceWallz();
			changeEvent.time = GameContext.instance().now();
			changeEvent.z = index;
			changeEvent.itemId = item.id;
			
			GameContext.instance().addChangeEvent(changeEvent);
			
			if (item.isWallTile()) {
				oldTileId = Board.currentBoard().getWallz().getItemId(index);
				board.getWallz().setItem(tileId, board.getWallz().getDecorationItemId(index), index);
			} else {
				// wall decoration				
				List<Wall.RestaurantWallTile> tiles = Board.currentBoard().getWallz().getTiles();
				storeOverlappingDecorations(tiles, index*120, item.id);
				board.getWallz().setItem(board.getWallz().getItemId(index), tileId, index);
			}		
			
			board.getWallz().clearAssociatedView();
			board.getWallz().refreshView();
		}

		// Run after either wall changes, since a placed or displaced decoration may be a door.
		board.refreshDoorsInfo();
		
		// Stays 0 for decorations, so only a replaced wall tile reaches storage here.
		if (oldTileId > 0) {
			storeItemId(oldTileId);
		}
		
		UserInfo userInfo = GameContext.instance().userInfo;
		userInfo.setExperience(userInfo.experience + item.experience);
		successfulReplacement = true;
		
		return successfulReplacement;
	}
	
	/**
	 * Removes into storage every decoration on the wall whose span overlaps the new item's span
	 * starting at startPoint. On the Z wall both spans are shifted back by their widths. E.g. on
	 * the X wall a 240-wide item at 240 spans 240–480: a 120-wide decoration at 120 (120–240) only
	 * touches the edge and stays, one at 240 is stored.
	 */
	public void storeOverlappingDecorations(List<Wall.RestaurantWallTile> tiles, int startPoint, int tileId) {
		// The wall is identified by comparing the given list with the Z wall's tiles.
		boolean isWallz = tiles.equals(Board.currentBoard().getWallz().getTiles());
		Item item = Item.loadById(tileId);
		if (item != null) {
			int wallPoint = startPoint - (isWallz ? item.width : 0);
			RectF spanRect = new RectF(wallPoint, 0, wallPoint + item.width, item.height);
			// wallIndex is the tile position in steps of 120; dividing by 120 recovers the list
			// index.
			for (int wallIndex = 0; wallIndex < tiles.size()*120; wallIndex += 120) {
				Wall.RestaurantWallTile tile = tiles.get(wallIndex/120);
				if (tile.getDecorationItemId() > 0) {		
					Item decoration = Item.loadById(tile.getDecorationItemId());
					int decorationPoint = wallIndex - (isWallz ? decoration.width : 0);
					if (spanRect.intersects(decorationPoint, 0, decorationPoint + decoration.width, decoration.height)) {
						storeItemId(tile.getDecorationItemId());
						tile.setDecorationItemId(0);                        
					}
				}
			}
		}
	}
	
	/**
	 * Sells the decoration on the given wall tile for its selling price and clears it; returns
	 * false for an empty tile or when it is the only door left.
	 */
	public boolean sellWallDecoration(int index, int wallType) {
		Board board = Board.currentBoard();
		Wall wall;
		
		if (wallType == Wall.WALL_TYPE_X) // wallx.
			wall = board.getWallx();
		else
			wall = board.getWallz();

		Item item = Item.loadById(wall.getTiles().get(index).getDecorationItemId());
		
		if (item != null) {
			/* check that a door will remain after selling (the door
			 * count must be more than 1) */
			if (item.isDoor() && GameContext.instance().board.doorCount() == 1) {
				return false;
			}
	
			ChangeEvent.SellWallDecoration changeEvent = 
				new ChangeEvent.SellWallDecoration();
			changeEvent.time = GameContext.instance().now();
			changeEvent.x = index;
			changeEvent.wallType = wallType;
			
			GameContext.instance().addChangeEvent(changeEvent);
									
			// Selling credits cash directly here, without going through the base sale.
			GameContext.instance().userInfo.cash += item.sellingPrice;
			wall.getTiles().get(index).setDecorationItemId(0);
			
			wall.clearAssociatedView();
			wall.refreshView();
	
			if (item.isDoor()) {
				board.refreshDoorsInfo();
			}
			return true;
		} else {
			return false;
		}
		
	}
	
	/**
	 * Moves the decoration at index on the given wall into storage and clears the tile, showing
	 * the storage label at the matching wall point. The only door is vetoed with a dialog and
	 * nothing is stored.
	 */
	public boolean storeWallDecorationAtX(int index, int wallType) {
		boolean stored = false;
		Board board = Board.currentBoard();
		Wall wall;
		Vertex point;
		if (wallType == Wall.WALL_TYPE_X) { 			// wallx.
			wall = board.getWallx();
			point = Vertex.make((float)index, 0, 0);
		}
		else {
			wall = board.getWallz();					// wallz.
			point = Vertex.make(0, 0, (float)index);
		}
		
		Item item = Item.loadById(wall.getTiles().get(index).getDecorationItemId());
		
		if (item != null)
		{
			if (item.isDoor() && board.doorCount() == 1) {
				S8Activity activity = AppBase.instance().currentActivity();
				MessageDialogView storeVeto = MessageDialogView.getView(activity, R.drawable.header_failure, activity.getString(R.string.error_last_door_cannot_be_stored), null, 0, null);
				ViewUtil.showOverlay(storeVeto);
			}
			else if (item != null && storeItem(item)) {							
				ChangeEvent.StoreWallDecoration changeEvent = new ChangeEvent.StoreWallDecoration();
				changeEvent.time = GameContext.instance().now();
				changeEvent.x = index;
				changeEvent.wallType = wallType;
				
				GameContext.instance().addChangeEvent(changeEvent);			
				
				wall.getTiles().get(index).setDecorationItemId(0);
				
				wall.clearAssociatedView();
				wall.refreshView();
	
				if (item.isDoor()) {
					board.refreshDoorsInfo();
				}
				
				final List<Long> array = new ArrayList<Long>();
				array.add(new Long(1));
				array.add(new Long(R.drawable.storage_small));
	
				CallCenter.getGameActivity().showAnimatedLabel(array, point);
				stored = true;
			} 
		}
		return stored;
	}

	public void replaceWallX(int tileId, int index) {
		replaceWallHelper(tileId, index, 1);
	}

	public void replaceWallZ(int tileId, int index) {
		replaceWallHelper(tileId, index, 2);
	}

	/**
	 * The following finders delegate to the current board, which owns the seat, dance floor,
	 * companion and waiting-spot lookups.
	 */
	public Cell findFreeChairForDoor(Wall.RestaurantDoor door) {
		return Board.currentBoard().findFreeChairForDoor(door);
	}
	
	public Ground.DanceGroundTile findFreeDanceFloorForDoor(Wall.RestaurantDoor door){
		return Board.currentBoard().findFreeDanceFloorForDoor(door);
	}

	public Avatar findFreeAvatarToSocialize(Avatar self, Wall.RestaurantDoor door){
		return Board.currentBoard().findFreeAvatarToSocialize(self, door);
	}
	
	public Vertex findFreePlaceToWaitForDoor(Wall.RestaurantDoor door) {
		return Board.currentBoard().findFreePlaceToWaitForDoor(door);
	}
	
	@Override
	public boolean startContractCell(Cell cell, int itemId) {
		Item newItem = Item.loadById(itemId);					

		/* 	cash is about to be deducted, so sync
			any cached quantity changes */
		if (newItem != null && 
			newItem.cost > GameContext.instance().userInfo.cash - this.cachedCashDelta()){
			flushCachedQuantityChanges();
		}		
		
		return super.startContractCell(cell, itemId);
	}
	
	/**
	 * Merges counters holding the same item: the first counter seen for each item receives the
	 * others' quantities and each later one is emptied. Both steps go through updateCounter, so
	 * the increase is cached and the emptied counter sends its ModifyStateCell event.
	 */
	public void collapseCounters(){
		StormHashMap counters = new StormHashMap();
		for(Cell counter : instance().nonEmptyCounters()) {
			// Keys are item ids as strings, so each item maps to the first counter found holding
			// it.
			Cell currentCounterByItem = (Cell)counters.get(new Integer(counter.secondaryItemId).toString());
			
			if (currentCounterByItem != null) {		
				// merge the two counters
				updateCounter(currentCounterByItem, currentCounterByItem.getState() + counter.getState());
				updateCounter(counter, 0);
					
				CallCenter.getGameActivity().showInfoMessage(
					String.format(AppBase.instance().getBaseContext().getResources()
						.getString(R.string.counters_merged), currentCounterByItem.getSecondaryItem().name),
        			1, 3);
				
			} else {
				counters.put(new Integer(counter.secondaryItemId).toString(), counter);
			}
		}		
	}
	
	/**
	 * Requires affordability and either a wall tile, or a wall decoration where the board has none
	 * at that point; the point must lie on a wall axis, with x or z equal to 0.
	 */
	public boolean canPlaceOnWall(Vertex point, int tileId, int wallType) {
		boolean canPlace = false;
		if (canAfford(tileId)) {
			Item item = Item.loadById(tileId);
			if (item != null && 
					(item.isWallTile() || 
							(item.isWallDecoration() && 
									!Board.currentBoard().isWallDecoration(point, wallType)))) {
				
                if ((point.x == 0) || (point.z == 0)) {
					canPlace = true;
				} 
			}
		}
		return canPlace;
	}

    public void addAvatarWaitingForCompanion(Avatar avatar)
    {
        Board.currentBoard().addAvatarWaitingForCompanion(avatar);
    }

    public void removeAvatarWaitingForCompanion(Avatar avatar)
    {
        Board.currentBoard().removeAvatarWaitingForCompanion(avatar);
    }

    public void setBoardTakenByAvatar(boolean taken, int x, int z)
    {
        Board.currentBoard().setBoardTakenByAvatar(taken, x, z);
    }

    @Override
    public DjSet getCurrentDjSet() {
        return Board.currentBoard().currentDjSet();
    }
    
    /**
     * Awards coins for the ticks counted so far before clearing the current DJ cell, so the payout
     * reflects the set that was playing.
     */
    public void resetCurrentDjSet() {
        int ticks = GameContext.instance().userInfo.getTicksWhenUpdatedMeter();
		
		GameController.instance().awardCoinsForTicks(ticks);
		
        Board.currentBoard().setCurrentDjCell(null);
    }

    /**
     * A change event is queued only when the genre actually changes; setting the same genre does
     * nothing.
     */
    public void setBoardMusicGenre(int musicGenre) {
        Board board = Board.currentBoard();
        
        if (musicGenre != board.musicGenre()) {
	        board.setMusicGenre(musicGenre);
	        
	        ChangeEvent.BoardMusicGenre changeEvent = new ChangeEvent.BoardMusicGenre();
	        changeEvent.time = GameContext.instance().now();
	        changeEvent.musicGenre = musicGenre;
	        
	        GameContext.instance().addChangeEvent(changeEvent);
        }
    }

    /**
     * Returns 0 when there is no current board.
     */
    public int getBoardMusicGenre() {
        Board board = Board.currentBoard();
        return (board != null) ? board.musicGenre() : 0;
    }
	
	/**
	 * A visitor waters a friend's cell out of the water the friend's profile gives out.
	 */
	public boolean canWaterCell(Cell cell) {
		ProfileInfo fpi = GameContext.instance().foreignProfileInfo;
		return cell != null && fpi != null && fpi.water > 0 && cell.canWater();
	}
	
	/**
	 * Queues the watering event with the friend's profile id, marks the cell watered, then spends
	 * one of the friend's waters.
	 */
	public boolean waterCell(Cell cell) {
		if (!canWaterCell(cell)) {
			return false;
		}
		GameContext ctxt = GameContext.instance();
		ProfileInfo fpi = ctxt.foreignProfileInfo;
		
		ChangeEvent.WaterCell changeEvent = new ChangeEvent.WaterCell();
		changeEvent.time = ctxt.now();
		changeEvent.x = cell.x;
		changeEvent.z = cell.z;
		changeEvent.itemId = cell.itemId;
		changeEvent.profileId = fpi.profileId;
		ctxt.addChangeEvent(changeEvent);
		
		cell.flags |= CellBase.CELL_FLAG_WATERED;
		cell.refreshView();
		
		useForeignWater(ctxt, fpi);
		return true;
	}
	
	/**
	 * Waters the ground tile under a cell at coordinates divided by 120, setting flag bit 1 on
	 * both the cell and the ground tile; that bit later triggers the harvest bonus in
	 * harvestGroundTile.
	 */
	public boolean waterGroundTile(Cell cell) {
		boolean bWatered = false;
		if (canWaterCell(cell)){
			GameContext ctxt = GameContext.instance();
			
			int time = ctxt.now();
			int x = cell.x/120;
			int z = cell.z/120;
			
			// water ground tile for _foreign_player_
			ProfileInfo fpi = ctxt.foreignProfileInfo;
			
			ChangeEvent.WaterGroundTile changeEvent = new ChangeEvent.WaterGroundTile();
						
			changeEvent.time = time;
			changeEvent.x = x;
			changeEvent.z = z;
			changeEvent.profileId = fpi.profileId;
			
			ctxt.addChangeEvent(changeEvent);
			
			cell.flags |= 1;				
			Board board = Board.currentBoard();
			Ground ground = board.getGround();
			
			ground.setFlags(ground.flags(x,z) | 1, x, z);
				
			useForeignWater(ctxt, fpi);
			
			bWatered = true;
		}
		return bWatered;
	}
	
	/**
	 * A visitor's watering uses one of the friend's waters and earns the watering bonuses.
	 */
	private void useForeignWater(GameContext ctxt, ProfileInfo fpi) {
		--fpi.water;
		
		// The message appears only on the watering that reaches exactly 0 water, and only for
		// players below level 10.
		if (fpi.water == 0 && 
			ctxt.userInfo.getLevel() < 10){
			CallCenter.getGameActivity().showInfoMessage(R.string.error_out_of_water, 0, 1);
		}
		
		// update stats 
		UserInfo userInfo = ctxt.userInfo;
			
		++userInfo.totalWaterings;
		userInfo.cash += ctxt.appConstants.waterActionCashBonus;
		userInfo.setExperience(userInfo.experience + ctxt.appConstants.waterActionExpBonus);
		userInfo.karmaAmount += ctxt.appConstants.waterActionKarmaBonus;
	}
	
	/**
	 * Only cells with item id 2, the id removeDanceTileCellsFromBoard treats as dance tile cells,
	 * can be harvested here; the cell's flags are cleared when the tile harvest succeeds.
	 */
	public boolean harvestGroundTile(Cell cell) {
		boolean bHarvested = false;

		if(2 == cell.itemId && canHarvestCell(cell)){
			int x = cell.x/120;
			int z = cell.z/120;
			
			if (harvestGroundTile(x,z)){
				cell.flags = 0;
				bHarvested = true;
			}
		}
		
		return bHarvested;		
	}
	
	/**
	 * Queues the harvest event and grants rewards over the tile's area; bonuses are nonzero only
	 * when the tile's watered bit is set, otherwise zero rewards are added. Always returns true
	 * and resets the tile's flags to 0.
	 */
	private boolean harvestGroundTile(int x, int z) {
		GameContext ctxt = GameContext.instance();

		ChangeEvent.HarvestGroundTile changeEvent = new ChangeEvent.HarvestGroundTile();
		
		changeEvent.time = ctxt.now();
		
		changeEvent.x = x;
		changeEvent.z = z;

		ctxt.addChangeEvent(changeEvent);
		
		int cashBonus = 0;
		int expBonus = 0;
		
		Board board = Board.currentBoard();
		Ground ground = board.getGround();
		
		if ((ground.flags(x,z) & 1) != 0) {
	           /* update stats for harvest on watered ground tile */
 			ctxt.userInfo.karmaAmount += ctxt.appConstants.waterHarvestKarmaBonus;
 			
 			cashBonus = ctxt.appConstants.waterHarvestCashBonus;
 			expBonus = ctxt.appConstants.waterHarvestExperienceBonus;
 		}
		
		Item item = Item.loadById(ground.itemId(x, z));
		
		Rect rect = new Rect();
		rect.x = x;
		rect.y = z;
		// Width and height are the item's size divided by 120, matching the x and z units of the
		// rect.
		rect.width = item.width / 120.0F;
		rect.height = item.height / 120.0F;
		
		InteractiveReward.instance().addReward(InteractiveReward.RewardType.Experience, 
			expBonus, rect);
		
		InteractiveReward.instance().addReward(InteractiveReward.RewardType.Cash,
			cashBonus, rect);
		
		ground.setFlags(0, x, z);
		
		return true;		
	}
	
	/* 	removes the dance tile cells from the board's cell list */
	public void removeDanceTileCellsFromBoard() {
		// Rebuilds the board's cell list without dance tile cells and clears their views;
		// addDanceTileCellsToBoard recreates them from the board.
		Board board = Board.currentBoard();
		List<Cell> cells = board.getCells();
		
		List<Cell> filteredCells = new LinkedList<Cell>();
		
		for (Cell cell : cells){
			// things other than dance tiles
			if (2 != cell.itemId){
				filteredCells.add(cell);
			} else {
				cell.clearAssociatedView();
			}
		}
		
		board.setCells(filteredCells);
	}
	
	public void addDanceTileCellsToBoard(){
		Board.currentBoard().setupDanceTileCells();		
	}
	
	/**
	 * Only on the player's home board: watered dance tiles now covered by a board cell are
	 * harvested so their watering is not left pending under the decoration.
	 */
	public void processWateredTilesHiddenByDecoration() {
		/* issue a harvest change for tiles that have been hidden
		 * by decoration overlap */

		if (CurrentBoardType.Home == GameContext.instance().boardType()){
			Board board = Board.currentBoard();
			Ground ground = board.getGround();
		
			/* look for intersection for watered tiles */
			for (Ground.DanceGroundTile tile : ground.danceTiles()){
				int x = tile.x; // grid coords;
				int z = tile.z;	// grid coords;
				
				if (board.isBoardTakenByCell(x, z) && (ground.flags(x, z) & 1)!=0){
					harvestGroundTile(x,z);
				}
			}
		}	
	}	
}
