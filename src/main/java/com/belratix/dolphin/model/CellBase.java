/*
 * Holds the state of one board cell: its position in server units, primary and secondary item ids,
 * a bitmask of flags, a state value and a start time. Item records are looked up lazily by id and
 * cached. Most timing questions compare GameContext.now() with startTime plus an item's maturity
 * or lifespan. The cell also picks which kind of DriveStar draws it, and item changes, queueing
 * and removal clear or refresh that view. Subclasses supply the move, transition, clean and frame
 * rules.
 */
package com.belratix.dolphin.model;

import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.base.StormHashMap;
import com.belratix.dolphin.drive.DriveModel;
import com.belratix.dolphin.drive.DriveStar;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.view.CropDriveStar;
import com.belratix.dolphin.view.DecorationDriveStar;
import com.belratix.dolphin.view.GroundTileDriveStar;

import java.util.ArrayList;
import java.util.List;

public abstract class CellBase extends DriveModel {
	/**
	 * Each flag is one bit that can be combined in flags. flagIsSet does not read CELL_FLAG_READY
	 * from the bitmask but works it out through canHarvest.
	 */
	public static final int CELL_FLAG_NONE = 0;
	public static final int CELL_FLAG_WATERED = 1 << 0;  // 0x1
	public static final int CELL_FLAG_FERTILIZED = 1 << 1;  // 0x2
	public static final int CELL_FLAG_READY = 1 << 2;  // 0x4
	public static final int CELL_FLAG_RECENTLY_CREATED = 1 << 3;  //0x8
	public static final int CELL_FLAG_ON_FIRE = 1 << 4;  // 0x10
	public static final int CELL_FLAG_HURT = 1 << 6;  // 0x40
	public static final int CELL_FLAG_BROKEN = 1 << 7;  // 0x80
	public static final int CELL_FLAG_CONSTRUCTABLE = 1 << 8;  // 0x100
	public static final int CELL_FLAG_IN_PREPARATION = 1 << 9;  // 0x200
	public static final int CELL_FLAG_SHOW_EXTRA = 1 << 10;  // 0x400
	public static final int CELL_FLAG_ROBBABLE = 1 << 11;  // 0x800
	public static final int CELL_FLAG_ROBBED = 1 << 12;  // 0x1000
	public static final int CELL_FLAG_DIRTY = 1 << 13;  // 0x2000
	
	/**
	 * Server units are vertex coordinates times 120, truncated toward zero. For example, vertex x
	 * 1.5 is stored as 180.
	 */
	public int x = 0;
	public int z = 0;
	public int itemId = 0;
	public int secondaryItemId = 0;
	/**
	 * When the cell is in preparation, currentPreparationStage reads this as an index into the
	 * item's preparation stages.
	 */
	protected int state = 0;
	protected int startTime = 0;
	public int flags = 0;
	public boolean queued = false;
	public boolean phantom = false;
	public boolean removed = false;
	public CurrentBoardType cellBoardType;
	
	/**
	 * Each cache is tied to the id it was loaded for and is reloaded when the matching id field no
	 * longer equals that cached id.
	 */
	protected Item cachedItem = null;
	protected Item cachedSecondaryItem = null;
	
	/**
	 * These start at -1 in the constructor, and setItemId resets lastFrameId to -1.
	 */
	protected int roadNeighbors;
	protected int riverNeighbors;
	protected int lastFrameId;
	
	public CellBase(int initialX, int initialZ, int newItemId, int newSecondaryItemId, int newState, int newStartTime, int newFlags, CurrentBoardType boardType) {
		super();
		cellBoardType = boardType;
		x = initialX;
		z = initialZ;
		state = newState;
		startTime = newStartTime;
		flags = newFlags;
		
		roadNeighbors = -1;
		riverNeighbors = -1;
		lastFrameId = -1;
		
		itemId = newItemId;
		secondaryItemId = newSecondaryItemId;
		// Marking the view dirty here lets the first refresh build a view for the new cell.
		associatedViewDirty = true;
	}
	
	public CellBase(int initialX, int initialZ, int newItemId, int newSecondaryItemId, int newState, int newStartTime, int newFlags) {
		this(initialX, initialZ, newItemId, newSecondaryItemId, newState, newStartTime, newFlags, CurrentBoardType.Home);
	}
	
	/**
	 * The shorter overloads set secondary item id, state and flags to 0 where not given, and the
	 * board to Home.
	 */
	public CellBase(int initialX, int initialZ, int newItemId, int newStartTime, int newFlags) {
		this(initialX, initialZ, newItemId, 0, 0, newStartTime, newFlags, CurrentBoardType.Home);
	}
	
	public CellBase(int initialX, int initialZ, int newItemId, int newStartTime) {
		this(initialX, initialZ, newItemId, newStartTime, 0);
	}
	
	/**
	 * Converts the vertex to server units and uses the current time as the start time.
	 */
	public CellBase(Vertex point, int newItemId) {
		this((int)(point.x * 120.0f), (int)(point.z * 120.0f), newItemId, GameContext.instance().now());
	}
	
	/**
	 * Never returns null: a failed lookup caches an empty Item. Unless that placeholder's id
	 * equals itemId, the lookup runs again on the next call.
	 */
	public Item getItem() {
		if (cachedItem == null || itemId != cachedItem.id) {
			cachedItem = Item.loadById(itemId);
			if (cachedItem == null) {
				cachedItem = new Item();
			}
		}
		return cachedItem;
	}
	
	public Item getSecondaryItem() {
		if (cachedSecondaryItem == null || secondaryItemId != cachedSecondaryItem.id) {
			cachedSecondaryItem = Item.loadById(secondaryItemId);
			if (cachedSecondaryItem == null) {
				cachedSecondaryItem = new Item();
			}
		}
		return cachedSecondaryItem;
	}
	
	public int secondsSinceStart() {
		return GameContext.instance().now() - startTime;
	}
	
	/**
	 * With a secondary item, its maturity is scaled by the primary item's multiplier. For example,
	 * maturity 600, multiplier 1.5 and 300 seconds elapsed give 600. The result is clamped at 0.
	 */
	public double secondsToMaturity() {
		double result;
		if (secondaryItemId > 0) {
			result = ((double)getSecondaryItem().maturity * getItem().getMaturityMultiplier()) - secondsSinceStart();
		} else {
			result = getItem().maturity - secondsSinceStart();
		}		
		return Math.max(result, 0.0);
	}
	
	public boolean canStartContractWithSecondaryItemId(int secondaryItemId) {
		// The bare secondaryItemId is the parameter, so this. is needed to reach the field.
		if (this.secondaryItemId > 0) return false;
		if (!getItem().isFactory()) return false;
		Item secondaryItem = Item.loadById(secondaryItemId);
		return secondaryItem.isContract();
	}
	
	public boolean canCancelContract() {
		// The contract can be cancelled before startTime plus maturity. At that exact time and
		// afterward, canHarvestContract is true instead.
		return secondaryItemId > 0 && GameContext.instance().now() < startTime + getSecondaryItem().maturity;
	}
	
	public boolean canHarvestContract() {
		return secondaryItemId > 0 && GameContext.instance().now() >= (startTime + getSecondaryItem().maturity);
	}
	
	public boolean canClearContract() {
		// Clearing depends on the secondary item's lifespan, not its maturity.
		return secondaryItemId > 0 && GameContext.instance().now() >= (startTime + getSecondaryItem().lifespan);
	}
	
	public boolean secondaryItemIsCurrentOrderSlotItem() {
		return false;
	}
	
	public int amountRobbed() {
		return 0;
	}
	
	public boolean canRob() {
		return false;
	}
	
	public boolean wasRobbed() {
		return false;
	}
	
	/**
	 * The check order matters. A zero maturity is never harvestable, and a fertilized cell is
	 * harvestable even if it would count as dead. For example, startTime 1000 and maturity 3600
	 * become harvestable at 4600.
	 */
	public boolean canHarvest() {
		int maturity = getItem().maturity;
		if (maturity <= 0) return false;
		if ((flags & CellBase.CELL_FLAG_FERTILIZED) != 0) return true;
		if (isDead()) return false;
		return GameContext.instance().now() >= (startTime + maturity);
	}
	
	public boolean canFertilize() {
		// The secondary item's maturity decides this while a secondary item is set.
		boolean maturitySet = (secondaryItemId > 0 ? getSecondaryItem().maturity > 0 : getItem().maturity > 0);
		return (((flags & CellBase.CELL_FLAG_FERTILIZED) == 0) && maturitySet);
	}
	
	public int getFertilizeCost() {
		boolean isDead = isDead();
		int result;
		// A dead cell costs restoreFp and a living one costs completeFp, both taken from the
		// secondary item when its id is nonzero.
		Item item = (getSecondaryItem().id != 0) ? getSecondaryItem() : getItem();
		result = isDead ? item.restoreFp : item.completeFp;
		return result;
	}
	
	public boolean canGather() {
		Item item = getItem();
		return (item != null) && (item.isAnimal() || item.isTree()) && canHarvest();
	}
	
	public boolean canGatherWateredBuildings() {
		return canHarvest();
	}
	
	public boolean isPreprocessingCompleted() {
		return true;
	}
	
	public boolean readyToServe() {
		return true;
	}
	
	public boolean isFactoryWithContract() {
		return getItem().isFactory() && getSecondaryItem().isContract();
	}
	
	
	/**
	 * Nothing dies at level 1 or below, and fertilized cells never die. With a secondary item that
	 * has a lifespan, that lifespan decides; otherwise the primary lifespan counts only when
	 * startTime is positive.
	 */
	public boolean isDead() {
		GameContext gameContext = GameContext.instance();
		if (gameContext.userInfo.getLevel() <= 1) {
			return false; // before level 2, nothing dies
		}
		if ((flags & CellBase.CELL_FLAG_FERTILIZED) != 0) {
			return false; // fertilized cells never die
		}
		boolean result = false;
		if (secondaryItemId > 0 && getSecondaryItem().lifespan > 0) {
			result = gameContext.now() >= (startTime + getSecondaryItem().lifespan);
		} else {
			Item item = getItem();
			if (item.lifespan > 0 && startTime > 0) {
				result = gameContext.now() >= (startTime + item.lifespan);
			}			
		}
		return result;
	}
	
	public boolean isWaterable() {
		return getItem().canWater() && !isDead();
	}
	
	public boolean isWatered() {
		return ((flags & CellBase.CELL_FLAG_WATERED) != 0);
	}
	
	public boolean canWater() {
		return isWaterable() && ((flags & CellBase.CELL_FLAG_WATERED) == 0);
	}
	
	public boolean isRoad() {
		return getItem().isRoad();
	}
	
	public boolean isRiver() {
		return getItem().isRiver();
	}
	
	/**
	 * Returns 1 when fertilized or ready to harvest, and 0 before the start time or when neither
	 * item has a maturity.
	 */
	public float percentCompleted() {
		float result;
		if ((flags & CELL_FLAG_FERTILIZED) != 0) {
			result = 1.0f;
		} else if (GameContext.instance().now() >= startTime && startTime > 0) {
			Item item = getItem();
			Item secondaryItem = getSecondaryItem();
			if (item.maturity == 0 && secondaryItem.maturity == 0) {
				result = 0.0f;
			} else if (canHarvestContract() || canHarvest()) {
				result = 1.0f;
			} else {
				float percentFloat;
				int maturitySeconds;
				if (secondaryItem.maturity > 0) {
					maturitySeconds = secondaryItem.maturity;
				} else if (item.maturity > 0) {
					maturitySeconds = item.maturity;
				} else if (item.showsConstruction() && (flags & CellBase.CELL_FLAG_RECENTLY_CREATED) == 0) {
					maturitySeconds = 30;
				} else {
					return 0.0f;
				}
				// The multiplier is applied in every case. For example, maturity 600, multiplier 2
				// and 300 seconds elapsed give 0.25, and the result is clamped to the range 0 to
				// 1.
				percentFloat = (float)secondsSinceStart() / (float)(maturitySeconds * item.getMaturityMultiplier());
				result = Math.max(Math.min(percentFloat, 1.0f), 0.0f);
			}
		} else {
			result = 0.0f;
		}
		return result;
	}
	
	/**
	 * Only cleared and harvested ground have a fixed image; any other item gives null.
	 */
	public String getImageUrl() {
		String imageUrl;
		if (itemId == ItemBase.ITEM_ID_CLEARED) {  // plowed ground
			imageUrl = "plowed.png";
		} else if (itemId == ItemBase.ITEM_ID_HARVESTED) {  // harvested ground
			imageUrl = "harvested.png";
		} else {
			imageUrl = null;
		}
		return imageUrl;
	}
	
	public boolean flagIsSet(int flag) {
		if (flag == CELL_FLAG_READY) {
			return canHarvest();
		} else {
			return ((flags & flag) != 0);
		}
	}
	
	@Override
	public DriveStar driveStarInstanceForThisModel() {
		// More than one texture means a crop view. Otherwise cleared or harvested ground gets a
		// ground tile view, and anything else a decoration view.
		ArrayList<String> textures = (ArrayList<String>)(getItem().itemView.get("textures"));
		
		if (textures.size() > 1) {
			return new CropDriveStar(this);
		} else {
			if (itemId == ItemBase.ITEM_ID_CLEARED || itemId == ItemBase.ITEM_ID_HARVESTED) {
				return new GroundTileDriveStar(this);
			} else {
				return new DecorationDriveStar(this);
			}

		}		
	}

	/**
	 * Nothing happens if the id is unchanged. Otherwise the old view is dropped, the frame is
	 * reset and the view is rebuilt for the new item.
	 */
	public void setItemId(int newItemId) {
		if (itemId != newItemId) {
			clearAssociatedView();
			lastFrameId = -1;
			itemId = newItemId;
			associatedViewDirty = true;
			refreshView();
		}
	}
	
	public void setPoint(Vertex point) {
		x = (int)(point.x * 120.0f);
		z = (int)(point.z * 120.0f);
	}
	
	public Vertex getPoint() {
		return Vertex.serverPointToVertex(x, z);
	}
	
	public Vertex getCenter() {
		Vertex center = getPoint();
		Item item = getItem();
		// Moves the point by half the item's footprint. For example, width 240 adds 1.0 to x.
		if (item.id > 0) {
			center.x += ((float)item.width / 120.0f) / 2;
			center.z += ((float)item.height / 120.0f) / 2;
		}
		return center;
	}
	
	/**
	 * A phantom cell that leaves the queue is marked removed, which clears its view instead of
	 * refreshing it.
	 */
	public void setQueued(boolean shouldBeQueued) {
		queued = shouldBeQueued;
		if (phantom) {
			if (!queued) {
				setRemoved(true);
			} else {
				refreshView();
			}
		} else {
			refreshView();
		}
	}
	
	public String description() {
		return "Cell[phantom=" + phantom + ",itemId=" + itemId + ",(x,z)=(" + x + "," + z + "),secondaryItemId=" + secondaryItemId + ",startTime=" + startTime + "]";
	}
	
	@Override
	public String toString() {
	    return description();
	}
	
	public boolean canShowActions() {
		return isUnderConstruction() && !isWatered();
	}
	
	public boolean isUnderConstruction() {
		return ((flags & CellBase.CELL_FLAG_CONSTRUCTABLE) != 0);
	}
	
	public boolean isInPreparation() {
		return ((flags & CellBase.CELL_FLAG_IN_PREPARATION) != 0);
	}
	
	@Override
	public DriveStar associatedView() {
		// a home cell has no view while a foreign board is shown
		boolean boardMatches = (cellBoardType == CurrentBoardType.Foreign) || !GameContext.instance().isCurrentBoardForeign();
		// Foreign cells keep their view on any board, while removed cells never have one.
		return (boardMatches && !removed) ? super.associatedView() : null;
	}
	
	public void setRemoved(boolean shouldBeRemoved) {
		removed = shouldBeRemoved;
		if (removed) {
			clearAssociatedView();
		}
	}
	
	/**
	 * Each subclass must supply these movement, market, cleaning and frame rules.
	 */
	abstract public boolean canTransitionToItemId(int itemId);
	
	abstract public boolean canMove();
	
	abstract public boolean canShowMarket();
	
	abstract public boolean canClean();
	
	abstract public int cleanedItemId();
	
	abstract public int frameId();
	
	/**
	 * The state doubles as the preparation stage index.
	 */
	public void setState(int newState) {
		state = newState;
	}
	
	public int getState() {
		return state;
	}
	
	public int getStartTime() {
		return startTime;
	}
	
	public void setStartTime(int newStartTime) {
		startTime = newStartTime;
	}
	
	/**
	 * Scales the item's income by the mastery multiplier for this item id and truncates the result
	 * to an int.
	 */
	public int income() {
		return (int)(getItem().income * UserItemMastery.incomeMultiplier(itemId));
	}
	
	public int harvestExperience() {
		return getItem().harvestExperience;
	}
	
	/**
	 * Returns -1 when the cell is not in preparation or the state is past the last stage. A null
	 * stage list counts as having no stages.
	 */
	public int currentPreparationStage() {
		int result = -1;
		if (isInPreparation()) {
			List<StormHashMap> stages = getItem().preparationStages;
			int stageCount = stages != null ? stages.size() : 0;
			if (getState() < stageCount) {
				result = getState();
			}			
		}
		return result;
	}
	
	public boolean isRotatable() {
		Item item = getItem();
		if (item != null && item.isRotatable() && !isInPreparation() && !isUnderConstruction()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Rotation 1 faces +x, 2 faces -z and 3 faces -x, each one vertex unit from the cell's point.
	 * Any other value faces +z.
	 */
	public Vertex facingPoint() {
		Vertex result = getPoint();
		switch (getItem().getRotation()) {
		default:
			result.z += 1.0f;
			break;
		case 1:
			result.x += 1.0f;
			break;
		case 2:
			result.z -= 1.0f;
			break;
		case 3:
			result.x -= 1.0f;
			break;
		}
		return result;
	}
	
	/**
	 * By default every cell responds to taps, and subclasses may override this.
	 */
	public boolean isTappable() {
		return true;
	}
}
