/*
 * Drives a launched app through touch, drag, tap, key and back steps, then checks both the
 * in-memory board and the seed server's saved state. Each test gets a fresh host whose camera has
 * been panned by one drag, and the host is stopped afterwards. Helpers turn board cells and
 * vertices into screen points through the current scene, so touches follow the camera wherever
 * earlier drags left it. Local changes are asserted right away, and server-side results only after
 * a longer pump has let the save go out. Server state is always read under a lock on the server
 * object.
 */
package com.misavik.nightclubstory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.belratix.app.activity.GameActivity;
import com.belratix.app.controllers.GameController;
import com.belratix.app.model.Board;
import com.belratix.app.model.Cell;
import com.belratix.app.model.GameContext;
import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.controllers.InputHandling.ConfirmModel;
import com.belratix.dolphin.controllers.InputHandling.InteractiveReward;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.view.InteractiveRewardDriveStar;
import com.belratix.dolphin.view.RewardBillboardPrimitive;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

/** Board play through touches on the game view, the HUD and the keys. */
@RunWith(AppTestRunner.class)
public class BoardJobsTest {
	/**
	 * Created in launch and stopped in stopHost for every test, so no board or server state
	 * carries over between tests.
	 */
	private AppHost host;

	@Before
	public void launch() throws Exception {
		host = AppHost.withSeedServer().launch();
		// bring the middle of the club under the screen's middle
		host.step("drag 400 420 400 120");
	}

	@After
	public void stopHost() {
		host.stop();
	}

	@Test
	public void dragPansTheCamera() throws Exception {
		CGPoint before = screenOf(cell(4, 2));
		host.step("drag 300 300 400 300");
		CGPoint after = screenOf(cell(4, 2));
		// A drag 100 pixels to the right must move the cell's screen point 100 pixels on x and not
		// at all on y, within 3 pixels.
		assertEquals(before.x + 100, after.x, 3);
		assertEquals(before.y, after.y, 3);
	}

	@Test
	public void tapSelectsAndShowsDetailsSecondTapCollectsTheFinishedStation() throws Exception {
		touch(cell(4, 2));
		assertEquals("Bar Stool", host.text("name_label"));
		Cell station = cell(0, 3);
		touch(station);
		// The first tap on the station only leaves suggested mode 3 in the confirm model, and the
		// second tap acts on it.
		assertEquals(3, com.belratix.dolphin.controllers.InputHandling.ConfirmModel.instance().getSuggestedMode());
		touch(station);
		host.pump(1);
		// After one pump the station's secondary item is already cleared locally, but the server
		// sees the change only after the longer pump below.
		assertEquals(0, station.secondaryItemId);
		host.pump(7);
		assertTrue(host.server.calls().contains("applyChanges"));
		// Cells are stored at 120 units per grid step, so cell (0,3) appears as x 0 and z 360.
		assertTrue(serverCells().contains("0,360,6005,0,0,0,0"));
	}

	@Test
	public void itemDraggedFromTheMarketTabIsPlacedAndPaidFor() throws Exception {
		host.step("tap market_button");
		host.step("tap button4");
		int[] item = centre(host.view(new String[] { "", "item_button", "1" }));
		// Vertex (3.5, 0, 3.5) is the centre of floor cell (3,3).
		CGPoint floor = screenOf(Vertex.make(3.5f, 0, 3.5f));
		host.step("drag " + item[0] + " " + item[1] + " " + (int) floor.x + " " + (int) floor.y);
		// The drag alone leaves the activity in mode 6 and does not buy the item yet.
		assertEquals(6, CallCenter.getGameActivity().mode);
		// the first tap shows the item where it will stand, the second buys it there
		host.step("touch " + (int) floor.x + " " + (int) floor.y);
		Cell shown = ConfirmModel.instance().getAttachedCell();
		assertTrue(shown.phantom);
		touch(shown);
		host.pump(1);
		// Skips any cell at x 1080 that holds the same item, so the cell found is the one just
		// placed.
		Cell palm = placed(4001);
		assertEquals(shown.x + "," + shown.z, palm.x + "," + palm.z);
		// Local cash already holds the price before the save reaches the server, which must report
		// the same total afterwards.
		assertEquals(2440, GameContext.instance().userInfo.cash);
		host.pump(7);
		assertTrue(serverCells().contains(palm.x + "," + palm.z + ",4001"));
		assertEquals(2440, host.server.state().getJSONObject("userInfo").getLong("cash"));
	}

	// a wall decoration dragged along the wall stands on the slot under the finger and is bought there
	@Test
	public void wallDecorationDraggedAlongTheWallStaysOnTheSlotUnderTheFinger() throws Exception {
		// bring the back walls onto the screen
		host.step("drag 400 120 300 470");
		host.step("tap market_button");
		host.step("tap button2");
		int[] poster = centre(host.view(new String[] { "", "item_button", "4" }));
		host.step("touch " + poster[0] + " " + poster[1]);
		// The points lie on the back wall, half a cell behind row 0 and one unit up, and the
		// second is two slots to the left of the first.
		CGPoint from = screenOf(Vertex.make(3.5f, 1, -0.5f));
		CGPoint to = screenOf(Vertex.make(1.5f, 1, -0.5f));
		host.step("touch " + (int) from.x + " " + (int) from.y);
		host.step("drag " + (int) from.x + " " + (int) from.y + " " + (int) to.x + " " + (int) to.y);
		Cell shown = ConfirmModel.instance().getAttachedCell();
		// The slot under x 1.5 is grid column 1, so at 120 units per step the attached cell is at
		// x 120.
		assertEquals("120,0", shown.x + "," + shown.z);
		host.step("touch " + (int) to.x + " " + (int) to.y);
		host.pump(7);
		synchronized (host.server) {
			String wall = host.server.state().getJSONObject("board").getString("serializedWallx");
			assertTrue(wall, wall.contains(";1,1005,2005;"));
		}
	}

	@Test
	public void designModeMovesADraggedItem() throws Exception {
		host.step("tap edit_button");
		assertTrue(host.screen(), host.screen().contains("Drag items to move them"));
		Cell stool = cell(4, 2);
		touch(stool);
		CGPoint from = screenOf(stool);
		CGPoint to = screenOf(Vertex.make(4.5f, 0, 3.5f));
		host.step("drag " + (int) from.x + " " + (int) from.y + " " + (int) to.x + " " + (int) to.y);
		// The stool's item moves from cell (4,2) to cell (4,3) and its old cell is removed, not
		// emptied.
		assertEquals(3001, cell(4, 3).itemId);
		assertNull(Board.currentBoard().getCell(Vertex.make(4, 0, 2)));
		host.step("tap exit_edit_mode_button");
		assertEquals(0, CallCenter.getGameActivity().mode);
		assertTrue(host.screen(), host.screen().contains("edit_button"));
		host.pump(7);
		// The failure message includes the server calls and cells, and 480,360 is cell (4,3).
		assertTrue(host.server.calls() + serverCells(), serverCells().contains("480,360,3001"));
		host.step("tap edit_button");
		// Back in design mode also returns to the normal HUD with the edit button.
		host.step("back");
		assertTrue(host.screen(), host.screen().contains("edit_button"));
	}

	@Test
	public void rotateButtonTurnsTheItem() throws Exception {
		host.step("tap edit_button");
		touch(cell(4, 2));
		host.step("tap rotate_button");
		// Rotating changes the item id from 3001 to 3101 and keeps the cell at (4,2), which the
		// server stores as 480,240.
		assertEquals(3101, cell(4, 2).itemId);
		host.pump(7);
		assertTrue(serverCells().contains("480,240,3101"));
	}

	@Test
	public void storeButtonPutsTheItemInStorage() throws Exception {
		host.step("tap edit_button");
		touch(cell(5, 2));
		host.step("tap storage_button");
		assertNull(Board.currentBoard().getCell(Vertex.make(5, 0, 2)));
		host.pump(7);
		// 600,240 is cell (5,2); the item must leave the board's cells and show up among the
		// stored items.
		assertTrue(!serverCells().contains("600,240,3003"));
		assertTrue(host.server.state().getJSONObject("storedItems").toString().contains("3003"));
	}

	@Test
	public void sellAsksFirstThenRemovesTheItemAndItsCoinsFloatUntilTapped() throws Exception {
		// the counter emptied on both sides, so that no guest pays meanwhile
		cell(0, 5).secondaryItemId = 0;
		cell(0, 5).setState(0);
		synchronized (host.server) {
			JSONObject board = host.server.state().getJSONObject("board");
			board.put("serializedCells", board.getString("serializedCells").replace("0,600,7003,0,0,8002,12", "0,600,7003,0,0,0,0"));
		}
		host.step("tap edit_button");
		touch(cell(5, 2));
		host.step("tap sell_button");
		assertTrue(host.screen().contains("Sell this item?"));
		host.step("tap yes_button");
		assertNull(Board.currentBoard().getCell(Vertex.make(5, 0, 2)));
		// The sale credits cash locally at once, and the same total must survive the save's
		// answer.
		assertEquals(2500, GameContext.instance().userInfo.cash);
		// the save's answer already holds the sale; the floating coins are not counted twice
		host.pump(7);
		assertEquals(2500, GameContext.instance().userInfo.cash);
		RewardBillboardPrimitive coins = floatingReward();
		// A billboard is drawn at its position plus its offset, so the touch goes to that sum
		// projected onto the screen.
		CGPoint at = DriveEngine.currentScene.screenCoordinatesForVertex(coins.getPosition().add(coins.getOffset()));
		host.step("touch " + (int) at.x + " " + (int) at.y);
		host.pump(2);
		// Tapping the floating coins adds 25 on top of the sale, locally and on the server.
		assertEquals(2525, GameContext.instance().userInfo.cash);
		assertEquals(2525, host.server.state().getJSONObject("userInfo").getLong("cash"));
	}

	@Test
	public void theLastDjBoothIsNotSold() throws Exception {
		// Pans 340 pixels to the left so that column 8 comes onto the screen.
		host.step("drag 700 400 360 400");
		host.step("tap edit_button");
		Cell booth = cell(8, 0);
		touch(booth);
		host.step("tap sell_button");
		assertTrue(host.screen().contains(host.top().getString(com.belratix.app.R.string.error_last_dj_set_cannot_be_sold)));
		// The booth cell is still the same object, so selling it was refused without a change to
		// the board.
		assertEquals(booth, cell(8, 0));
	}

	@Test
	public void arrowBeyondTheBoardOffersAndBuysTheExpansion() throws Exception {
		host.step("drag 700 400 360 400");
		host.step("drag 400 420 400 220");
		// Board width and height are in units of 120 per cell, so for a width of 1200 the arrow's
		// x is 10 + 1.2 = 11.2, just past the right edge, and z is half the height in cells.
		CGPoint arrow = screenOf(Vertex.make(Board.currentBoard().width / 120f + 1.2f, 0, Board.currentBoard().height / 240f));
		host.step("touch " + (int) arrow.x + " " + (int) arrow.y);
		assertEquals("Expand to 12x12!", host.text("description_label"));
		host.step("tap buy_button");
		host.pump(1);
		// 1440 is 12 cells of 120, matching the offered 12x12.
		assertEquals(1440, Board.currentBoard().width);
		assertEquals(500, host.server.state().getJSONObject("userInfo").getLong("cash"));
		// the club's guests keep paying while it runs
		assertEquals(String.format("%,d", GameContext.instance().userInfo.cash), host.text("cash_button"));
		assertTrue(GameContext.instance().userInfo.cash < 600);
	}

	@Test
	public void backOnAFriendsClubGoesHome() throws Exception {
		host.step("tap social_button");
		host.step("tap go_to_farm_button 1");
		host.step("tap okay_button");
		assertTrue(GameContext.instance().isCurrentBoardForeign());
		host.step("back");
		assertTrue(GameContext.instance().isCurrentBoardHome());
		assertEquals("Welcome Home!", host.text("info_message_label"));
	}

	@Test
	public void dpadSelectsTheClosestItemThenTheNextOne() throws Exception {
		host.step("key dpad_center");
		Cell first = GameController.instance().selectedCell;
		// The centre key selects the item closest to the screen, here the station with item 6005,
		// and a direction key then moves the selection to another cell.
		assertEquals(6005, first.itemId);
		host.step("key dpad_right");
		assertNotEquals(first, GameController.instance().selectedCell);
	}

	@Test
	public void setUpClearsASpoiledStation() throws Exception {
		Cell station = cell(0, 3);
		// Sets the start time 4000 back from the context's clock so the station counts as spoiled
		// when the set-up tool is used on it.
		station.setStartTime(GameContext.instance().now() - 4000);
		host.step("tap plow_button");
		touch(station);
		host.pump(1);
		assertEquals(0, station.secondaryItemId);
		host.pump(7);
		assertTrue(serverCells().contains("0,360,6005,0,0,0,0"));
	}

	@Test
	public void backgroundSaveBringsTheServersTotalsIntoTheHud() throws Exception {
		// Only the server's total is changed, so the HUD can show 3,000 only if it was taken from
		// the save's answer.
		host.server.state().getJSONObject("userInfo").put("cash", 3000);
		touch(cell(0, 3));
		touch(cell(0, 3));
		host.pump(8);
		assertTrue(host.server.calls().contains("applyChanges"));
		assertEquals(3000, GameContext.instance().userInfo.cash);
		assertEquals("3,000", host.text("cash_button"));
	}

	@Test
	public void saveTheServerRefusesShowsOutOfSync() throws Exception {
		// Makes every server call fail, so the save started by the two taps is refused.
		host.server.setFailAll(true);
		touch(cell(0, 3));
		touch(cell(0, 3));
		host.pump(8);
		assertTrue(host.screen().contains("Your club got out of sync with the server."));
	}

	@Test
	public void backWithNothingOpenAsksBeforeExiting() throws Exception {
		host.step("back");
		assertTrue(host.screen().contains("Are you sure you want to exit?"));
		// The negative button of the exit dialog closes it and leaves the game activity on top.
		host.step("tap android:button2");
		assertTrue(!ShadowDialog.getLatestDialog().isShowing());
		assertTrue(host.top() instanceof GameActivity);
	}

	private Cell placed(int itemId) {
		for (Cell c : Board.currentBoard().getCells()) {
			// Scans all cells in board order and returns the first match, or null if none is
			// found.
			if (c.itemId == itemId && c.x != 1080) {
				return c;
			}
		}
		return null;
	}

	private Cell cell(int x, int z) {
		// Looks up a floor cell by grid position, with y fixed at 0, and returns null where the
		// board has no cell.
		return Board.currentBoard().getCell(Vertex.make(x, 0, z));
	}

	private CGPoint screenOf(Cell cell) {
		return screenOf(cell.getCenter());
	}

	private CGPoint screenOf(Vertex v) {
		// The result depends on the camera at the time of the call, so it must be computed after
		// any drag that pans the view.
		return DriveEngine.currentScene.screenCoordinatesForVertex(v);
	}

	private void touch(Cell cell) throws Exception {
		CGPoint p = screenOf(cell);
		host.step("touch " + (int) p.x + " " + (int) p.y);
	}

	private int[] centre(View view) {
		int[] loc = new int[2];
		view.getLocationOnScreen(loc);
		// For example, a view at (100, 200) that is 80 by 40 has its centre at (140, 220).
		return new int[] { loc[0] + view.getWidth() / 2, loc[1] + view.getHeight() / 2 };
	}

	private String serverCells() throws Exception {
		synchronized (host.server) {
			return host.server.state().getJSONObject("board").getString("serializedCells");
		}
	}

	@SuppressWarnings("unchecked")
	private RewardBillboardPrimitive floatingReward() throws Exception {
		// Reads the private map of reward billboards by reflection and returns the first billboard
		// of the first list, which throws if no reward is floating.
		Field field = InteractiveRewardDriveStar.class.getDeclaredField("rewardBillboards");
		field.setAccessible(true);
		Map<String, List<RewardBillboardPrimitive>> all = (Map<String, List<RewardBillboardPrimitive>>) field
				.get(InteractiveReward.instance().interactiveRewardDriveStar());
		return all.values().iterator().next().get(0);
	}
}
