/*
 * Drives the market paths from the board's market tab, the market screen and DialogManager actions
 * against a seed club, then checks the mode, the item in hand, the labels shown and the coins and
 * favor points left. Tab items are hit by touches at fixed screen points, and the favor results
 * follow from the seed's 25 favor points and 2500 coins. A test that must change the seed, such as
 * the level or the login's revive flag, edits host.server's state before launch.
 */
package com.misavik.nightclubstory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.belratix.app.activity.GameActivity;
import com.belratix.app.activity.MarketActivity;
import com.belratix.app.model.Board;
import com.belratix.app.model.Cell;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.utilities.DialogManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The in-board market tab, the market screen, cash store, offers, unlock, crates, revive, dialog actions. */
@RunWith(AppTestRunner.class)
public class MarketJobsTest {
	/**
	 * Set inside each test, since some edit the seed before launch.
	 */
	private AppHost host;

	@After
	public void stopHost() {
		host.stop();
	}

	private GameActivity game() {
		return CallCenter.getGameActivity();
	}

	// Tab item centres on the 800x480 screen: item n of the shown page at x = 66 + 82 (n-1), y = 425.
	@Test
	public void marketTabTapOnAnItemHandsItToTheBoardInPlaceMode() throws Exception {
		host = AppHost.withSeedServer().launch();
		host.step("tap market_button");
		assertTrue(game().isMarketTabMode());
		host.step("tap button3");
		// 148 is 66 + 82, the second item of the page.
		host.step("touch 148 425");
		// Mode 6 with 3002 in hand is place mode; button10 then closes the tab.
		assertEquals(6, game().mode);
		assertEquals(3002, game().getCurrentItemId());
		assertEquals("Tap on an empty space to place this item", host.text("info_message_label"));
		host.step("tap button10");
		assertFalse(game().isMarketTabMode());
	}

	@Test
	public void lockedItemUnlocksEarlyForFavorPoints() throws Exception {
		host = AppHost.withSeedServer().launch();
		host.step("tap market_button");
		host.step("tap button4");
		// 394 is 66 + 82 × 4, the fifth item, locked until level 10.
		host.step("touch 394 425");
		assertEquals("will become available when you reach level 10.", host.text("level_label"));
		host.step("tap main_button");
		// 25 less 8 for the early unlock; afterwards the same touch hands the item to the board.
		assertEquals(17, GameContext.instance().userInfo.favorAmount);
		assertTrue(GameContext.instance().userInfo.unlockedItemIds.contains(4005));
		host.step("touch 394 425");
		assertEquals(6, game().mode);
		assertEquals(4005, game().getCurrentItemId());
	}

	@Test
	public void unlockWithoutEnoughFavorPointsOffersFavorPointsInstead() throws Exception {
		host = AppHost.withSeedServer().launch();
		host.step("tap market_button");
		host.step("tap button4");
		// 7 is one short of the 8 the unlock costs.
		GameContext.instance().userInfo.favorAmount = 7;
		host.step("touch 394 425");
		host.step("tap main_button");
		assertEquals("You need more favor points for that.", host.text("description_label"));
		assertFalse(GameContext.instance().userInfo.unlockedItemIds != null
				&& GameContext.instance().userInfo.unlockedItemIds.contains(4005));
	}

	@Test
	public void crateInfoBuysACrateAndShowsThePrize() throws Exception {
		host = AppHost.withSeedServer().launch();
		host.step("tap market_button");
		host.step("tap button4");
		host.step("tap info_button");
		host.step("tap main_button");
		host.pump(1);
		assertTrue(host.server.calls().contains("buyCrate"));
		// 25 less 4 for the crate, and buyCrate must have reached the server.
		assertEquals(21, GameContext.instance().userInfo.favorAmount);
		assertTrue(host.text("description_label").startsWith("You found a "));
	}

	@Test
	public void fertilizeAllFromTheTabRevivesForFavorPoints() throws Exception {
		host = AppHost.withSeedServer().launch();
		host.step("tap market_button");
		host.step("tap button6");
		// 312 is the fourth item; 25 less 3 leaves 22.
		host.step("touch 312 425");
		assertEquals(22, GameContext.instance().userInfo.favorAmount);
		assertEquals("Everything has been revitalized!", host.text("info_message_label"));
	}

	// Quick Mix from the tab leaves the tab; a tap on a preparing station finishes it ("f").
	@Test
	public void fertilizerFromTheTabFinishesAPreparingStation() throws Exception {
		host = AppHost.withSeedServer().launch();
		Cell station = Board.currentBoard().getCell(0, 360);
		station.setStartTime(GameContext.instance().now() - 10);
		host.step("tap market_button");
		host.step("tap button6");
		// 230 is the third item; holding it sets mode 11 and closes the tab.
		host.step("touch 230 425");
		assertEquals(11, game().mode);
		assertFalse(game().isMarketTabMode());
		CGPoint at = DriveEngine.currentScene.screenCoordinatesForVertex(station.getCenter());
		// The touch lands on the station's own screen point, so the held item is used on it.
		host.step("touch " + (int) at.x + " " + (int) at.y);
		host.pump(1);
		// 25 less 1, and the station completes at once.
		assertEquals(24, GameContext.instance().userInfo.favorAmount);
		assertEquals(1.0f, station.percentCompleted(), 0);
	}

	@Test
	public void cashStoreTradesFavorPointsForCoins() throws Exception {
		host = AppHost.withSeedServer().launch();
		host.step("tap market_button");
		host.step("tap coins_add_button");
		assertEquals("1,000 Coins", host.text("points_label"));
		host.step("tap buy_button");
		host.pump(1);
		// 2500 + 1000 coins, paid with 5 favor points.
		assertEquals(3500, GameContext.instance().userInfo.cash);
		assertEquals(20, GameContext.instance().userInfo.favorAmount);
		assertEquals("You received 1000 coins!", host.text("description_label"));
	}

	// Harmless mistake: below level 3 the cash store stays shut.
	@Test
	public void cashStoreIsShutBelowLevelThree() throws Exception {
		host = AppHost.withSeedServer();
		synchronized (host.server) {
			host.server.state().getJSONObject("userInfo").put("level", 2).put("experience", 20).put("displayExperience", 20);
		}
		host.launch();
		host.step("tap market_button");
		host.step("tap coins_add_button");
		// Below level 3 the store dialog with points_label never opens.
		assertFalse(host.screen().contains("points_label"));
	}

	// a login that suggests reviving offers it at the fertilize-all price; reviving spends it ("fa").
	@Test
	public void reviveOfferedAtLoginSpendsTheFertilizeAllPrice() throws Exception {
		host = AppHost.withSeedServer();
		synchronized (host.server) {
			host.server.state().getJSONObject("loginInfo").put("suggestsFertilizeAll", true);
		}
		host.launch();
		// The offer shows the fertilize-all price of 3, the same 3 fertilizeAllFromTheTab spends.
		assertEquals("3", host.text("amount_label"));
		host.step("tap revive_button");
		assertEquals(22, GameContext.instance().userInfo.favorAmount);
		assertEquals("Everything has been revitalized!", host.text("info_message_label"));
	}

	// the Neon Dance Tiles (100) with no coins; guests paying meanwhile stay below the price.
	@Test
	public void tooFewCoinsOffersCoinsForFavorPointsAndBuysThem() throws Exception {
		host = AppHost.withSeedServer().launch();
		host.step("tap market_button");
		// Cash is zeroed after the tab opens, so the item's 100 coin price cannot be met.
		GameContext.instance().userInfo.cash = 0;
		host.step("touch 312 425");
		assertEquals("1,000 Coins", host.text("offer_title_label"));
		assertEquals("5 favor points", host.text("offer_description_label"));
		// Not mode 6: the item is not handed to the board.
		assertTrue(game().mode != 6);
		host.step("tap main_button");
		host.pump(1);
		assertTrue(host.server.calls().contains("buyCash"));
		assertEquals(20, GameContext.instance().userInfo.favorAmount);
	}

	@Test
	public void showMarketActionOpensTheMarketScreenAndItsItemGoesToTheBoard() throws Exception {
		host = AppHost.withSeedServer().launch();
		// A known action returns true; the market opens at 3,2 and its first item button gives
		// 2001.
		assertTrue(DialogManager.instance().handleAction(host.top(), "showMarket:3,2"));
		host.pump(1);
		assertTrue(host.top() instanceof MarketActivity);
		host.step("tap item_button");
		host.pump(1);
		assertTrue(host.top() instanceof GameActivity);
		assertEquals(2001, game().getCurrentItemId());
	}

	// Rules

	@Test
	public void insufficientCashOfferRoundsUpToBundlesAndCapsAtTheLargestSuggestion() throws Exception {
		host = AppHost.withSeedServer().launch();
		DialogManager.instance().showInsufficientCashDialogWithCashNeeded(host.top(), 2001);
		// 2001 coins needed rounds up to three bundles of 1,000, at 5 favor points each, 15.
		assertEquals("3,000 Coins", host.text("offer_title_label"));
		assertEquals("15 Favor Points", host.text("offer_description_label"));
		host.step("tap close_button");
		DialogManager.instance().showInsufficientCashDialogWithCashNeeded(host.top(), 1000000);
		// A million coins needed is capped at 50 favor points.
		assertEquals("50 Favor Points", host.text("offer_description_label"));
	}

	// populateCurrentItemList: a group shows its head only, flag 4 hides an item, an expansion
	// shows only while bigger than the club, and page 97 gathers the featured items.
	@Test
	public void marketScreenListsGroupHeadsBiggerClubsAndFeaturedButNoHiddenItems() throws Exception {
		host = AppHost.withSeedServer().launch();
		// Flag 4 hides 3002, so category 1 shows only its head 3001.
		Item.loadById(3002).flags |= 4;
		// A reward of 1200 leaves 11001 no bigger than the club, so category 9 lists only 11002.
		Item.loadById(11001).rewardValue = 1200;
		Item.loadById(11001).rewardValue2 = 1200;
		Item.loadById(8004).featured = true;
		DialogManager.instance().handleAction(host.top(), "showMarket:1,1");
		host.pump(1);
		MarketActivity market = (MarketActivity) host.top();
		assertEquals("[3001]", listed(market));
		market.refreshForCategory(9, 0);
		assertEquals("[11002]", listed(market));
		market.refreshForCategory(97, 0);
		assertEquals("[8004]", listed(market));
		// The featured page asked with 2 lists nothing, as it holds only 8004.
		market.refreshForCategory(97, 2);
		assertEquals("[]", listed(market));
	}

	private static String listed(MarketActivity market) throws Exception {
		// currentItemList is private in MarketActivityBase, so it is read by reflection and its
		// ids listed in order.
		java.lang.reflect.Field f = com.belratix.dolphin.activity.MarketActivityBase.class.getDeclaredField("currentItemList");
		f.setAccessible(true);
		java.util.List<Integer> ids = new java.util.ArrayList<Integer>();
		for (Object item : (java.util.List<?>) f.get(market)) {
			ids.add(((Item) item).id);
		}
		return ids.toString();
	}

	@Test
	public void handleActionParsesMarketOffsetsAndRejectsUnknownActions() throws Exception {
		host = AppHost.withSeedServer().launch();
		// The server's call count is noted so only the calls made after it are checked.
		int calls = host.server.calls().size();
		assertTrue(DialogManager.instance().handleAction(host.top(), "showMarket:2,1,i,4005"));
		// The parsed category and subcategory are read back through CallCenter.get.
		assertEquals(2, CallCenter.get("MarketActivity", "currentCategory"));
		assertEquals(1, CallCenter.get("MarketActivity", "currentSubcategory"));
		assertTrue(DialogManager.instance().handleAction(host.top(), "StormApi:buyItem:0"));
		// An unknown action returns false.
		assertFalse(DialogManager.instance().handleAction(host.top(), "openTheVault"));
		host.pump(1);
		// Only calls after the mark count, and none of them may be buyItem.
		assertFalse(host.server.calls().subList(calls, host.server.calls().size()).contains("buyItem"));
	}
}
