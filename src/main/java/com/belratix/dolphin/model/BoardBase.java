/*
 * Holds a board's cells in a list and answers spatial queries over them. Cell and item sizes are
 * in units where one grid step is 120, while Vertex points are in grid steps, so the queries
 * multiply or divide by 120 when comparing the two. Cells are loaded from a serialized string.
 * updateRoadCells then derives each road and river cell's neighbour mask, and
 * neighborRoadCellsRotation reports which sides of a cell touch roads. Other methods find cells by
 * position, item id or camera ray, check board bounds, and pass refresh or clear calls to each
 * cell's view; the lookups are linear scans that return the first match.
 */
package com.belratix.dolphin.model;

import android.graphics.RectF;
import android.util.Pair;

import com.belratix.app.model.Board;
import com.belratix.app.model.Cell;
import com.belratix.app.model.Item;
import com.belratix.base.StormHashMap;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.drive.geometry.Line;
import com.belratix.dolphin.drive.geometry.Vertex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class BoardBase {

	public static final int BoardTypeHome = 1;
	public static final int BoardTypeNeighbor = 2;
	public static final int BoardTypeCommunity = 3;
	public static final int BoardTypeTreasureIsland = 4;
	public static final int BoardTypeRpgArea = 5;
	
	protected List<Cell> cells = new LinkedList<Cell>();

	public int width;
	public int height;

	public boolean hasLoaded = false;

	protected static Board currentBoard = null;
	
	public static final int CurrentWeatherDay = 0;
	public static final int CurrentWeatherNight = 1;
	
	
	public List<Cell> getCells() {
		return cells;
	}
	
	public void addCell(Cell cell) {
		cells.add(cell);
	}
	
	public void removeCell(Cell cell) {
		cells.remove(cell);
	}

	/**
	 * The old list is emptied before the reference is replaced, so code still holding the previous
	 * list will see it empty.
	 */
	public void setCells(List<Cell> newCells) {
		if (cells != null) {
			cells.clear();
		}
		cells = newCells;
	}

	/**
	 * Matches only a cell whose origin equals (x, z) in cell units. A point inside a larger cell
	 * but away from its origin returns null.
	 */
	public Cell getCell(int x, int z) {
		for (Cell cell : cells) {
			if (x == cell.x && z == cell.z) {
				return cell;
			}
		}
		return null;
	}

	/**
	 * Builds a 0.5-unit probe at the point scaled to cell units and returns the first cell whose
	 * footprint overlaps it. Example: point (2, 3) probes 240..240.5 by 360..360.5, which a cell
	 * at (120, 360) that is 240 wide covers. A probe lying exactly on a cell's far edge does not
	 * overlap that cell.
	 */
	public Cell getCell(Vertex point) {
		float nudgeIntoBoardRatio = 1f / 2.f;
		RectF newItemRect = new RectF(point.x * 120.0F, point.z * 120.0F, point.x
				* 120.0F + nudgeIntoBoardRatio, point.z * 120.0F + nudgeIntoBoardRatio);

		for (Cell cell : cells) {
			Item cellItem = cell.getItem();
			if (newItemRect.intersects(cell.x, cell.z, cell.x + cellItem.width, cell.z + cellItem.height)) {
				return cell;
			}
		}

		return null;
	}

	public Cell getExactCell(Vertex point) {
		for (Cell cell : cells) {
			if (cell.getPoint().equals(point)) {
				return cell;
			}
		}
		return null;
	}

	public Cell getExactCell(Vertex point, int itemId) {
		for (Cell cell : cells) {
			if (cell.getPoint().equals(point) && cell.itemId == itemId) {
				return cell;
			}
		}
		return null;
	}

	/**
	 * Compares unrotated ids, so a cell holding any rotation of the item matches.
	 */
	public Cell firstCellWithItemId(int itemId) {
		Item item = Item.loadById(itemId);
		itemId = item.getUnrotatedItemId();

		for (Cell cell : cells) {
			if (cell.getItem().getUnrotatedItemId() == itemId) {
				return cell;
			}
		}
		return null;
	}

	/**
	 * True only when z exactly equals the board height in grid steps.
	 */
	public boolean isOnLeftEdgeOfBoard(Vertex point) {
		return point.z == (height / 120.0F);
	}

	public boolean isOnRightEdgeOfBoard(Vertex point) {
		return point.x == (width / 120.0F);
	}

	/**
	 * Uses a zero-size item, so a point lying exactly on the far x or z boundary still counts as
	 * on the board.
	 */
	public boolean isOnBoard(Vertex point) {
		Item item = new Item();
		item.width = 0;
		item.height = 0;
		return isOnBoard(point, item);
	}

	/**
	 * Requires the item's whole footprint to fit. Example: on a board 1200 wide, an item 240 wide
	 * fits at x = 8 (8 + 2 = 10) but not at x = 9.
	 */
	public boolean isOnBoard(Vertex point, Item item) {
		// If the target cell is outside the edges of the map, return false
		if ((point.x < 0)
				|| (point.x + (item.width / 120.0F) > width / 120.0F)
				|| (point.z < 0)
				|| (point.z + (item.height / 120.0F) > height / 120.0F)) {
			return false;
		}
		return true;
	}

	public boolean isValidWallPoint(Vertex point) {
		return false;
	}

	/**
	 * Fences are matched by exact origin and item id; any other item uses the overlap search of
	 * getCell(Vertex).
	 */
	public Cell targetCellAtPoint(Vertex point, int itemId) {
		Item item = Item.loadById(itemId);
		if (item.isFence())
			return getExactCell(point, itemId);
		else
			return getCell(point);
	}

	/**
	 * Records are separated by ";" and fields by ",": x, z, itemId, startTicks, then optional
	 * flags, variant and state. The existing cells are cleared first, so a non-numeric field
	 * throws NumberFormatException and leaves the list only partly filled.
	 */
	public void setSerializedCells(String serializedCells) {

		cells.clear();

		String[] cellStrings = serializedCells.split(";");
		for (String s : cellStrings) {
			String[] x = s.split(",");

			// Records with fewer than four fields are skipped. With five or six fields only flags
			// is read, and variant and state stay 0.
			if (x.length >= 4) {
				int cellX = new Integer(x[0]);
				int cellZ = new Integer(x[1]);
				int cellItemId = new Integer(x[2]);

				int cellStartTicks = new Integer(x[3]);
				
				int itemVariant = 0;
				int itemState = 0;
				int flags = 0;
				
				if (x.length >= 5) {
					flags = new Integer(x[4]);	
					if (x.length >= 7) {
						itemVariant = new Integer(x[5]);
						itemState = new Integer(x[6]);
					}
				}
				
				Cell cell = new Cell(cellX, cellZ, cellItemId, itemVariant, itemState, cellStartTicks, flags);							

				
			
				cells.add(cell);
			}
		}
	}
	
	/**
	 * Runs in two passes. The first pass has each road or river cell set a bit in the map entry of
	 * each of its four side neighbours. The second pass has each road or river cell read its own
	 * entry as its neighbour mask.
	 */
	public void updateRoadCells() {
		// Maps each neighbor position key to a bitmask of adjoining road/river cells
		StormHashMap roadCounts = new StormHashMap();
		StormHashMap riverCounts = new StormHashMap();

		// Iterate through the cells, and for each item, mark the neighboring points
		for (Cell cell : cells) {
			// Every cell is reset, so a cell that is no longer a road or river keeps no stale
			// mask; the second pass assigns only road and river cells.
			cell.roadNeighbors = 0;
			cell.riverNeighbors = 0;

			StormHashMap dictionaryToUpdate = null;

			if (cell.isRoad()) {
				dictionaryToUpdate = roadCounts;
			} else if (cell.isRiver()) {
				dictionaryToUpdate = riverCounts;
			} else {
				continue;
			}

			int[] deltas;
			
			// In RPG story mode, neighbours are looked for two grid steps away instead of one.
			if (AppBase.RPG_STORY())
				deltas = new int[] { -2, 2 };
			else
				deltas = new int[] { -1, 1 };
			
			// With i = 0 only z changes and with i = 1 only x changes, so diagonals are never
			// marked.
			for (int i = 0; i < 2; i++) {
				for (int j = 0; j < 2; j++) {
					int newx = cell.x + deltas[j] * 120 * i;
					int newz = cell.z + deltas[j] * 120 * (i - 1);

					// Neighbours that fall off the board are skipped; the last valid origin is
					// width - 120 in x and height - 120 in z.
					if ((newx >= 0) && (newx <= (width - 120)) && (newz >= 0) && (newz <= (height - 120))) {
						String neighborKey = newx + "x" + newz;
						int currentRoadNeighbors = dictionaryToUpdate.getInt(neighborKey);
						// The bit records which side of the neighbour the source cell lies on: 1
						// for greater x, 3 for smaller x, 0 for greater z, 2 for smaller z.
						// Example: roads at (240, 240) and (360, 240) give the first a mask of 2
						// and the second a mask of 8.
						currentRoadNeighbors |= 1 << getIndex(cell, newx, newz);
						dictionaryToUpdate.put(neighborKey,new Integer(currentRoadNeighbors));
					}
				}
			}
		}

		// Reiterate back over the cells, and assign the neighbor bits
		for (Cell cell : cells) {
			if (cell.isRoad() || cell.isRiver()) {

				String thisCellKey = cell.x + "x" + cell.z;

				// Each cell reads only the map for its own kind, so a road never counts a river
				// beside it, and the reverse.
				if (cell.isRoad()) {
					cell.roadNeighbors = roadCounts.getInt(thisCellKey);
				} else if (cell.isRiver()) {
					cell.riverNeighbors = riverCounts.getInt(thisCellKey);
				}

			}
		}
	}

	/**
	 * Places a 0.5-unit probe just outside each side of the cell (0 past its z extent, 1 past its
	 * x extent, 2 and 3 one step before its origin). The code returns that side's number for each
	 * road cell that overlaps the probe.
	 */
	public List<Integer> neighborRoadCellsRotation(Cell targetCell) {
		Vertex targetPoint = targetCell.getPoint();

		float sizex = targetCell.getItem().width / 120.0F;
		float sizez = targetCell.getItem().height / 120.0F;

		float offsetx = 0.5f;

		RectF testRectSW = new RectF(targetPoint.x * 120.0F, (targetPoint.z + sizez)
				* 120.0F, targetPoint.x * 120.0F + offsetx, (targetPoint.z + sizez)
				* 120.0F + offsetx);
		RectF testRectSE = new RectF((targetPoint.x + sizex) * 120.0F, targetPoint.z
				* 120.0F, (targetPoint.x + sizex) * 120.0F + offsetx, targetPoint.z
				* 120.0F + offsetx);
		RectF testRectNE = new RectF(targetPoint.x * 120.0F, (targetPoint.z - 1.0F)
				* 120.0F, targetPoint.x * 120.0F + offsetx, (targetPoint.z - 1.0F)
				* 120.0F + offsetx);
		RectF testRectNW = new RectF((targetPoint.x - 1.0F) * 120.0F, targetPoint.z
				* 120.0F, (targetPoint.x - 1.0F) * 120.0F + offsetx, targetPoint.z
				* 120.0F + offsetx);

		ArrayList<Integer> rotations = new ArrayList<Integer>();

		for (Cell cell : cells) {
			if (!cell.isRoad()) {
				continue;
			}

			Item cellItem = cell.getItem();

			if (testRectSW.intersects(cell.x, cell.z, cell.x + cellItem.width, cell.z + cellItem.height)) {
				rotations.add(0);
			}
			if (testRectSE.intersects(cell.x, cell.z, cell.x + cellItem.width, cell.z + cellItem.height)) {
				rotations.add(1);
			}
			if (testRectNE.intersects(cell.x, cell.z, cell.x + cellItem.width, cell.z + cellItem.height)) {
				rotations.add(2);
			}
			if (testRectNW.intersects(cell.x, cell.z, cell.x + cellItem.width, cell.z + cellItem.height)) {
				rotations.add(3);
			}
		}

		// The result is sorted ascending; a side touched by more than one road cell appears more
		// than once.
		Collections.sort(rotations);
		return rotations;
	}

	/**
	 * Gives the direction from position (x, z) back to the cell. x is tested first, so only a
	 * position with the same x reaches the z tests.
	 */
	private int getIndex(Cell cell, int x, int z) {
		if (x < cell.x) {
			return 1;
		}
		else if (x > cell.x) {
			return 3;
		} else if (z < cell.z)
		{
			return 0;
		} else
		{
			return 2;
		}
	}

	public void setGroundFlags(int x, int z) {
	}
	
	public void checkForUpdatedFrame() {
		for (Cell cell : cells) {
			if (cell.getItem().updatesFrame()) {
				cell.refreshView();
			}
		}
	}

	public void addToWorld() {
		for(Cell cell : cells) {
			cell.refreshView();
		}
	}

	public void removeFromWorld() {
		for (Cell cell : cells) {
			cell.clearAssociatedView();
		}			
	}
	
	public void refreshAll() {
		for (Cell cell : cells) {
			cell.refreshView();			
		}
	}
	
	/**
	 * Returns the cell whose view the ray hits nearest to the ray's start, together with that
	 * distance. Cells without a view are skipped, and when nothing is hit the pair holds null and
	 * 0.
	 */
	public Pair<Cell, Float> getBestCell(Line cameraRay) {
		Cell bestCell = null;
		float closestDistance = 0;

		for (Cell cell : cells) {			
			Vertex intersectionPoint = Vertex.make();
			if ((cell.associatedView() != null) && (cell.associatedView().intersectsWithRay(cameraRay, intersectionPoint))) {
				{
					float distance = intersectionPoint.distance(cameraRay.start);
					if ((bestCell == null) || (distance < closestDistance)) {
						bestCell = cell;
						closestDistance = distance;
					}
				}
			}
		}
		
		return Pair.create(bestCell, new Float(closestDistance));
	}

	public void dealloc() {
	}
	
	public void setCellsToBoardType(CurrentBoardType type) {
		for (Cell cell : cells) {
			cell.cellBoardType = type;
		}
	}
	

}
