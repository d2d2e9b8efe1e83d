/*
 * Checks the board's placement rules through the BoardManager and SelectionHelper singletons
 * against a freshly launched seed club. Each test gets its own AppHost, launched before and
 * stopped after, so cells and cash changed by one test never reach the next. A queued placement
 * only takes effect once host.pump advances the game, so every queue call is followed by a pump
 * before the board or cash is read.
 */
package com.misavik.nightclubstory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belratix.app.model.Board;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.GameContext;
import com.belratix.dolphin.controllers.InputHandling.SelectionHelper;
import com.belratix.dolphin.drive.geometry.Vertex;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The rules the board jobs rest on: where an item may stand and what a placement costs. */
@RunWith(AppTestRunner.class)
public class BoardPlacementRulesTest {
	private AppHost host;

	@Before
	public void launch() throws Exception {
		host = AppHost.withSeedServer().launch();
	}

	@After
	public void stopHost() {
		host.stop();
	}

	@Test
	public void anItemStandsOnlyOnFreeFloorInsideTheClub() {
		BoardManager boards = BoardManager.instance();
		// a bar stool stands at (4,2), the 2x2 DJ booth covers (8..9,0..1)
		assertFalse(boards.canOccupyCell(Vertex.make(4, 0, 2), 4001, null));
		assertFalse(boards.canOccupyCell(Vertex.make(9, 0, 1), 4001, null));
		assertTrue(boards.canOccupyCell(Vertex.make(3, 0, 3), 4001, null));
		// The column at the board width divided by 120 must be refused, since an item may stand
		// only inside the club.
		assertFalse(boards.canOccupyCell(Vertex.make(Board.currentBoard().width / 120, 0, 3), 4001, null));
		// the 2x2 booth does not fit with one corner on the last row
		assertFalse(boards.canOccupyCell(Vertex.make(9, 0, 4), 5001, null));
	}

	@Test
	public void placingWithoutTheCoinsOffersCoinsAndQueuesNothing() throws Exception {
		GameContext.instance().userInfo.cash = 100;
		// With 100 coins item 4005 cannot be paid for, so the floor at (3,3) must stay empty and
		// the cash untouched.
		SelectionHelper.instance().addToQueueAction(7, Vertex.make(3, 0, 3), 4005);
		host.pump(1);
		assertTrue(Board.currentBoard().getCell(Vertex.make(3, 0, 3)) == null);
		assertEquals(100, GameContext.instance().userInfo.cash);
		// The screen dump is the failure message, so a failing run shows what was offered instead
		// of coins.
		assertTrue(host.screen(), host.screen().toLowerCase().contains("coins"));
	}

	@Test
	public void queuedPlacementsRunInTheOrderGiven() throws Exception {
		SelectionHelper.instance().addToQueueAction(7, Vertex.make(3, 0, 3), 4001);
		SelectionHelper.instance().addToQueueAction(7, Vertex.make(3, 0, 3), 4003);
		// Both actions are queued before any pump, so the second runs against the cell the first
		// has just filled.
		host.pump(4);
		// the first one takes the floor, the second finds it taken
		assertEquals(4001, Board.currentBoard().getCell(Vertex.make(3, 0, 3)).itemId);
		// The seed club starts with 2500 coins; only the 4001 placement charges its 60, and the
		// refused 4003 costs nothing.
		assertEquals(2500 - 60, GameContext.instance().userInfo.cash);
	}
}
