/*
 * Tests quests, a constructable, the daily bonus, the tutorial and the level schedule by driving
 * the game through AppHost. Each test builds a host from the seed server and may edit the server's
 * JSON state before calling launch, because launch is what reads that state. It then plays taps,
 * drags and touches, and checks three things: labels on screen, the client's GameContext or
 * TutorialParser, and the server's stored state. Before any server assertion, host.pump runs so
 * that queued client calls reach the server. Every read or edit of the server state holds the
 * server's lock.
 */
package com.misavik.nightclubstory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.app.model.Board;
import com.belratix.app.model.GameContext;
import com.belratix.dolphin.activity.ConstructableActivity;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.UserInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;

/** Quests, mastery, tutorial, daily bonus, level up and constructables. */
@RunWith(AppTestRunner.class)
public class QuestJobsTest {
	/**
	 * JUnit makes a fresh instance for each test, so every test must assign this before stopHost
	 * runs.
	 */
	private AppHost host;

	/**
	 * Runs after every test, passed or failed, so the host one test launched never carries over
	 * into the next.
	 */
	@After
	public void stopHost() {
		host.stop();
	}

	/** Both parts of "Grand Opening" finished with favor points complete it; the server pays it too. */
	@Test
	public void questFinishedWithFavorPointsPaysItsRewardOnBothSides() throws Exception {
		// launch returns the host itself, so this form launches at once on the unedited seed
		// state.
		host = AppHost.withSeedServer().launch();
		host.step("tap quest_button1");
		assertEquals("Get the club ready for its first night.", host.text("dialog_label"));
		host.step("tap ok_button");
		assertEquals("1 / 2", host.text("quest_part_progress_label"));
		// The same first button is tapped twice, and together the two taps finish the quest before
		// its reward labels are read.
		host.step("tap finish_with_fp_button 1");
		host.step("tap finish_with_fp_button 1");
		assertEquals("+20", host.text("experience_label"));
		assertEquals("+1 Favor Point", host.text("gems_label"));
		// Lets the queued saves reach the server; reading its state without this would find the
		// quest still open.
		host.pump(7);
		synchronized (host.server) {
			JSONObject user = host.server.state().getJSONObject("userInfo");
			assertTrue(user.getJSONObject("completedQuestIdMap").has("1"));
			// 140 is the seed's 120 experience plus the +20 reward shown above; the 120 follows
			// from the visit test's 125 after its +5.
			assertEquals(140, user.getInt("experience"));
			assertEquals(22, user.getInt("favorAmount"));
		}
		// The client's favor button shows the same 22 the server stored, so both sides paid the
		// reward once.
		assertEquals("22", host.text("favor_button"));
	}

	/** Harmless mistake: too few favor points to finish a part leaves the part and the points as they were. */
	@Test
	public void questPartWithoutEnoughFavorPointsIsNotFinished() throws Exception {
		// Left unlaunched so the favor amount can be lowered first.
		host = AppHost.withSeedServer();
		synchronized (host.server) {
			// One point is too few to finish the quest's part, so the tap below must be refused.
			host.server.state().getJSONObject("userInfo").put("favorAmount", 1);
		}
		host.launch();
		host.step("tap quest_button1");
		host.step("tap ok_button");
		host.step("tap finish_with_fp_button 1");
		// The client kept its single point and the part's progress of 1.
		assertEquals(1, GameContext.instance().userInfo.favorAmount);
		assertEquals(1, GameContext.instance().userInfo.questProgressForQuestId(1, 1));
		host.pump(7);
		synchronized (host.server) {
			JSONObject progress = host.server.state().getJSONObject("userInfo").getJSONObject("questProgressMap")
					.getJSONObject("1").getJSONObject("progress");
			// After pumping, the server still holds progress 1 for part 1, so no finish call went
			// out.
			assertEquals(1, progress.getInt("1"));
		}
	}

	/** Quest part crediting: a part the account already meets (an account name) is credited at once ("qa") and completes its quest on both sides. */
	@Test
	public void partAlreadyMetIsCreditedAndCompletesTheQuest() throws Exception {
		host = AppHost.withSeedServer();
		synchronized (host.server) {
			JSONObject quest = host.server.state().getJSONObject("quests").getJSONObject("1");
			// Replaces the quest's parts with a single part of questType 13 and threshold 1, which
			// the seed account already meets.
			quest.put("parts", new JSONObject("{\"1\":{\"type\":\"QuestPart\",\"partId\":1,\"questId\":1,\"questType\":13,"
					+ "\"threshold\":1,\"name\":\"Pick an account name\",\"itemId\":0,\"areaId\":0,\"flags1\":0,\"totalFpCost\":0}}"));
			// Removing the saved progress means the part can only be credited by the check made
			// when the game starts.
			host.server.state().getJSONObject("userInfo").getJSONObject("questProgressMap").remove("1");
		}
		host.launch();
		// The quest is complete right after launch, before any tap.
		assertTrue(GameContext.instance().userInfo.isQuestCompleted(1));
		host.pump(7);
		synchronized (host.server) {
			JSONObject user = host.server.state().getJSONObject("userInfo");
			assertTrue(user.getJSONObject("completedQuestIdMap").has("1"));
			// The same 140 as the favor-point path, so crediting at once pays the same reward.
			assertEquals(140, user.getInt("experience"));
		}
	}

	/** The VIP Lounge under construction: buy a part, ask friends, buy the rest, build; level 6 follows. */
	@Test
	public void constructableIsBuiltFromItsPartsAndLevelsUp() throws Exception {
		host = AppHost.withSeedServer().launch();
		// openLounge leaves ConstructableActivity on top, which the steps below rely on.
		openLounge();
		assertEquals("0 / 2", host.text("quantity_label"));
		// building with parts missing does nothing
		host.step("tap build_button");
		// Still on the construction screen, so the build tap with 0 of 2 parts was refused.
		assertTrue(host.top() instanceof ConstructableActivity);
		host.step("tap buy_one_button 1");
		assertEquals("1 / 2", host.text("quantity_label"));
		// After one part is bought, the buy-all button shows 4, the price of what is still
		// missing.
		assertEquals("4", host.text("buy_all_button"));
		host.step("tap ask_friends_button 1");
		assertEquals("Brass Rail", host.text("item_name_label"));
		host.step("tap back_button");
		host.step("tap buy_all_button");
		assertEquals("2 / 2", host.text("quantity_label"));
		host.step("tap build_button");
		// The build returns to GameActivity and shows the unlocked item and the new level
		// together.
		assertEquals("GameActivity", host.top().getClass().getSimpleName());
		assertEquals("Pro DJ Booth", host.text("unlocked_item1_label"));
		assertEquals("6", host.text("level_label"));
		host.pump(7);
		synchronized (host.server) {
			JSONObject state = host.server.state();
			assertEquals(19, state.getJSONObject("userInfo").getInt("favorAmount"));
			// 180 is past the level-6 threshold of 160 that levelFollowsTheScheduleOfExperience
			// checks.
			assertEquals(180, state.getJSONObject("userInfo").getInt("experience"));
			// The build used up both stored parts, and the board no longer holds the lounge's
			// construction cell string.
			assertFalse(state.getJSONObject("storedItems").has("15001"));
			assertFalse(state.getJSONObject("storedItems").has("15002"));
			assertFalse(state.getJSONObject("board").getString("serializedCells").contains("840,840,9006,0,256"));
		}
	}

	/** A login with a daily bonus shows the four-day strip at the streak's day and pays it. */
	@Test
	public void dailyBonusIsShownAtLogin() throws Exception {
		host = AppHost.withSeedServer();
		synchronized (host.server) {
			// Sets a cash bonus of 150 and a streak count of 2 before launch, so the login shows
			// the strip.
			host.server.state().getJSONObject("loginInfo").put("bonusCash", 150).put("dailyBonusCount", 2);
		}
		host.launch();
		assertEquals("150", host.text("bonus_label"));
		// With count 2, day 1 shows as past, day 2 as current and day 4 as still to come.
		assertEquals(R.drawable.bonus_prev_day_backgr, imageRes("day1_image_view"));
		assertEquals(R.drawable.bonus_curr_day_backgr, imageRes("day2_image_view"));
		assertEquals(R.drawable.bonus_next_day_backgr, imageRes("day4_image_view"));
		host.step("tap okay_button");
		// 2,650 is the seed's 2,500 cash plus the 150 bonus.
		assertEquals("2,650", host.text("cash_button"));
		assertFalse(host.screen().contains("bonus_label"));
	}

	/** A new player is guided through the script's steps to the end state, which the server keeps. */
	@Test
	public void newPlayerIsGuidedThroughTheTutorial() throws Exception {
		host = AppHost.withSeedServer();
		// Must run after the host exists and before launch, because it edits the state that launch
		// reads.
		newPlayerInTutorial();
		host.launch();
		assertTrue(TutorialParser.instance().isUserInTutorial());
		// Quest buttons stay hidden while the tutorial runs.
		assertFalse(host.screen().contains("quest_button1"));
		// Pumps past the first step's duration of 2, so the meter step is showing.
		host.pump(3);
		assertEquals("The music is running low. Tap Refill to keep the crowd dancing.", host.text("tutorial_label"));
		// The market button stays hidden until the tutorial ends.
		assertFalse(host.screen().contains("market_button"));
		host.step("tap meter_refill_button");
		assertEquals("Great job! The club is all yours now.", host.text("description_label"));
		host.step("tap main_button");
		assertFalse(TutorialParser.instance().isUserInTutorial());
		assertTrue(host.screen().contains("market_button"));
		host.pump(7);
		// After pumping, the server holds 10000, the same value that marks the end state here.
		assertEquals(10000, serverTutorialState());
	}

	/** The tutorial's allowed actions: a watch-only step takes no board taps; a step allows only what it names. */
	@Test
	public void tutorialAllowsOnlyTheStepsActions() throws Exception {
		host = AppHost.withSeedServer();
		newPlayerInTutorial();
		host.launch();
		TutorialParser tutorial = TutorialParser.instance();
		host.pump(3);
		assertFalse(tutorial.isWatchOnlyStep());
		assertFalse(tutorial.marketAllowed());
		assertFalse(tutorial.categoryAllowed(10));
		assertFalse(tutorial.djSetAllowed());
		assertFalse(tutorial.genreAllowed(1));
		assertFalse(tutorial.doneButtonAllowed());
		// an action the step does not wait for leaves it where it is
		tutorial.selectGenre(1);
		assertEquals("The music is running low. Tap Refill to keep the crowd dancing.", host.text("tutorial_label"));
		host.pump(7);
		// The server keeps 1, not 10000, so the unwanted action moved nothing forward.
		assertEquals(1, serverTutorialState());
	}

	/** A step that plays on its own (a duration) refuses every board tap. */
	@Test
	public void watchOnlyTutorialStepRefusesBoardTaps() throws Exception {
		host = AppHost.withSeedServer();
		newPlayerInTutorial();
		synchronized (host.server) {
			// Giving the first step a duration of 60 keeps that watch-only step on screen after
			// launch.
			host.server.state().getJSONArray("tutorialData").getJSONObject(0).put("duration", 60);
		}
		host.launch();
		assertTrue(TutorialParser.instance().isWatchOnlyStep());
		assertFalse(TutorialParser.instance().clickAllowedForPoint(Vertex.make(1, 0, 1)));
	}

	/** A step whose arrows show the tools before the station's arrow lets the station be prepared and goes on. */
	@Test
	public void stepWithAToolsArrowFirstLetsTheStationBePrepared() throws Exception {
		host = AppHost.withSeedServer();
		newPlayerInTutorial();
		synchronized (host.server) {
			JSONObject board = host.server.state().getJSONObject("board");
			// Edits the station cell's serialized values at 0,840 so the step has a station that
			// can be prepared.
			board.put("serializedCells", board.getString("serializedCells").replace("0,840,6005,0,0,0,0", "0,840,6005,0,0,8003,0"));
			// A single step whose arrows list the tools before the station's coordinates and which
			// advances on prepareContract, followed by the closing dialog.
			host.server.state().put("tutorialData", new JSONArray("["
					+ "{\"message\":\"Tap the station to mix the Margarita.\",\"camera\":{\"x\":0,\"z\":840},\"allowed\":{},"
					+ "\"arrows\":[{\"tools\":true},{\"coordinates\":{\"x\":0,\"z\":840}}],\"advance\":[{\"action\":\"prepareContract\"}]},"
					+ "{\"message\":\"\",\"messageDialogView\":\"Great job! The club is all yours now.\"}]"));
		}
		host.launch();
		// Turns the station cell's centre into screen coordinates so the touches land on it
		// whatever the camera shows.
		CGPoint station = DriveEngine.currentScene.screenCoordinatesForVertex(Board.currentBoard().getCell(Vertex.make(0, 0, 7)).getCenter());
		host.step("touch " + (int) station.x + " " + (int) station.y);
		host.step("touch " + (int) station.x + " " + (int) station.y);
		host.pump(1);
		// The cell's state is 1 and the closing dialog shows, so preparing the station advanced
		// the step.
		assertEquals(1, Board.currentBoard().getCell(Vertex.make(0, 0, 7)).getState());
		assertEquals("Great job! The club is all yours now.", host.text("description_label"));
	}

	/** Level from experience: the first threshold not reached gives the level; past the schedule, one more. */
	@Test
	public void levelFollowsTheScheduleOfExperience() throws Exception {
		host = AppHost.withSeedServer().launch();
		UserInfo user = GameContext.instance().userInfo;
		// Each pair is {experience, expected level}. For example, 9 has not reached the first
		// threshold of 10 and gives 1, while 10 gives 2. In the same way 159 gives 5 and 160 gives
		// 6. At the top, 2620 gives 16, one past the 15 that 2619 gives.
		int[][] cases = { { 0, 1 }, { 9, 1 }, { 10, 2 }, { 159, 5 }, { 160, 6 }, { 2619, 15 }, { 2620, 16 } };
		for (int[] c : cases) {
			user.setExperience(c[0]);
			assertEquals("experience " + c[0], c[1], user.getLevel());
		}
	}

	/**
	 * Both drags are needed to bring the lounge on screen. The second touch is the confirmation,
	 * without which the construction screen does not open.
	 */
	private void openLounge() throws Exception {
		// the lounge (840,840) lies below the screen: the board is dragged up, then the lounge is tapped and confirmed
		host.step("drag 400 400 400 100");
		host.step("drag 400 400 400 100");
		host.step("touch 400 290");
		host.step("touch 400 290");
		// Fails here rather than in the caller if the construction screen did not open.
		assertTrue(host.top() instanceof ConstructableActivity);
	}

	private void newPlayerInTutorial() throws Exception {
		synchronized (host.server) {
			JSONObject state = host.server.state();
			state.getJSONObject("userInfo").put("level", 1).put("experience", 0).put("displayExperience", 0).put("tutorialState", 0);
			state.put("tutorialData", new JSONArray("["
					+ "{\"message\":\"Welcome to your new club! I'm Vicky, your manager.\",\"duration\":2},"
					+ "{\"message\":\"The music is running low. Tap Refill to keep the crowd dancing.\",\"overlay\":\"meter\",\"allowed\":{},"
					+ "\"advance\":[{\"action\":\"addToMeter\"}]},"
					+ "{\"message\":\"\",\"messageDialogView\":\"Great job! The club is all yours now.\"}]"));
		}
	}

	/**
	 * Takes the server's lock like every other read of its state.
	 */
	private int serverTutorialState() throws Exception {
		synchronized (host.server) {
			return host.server.state().getJSONObject("userInfo").getInt("tutorialState");
		}
	}

	/**
	 * Looks the view up by the path {"", id}. Robolectric's shadow gives the resource id its
	 * drawable was made from, so the test can compare backgrounds against R.drawable ids.
	 */
	private int imageRes(String id) {
		ImageView view = (ImageView) host.view(new String[] { "", id });
		return Shadows.shadowOf(view.getDrawable()).getCreatedFromResId();
	}
}
