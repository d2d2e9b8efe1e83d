/*
 * Maps the server's category and subcategory numbers onto the kind tests that ItemBase declares,
 * such as isFactory, isContract, isDoor and isGroundTile. Each test is a plain comparison on those
 * fields. The exceptions are isDjSet, which looks the unrotated id up in GameContext's djSets, and
 * isSellable and canWater, which test the id against ITEM_ID_CLEARED.
 */
package com.belratix.app.model;

import com.belratix.dolphin.model.ItemBase;

import java.util.HashMap;

/**
 * A catalog item of the nightclub. Its kind follows from the market category (and subcategory)
 * the server files it under: 3 wall items, 4 floors and walls, 7 bar stations (the stoves, which
 * are this title's factories), 8 counters, 10 drinks (the contracts a stove makes), and 1
 * furniture. DJ sets are the items the server lists in djSets. Item 2 is the marker cell the board
 * keeps on a dance tile; it is what visitors water.
 */
public class Item extends ItemBase {
	public static final int CATEGORY_FURNITURE = 1;
	public static final int CATEGORY_WALL_ITEMS = 3;
	public static final int CATEGORY_FLOORS_AND_WALLS = 4;
	public static final int CATEGORY_STOVES = 7;
	public static final int CATEGORY_COUNTERS = 8;
	public static final int CATEGORY_DRINKS = 10;

	// Subcategories of CATEGORY_FURNITURE
	public static final int SUBCATEGORY_CHAIRS = 1;
	public static final int SUBCATEGORY_TABLES = 2;

	// Subcategories of CATEGORY_WALL_ITEMS; any other one is a plain wall decoration
	public static final int SUBCATEGORY_DOORS = 2;

	// Subcategories of CATEGORY_FLOORS_AND_WALLS
	public static final int SUBCATEGORY_FLOOR_TILES = 1;
	public static final int SUBCATEGORY_DANCE_TILES = 2;
	public static final int SUBCATEGORY_WALL_TILES = 3;

	public Item() {
		super();
	}

	public boolean isCounter() {
		return category == CATEGORY_COUNTERS;
	}

	public boolean isStove() {
		return category == CATEGORY_STOVES;
	}

	/**
	 * DjSet entries are keyed by the unrotated item id, so every rotation of a DJ set counts.
	 */
	public boolean isDjSet() {
		HashMap<String, Object> djSets = GameContext.instance().djSets;
		// While djSets is null, every item reads as no DJ set.
		return djSets != null && djSets.get(String.valueOf(getUnrotatedItemId())) != null;
	}

	public boolean isDanceTile() {
		return category == CATEGORY_FLOORS_AND_WALLS && subcategory == SUBCATEGORY_DANCE_TILES;
	}

	/**
	 * The dance tile marker belongs to its floor tile and is never sold on its own.
	 */
	public boolean isSellable() {
		return id != ITEM_ID_CLEARED;
	}

	@Override
	public boolean isFactory() {
		// Stoves are the only factories.
		return isStove();
	}

	@Override
	public boolean isContract() {
		// Drinks are the only contracts.
		return category == CATEGORY_DRINKS;
	}

	/**
	 * Doors sit in the decoration slot of a wall tile, so they are wall decorations too.
	 */
	@Override
	public boolean isDoor() {
		return category == CATEGORY_WALL_ITEMS && subcategory == SUBCATEGORY_DOORS;
	}

	@Override
	public boolean isChair() {
		return category == CATEGORY_FURNITURE && subcategory == SUBCATEGORY_CHAIRS;
	}

	@Override
	public boolean isDiningTable() {
		return category == CATEGORY_FURNITURE && subcategory == SUBCATEGORY_TABLES;
	}

	/**
	 * Plain floor tiles and dance tiles alike.
	 */
	@Override
	public boolean isGroundTile() {
		// Any subcategory except wall tiles counts, so a floor item with an unlisted subcategory
		// is a ground tile too.
		return category == CATEGORY_FLOORS_AND_WALLS && subcategory != SUBCATEGORY_WALL_TILES;
	}

	@Override
	public boolean isWallTile() {
		return category == CATEGORY_FLOORS_AND_WALLS && subcategory == SUBCATEGORY_WALL_TILES;
	}

	@Override
	public boolean isWallDecoration() {
		// Any subcategory counts, doors included.
		return category == CATEGORY_WALL_ITEMS;
	}

	@Override
	public boolean canWater() {
		// Only the dance tile marker can be watered.
		return id == ITEM_ID_CLEARED;
	}
}
