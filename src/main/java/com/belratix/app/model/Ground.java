/*
 * Stores the floor as two parallel x-major arrays, one of tile item ids and one of flags, and
 * derives the dance floor list from them. Readers treat points off the ground as empty, while the
 * setters index directly. The dance tile list is cached until setItemAndFlag changes a tile.
 */
package com.belratix.app.model;

import com.belratix.app.view.RestaurantGroundDriveStar;
import com.belratix.dolphin.drive.DriveModel;
import com.belratix.dolphin.drive.DriveStar;

import java.util.ArrayList;
import java.util.List;

/**
 * The club floor: one ground tile item id and one flag set per grid tile. Tiles are kept x-major,
 * so tile (x, z) is entry x * height + z, the order RestaurantGroundDriveStar draws them in. Tiles
 * whose item is a dance tile make up the dance floor; flag bit 1 marks a watered tile.
 */
public class Ground extends DriveModel {

	/**
	 * One tile of the dance floor, in grid coordinates.
	 */
	public static class DanceGroundTile {
		public int x;
		public int z;
	}

	protected int width;
	protected int height;
	protected int[] itemIds;
	protected int[] flags;
	// Built on first use and dropped whenever a tile item changes.
	protected List<DanceGroundTile> danceTiles = null;

	/**
	 * Width and height are in tiles; every tile starts with item 0 and no flags.
	 */
	public Ground(int width, int height) {
		// A zero width or height gives empty arrays and no tiles.
		this.width = width;
		this.height = height;
		itemIds = new int[width * height];
		flags = new int[width * height];
	}

	public int width() {
		return width;
	}

	public int height() {
		return height;
	}

	/**
	 * Points off the ground have no tile, so they read as item 0 with no flags.
	 */
	protected boolean contains(int x, int z) {
		return x >= 0 && z >= 0 && x < width && z < height;
	}

	public int itemId(int x, int z) {
		return contains(x, z) ? itemIds[x * height + z] : 0;
	}

	public int flags(int x, int z) {
		return contains(x, z) ? flags[x * height + z] : 0;
	}

	/**
	 * Unlike the readers, this does no bounds check, so the caller must pass a tile on the ground.
	 * The dance tile cache stays, since flags do not decide which tiles are on the dance floor.
	 */
	public void setFlags(int newFlags, int x, int z) {
		flags[x * height + z] = newFlags;
	}

	public void setItemAndFlag(int itemId, int newFlags, int x, int z) {
		itemIds[x * height + z] = itemId;
		flags[x * height + z] = newFlags;
		// Dropping the cache makes the next danceTiles call rebuild the list with the new item.
		danceTiles = null;
	}

	public boolean isDanceGroundTile(int x, int z) {
		if (!contains(x, z)) {
			return false;
		}
		// An id with no loaded item is not a dance tile.
		Item item = Item.loadById(itemId(x, z));
		return item != null && item.isDanceTile();
	}

	/**
	 * The dance floor tiles in x-major order. The list is read on the GL thread by the ground view,
	 * so a rebuilt list replaces the old one instead of changing it.
	 */
	public List<DanceGroundTile> danceTiles() {
		// Read once into a local, so the method returns the list it checked even if setItemAndFlag
		// clears the field in the meantime.
		List<DanceGroundTile> tiles = danceTiles;
		if (tiles == null) {
			tiles = new ArrayList<DanceGroundTile>();
			for (int x = 0; x < width; ++x) {
				for (int z = 0; z < height; ++z) {
					if (isDanceGroundTile(x, z)) {
						DanceGroundTile tile = new DanceGroundTile();
						tile.x = x;
						tile.z = z;
						tiles.add(tile);
					}
				}
			}
			danceTiles = tiles;
		}
		return tiles;
	}

	@Override
	public DriveStar driveStarInstanceForThisModel() {
		return new RestaurantGroundDriveStar(this);
	}
}
