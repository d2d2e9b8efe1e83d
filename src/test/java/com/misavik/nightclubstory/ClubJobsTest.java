package com.misavik.nightclubstory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.activity.GameActivity;
import com.belratix.app.activity.ProductionActivity;
import com.belratix.app.activity.StorageActivity;
import com.belratix.app.controllers.GameController;
import com.belratix.app.model.Avatar;
import com.belratix.app.model.Board;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.Cell;
import com.belratix.app.model.GameContext;
import com.belratix.app.view.WelcomeBackView;
import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.StormApi;
import com.belratix.dolphin.controllers.InputHandling.ConfirmModel;
import com.belratix.dolphin.controllers.InputHandling.SelectionHelper;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.CellBase;
import com.belratix.dolphin.model.ChangeEvent;
import com.belratix.dolphin.model.GameContextBase;
import com.belratix.dolphin.model.UserInfo;
import com.belratix.dolphin.model.UserItem;
import com.belratix.dolphin.view.CounterActionsView;
import com.belratix.dolphin.view.FactoryActionsView;
import com.belratix.dolphin.view.FactoryExpirationView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * Drinks at the bar stations, counters, guests, the DJ meter, storage and
 * the offline earnings. The seed club has a finished cola at station (0,3), an empty station at
 * (0,7), a counter (0,5) holding 12 colas and a DJ booth. A station is tapped the way the game's
 * selection handler receives a picked cell (SelectionHelper.tappedCell with its screen point).
 */
@RunWith(AppTestRunner.class)
public class ClubJobsTest {
	private AppHost host;

	@After
	public void stopHost() {
		host.stop();
	}

	// an empty station offers the drinks; choosing one starts it ("sfc") and charges it.
	@Test
	public void choosingADrinkAtAnEmptyStationStartsIt() throws Exception {
		host = AppHost.withSeedServer().launch();
		Cell station = cell(0, 7);
		openDrinks(station);
		chooseDrink("Margarita");
		assertEquals(8003, station.secondaryItemId);
		assertEquals(2460L, GameContext.instance().userInfo.cash);
		assertTrue(flush().contains(",sfc,0,840,6005,8003"));
		assertEquals(8003, serverCell(0, 840)[5]);
	}

	// each preparation stage is a tap ("pfc"); the last pre-stage starts the clock.
	@Test
	public void preparingAStationRunsItsStagesThenTheClock() throws Exception {
		host = AppHost.withSeedServer().launch();
		Cell station = cell(0, 7);
		openDrinks(station);
		chooseDrink("Margarita");
		// The station stays selected with its preparing suggestion, so one tap is one stage.
		tap(station);
		assertEquals(1, station.getState());
		assertEquals(0, station.getStartTime());
		// The suggestion is not kept after a stage: the station is picked again, then confirmed.
		tapTwice(station);
		assertEquals(2, station.getState());
		assertTrue(station.getStartTime() > 0);
		assertTrue(station.percentCompleted() < 1);
		flush();
		assertEquals(2, serverCell(0, 840)[6]);
	}

	// a ready drink is served onto the counter holding the same drink ("hcfc").
	@Test
	public void servingAReadyDrinkPutsItOnTheCounter() throws Exception {
		host = AppHost.withSeedServer().launch();
		Cell station = cell(0, 3);
		tapTwice(station);
		assertEquals(0, station.secondaryItemId);
		assertEquals(32, cell(0, 5).getState());
		assertTrue(flush().contains(",hcfc,0,360,6005,0,600"));
		assertEquals(32, serverCell(0, 600)[6]);
	}

	// the serving that fills a rank's progress ranks the drink's mastery up, with the rank's
	// rewards, then the dialog of the item it gives; the server keeps the same rank.
	@Test
	public void servingRanksUpTheDrinksMastery() throws Exception {
		host = AppHost.withSeedServer();
		synchronized (host.server) {
			host.server.state().getJSONObject("userItemMastery").put("8002",
					new JSONObject("{\"type\":\"UserItemMastery\",\"itemId\":8002,\"masteryLevel\":1,\"masteryProgress\":14}"));
		}
		host.launch();
		tapTwice(cell(0, 3));
		assertEquals("Rank 2 of Cola", host.text("first_message_label"));
		// A rank with favor points shows them instead of its coins.
		assertEquals("+1 Favor Point", host.text("gems_label"));
		assertEquals("+15 XP", host.text("experience_label"));
		assertEquals(26, GameContext.instance().userInfo.favorAmount);
		host.step("tap okay_button");
		assertEquals("Potted Palm", host.text("item_name_label"));
		assertEquals(1, ((UserItem) GameContext.instance().storedItems().get("4001")).count);
		flush();
		synchronized (host.server) {
			assertEquals(2, host.server.state().getJSONObject("userItemMastery").getJSONObject("8002").getInt("masteryLevel"));
			assertEquals(1, host.server.state().getJSONObject("storedItems").getJSONObject("4001").getInt("count"));
		}
	}

	// a rank's experience that reaches the next level shows the quest that level opens.
	@Test
	public void rankThatReachesTheNextLevelShowsItsQuest() throws Exception {
		host = AppHost.withSeedServer();
		synchronized (host.server) {
			JSONObject state = host.server.state();
			state.getJSONObject("userInfo").put("experience", 150);
			state.getJSONObject("userItemMastery").put("8002",
					new JSONObject("{\"type\":\"UserItemMastery\",\"itemId\":8002,\"masteryLevel\":1,\"masteryProgress\":14}"));
			JSONObject quests = state.getJSONObject("quests");
			quests.put("4", new JSONObject(quests.getJSONObject("2").toString().replace("\"questId\":2", "\"questId\":4"))
					.put("id", 4).put("minLevel", 6).put("name", "Big Night"));
		}
		host.launch();
		assertFalse(host.screen(), host.screen().contains("quest_button3"));
		tapTwice(cell(0, 3));
		assertEquals("6", host.text("level_label"));
		assertTrue(host.screen(), host.screen().contains("quest_button3"));
	}

	// a drink's income in the drinks screen counts its mastery bonus, 1.5 x 3 as +4.
	@Test
	public void drinksShowTheirIncomeWithTheMasteryBonus() throws Exception {
		host = AppHost.withSeedServer();
		synchronized (host.server) {
			host.server.state().getJSONObject("userItemMastery").put("8003",
					new JSONObject("{\"type\":\"UserItemMastery\",\"itemId\":8003,\"masteryLevel\":3,\"masteryProgress\":20}"));
		}
		host.launch();
		openDrinks(cell(0, 7));
		// the second drink listed is the Margarita
		assertEquals("+4", ((TextView) host.view(new String[] { "", "income_label", "2" })).getText().toString());
	}

	// a drink past its lifespan that was not recovered is thrown away ("clearfc").
	@Test
	public void cleaningAStationEmptiesIt() throws Exception {
		host = AppHost.withSeedServer().launch();
		Cell station = cell(0, 3);
		station.setStartTime(GameContext.instance().now() - 4000);
		tapTwice(station);
		assertTrue(overlay() instanceof FactoryExpirationView);
		host.step("tap trash_dish_button");
		assertEquals(0, station.secondaryItemId);
		assertTrue(flush().contains(",clearfc,0,360,6005"));
		assertEquals(0, serverCell(0, 360)[5]);
	}

	// a cooking drink is finished at once for its favor points ("f") and served by the next
	// select and confirm.
	@Test
	public void finishingACookingDrinkWithFavorPoints() throws Exception {
		host = AppHost.withSeedServer().launch();
		Cell station = cell(0, 3);
		station.setStartTime(GameContext.instance().now() - 10);
		tapTwice(station);
		assertTrue(overlay() instanceof FactoryActionsView);
		int favor = GameContext.instance().userInfo.favorAmount - station.getFertilizeCost();
		host.step("tap finish_dish_button");
		assertEquals(favor, GameContext.instance().userInfo.favorAmount);
		assertTrue(flush().contains(",f,0,360,6005"));
		tapTwice(station);
		assertEquals(0, station.secondaryItemId);
		assertTrue(flush().contains(",hcfc,0,360,6005,0,600"));
		assertEquals(favor, GameContext.instance().userInfo.favorAmount);
		assertEquals(favor, host.server.state().getJSONObject("userInfo").getInt("favorAmount"));
	}

	// "change drink" reopens the drinks; the same drink is refused, another one replaces
	// it ("cfc" then "sfc").
	@Test
	public void changingACookingDrink() throws Exception {
		host = AppHost.withSeedServer().launch();
		Cell station = cookingMargarita();
		tapTwice(station);
		host.step("tap cancel_dish_button");
		assertTrue(host.top() instanceof ProductionActivity);
		chooseDrink("Margarita");
		assertTrue(host.screen(), host.screen().contains(RuntimeEnvironment.getApplication().getString(R.string.error_cancel_contract_identical)));
		assertEquals(8003, station.secondaryItemId);
		host.step("back");
		chooseDrink("Cola");
		assertEquals(8002, station.secondaryItemId);
		flush();
		assertEquals(8002, serverCell(0, 840)[5]);
		assertEquals(0, serverCell(0, 840)[6]);
	}

	// a spoiled drink is recovered for its restore points, then served, not cleaned.
	@Test
	public void spoiledDrinkIsRecoveredThenServed() throws Exception {
		host = AppHost.withSeedServer().launch();
		Cell station = cell(0, 3);
		station.setStartTime(GameContext.instance().now() - 4000);
		tapTwice(station);
		assertTrue(overlay() instanceof FactoryExpirationView);
		int favor = GameContext.instance().userInfo.favorAmount - station.getFertilizeCost();
		host.step("tap recover_dish_button");
		assertEquals(favor, GameContext.instance().userInfo.favorAmount);
		tapTwice(station);
		assertEquals(0, station.secondaryItemId);
		assertTrue(flush().contains(",hcfc,0,360,6005,0,600"));
	}

	// a stocked counter is cleared from its actions ("clearcc").
	@Test
	public void clearingACounter() throws Exception {
		host = AppHost.withSeedServer().launch();
		Cell counter = cell(0, 5);
		tapTwice(counter);
		assertTrue(overlay() instanceof CounterActionsView);
		host.step("tap clear_counter_button");
		assertEquals(0, counter.secondaryItemId);
		assertTrue(flush().contains(",clearcc,0,600,7003"));
		assertEquals(0, serverCell(0, 600)[5]);
	}

	// guests come in through the door; the host stands facing the DJ booth.
	@Test
	public void guestsComeInThroughTheDoor() throws Exception {
		host = AppHost.withSeedServer().launch();
		host.pump(10);
		int active = 0;
		int hosts = 0;
		for (Avatar avatar : avatars()) {
			if (avatar.isActive()) {
				active++;
			}
			if (avatar.state() == Avatar.AvatarStateIsHost) {
				hosts++;
			}
		}
		assertTrue(active > 0);
		assertEquals(1, hosts);
	}

	// the meter pays the booth's coins for the periods gone by; the refill adds a quarter
	// ("rm").
	@Test
	public void meterPaysPerTickAndIsRefilled() throws Exception {
		host = AppHost.withSeedServer().launch();
		UserInfo user = GameContext.instance().userInfo;
		user.meterLastCheckpoint = GameContext.instance().now() - 130;
		int meter = user.getMeter();
		long cash = user.cash;
		host.pump(1);
		assertEquals(cash + 10, user.cash);
		assertEquals(meter, user.meterLeft);
		host.step("tap meter_refill_button");
		assertEquals(meter + 25, user.meterLeft);
		assertTrue(flush().contains(",rm,25"));
	}

	// the storage screen lists the stored drinks from the server; a drink goes to a free
	// counter ("sifi").
	@Test
	public void storedDrinkIsServedToAFreeCounter() throws Exception {
		host = AppHost.withSeedServer().launch();
		BoardManager.instance().clearCounter(cell(0, 5));
		openStorage();
		host.step("tap item_button");
		assertTrue(host.top() instanceof GameActivity);
		assertEquals(8003, cell(0, 5).secondaryItemId);
		// All ten go on the counter; a guest may already have taken one.
		assertTrue(cell(0, 5).getState() >= 9 && cell(0, 5).getState() <= 10);
		assertTrue(flush().contains(",sifi,0,600,8003"));
		assertFalse(host.server.state().getJSONObject("storedItems").has("8003"));
	}

	// harmless mistake: with no free counter the drink stays stored, with the error.
	@Test
	public void storedDrinkWithNoFreeCounterStaysStored() throws Exception {
		host = AppHost.withSeedServer().launch();
		openStorage();
		host.step("tap item_button");
		assertTrue(host.screen(), host.screen().contains(RuntimeEnvironment.getApplication().getString(R.string.error_no_counter)));
		assertEquals(10, ((UserItem) GameContext.instance().storedItems().get("8003")).count);
	}

	// harmless mistake: serving with no counter free shows the error and the counters tab.
	@Test
	public void servingWithNoFreeCounterShowsTheCountersTab() throws Exception {
		host = AppHost.withSeedServer().launch();
		cell(0, 5).secondaryItemId = 8003;
		tapTwice(cell(0, 3));
		assertEquals(8002, cell(0, 3).secondaryItemId);
		assertTrue(host.screen(), host.screen().contains(RuntimeEnvironment.getApplication().getString(R.string.error_no_counter)));
		GameActivity game = CallCenter.getGameActivity();
		assertEquals(8, GameContext.instance().marketTabs.get(game.marketTabView.selectedTabIndex()).category);
	}

	// in this club: the storage screen lists drinks only; a stored piece goes back on the floor
	// through the placing the market tab uses, from storage and free ("ust"), until none is left.
	@Test
	public void storedPieceIsPlacedBackFree() throws Exception {
		host = AppHost.withSeedServer().launch();
		UserInfo user = GameContext.instance().userInfo;
		long cash = user.cash;
		int count = ((UserItem) GameContext.instance().storedItems().get("4003")).count;
		for (int i = 0; i < count; i++) {
			assertNotNull(BoardManager.instance().addCell(Vertex.make(2, 0, 6 + 2 * i), 4003));
		}
		assertEquals(cash, user.cash);
		assertFalse(GameContext.instance().storedItems().containsKey("4003"));
		flush();
		assertFalse(host.server.state().getJSONObject("storedItems").has("4003"));
	}

	// at login after an hour away the club's earnings are shown, paid from the counter.
	@Test
	public void welcomeBackAtLoginPaysTheDrinksSold() throws Exception {
		host = AppHost.withSeedServer();
		host.server.state().getJSONObject("userInfo").getJSONObject("savedState").put("loggedOffTime",
				(int) (System.currentTimeMillis() / 1000) - 3600);
		host.launch();
		assertTrue(host.screen(), host.screen().contains("coins_earned_label: \"24\""));
		assertEquals(2524L, GameContext.instance().userInfo.cash);
		assertEquals(0, cell(0, 5).secondaryItemId);
		host.step("tap okay_button");
		flush();
		assertEquals(0, serverCell(0, 600)[6]);
	}

	// back in the game after a while on another screen, the time away is simulated.
	@Test
	public void welcomeBackOnResume() throws Exception {
		host = AppHost.withSeedServer().launch();
		host.step("tap main_menu_button");
		GameContext.instance().lastSimulationTime = GameContext.instance().now() - 60;
		host.step("back");
		assertTrue(host.screen(), host.top() instanceof GameActivity && host.screen().contains("coins_earned_label"));
		assertTrue(cell(0, 5).getState() < 12);
	}

	//
	// Rules the jobs rest on
	//

	// Stages and timers: pre-stages before the clock, a post-stage after it, spoiling after the
	// lifespan; a finished or recovered drink never spoils, is not cleaned and is served once its
	// stages are done.
	@Test
	public void drinkStagesAndTimers() throws Exception {
		host = AppHost.withSeedServer().launch();
		int now = GameContext.instance().now();
		Cell c = new Cell(0, 0, 6005, 8003, 0, 0, 0);
		assertFalse(c.isPreprocessingCompleted());
		assertFalse(c.lastPrePrepStage());
		c.setState(1);
		assertTrue(c.lastPrePrepStage());
		c.setState(2);
		c.setStartTime(now - 100);
		assertTrue(c.isPreprocessingCompleted());
		assertEquals(100f / 300f, c.percentCompleted(), 0.01f);
		assertFalse(c.canHarvestContract());
		c.setStartTime(now - 300);
		assertTrue(c.lastPostPrepStage());
		assertFalse(c.readyToServe());
		assertFalse(c.canHarvestContract());
		c.setState(3);
		assertTrue(c.canHarvestContract());
		c.setStartTime(now - 7300);
		assertTrue(c.isDead());
		assertEquals(3, c.getFertilizeCost());
		c.flags |= CellBase.CELL_FLAG_FERTILIZED;
		assertFalse(c.isDead());
		assertFalse(c.canClean());
		c.setState(2);
		c.setStartTime(now - 100);
		assertFalse(c.canHarvestContract());
		c.setState(3);
		assertTrue(c.canHarvestContract());
	}

	// Counters: an empty one first; two with the same drink merge when nothing else is free;
	// drinks taken go as one net "msc" per flush.
	@Test
	public void countersMergeAndDrain() throws Exception {
		host = AppHost.withSeedServer().launch();
		BoardManager bm = BoardManager.instance();
		Cell first = cell(0, 5);
		Cell second = bm.addCell(Vertex.make(1, 0, 5), 7003);
		assertEquals(second, bm.freeCounterForItemId(8002));
		assertEquals(second, bm.serveItem(8002, 5));
		GameContext.instance().getChangeEvents();
		assertEquals(second, bm.freeCounterForItemId(8003));
		assertEquals(17, first.getState());
		assertEquals(0, second.secondaryItemId);
		bm.flushCachedQuantityChanges();
		String merged = peekEvents();
		assertTrue(merged, merged.contains(",msc,120,600,7003,-5") && merged.contains(",msc,0,600,7003,5"));
		GameContext.instance().getChangeEvents();
		bm.updateCounter(first, 15);
		bm.updateCounter(first, 14);
		assertEquals("", peekEvents());
		bm.flushCachedQuantityChanges();
		assertTrue(peekEvents(), peekEvents().endsWith(",msc,0,600,7003,-3"));
	}

	// a club with no DJ booth starts, and its meter stands still.
	@Test
	public void clubWithoutADjBoothStarts() throws Exception {
		host = AppHost.withSeedServer();
		synchronized (host.server) {
			JSONObject board = host.server.state().getJSONObject("board");
			board.put("serializedCells", board.getString("serializedCells").replace("960,0,5001,0,0,0,0;", ""));
		}
		host.launch();
		assertTrue(host.screen(), host.top() instanceof GameActivity && host.screen().contains("cash_button: \"2,500\""));
		UserInfo user = GameContext.instance().userInfo;
		user.meterLastCheckpoint = GameContext.instance().now() - 130;
		int meter = user.meterLeft;
		host.pump(1);
		assertEquals(meter, user.getMeter());
	}

	// Meter: coins are the booth's earning per whole period, never past what the meter held.
	@Test
	public void meterCoinsPerTick() throws Exception {
		host = AppHost.withSeedServer().launch();
		UserInfo user = GameContext.instance().userInfo;
		user.meterLeft = 3;
		user.meterLastCheckpoint = GameContext.instance().now() - 5 * 60 - 10;
		long cash = user.cash;
		GameController.instance().awardCoinsForTicks(user.getTicksWhenUpdatedMeter());
		assertEquals(cash + 3 * 5, user.cash);
		assertEquals(0, user.meterLeft);
		assertEquals(0, user.getTicksWhenUpdatedMeter());
	}

	// Offline estimate: people served go over the stocked counters at each drink's income; no
	// stocked counter earns nothing.
	@Test
	public void offlineEarningsEstimate() throws Exception {
		host = AppHost.withSeedServer().launch();
		long cash = GameContext.instance().userInfo.cash;
		GameController.instance().runFastSimulation(60);
		int served = 12 - cell(0, 5).getState();
		assertTrue(served > 0 && served < 12);
		assertEquals(cash + served * 2, GameContext.instance().userInfo.cash);
		BoardManager.instance().clearCounter(cell(0, 5));
		cash = GameContext.instance().userInfo.cash;
		GameController.instance().runFastSimulation(3600);
		assertEquals(cash, GameContext.instance().userInfo.cash);
	}

	//
	// Helpers
	//

	private Cell cell(int x, int z) {
		return Board.currentBoard().getCell(Vertex.make(x, 0, z));
	}

	/** What the game does once a touch has picked the cell; an action it queues takes 0.8 s. */
	private void tap(Cell cell) throws Exception {
		SelectionHelper.instance().tappedCell(cell, DriveEngine.currentScene.screenCoordinatesForVertex(cell.getCenter()));
		host.pump(1.5);
	}

	private void tapTwice(Cell cell) throws Exception {
		tap(cell);
		tap(cell);
	}

	/** A tap on empty floor, then on the phantom it suggests. */
	private void placeAt(int x, int z) throws Exception {
		SelectionHelper.instance().tappedCell(null, DriveEngine.currentScene.screenCoordinatesForVertex(Vertex.make(x + 0.5f, 0, z + 0.5f)));
		host.pump(1);
		Cell phantom = ConfirmModel.instance().getAttachedCell();
		assertNotNull(phantom);
		SelectionHelper.instance().tappedCell(phantom, DriveEngine.currentScene.screenCoordinatesForVertex(Vertex.make(x + 0.5f, 0, z + 0.5f)));
		host.pump(2);
	}

	private void openDrinks(Cell station) throws Exception {
		tapTwice(station);
		assertTrue(host.screen(), host.top() instanceof ProductionActivity);
	}

	private void chooseDrink(String name) throws Exception {
		List<View> buttons = new ArrayList<View>();
		collect(host.top().getWindow().getDecorView(), R.id.item_button, buttons);
		for (View button : buttons) {
			TextView label = (TextView) ((View) button.getParent()).findViewById(R.id.name_label);
			if (label != null && label.getText().toString().equals(name)) {
				button.performClick();
				host.pump(2);
				return;
			}
		}
		throw new AssertionError("no drink " + name + " in\n" + host.screen());
	}

	private static void collect(View view, int id, List<View> found) {
		if (view.getId() == id && view.isShown()) {
			found.add(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), id, found);
			}
		}
	}

	private Cell cookingMargarita() throws Exception {
		Cell station = cell(0, 7);
		openDrinks(station);
		chooseDrink("Margarita");
		tap(station);
		tapTwice(station);
		GameController.instance().setSelectedCell(null);
		ConfirmModel.instance().removeSuggestion();
		return station;
	}

	private void openStorage() throws Exception {
		host.step("tap main_menu_button");
		host.step("tap storage_button");
		host.pump(2);
		assertTrue(host.screen(), host.top() instanceof StorageActivity);
	}

	private View overlay() {
		for (Class<?> type : new Class<?>[] { FactoryActionsView.class, FactoryExpirationView.class, CounterActionsView.class,
				WelcomeBackView.class }) {
			View v = find(host.top().getWindow().getDecorView(), type);
			if (v != null) {
				return v;
			}
		}
		return null;
	}

	private static View find(View view, Class<?> type) {
		if (type.isInstance(view) && view.isShown()) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View v = find(((ViewGroup) view).getChildAt(i), type);
				if (v != null) {
					return v;
				}
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private List<Avatar> avatars() throws Exception {
		Field f = GameController.class.getDeclaredField("knownAvatars");
		f.setAccessible(true);
		return (List<Avatar>) f.get(GameController.instance());
	}

	/** Sends the pending change events as the game's save does and returns what went. */
	private String flush() throws Exception {
		GameController.instance().flushPendingStateChanges();
		String events = peekEvents();
		StormApi.instance().applyChanges(null);
		host.pump(2);
		return events;
	}

	/** The pending change events as CSV, left in the queue. */
	@SuppressWarnings("unchecked")
	private static String peekEvents() throws Exception {
		Field f = GameContextBase.class.getDeclaredField("changeEvents");
		f.setAccessible(true);
		StringBuilder out = new StringBuilder();
		for (ChangeEvent e : (List<ChangeEvent>) f.get(GameContext.instance())) {
			out.append(out.length() > 0 ? ";" : "").append(e.csv());
		}
		return out.toString();
	}

	/** The server's cell at server coordinates: x, z, itemId, startTime, flags, secondary, state. */
	private int[] serverCell(int x, int z) throws Exception {
		JSONObject board;
		synchronized (host.server) {
			board = host.server.state().getJSONObject("board");
		}
		for (String s : board.getString("serializedCells").split(";")) {
			String[] f = s.split(",");
			if (Integer.parseInt(f[0]) == x && Integer.parseInt(f[1]) == z) {
				int[] out = new int[7];
				for (int i = 0; i < 7 && i < f.length; i++) {
					out[i] = Integer.parseInt(f[i]);
				}
				return out;
			}
		}
		throw new AssertionError("no server cell " + x + "," + z);
	}
}
