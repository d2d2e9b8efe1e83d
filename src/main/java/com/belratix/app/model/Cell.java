/*
 * Adds the nightclub's rules to CellBase: which cells move, clean, show actions or the market, and
 * when a stove's drink is ready. A stove's progress is its state counter measured against the
 * drink's preparation stages, the pre-preparation ones first and the rest after cooking.
 * isPreprocessingCompleted, readyToServe and the last-stage checks therefore all compare getState
 * with those counts. driveStarInstanceForThisModel picks the view class from the same item tests.
 */
package com.belratix.app.model;

import com.belratix.app.view.MultiItemDriveStar;
import com.belratix.app.view.WateredTileDriveStar;
import com.belratix.base.StormHashMap;
import com.belratix.dolphin.drive.DriveStar;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.CellBase;
import com.belratix.dolphin.model.DjSet;
import com.belratix.dolphin.view.BuildingDriveStar;
import com.belratix.dolphin.view.DecorationDriveStar;
import com.belratix.dolphin.view.GroundAndWallDriveStar;
import com.belratix.dolphin.view.MultiPhaseItemDriveStar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * One cell of the nightclub board. Stoves carry the drink they make as the secondary item, with
 * the state counting the preparation stages done; counters carry the drink served on them, with
 * the state counting the glasses left. A chair remembers the guest sitting on it. Item 2 cells
 * mark dance tiles.
 */
public class Cell extends CellBase {

	/**
	 * Glasses on this counter already promised to guests walking over to it.
	 */
	protected int numTakenInAdvance = 0;
	/**
	 * The guest sitting on this chair, set and cleared through setAvatar.
	 */
	protected Avatar avatar;
	protected boolean hideAvatar = false;

	public Cell(Vertex point, int newItemId) {
		super(point, newItemId);
	}

	public Cell(int initialX, int initialZ, int newItemId, int newStartTime) {
		super(initialX, initialZ, newItemId, newStartTime);
	}

	public Cell(int initialX, int initialZ, int newItemId, int newStartTime, int newFlags) {
		super(initialX, initialZ, newItemId, newStartTime, newFlags);
	}

	public Cell(int initialX, int initialZ, int newItemId, int newSecondaryItemId, int newState, int newStartTime, int newFlags) {
		super(initialX, initialZ, newItemId, newSecondaryItemId, newState, newStartTime, newFlags);
	}

	/**
	 * Only the dance tile marker gives way to an item placed on it; other cells keep their item.
	 */
	@Override
	public boolean canTransitionToItemId(int newItemId) {
		// Example: a marker cell (item 2) can turn into a chair, but a chair cell cannot turn into
		// anything.
		return itemId == Item.ITEM_ID_CLEARED;
	}

	/**
	 * The dance tile marker stays with its tile.
	 */
	@Override
	public boolean canMove() {
		return itemId != Item.ITEM_ID_CLEARED;
	}

	/**
	 * An empty stove offers the drink market.
	 */
	@Override
	public boolean canShowMarket() {
		// A secondary item id of 0 means the stove holds no drink.
		return getItem().isFactory() && secondaryItemId == 0;
	}

	/**
	 * A stove whose drink has outlived its lifespan since it started cooking can be cleaned, unless
	 * the drink was recovered.
	 */
	@Override
	public boolean canClean() {
		// All four must hold: the cell is a stove, pre-preparation is done, the contract can be
		// cleared and the fertilized flag is clear.
		return getItem().isFactory() && isPreprocessingCompleted() && canClearContract() && (flags & CELL_FLAG_FERTILIZED) == 0;
	}

	/**
	 * Cleaning only empties the stove, so the cell keeps its item.
	 */
	@Override
	public int cleanedItemId() {
		return itemId;
	}

	/**
	 * The texture frame for the progress so far: frames are spread evenly over the growth and the
	 * last one shows only when complete. With 3 textures, under half gives 0, from half 1, and
	 * done 2.
	 */
	@Override
	public int frameId() {
		List<?> textures = getItem().itemView.getArray("textures");
		int count = (textures != null) ? textures.size() : 0;
		// With no texture list, or only one texture, frame 0 is always drawn.
		if (count <= 1) {
			return 0;
		}
		// The cast truncates, so the frame changes only once its full share of the growth is
		// complete.
		return (int)(percentCompleted() * (count - 1));
	}

	/**
	 * Stoves in progress or spoiled, counters holding drinks and DJ sets all have an actions view.
	 */
	@Override
	public boolean canShowActions() {
		Item item = getItem();
		if (item.isStove() && secondaryItemId > 0) {
			float percent = percentCompleted();
			// A drink that has not started (0) or is done (1) gives no actions on its own, but a
			// dead drink does.
			if ((percent > 0 && percent < 1) || isDead()) {
				return true;
			}
		} else if (item.isCounter() && secondaryItemId > 0 && getState() > 0) {
			return true;
		} else if (item.isDjSet()) {
			return true;
		}
		// Anything else falls back to the rule in CellBase.
		return super.canShowActions();
	}

	/**
	 * A drink whose clock has not started, one still in pre-preparation on a stove or one served
	 * on a counter, cannot spoil.
	 */
	@Override
	public boolean isDead() {
		// A drink with a start time of 0 has not started its clock.
		if (secondaryItemId > 0 && startTime == 0) {
			return false;
		}
		return super.isDead();
	}

	/**
	 * A drink is served only when it is cooked, or finished at once, and every preparation stage is
	 * done.
	 */
	@Override
	public boolean canHarvestContract() {
		// && binds tighter than ||, so the cell must pass either CellBase's check or hold a drink
		// with the fertilized flag, and must then also be readyToServe. Example: a fertilized
		// stove with 3 stages at state 2 is not served yet.
		return (super.canHarvestContract() || secondaryItemId > 0 && (flags & CELL_FLAG_FERTILIZED) != 0) && readyToServe();
	}

	/**
	 * A stove's drink is cooking once every stage not marked postPreparation is done. Other cells
	 * have nothing to prepare.
	 */
	@Override
	public boolean isPreprocessingCompleted() {
		return !getItem().isFactory() || getState() >= numberOfPrePrepStages();
	}

	/**
	 * A stove's drink can be served once every preparation stage, the post-preparation ones too,
	 * is done.
	 */
	@Override
	public boolean readyToServe() {
		if (!getItem().isFactory()) {
			return true;
		}
		ArrayList<StormHashMap> stages = getSecondaryItem().preparationStages;
		// A drink with no stage list is ready as soon as the other checks pass.
		return stages == null || getState() >= stages.size();
	}

	public int numberOfPrePrepStages() {
		return getSecondaryItem().getPreprocessingStageCount();
	}

	/**
	 * True while one pre-preparation stage is left, so the next prepare starts the cooking.
	 */
	public boolean lastPrePrepStage() {
		int prePrepStages = numberOfPrePrepStages();
		// Example: with 2 pre-preparation stages, state 1 gives true, while state 2 means cooking
		// has already begun.
		return secondaryItemId > 0 && prePrepStages > 0 && getState() == prePrepStages - 1;
	}

	/**
	 * True while the cooking is over and one post-preparation stage is left, so the next prepare
	 * makes the drink ready to serve.
	 */
	public boolean lastPostPrepStage() {
		ArrayList<StormHashMap> stages = getSecondaryItem().preparationStages;
		int stageCount = (stages != null) ? stages.size() : 0;
		// Example: with 3 stages, 1 of them pre-preparation, state 2 gives true; a drink with no
		// post-preparation stages always gives false.
		return secondaryItemId > 0 && stageCount > numberOfPrePrepStages() && getState() == stageCount - 1;
	}

	public int numTakenInAdvance() {
		return numTakenInAdvance;
	}

	public void changeNumTakenInAdvance(int delta) {
		// The delta may be negative, and the count is not clamped.
		numTakenInAdvance += delta;
	}

	public void setAvatar(Avatar newAvatar) {
		avatar = newAvatar;
	}

	public void setHideAvatar(boolean hide) {
		hideAvatar = hide;
	}

	/**
	 * The DJ set tuning of this cell's item, or null when the item is no DJ set. Entries are keyed
	 * by the unrotated item id, as Item.isDjSet looks them up.
	 */
	public DjSet getDjSet() {
		HashMap<String, Object> djSets = GameContext.instance().djSets;
		// Also null when the map has no entry for this item's key.
		return (djSets != null) ? (DjSet)djSets.get(String.valueOf(getItem().getUnrotatedItemId())) : null;
	}

	/**
	 * Dance tile markers show the queued highlight and the water icon; floor, wall and wall
	 * decoration items get the ground and wall view; stoves and counters draw their drink on top;
	 * items with preparation stages or a maturity are buildings; the rest are decorations.
	 */
	@Override
	public DriveStar driveStarInstanceForThisModel() {
		Item item = getItem();
		// The order matters: a cell gets the view of the first test it passes, so a stove that
		// also has preparation stages still gets MultiItemDriveStar.
		if (itemId == Item.ITEM_ID_CLEARED) {
			return new WateredTileDriveStar(this);
		} else if (item.isGroundTile() || item.isWallTile() || item.isWallDecoration()) {
			return new GroundAndWallDriveStar(this);
		} else if (item.isStove() || item.isCounter()) {
			return new MultiItemDriveStar(this);
		} else if (item.preparationStages != null && !item.preparationStages.isEmpty()) {
			return new MultiPhaseItemDriveStar(this);
		} else if (item.maturity > 0) {
			return new BuildingDriveStar(this);
		}
		return new DecorationDriveStar(this);
	}
}
