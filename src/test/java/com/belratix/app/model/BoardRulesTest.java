/*
 * Checks board geometry and occupancy against a small club loaded through the same JSON-to-model
 * merge the game uses. Every test gets a freshly merged and prepared board from loadBoard.
 * dropBoard then clears the shared context's board and items so the next test rebuilds them from
 * GAME_DATA.
 */
package com.belratix.app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.belratix.base.ModelObjectManager;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.CurrentBoardType;
import com.misavik.nightclubstory.AppTestRunner;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * A 5x5 club built from server data as the login does: a 2x1 table at (0,0), a chair at (3,2),
 * dance tiles at (0,0) and (4,4), a plain floor tile at (1,0), doors on wall x at 0 and 4.
 */
@RunWith(AppTestRunner.class)
public class BoardRulesTest {
	/**
	 * Sizes and cell positions use 120 units per tile, so the 600 by 600 board is 5 by 5 tiles and
	 * item 12, 240 wide, covers two tiles. The cell entry 360,240 puts item 13 on tile (3,2).
	 * Ground and wall entries give tile positions directly.
	 */
	private static final String GAME_DATA = "{\"items\":{"
			+ "\"12\":{\"type\":\"Item\",\"id\":\"12\",\"width\":\"240\",\"height\":\"120\",\"category\":\"1\",\"subcategory\":\"2\"},"
			+ "\"13\":{\"type\":\"Item\",\"id\":\"13\",\"width\":\"120\",\"height\":\"120\",\"category\":\"1\",\"subcategory\":\"1\"},"
			+ "\"40\":{\"type\":\"Item\",\"id\":\"40\",\"width\":\"120\",\"height\":\"120\",\"category\":\"4\",\"subcategory\":\"2\"},"
			+ "\"41\":{\"type\":\"Item\",\"id\":\"41\",\"width\":\"120\",\"height\":\"120\",\"category\":\"4\",\"subcategory\":\"1\"},"
			+ "\"30\":{\"type\":\"Item\",\"id\":\"30\",\"width\":\"120\",\"height\":\"120\",\"category\":\"3\",\"subcategory\":\"2\"}},"
			+ "\"board\":{\"type\":\"Board\",\"width\":\"600\",\"height\":\"600\","
			+ "\"serializedCells\":\"0,0,12,0;360,240,13,0\","
			+ "\"serializedGround\":\"0,0,40;1,0,41;4,4,40\","
			+ "\"serializedWallx\":\"0,0,30;4,0,30\"}}";

	private GameContext context;
	private Board board;

	@Before
	public void loadBoard() throws Exception {
		context = GameContext.instance();
		// prepare runs after the merge and the board-type switch, so the coverage, dance markers
		// and doors it derives come from this data.
		context.mergeChanges(new ModelObjectManager().parseHashMap(new JSONObject(GAME_DATA)));
		context.setBoardType(CurrentBoardType.Home);
		board = Board.currentBoard();
		board.prepare();
	}

	@After
	public void dropBoard() {
		// GameContext is one shared instance, so clearing these fields keeps one test's board from
		// reaching the next.
		context.board = null;
		context.items = null;
	}

	@Test
	public void pointFindsTheCellWhoseItemCoversIt() {
		Cell table = board.getCell(0, 0);
		assertEquals(12, table.itemId);
		// World point (1,0,0) lies in the table's second tile, so the same cell comes back. Tile 2
		// is covered by no item and gives null.
		assertSame(table, board.getCell(Vertex.make(1, 0, 0)));
		assertNull(board.getCell(Vertex.make(2, 0, 0)));
		assertEquals(13, board.getCell(Vertex.make(3, 0, 2)).itemId);
	}

	@Test
	public void preparedBoardKnowsCoveredTilesDanceMarkersAndDoors() {
		assertTrue(board.isBoardTakenByCell(0, 0));
		assertTrue(board.isBoardTakenByCell(1, 0));
		assertFalse(board.isBoardTakenByCell(2, 0));
		assertTrue(board.isBoardTakenByCell(3, 2));
		// only the uncovered dance tile gets the marker cell (item 2)
		assertEquals(2, board.getCell(480, 480).itemId);
		assertEquals(12, board.getCell(0, 0).itemId);
		// There are three cells: the table, the chair and the marker on tile (4,4). The dance tile
		// at (0,0) is under the table, so it gets no marker.
		assertEquals(3, board.getCells().size());
		// the door in front of the table is blocked
		assertEquals(2, board.doorCount());
		// Of the doors at wall positions 0 and 4, the one at 0 is in front of the table, so the
		// first usable door is at 4.
		assertEquals(4, board.findFirstUsableDoor().indexOnWall);
	}

	@Test
	public void guestsHoldTilesByCount() {
		// Two takes and one release leave a count of one, so the tile still reads as taken by any
		// even though no cell covers it. The second release frees it.
		board.setBoardTakenByAvatar(true, 2, 2);
		board.setBoardTakenByAvatar(true, 2, 2);
		board.setBoardTakenByAvatar(false, 2, 2);
		assertTrue(board.isBoardTakenByAny(2, 2));
		assertFalse(board.isBoardTakenByCell(2, 2));
		board.setBoardTakenByAvatar(false, 2, 2);
		assertFalse(board.isBoardTakenByAny(2, 2));
	}

	@Test
	public void placementNeedsAFreeTileOnTheBoard() {
		BoardManager manager = BoardManager.instance();
		Cell table = board.getCell(0, 0);
		// Tile (2,0) lies just past the two-tile table, so a one-tile item fits there.
		assertTrue(manager.canOccupyCell(Vertex.make(2, 0, 0), 13, null));
		// a second item on a taken tile
		assertFalse(manager.canOccupyCell(Vertex.make(1, 0, 0), 13, null));
		// Tile 4 is free, but the two-tile item 12 would reach x 5, outside the 5-tile board.
		assertFalse(manager.canOccupyCell(Vertex.make(4, 0, 0), 12, null));
		// a moved cell does not block itself
		assertTrue(manager.canOccupyCell(Vertex.make(1, 0, 0), 12, table));
		// floor items and unknown ids never take a cell
		assertFalse(manager.canOccupyCell(Vertex.make(2, 0, 2), 41, null));
		assertFalse(manager.canOccupyCell(Vertex.make(2, 0, 2), 99, null));
	}
}
