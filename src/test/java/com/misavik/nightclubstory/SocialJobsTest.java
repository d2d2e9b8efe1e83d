/*
 * Tests the social flows by driving AppHost: the social screen, invites and neighbour requests,
 * visiting and watering, wall posts, gifts, daily gift suggestions and part requests. Setup edits
 * the server's JSON state before launch, through serverList or state().put. Checks use three
 * sources: screen text, the server's stored lists and profiles, and host.server.calls(), the names
 * of the calls the client made. That last one proves whether a request went out. After taps that
 * wait on a reply, host.pump(1) lets the resulting dialog appear before it is read.
 */
package com.misavik.nightclubstory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.model.Board;
import com.belratix.app.model.Cell;
import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.activity.DailyGiftSuggestionActivity;
import com.belratix.dolphin.activity.DailyGiftSuggestionRecipientActivity;
import com.belratix.dolphin.activity.PartRequestActivity;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.geometry.CGPoint;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;

/**
 * The social screen, visiting and helping a friend, gifts, part requests, then the rules they rest
 * on: who can be gifted, the recipient selection, the neighbour list's sections and the names an
 * invite needs.
 */
@RunWith(AppTestRunner.class)
public class SocialJobsTest {
	/**
	 * JUnit makes a fresh instance for each test, so every test must assign this before stopHost
	 * runs.
	 */
	private AppHost host;

	/**
	 * Runs after every test, passed or failed, so no launched host carries over into the next
	 * test.
	 */
	@After
	public void stopHost() {
		host.stop();
	}

	@Test
	public void socialScreenShowsKarmaBoardNeighborsAndInviteSuggestions() throws Exception {
		host = AppHost.withSeedServer().launch();
		host.step("tap social_button");
		assertEquals("SocialActivity", host.top().getClass().getSimpleName());
		assertTrue(host.screen().contains("name_label: \"Alice\"") && host.screen().contains("go_to_farm_button"));
		// Opening the social screen fetched the karma list from the server.
		assertTrue(host.server.calls().contains("getKarmaList"));
		host.step("tap my_neighbors_button");
		// The pending request row offers accept, while the existing neighbour row offers visit.
		assertTrue(host.screen().contains("name_label: \"Chloe\"") && host.screen().contains("accept_button"));
		assertTrue(host.screen().contains("name_label: \"Bruno\"") && host.screen().contains("visit_button"));
		host.step("tap invite_friends_button");
		assertTrue(host.screen().contains("name_and_level: \"Dmitri (Level 3)\""));
		assertEquals("maxbeat", host.text("account_name_label"));
	}

	@Test
	public void inviteBySuggestionAndAcceptARequest() throws Exception {
		host = AppHost.withSeedServer().launch();
		host.step("tap social_button");
		host.step("tap invite_friends_button");
		// Invites the first suggestion; once sent, that suggestion leaves the list.
		host.step("tap invite_button 1");
		host.pump(1);
		assertEquals("Your invitation was sent to Dmitri.", host.text("description_label"));
		assertFalse(host.screen().contains("Dmitri (Level 3)"));
		host.step("tap main_button");
		host.step("tap my_neighbors_button");
		host.step("tap accept_button");
		host.pump(1);
		assertEquals("You and Chloe are now neighbors!", host.text("description_label"));
		// Accepting moves p1003 into the server's groupMembers and leaves groupInvites empty.
		assertTrue(serverList("groupMembers").toString().contains("p1003"));
		assertEquals("[]", serverList("groupInvites").toString());
	}

	@Test
	public void removeANeighborInEditMode() throws Exception {
		host = AppHost.withSeedServer().launch();
		host.step("tap social_button");
		host.step("tap my_neighbors_button");
		host.step("tap edit_button");
		// Edit mode swaps the visit buttons for delete buttons.
		assertFalse(host.screen().contains("visit_button"));
		// Deletes the second row, p1002, who then shows up again among the invite suggestions.
		host.step("tap delete_button 2");
		host.pump(1);
		assertEquals("Bruno is no longer your neighbor.", host.text("description_label"));
		assertFalse(serverList("groupMembers").toString().contains("p1002"));
		host.step("tap main_button");
		host.step("tap invite_friends_button");
		assertTrue(host.screen().contains("Bruno (Level 4)"));
	}

	@Test
	public void visitAFriendPaysTheVisitBonusOnce() throws Exception {
		host = AppHost.withSeedServer().launch();
		host.step("tap social_button");
		host.step("tap go_to_farm_button");
		host.pump(1);
		assertEquals("Alice", host.text("visitor_name_label"));
		assertEquals("3", host.text("watering_label"));
		assertEquals("25", host.text("cash_label"));
		assertEquals("5", host.text("experience_label"));
		// the dialog's avatar (the second one shown, after the visitor header's) is Alice's
		ImageView avatar = (ImageView) host.view(new String[] { "", "avatar_image_view", "2" });
		assertEquals(R.drawable.avatar_girl, Shadows.shadowOf(avatar.getDrawable()).getCreatedFromResId());
		host.step("tap okay_button");
		host.step("tap visitor_home_button");
		host.pump(1);
		// 2,525 is the seed's 2,500 cash plus the visit's 25, and 125 is 120 experience plus the
		// visit's 5.
		assertEquals("2,525", host.text("cash_button"));
		assertEquals("125", host.text("experience_button"));
		host.step("tap social_button");
		host.step("tap go_to_farm_button");
		host.pump(1);
		assertEquals("Alice", host.text("visitor_name_label"));
		// A second visit shows no bonus dialog, so the bonus is paid once.
		assertFalse(host.screen().contains("okay_button"));
	}

	// watering the same tile twice counts once
	@Test
	public void waterAFriendsDanceTileOnceForKarmaAndCoins() throws Exception {
		host = AppHost.withSeedServer().launch();
		host.step("tap social_button");
		host.step("tap go_to_farm_button");
		host.pump(1);
		host.step("tap okay_button");
		// Turns the cell at 240,360 into screen coordinates so the touches hit that tile.
		CGPoint tile = DriveEngine.currentScene.screenCoordinatesForVertex(Board.currentBoard().getCell(240, 360).getCenter());
		String touch = "touch " + (int) tile.x + " " + (int) tile.y;
		host.step(touch);
		host.step(touch);
		host.pump(1);
		// Two touches took the count from 3 to 2, so only one watering was counted.
		assertEquals("2", host.text("watering_label"));
		host.pump(6);
		JSONObject alice = host.server.state().getJSONObject("profiles").getJSONObject("p1001");
		assertEquals(2, alice.getJSONObject("profileInfo").getInt("water"));
		// 2535 is 2,525 after the visit bonus plus 10 for the one counted watering.
		assertEquals(2535, host.server.state().getJSONObject("userInfo").getLong("cash"));
		host.step(touch);
		// A further touch on the same tile only shows a message and leaves the count at 2.
		assertEquals("This item has already been watered.", host.text("info_message_label"));
		host.step(touch);
		assertEquals("2", host.text("watering_label"));
	}

	@Test
	public void postOnAFriendsWall() throws Exception {
		host = AppHost.withSeedServer().launch();
		host.step("tap social_button");
		host.step("tap go_to_farm_button");
		host.pump(1);
		host.step("tap okay_button");
		host.step("tap comments_button");
		host.pump(1);
		assertEquals("Alice's Wall", host.text("name_label"));
		host.step("type message_label Nice club!");
		host.step("tap post_comment_button");
		host.pump(1);
		assertEquals("Your comment was posted.", host.text("description_label"));
		// The new comment is the first in p1001's list on the server.
		JSONObject first = host.server.state().getJSONObject("profiles").getJSONObject("p1001").getJSONArray("comments").getJSONObject(0);
		assertEquals("Nice club!", first.getString("richText"));
		host.step("tap main_button");
		host.step("back");
		assertEquals("GameActivity", host.top().getClass().getSimpleName());
	}

	// a second gift the same day is refused
	@Test
	public void sendAGiftToANeighborOncePerDay() throws Exception {
		host = AppHost.withSeedServer().launch();
		host.step("tap social_button");
		host.step("tap my_neighbors_button");
		host.step("tap gift_button");
		assertEquals("GiftActivity", host.top().getClass().getSimpleName());
		host.step("tap item_button 2");
		host.pump(1);
		assertEquals("Potted Palm", host.text("item_name_label"));
		host.step("tap send_button");
		host.pump(1);
		assertEquals("Your Potted Palm was sent to 1 neighbor!", host.text("description_label"));
		// After sending, the first member's canSendGift is false on the server, which is what
		// refuses the second gift below.
		assertFalse(serverList("groupMembers").getJSONObject(0).getBoolean("canSendGift"));
		host.step("tap main_button");
		assertEquals("SocialActivity", host.top().getClass().getSimpleName());
		host.step("tap gift_button");
		// The second gift tap stays on the social screen instead of opening GiftActivity.
		assertEquals("SocialActivity", host.top().getClass().getSimpleName());
		assertTrue(host.text("description_label").startsWith("You have already sent a gift to Alice today."));
	}

	@Test
	public void dailyGiftSuggestionAtLoginSendsToAllSuggestedFriends() throws Exception {
		launchWithADailyGiftSuggestion();
		assertTrue(host.top() instanceof DailyGiftSuggestionActivity);
		assertEquals("Bruno", host.text("chief_friend_name"));
		// Only suggested items are offered, so an unsuggested item is absent.
		assertFalse(host.screen().contains("Velvet Rope"));
		host.step("tap item_button 1");
		host.pump(1);
		assertTrue(host.top() instanceof DailyGiftSuggestionRecipientActivity);
		// Only the suggested account is listed as a recipient.
		assertFalse(host.screen().contains("Alice"));
		host.step("tap send_button");
		host.pump(1);
		// The whole suggestion goes out through the single sendSuggestedGifts call.
		assertTrue(host.server.calls().contains("sendSuggestedGifts"));
		assertEquals("Your Potted Palm was sent to 1 neighbor!", host.text("description_label"));
		host.step("tap main_button");
		assertEquals("GameActivity", host.top().getClass().getSimpleName());
	}

	// A later login hands out no suggestion: picking an item and going back show empty lists
	@Test
	public void dailyGiftSuggestionScreensAfterALaterLoginWithoutSuggestion() throws Exception {
		launchWithADailyGiftSuggestion();
		// A second login while the suggestion screen is open; after it, both screens come up
		// empty.
		AppBase.instance().login();
		host.pump(1);
		host.step("tap item_button 1");
		host.pump(1);
		assertTrue(host.top() instanceof DailyGiftSuggestionRecipientActivity);
		assertFalse(host.screen().contains("Bruno") || host.screen().contains("Alice"));
		host.step("tap back_button");
		assertTrue(host.top() instanceof DailyGiftSuggestionActivity);
		assertFalse(host.screen().contains("item_button"));
	}

	/** Launches with a login that suggests items 4001 and 4002 as gifts for Bruno (1002). */
	private void launchWithADailyGiftSuggestion() throws Exception {
		// Created unlaunched so that loginInfo carries the suggestion when launch logs in.
		host = AppHost.withSeedServer();
		JSONObject suggestion = new JSONObject();
		suggestion.put("dailyGiftSuggestionItemIds", new JSONArray("[4001, 4002]"));
		suggestion.put("dailyGiftSuggestionAccountIds", new JSONArray("[1002]"));
		host.server.state().getJSONObject("loginInfo").put("dailyGiftSuggestion", suggestion);
		host.launch();
	}

	// neighbours who can't get a gift today can still be asked for a part
	@Test
	public void askNeighborsForAPartOfAConstructable() throws Exception {
		host = AppHost.withSeedServer();
		// The second member cannot get a gift today, yet both members are offered for the part
		// request.
		serverList("groupMembers").getJSONObject(1).put("canSendGift", false);
		host.launch();
		Cell lounge = Board.currentBoard().getCell(840, 840);
		// Opens the lounge's actions directly instead of dragging the board to it.
		CallCenter.getGameActivity().showConstructableActionsIfNeeded(lounge);
		host.pump(1);
		assertEquals("ConstructableActivity", host.top().getClass().getSimpleName());
		host.step("tap ask_friends_button");
		host.pump(1);
		assertTrue(host.top() instanceof PartRequestActivity);
		assertTrue(host.screen().contains("Alice") && host.screen().contains("Bruno"));
		host.step("tap send_button");
		// Sending with nobody checked is refused.
		assertEquals("You must select a friend first.", host.text("description_label"));
		host.step("tap main_button");
		host.step("tap check_button 2");
		host.step("tap send_button");
		host.pump(1);
		assertTrue(host.text("description_label").startsWith("You asked 1 neighbor for a "));
		// The request is stored on the asked member's profile, p1002.
		assertTrue(host.server.state().getJSONObject("profiles").getJSONObject("p1002").has("partRequestsFromMe"));
	}

	@Test
	public void sendAPartAFriendAskedFor() throws Exception {
		host = AppHost.withSeedServer().launch();
		host.step("tap notice_button");
		host.step("tap close_button");
		host.step("tap my_gifts_button");
		assertTrue(host.screen().contains("requested_item_label: \"Brass Rail!\""));
		// Accepts the request in the second row, which sends the part that was asked for.
		host.step("tap accept_button 2");
		host.pump(1);
		assertEquals("You sent a Brass Rail to Alice.", host.text("description_label"));
		JSONObject request = host.server.state().getJSONObject("news").getJSONArray("partRequests").getJSONObject(0);
		// The server marks the request processed, so it is not offered again.
		assertTrue(request.getBoolean("wasProcessed"));
		host.step("tap main_button");
		assertFalse(host.screen().contains("decline_button: \"Ignore\""));
	}

	// Rules: only neighbours who can still get a gift today are offered, the one the gift was opened
	// for is preselected only while giftRecipientPreSelect is on, and nothing goes out unselected.
	@Test
	public void recipientsAreTheGiftableNeighborsAndNeedASelection() throws Exception {
		host = AppHost.withSeedServer();
		// With the second member unable to get a gift and preselection off, no recipient starts
		// out checked.
		serverList("groupMembers").getJSONObject(1).put("canSendGift", false);
		host.server.state().getJSONObject("appConstants").put("giftRecipientPreSelect", false);
		host.launch();
		host.step("tap social_button");
		host.step("tap my_neighbors_button");
		// Gift for the second row is refused and stays on the social screen.
		host.step("tap gift_button 2");
		assertEquals("SocialActivity", host.top().getClass().getSimpleName());
		host.step("tap main_button");
		host.step("tap gift_button 1");
		host.step("tap item_button 1");
		host.pump(1);
		assertTrue(host.screen().contains("\"Alice\"") && !host.screen().contains("\"Bruno\""));
		host.step("tap send_button");
		assertEquals("You must select a friend first.", host.text("description_label"));
		host.step("tap main_button");
		// Two taps on the same box check it and then uncheck it, so the send is again refused.
		host.step("tap check_button 1");
		host.step("tap check_button 1");
		host.step("tap send_button");
		assertEquals("You must select a friend first.", host.text("description_label"));
		host.step("tap main_button");
		host.step("tap check_button 1");
		host.step("tap send_button");
		host.pump(1);
		assertEquals("Your Velvet Rope was sent to 1 neighbor!", host.text("description_label"));
	}

	// Rules: the requests header only over open requests; no neighbours shows the empty row and no
	// edit header.
	@Test
	public void neighborListSectionsFollowRequestsAndMembers() throws Exception {
		host = AppHost.withSeedServer();
		// Empty member and invite lists give the empty row and no request or edit header.
		host.server.state().put("groupMembers", new JSONArray());
		host.server.state().put("groupInvites", new JSONArray());
		host.launch();
		host.step("tap social_button");
		host.step("tap my_neighbors_button");
		host.pump(1);
		String screen = host.screen();
		assertTrue(screen.contains("You have no neighbors yet. Invite your friends!"));
		assertFalse(screen.contains("Neighbor Requests") || screen.contains("accept_button") || screen.contains("edit_button"));
	}

	// Rules: an invite needs an account name first, and an empty or unknown name sends nothing
	// or is refused.
	@Test
	public void inviteAsksForTheAccountNameAndRefusesUnknownNames() throws Exception {
		host = AppHost.withSeedServer();
		// An empty account name makes an invite ask for a name first.
		host.server.state().getJSONObject("userInfo").put("accountName", "");
		host.launch();
		host.step("tap social_button");
		host.step("tap invite_friends_button");
		host.step("tap invite_button 1");
		// The name editor opens and no invite call is made.
		assertTrue(host.screen().contains("name_editor"));
		assertFalse(host.server.calls().contains("inviteWithAccountName"));
		host.step("type name_editor djmax");
		host.step("tap okay_button");
		assertEquals("djmax", host.text("account_name_label"));
		// With the invite field still empty, the tap sends no inviteWithAccountName call.
		host.step("tap invite_friend_button");
		host.pump(1);
		assertFalse(host.server.calls().contains("inviteWithAccountName"));
		host.step("type invite_field nobody_here");
		host.step("tap invite_friend_button");
		host.pump(1);
		// An unknown name reaches the server and is refused with this message.
		assertEquals("No player has the account name \"nobody_here\".", host.text("description_label"));
		host.step("tap main_button");
		host.step("tap invite_button 1");
		host.pump(1);
		assertEquals("Your invitation was sent to Dmitri.", host.text("description_label"));
	}

	/**
	 * Returns the array held in the server's state, so edits to it change that state before
	 * launch.
	 */
	private JSONArray serverList(String key) throws Exception {
		return host.server.state().getJSONArray(key);
	}
}
