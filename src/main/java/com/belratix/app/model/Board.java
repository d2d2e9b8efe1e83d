/*
 * Holds the club's layout and answers the guests' questions about it: where they may walk, sit,
 * dance, wait and drink. The serialized floor and wall strings are parsed lazily into Ground and
 * Wall. prepare, or addToWorld for an unprepared board, then runs refreshPathFindingInfo, which
 * marks the tiles cells cover, numbers the connected open areas and lists the doors, and after
 * that setupDanceTileCells adds marker cells. Every find method compares the floor areas of a door
 * or guest with those of the target, so a target counts only when it shares an area, and it picks
 * among the matches with one shared Random.
 */
package com.belratix.app.model;

import com.belratix.dolphin.drive.PathFinder;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.BoardBase;
import com.belratix.dolphin.model.CellBase;
import com.belratix.dolphin.model.DjSet;
import com.belratix.dolphin.model.Wall;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

/**
 * The nightclub board: the cells, the floor (Ground), the two walls with their doors, the land
 * around the club and the light show. It also keeps the path-finding info the guests walk by:
 * which grid tiles cells cover, the PathFinder map over them, which floor areas connect, and
 * which tiles guests hold.
 *
 * Server keys besides those of BoardBase (width, height, serializedCells), all in grid tiles:
 * serializedGround "x,z,itemId[,flags];...", serializedWallx and serializedWallz
 * "index,itemId,decorationItemId;..." and musicGenre. Ground and walls are built on first use,
 * once width and height are known.
 */
public class Board extends BoardBase {

	/**
	 * Shared by every board for the picks made in randomElement.
	 */
	private static final Random randomizer = new Random();

	protected String serializedGround = "";
	protected String serializedWallx = "";
	protected String serializedWallz = "";

	/**
	 * Each stays null until its getter first parses the matching serialized string, so the setters
	 * must run before the first get; a later setter call does not rebuild a part that is already
	 * built.
	 */
	protected Ground ground = null;
	protected Wall wallx = null;
	protected Wall wallz = null;
	protected Land land = new Land();
	protected LightShow lightShow = new LightShow();

	protected PathFinder pathFinder = new PathFinder();
	/**
	 * Copied from the ground's size on each refresh; until the first refresh both are 0, so
	 * tileIndex rejects every tile.
	 */
	protected int gridWidth;
	protected int gridHeight;
	// Per tile, x-major like the ground: covered by a cell, floor area number (0 where covered),
	// number of guests holding the tile.
	protected boolean[] takenByCell;
	protected int[] regions;
	protected int[] takenByAvatars;

	/**
	 * refreshDoorsInfo swaps in a whole new list rather than editing this one.
	 */
	protected List<Wall.RestaurantDoor> doors = new ArrayList<Wall.RestaurantDoor>();
	/**
	 * Guests that others may pair with; addAvatarWaitingForCompanion keeps it free of duplicates.
	 */
	protected List<Avatar> avatarsWaitingForCompanion = new LinkedList<Avatar>();

	protected Cell currentDjCell = null;
	protected int musicGenre = 0;

	public static Board currentBoard() {
		return GameContext.instance().currentBoard();
	}

	/**
	 * Builds the path-finding info and the dance tile cells. A board that is shown without being
	 * prepared (a friend's board) is prepared when it is added to the world.
	 */
	public void prepare() {
		// Path-finding must come first, because setupDanceTileCells calls isBoardTakenByCell,
		// which reads the takenByCell built here.
		refreshPathFindingInfo();
		setupDanceTileCells();
		// Marks the board so that addToWorld does not prepare it a second time.
		hasLoaded = true;
	}

	@Override
	public void addToWorld() {
		if (!hasLoaded) {
			prepare();
		}
		super.addToWorld();
	}

	//
	// Server data
	//

	public void setSerializedGround(String serializedGround) {
		this.serializedGround = serializedGround;
	}

	public void setSerializedWallx(String serializedWallx) {
		this.serializedWallx = serializedWallx;
	}

	public void setSerializedWallz(String serializedWallz) {
		this.serializedWallz = serializedWallz;
	}

	public void setMusicGenre(String musicGenre) {
		// A non-numeric genre makes parseInt throw NumberFormatException and leaves the old genre
		// in place.
		setMusicGenre(Integer.parseInt(musicGenre));
	}

	//
	// Parts of the board
	//

	public Ground getGround() {
		if (ground == null) {
			// Board size comes in server units and dividing by the ratio gives tiles. With 120
			// units per tile, a 2400 by 1800 board gives a 20 by 15 ground, and any part tile is
			// dropped.
			ground = new Ground(width / Vertex.kServerPointToGamePointRatio, height / Vertex.kServerPointToGamePointRatio);
			// Entries with fewer than three fields or outside the ground are skipped, and a
			// missing fourth field means no flags. A later entry for the same tile overwrites an
			// earlier one, and a non-numeric field throws NumberFormatException.
			for (String entry : serializedGround.split(";")) {
				String[] fields = entry.split(",");
				if (fields.length >= 3) {
					int x = Integer.parseInt(fields[0]);
					int z = Integer.parseInt(fields[1]);
					int itemId = Integer.parseInt(fields[2]);
					int flags = (fields.length >= 4) ? Integer.parseInt(fields[3]) : 0;
					if (ground.contains(x, z)) {
						ground.setItemAndFlag(itemId, flags, x, z);
					}
				}
			}
		}
		return ground;
	}

	public Wall getWallx() {
		if (wallx == null) {
			// Wall x is as long as the board is wide and wall z as long as it is tall, both in
			// tiles.
			wallx = buildWall(Wall.WALL_TYPE_X, width / Vertex.kServerPointToGamePointRatio, serializedWallx);
		}
		return wallx;
	}

	public Wall getWallz() {
		if (wallz == null) {
			wallz = buildWall(Wall.WALL_TYPE_Z, height / Vertex.kServerPointToGamePointRatio, serializedWallz);
		}
		return wallz;
	}

	protected Wall buildWall(int wallType, int length, String serializedWall) {
		Wall wall = new Wall(wallType, length);
		for (String entry : serializedWall.split(";")) {
			String[] fields = entry.split(",");
			if (fields.length >= 3) {
				int index = Integer.parseInt(fields[0]);
				// Indexes off the wall are dropped; the second and third fields are the tile item
				// and its decoration, as the format above gives them.
				if (index >= 0 && index < length) {
					wall.setItem(Integer.parseInt(fields[1]), Integer.parseInt(fields[2]), index);
				}
			}
		}
		return wall;
	}

	public Land getLand() {
		return land;
	}

	public LightShow lightShow() {
		return lightShow;
	}

	/**
	 * A null item probes the point alone, as the one-argument form does.
	 */
	@Override
	public boolean isOnBoard(Vertex point, Item item) {
		return (item == null) ? isOnBoard(point) : super.isOnBoard(point, item);
	}

	/**
	 * Wall x runs along x at z = 0 and wall z along z at x = 0, one tile per index.
	 */
	@Override
	public boolean isValidWallPoint(Vertex point) {
		// Tile (0, 0) lies on both walls; on a 20-tile wall x, (5, 0) is valid and (20, 0) is not.
		return (point.z == 0 && point.x >= 0 && point.x < getWallx().getWidth())
				|| (point.x == 0 && point.z >= 0 && point.z < getWallz().getWidth());
	}

	/**
	 * Whether the wall tile at the point already holds a decoration.
	 */
	public boolean isWallDecoration(Vertex point, int wallType) {
		Wall wall = (wallType == Wall.WALL_TYPE_X) ? getWallx() : getWallz();
		// The coordinate along the chosen wall, truncated to a tile index.
		int index = (int)((wallType == Wall.WALL_TYPE_X) ? point.x : point.z);
		return index >= 0 && index < wall.getWidth() && wall.getDecorationItemId(index) > 0;
	}

	/**
	 * Marks a watered tile from the server's water mask; only dance floor tiles hold water.
	 */
	@Override
	public void setGroundFlags(int x, int z) {
		Ground ground = getGround();
		if (ground.isDanceGroundTile(x, z)) {
			// The OR adds the watered bit and keeps the tile's other flags.
			ground.setFlags(ground.flags(x, z) | CellBase.CELL_FLAG_WATERED, x, z);
		}
	}

	//
	// Path-finding info
	//

	public PathFinder getPathFinder() {
		return pathFinder;
	}

	/**
	 * Same rule as BoardManager.canOccupyCell: dance tile cells (item 2), ground tiles, wall tiles
	 * and wall decorations take up no floor.
	 */
	protected boolean occupiesFloor(Cell cell) {
		Item item = cell.getItem();
		return cell.itemId != Item.ITEM_ID_CLEARED && !item.isGroundTile() && !item.isWallTile() && !item.isWallDecoration();
	}

	/**
	 * Rebuilds the covered tiles and the PathFinder map from the cells, numbers the floor areas
	 * that connect, then refreshes the doors. Guests' holds survive unless the grid size changes.
	 */
	public void refreshPathFindingInfo() {
		// The grid always matches the ground, which is built from the board size on first use.
		gridWidth = getGround().width();
		gridHeight = getGround().height();
		int count = gridWidth * gridHeight;

		// A fresh map on each call, so tiles freed since the last refresh open up again.
		pathFinder.createMap(gridWidth, gridHeight);
		takenByCell = new boolean[count];
		// Counts survive a rebuild of the same size, so guests standing on the board keep their
		// holds.
		if (takenByAvatars == null || takenByAvatars.length != count) {
			takenByAvatars = new int[count];
		}

		for (Cell cell : cells) {
			if (!occupiesFloor(cell)) {
				continue;
			}
			Item item = cell.getItem();
			// Cells sit in server units of 120 per tile; a cell covers every tile its item
			// touches, and at least its own.
			int x0 = cell.x / Vertex.kServerPointToGamePointRatio;
			int z0 = cell.z / Vertex.kServerPointToGamePointRatio;
			// Adding 119 rounds the far edge up. Example: x 240 with width 200 gives x0 2 and x1
			// (240 + 200 + 119) / 120 = 4, so tiles 2 and 3; a width of 0 gives 2, which is raised
			// to 3 so that tile 2 is still covered.
			int x1 = Math.max((cell.x + item.width + 119) / Vertex.kServerPointToGamePointRatio, x0 + 1);
			int z1 = Math.max((cell.z + item.height + 119) / Vertex.kServerPointToGamePointRatio, z0 + 1);
			for (int x = x0; x < x1; ++x) {
				for (int z = z0; z < z1; ++z) {
					int index = tileIndex(x, z);
					// Any part of an item that reaches past the grid is ignored.
					if (index >= 0) {
						takenByCell[index] = true;
						pathFinder.setMap(x, z, true);
					}
				}
			}
		}

		// Flood fill each open area with its own number.
		regions = new int[count];
		int region = 0;
		// A tile is numbered before it is queued and is never queued again, so count slots always
		// suffice for the queue; area numbers start at 1 and 0 stays on covered tiles.
		int[] pending = new int[count];
		for (int start = 0; start < count; ++start) {
			if (takenByCell[start] || regions[start] != 0) {
				continue;
			}
			++region;
			regions[start] = region;
			int head = 0;
			int tail = 0;
			pending[tail++] = start;
			while (head < tail) {
				int index = pending[head++];
				// Inverse of tileIndex for the x-major layout.
				int x = index / gridHeight;
				int z = index % gridHeight;
				for (int[] step : PathFinder.NEIGHBORS) {
					int next = tileIndex(x + step[0], z + step[1]);
					if (next >= 0 && !takenByCell[next] && regions[next] == 0) {
						regions[next] = region;
						pending[tail++] = next;
					}
				}
			}
		}

		// Doors come last because their blocked state reads the takenByCell just built.
		refreshDoorsInfo();
	}

	/**
	 * Index of a grid tile, or -1 off the board.
	 */
	protected int tileIndex(int x, int z) {
		// Example: with a grid height of 10, tile (2, 3) is 2 * 10 + 3 = 23.
		return (x >= 0 && z >= 0 && x < gridWidth && z < gridHeight) ? x * gridHeight + z : -1;
	}

	/**
	 * The floor areas a walk can start or end in at the tile: its own area when it is open, or
	 * those of its open neighbours when a cell covers it (a walk may end on a chair or counter).
	 */
	protected List<Integer> regionsAround(int x, int z) {
		List<Integer> result = new ArrayList<Integer>(4);
		int index = tileIndex(x, z);
		// A covered tile whose neighbours are all covered or off the grid yields an empty list,
		// which canWalk matches with nothing.
		if (index >= 0 && regions[index] > 0) {
			result.add(regions[index]);
		} else {
			for (int[] step : PathFinder.NEIGHBORS) {
				int next = tileIndex(x + step[0], z + step[1]);
				if (next >= 0 && regions[next] > 0 && !result.contains(regions[next])) {
					result.add(regions[next]);
				}
			}
		}
		return result;
	}

	protected List<Integer> regionsAround(Vertex location) {
		return regionsAround((int)location.x, (int)location.z);
	}

	/**
	 * Whether a guest starting in one of the floor areas can walk to the tile.
	 */
	protected boolean canWalk(List<Integer> fromRegions, int toX, int toZ) {
		// True as soon as one area of the target is also an area of the start; an empty start list
		// never matches.
		for (Integer region : regionsAround(toX, toZ)) {
			if (fromRegions.contains(region)) {
				return true;
			}
		}
		return false;
	}

	public boolean isBoardTakenByCell(int x, int z) {
		int index = tileIndex(x, z);
		return index >= 0 && takenByCell[index];
	}

	public boolean isBoardTakenByAny(int x, int z) {
		int index = tileIndex(x, z);
		// Off-grid tiles count as free here, as they do in isBoardTakenByCell.
		return index >= 0 && (takenByCell[index] || takenByAvatars[index] > 0);
	}

	/**
	 * Guests hold tiles by count, so two guests on one tile both have to let go.
	 */
	public void setBoardTakenByAvatar(boolean taken, int x, int z) {
		int index = tileIndex(x, z);
		if (index < 0) {
			return;
		}
		if (taken) {
			++takenByAvatars[index];
		} else if (takenByAvatars[index] > 0) {
			// Letting go of a tile nobody holds leaves its count at 0, and off-grid tiles are
			// ignored both ways.
			--takenByAvatars[index];
		}
	}

	//
	// Doors
	//

	/**
	 * Lists the doors on both walls; a door is blocked while a cell covers its tile.
	 */
	public void refreshDoorsInfo() {
		// Built on the side and then swapped in, so doors keeps the old list until the new one is
		// complete.
		List<Wall.RestaurantDoor> newDoors = new ArrayList<Wall.RestaurantDoor>();
		addDoorsOnWall(getWallx(), newDoors);
		addDoorsOnWall(getWallz(), newDoors);
		doors = newDoors;
	}

	protected void addDoorsOnWall(Wall wall, List<Wall.RestaurantDoor> list) {
		for (int i = 0; i < wall.getWidth(); ++i) {
			int decorationItemId = wall.getDecorationItemId(i);
			// Tiles without a decoration have an id of 0 or less; ids with no loaded item, and
			// items that are not doors, are passed over.
			if (decorationItemId <= 0) {
				continue;
			}
			Item item = Item.loadById(decorationItemId);
			if (item != null && item.isDoor()) {
				Wall.RestaurantDoor door = new Wall.RestaurantDoor();
				door.itemId = decorationItemId;
				door.wallType = wall.getWallType();
				door.indexOnWall = i;
				Vertex location = getDoorLocation(door);
				// A door is blocked when a cell covers the floor tile in front of it; guests
				// standing there do not block it.
				door.isBlocked = isBoardTakenByCell((int)location.x, (int)location.z);
				list.add(door);
			}
		}
	}

	public int doorCount() {
		return doors.size();
	}

	public List<Wall.RestaurantDoor> doors() {
		return doors;
	}

	public Wall.RestaurantDoor findARandomUsableDoor() {
		List<Wall.RestaurantDoor> usable = new ArrayList<Wall.RestaurantDoor>();
		for (Wall.RestaurantDoor door : doors) {
			if (!door.isBlocked) {
				usable.add(door);
			}
		}
		// Null when every door is blocked or there are no doors.
		return randomElement(usable);
	}

	public Wall.RestaurantDoor findFirstUsableDoor() {
		for (Wall.RestaurantDoor door : doors) {
			// The list holds wall x by index and then wall z, so this is the lowest-indexed open
			// door on wall x if there is one.
			if (!door.isBlocked) {
				return door;
			}
		}
		return null;
	}

	/**
	 * The floor tile in front of the door: (index, 0) on wall x, (0, index) on wall z.
	 */
	public Vertex getDoorLocation(Wall.RestaurantDoor door) {
		if (door.wallType == Wall.WALL_TYPE_X) {
			return Vertex.make(door.indexOnWall, 0, 0);
		} else {
			return Vertex.make(0, 0, door.indexOnWall);
		}
	}

	//
	// Seating and occupancy
	//

	public int numberOfChairs() {
		int count = 0;
		for (Cell cell : cells) {
			// Counts every chair cell, whether reachable or not and whether held or free.
			if (cell.getItem().isChair()) {
				++count;
			}
		}
		return count;
	}

	/**
	 * The chairs a guest coming in by the door can walk to.
	 */
	public List<Cell> chairsForDoor(Wall.RestaurantDoor door) {
		List<Integer> doorRegions = regionsAround(getDoorLocation(door));
		List<Cell> chairs = new ArrayList<Cell>();
		for (Cell cell : cells) {
			// A chair's own tile is covered, so regionsAround reaches it through the open tiles
			// next to it.
			if (cell.getItem().isChair() && canWalk(doorRegions, cell.x / Vertex.kServerPointToGamePointRatio, cell.z / Vertex.kServerPointToGamePointRatio)) {
				chairs.add(cell);
			}
		}
		return chairs;
	}

	/**
	 * A random reachable chair that no guest holds.
	 */
	public Cell findFreeChairForDoor(Wall.RestaurantDoor door) {
		List<Cell> free = new ArrayList<Cell>();
		for (Cell chair : chairsForDoor(door)) {
			int index = tileIndex(chair.x / Vertex.kServerPointToGamePointRatio, chair.z / Vertex.kServerPointToGamePointRatio);
			// A chair counts as taken while any guest holds its tile.
			if (index >= 0 && takenByAvatars[index] == 0) {
				free.add(chair);
			}
		}
		return randomElement(free);
	}

	/**
	 * A random reachable dance floor tile that no cell covers and no guest holds.
	 */
	public Ground.DanceGroundTile findFreeDanceFloorForDoor(Wall.RestaurantDoor door) {
		List<Integer> doorRegions = regionsAround(getDoorLocation(door));
		List<Ground.DanceGroundTile> free = new ArrayList<Ground.DanceGroundTile>();
		for (Ground.DanceGroundTile tile : getGround().danceTiles()) {
			if (!isBoardTakenByAny(tile.x, tile.z) && canWalk(doorRegions, tile.x, tile.z)) {
				free.add(tile);
			}
		}
		return randomElement(free);
	}

	/**
	 * A random guest waiting for company, other than self and not yet picked by anyone, whom a
	 * guest from the door can walk to.
	 */
	public Avatar findFreeAvatarToSocialize(Avatar self, Wall.RestaurantDoor door) {
		List<Integer> doorRegions = regionsAround(getDoorLocation(door));
		List<Avatar> free = new ArrayList<Avatar>();
		for (Avatar avatar : avatarsWaitingForCompanion) {
			Vertex location = avatar.currentLocation();
			// The asking guest itself and guests already paired are skipped.
			if (avatar != self && avatar.companionAvatar() == null
					&& canWalk(doorRegions, (int)location.x, (int)location.z)) {
				free.add(avatar);
			}
		}
		return randomElement(free);
	}

	/**
	 * A random open reachable tile, off the dance floor and off the doors, that no guest holds.
	 * With none, the result has a negative x.
	 */
	public Vertex findFreePlaceToWaitForDoor(Wall.RestaurantDoor door) {
		List<Integer> doorRegions = regionsAround(getDoorLocation(door));
		// Tiles no guest waits on: the dance floor and the doors.
		boolean[] offLimits = new boolean[gridWidth * gridHeight];
		for (Ground.DanceGroundTile tile : getGround().danceTiles()) {
			// Dance tile coordinates come from the same ground as the grid, so this index is
			// always on the grid.
			offLimits[tile.x * gridHeight + tile.z] = true;
		}
		for (Wall.RestaurantDoor eachDoor : doors) {
			Vertex location = getDoorLocation(eachDoor);
			int index = tileIndex((int)location.x, (int)location.z);
			if (index >= 0) {
				offLimits[index] = true;
			}
		}
		List<Vertex> free = new ArrayList<Vertex>();
		for (int x = 0; x < gridWidth; ++x) {
			for (int z = 0; z < gridHeight; ++z) {
				// isBoardTakenByAny excludes covered tiles, so only open tiles that share an area
				// with the door remain.
				if (!offLimits[x * gridHeight + z] && !isBoardTakenByAny(x, z) && canWalk(doorRegions, x, z)) {
					free.add(Vertex.make(x, 0, z));
				}
			}
		}
		Vertex place = randomElement(free);
		// Callers detect the case with no free place by the negative x.
		return (place != null) ? place : Vertex.make(-1, 0, -1);
	}

	/**
	 * The counters a guest at the location can walk to.
	 */
	public List<Cell> findCountersForLocation(Vertex location) {
		List<Integer> locationRegions = regionsAround(location);
		List<Cell> counters = new ArrayList<Cell>();
		for (Cell cell : cells) {
			if (cell.getItem().isCounter() && canWalk(locationRegions, cell.x / Vertex.kServerPointToGamePointRatio, cell.z / Vertex.kServerPointToGamePointRatio)) {
				counters.add(cell);
			}
		}
		return counters;
	}

	public void addAvatarWaitingForCompanion(Avatar avatar) {
		// A guest already waiting is not added twice, so one remove takes it out.
		if (!avatarsWaitingForCompanion.contains(avatar)) {
			avatarsWaitingForCompanion.add(avatar);
		}
	}

	public void removeAvatarWaitingForCompanion(Avatar avatar) {
		avatarsWaitingForCompanion.remove(avatar);
	}

	private static <T> T randomElement(List<T> list) {
		// Null for an empty list; otherwise every element is equally likely.
		return list.isEmpty() ? null : list.get(randomizer.nextInt(list.size()));
	}

	//
	// Dance floor, DJ and music
	//

	/**
	 * Adds a cell with item 2 on every dance floor tile that no cell covers, carrying the tile's
	 * flags, so the tiles can be tapped to water and harvest. Run after refreshPathFindingInfo; the
	 * new cells take the current board type so they show on a friend's board too.
	 */
	public void setupDanceTileCells() {
		Ground ground = getGround();
		for (Ground.DanceGroundTile tile : ground.danceTiles()) {
			// Tiles under another cell get no marker; marker cells themselves never count as
			// covering, since occupiesFloor excludes item 2.
			if (!isBoardTakenByCell(tile.x, tile.z)) {
				// Converts back to server units, so tile (3, 4) becomes (360, 480) at 120 per
				// tile; the start time is 0 and the ground's flags carry over.
				Cell cell = new Cell(tile.x * Vertex.kServerPointToGamePointRatio, tile.z * Vertex.kServerPointToGamePointRatio, Item.ITEM_ID_CLEARED, 0, ground.flags(tile.x, tile.z));
				cell.cellBoardType = GameContext.instance().boardType();
				cells.add(cell);
			}
		}
	}

	public int getDjSetCount() {
		int count = 0;
		for (Cell cell : cells) {
			if (cell.getItem().isDjSet()) {
				++count;
			}
		}
		return count;
	}

	/**
	 * The DJ set that plays: the one last placed, until it leaves the board or is reset with null.
	 */
	public Cell currentDjCell() {
		// A DJ set that was taken off the board triggers a rescan, which keeps the last DJ set in
		// cell order, or null when there is none.
		if (currentDjCell == null || currentDjCell.removed) {
			currentDjCell = null;
			for (Cell cell : cells) {
				if (cell.getItem().isDjSet()) {
					currentDjCell = cell;
				}
			}
		}
		return currentDjCell;
	}

	public void setCurrentDjCell(Cell cell) {
		currentDjCell = cell;
	}

	public DjSet currentDjSet() {
		Cell cell = currentDjCell();
		// Null when the board has no DJ set or the set has no tuning entry.
		return (cell != null) ? cell.getDjSet() : null;
	}

	public int musicGenre() {
		return musicGenre;
	}

	public void setMusicGenre(int musicGenre) {
		this.musicGenre = musicGenre;
	}
}
