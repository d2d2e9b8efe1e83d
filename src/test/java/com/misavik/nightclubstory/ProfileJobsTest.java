/*
 * Robolectric tests for the profile screen, name and avatar changes, comments on the own wall, the
 * message centre with its received gifts, the news notice, and the HUD gift badge. Tests either
 * launch the seed server as it is, or edit its JSON state between withSeedServer and launch so
 * that the app reads the changed data at login. Each test then taps through screens and checks
 * view texts, drawables and alphas, along with the server's state and its call log. A @Before step
 * clears a static in the message centre so every test starts with nothing marked read. The text
 * helpers use the host's view lookup by id and 1-based position.
 */
package com.misavik.nightclubstory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.activity.GameActivity;
import com.belratix.app.activity.GiftActivity;
import com.belratix.app.activity.MarketActivity;
import com.belratix.app.activity.StorageActivity;
import com.belratix.dolphin.activity.MessageCenterActivity;
import com.belratix.dolphin.activity.ProfileActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

/**
 * The profile screen (card, news feed, own wall), name and avatar, the
 * message centre with its received gifts, and the news notices; then the rules they rest on (what
 * the HUD badge counts, which buttons a received gift row offers, the mistakes caught before a
 * call is made).
 */
@RunWith(AppTestRunner.class)
public class ProfileJobsTest {
	/**
	 * Every test assigns this, because teardown calls stop on it without a null check.
	 */
	private AppHost host;

	/** The inbox's read markers live in a static of the screen; a run on a device starts without them. */
	@Before
	public void forgetReadMarkers() throws Exception {
		// The field is static, so it lives on from test to test in the same JVM; left as it is,
		// messages read in one test would change the badge counts in the next.
		java.lang.reflect.Field field = MessageCenterActivity.class.getDeclaredField("messageSources");
		field.setAccessible(true);
		// The owner is null because the field is static.
		field.set(null, null);
	}

	@After
	public void stopHost() {
		host.stop();
	}

	@Test
	public void profileShowsTheWallThenTheCardAndTheNewsFeed() throws Exception {
		host = AppHost.withSeedServer().launch();
		host.step("tap main_menu_button");
		host.step("tap profile_button");
		assertTrue(host.top() instanceof ProfileActivity);
		// The first message_label is the comment input, since comments are typed into it, so the
		// second one is the newest entry on the wall.
		assertEquals("Love the new dance floor!", text("message_label", 2));

		host.step("tap invite_friends_button");
		assertEquals("Max", text("farmer_name_label"));
		assertEquals("5", text("level_label"));
		// The values checked here are those of the seed user.
		assertEquals("2", text("neighbor_label"));
		assertEquals("50", text("rating_label"));

		host.step("tap my_neighbors_button");
		assertEquals("Bruno", text("name_button"));
		assertTrue(host.screen().contains("Alice danced on your floor"));
	}

	@Test
	public void changedNameIsSavedAndShown() throws Exception {
		host = AppHost.withSeedServer();
		// The cost is changed before launch so the app loads it with the constants at login.
		host.server.state().getJSONObject("appConstants").put("changeNameCost", 5);
		host.launch();
		openProfileCard();
		host.step("tap change_name_button");
		host.step("type nameField DJ Max");
		host.step("tap okayButton");
		assertEquals("Your name is now DJ Max.", text("description_label"));
		host.step("tap main_button");
		assertEquals("DJ Max", text("farmer_name_label"));
		assertEquals("DJ Max", text("profile_title"));
		assertEquals("DJ Max", host.server.state().getJSONObject("userInfo").getString("name"));
		host.step("back");
		host.step("back");
		// The seed player starts with 25 favor points, which the purchase tests also check, so a
		// 5-point rename leaves 20.
		assertEquals("20", text("favor_button"));
	}

	@Test
	public void chosenAvatarIsSavedWithTheToast() throws Exception {
		host = AppHost.withSeedServer().launch();
		openProfileCard();
		host.step("tap avatar_button");
		host.step("tap girl_avatar_button");
		assertEquals("Your avatar was successfully changed!", ShadowToast.getTextOfLatestToast());
		// The avatar is stored on the server as a JSON string inside userInfo.
		assertEquals("{\"gender\":\"female\"}", host.server.state().getJSONObject("userInfo").getString("avatar"));
	}

	@Test
	public void postedCommentTopsTheWallAndDeletingRemovesIt() throws Exception {
		host = AppHost.withSeedServer().launch();
		host.step("tap main_menu_button");
		host.step("tap profile_button");
		host.step("type message_label Great club!");
		host.step("tap post_comment_button");
		assertEquals("Your comment was posted.", text("description_label"));
		host.step("tap main_button");
		assertEquals("Great club!", text("message_label", 2));
		// The new comment is the first element of the server's comments array.
		assertEquals("Great club!", host.server.state().getJSONArray("comments").getJSONObject(0).getString("richText"));

		// Removing the first wall entry removes the comment just posted; the 2 left are the seed's
		// own comments.
		host.step("tap remove_comment_button 1");
		assertEquals("Love the new dance floor!", text("message_label", 2));
		assertEquals(2, host.server.state().getJSONArray("comments").length());

		host.step("tap my_neighbors_button");
		// Switching tabs away and back builds the feed again, so the check below sees the list
		// after the deletion.
		host.step("tap remove_comment_button 1");
		host.step("tap invite_friends_button");
		host.step("tap my_neighbors_button");
		assertFalse(host.screen().contains("Alice danced on your floor"));
	}

	// Rules: the keyboard's Done on a comment without a name asks for the name, as the button does.
	@Test
	public void namelessCommentSentWithTheKeyboardsDoneAsksForTheName() throws Exception {
		typeACommentWithoutAName();
		((TextView) host.view(new String[] { "", "message_label" })).onEditorAction(EditorInfo.IME_ACTION_DONE);
		host.pump(1);
		// This lookup checks that the name prompt opened.
		host.view(new String[] { "", "nameField" });
		assertFalse(host.server.calls().contains("postComment"));
	}

	/** A player without a name opens the profile and types a comment on the own wall. */
	private void typeACommentWithoutAName() throws Exception {
		host = AppHost.withSeedServer();
		// The empty name is set before launch, so the user logs in without a name.
		host.server.state().getJSONObject("userInfo").put("name", "");
		host.launch();
		host.step("tap main_menu_button");
		host.step("tap profile_button");
		host.step("type message_label Hello");
	}

	@Test
	public void messageCenterListsTheInboxAndOpeningItClearsTheBadge() throws Exception {
		host = launchWithoutNotices();
		// With optional notices cleared, the HUD shows the inbox badge: three unread messages.
		assertEquals("3", text("my_gifts_label"));
		// one gift of three messages: the message icon
		assertEquals(R.drawable.notice_message_button, imageOf("my_gifts_button"));
		host.step("tap my_gifts_button");
		assertTrue(host.top() instanceof MessageCenterActivity);
		String screen = host.screen();
		assertTrue(screen.contains("You have 3 messages."));
		assertTrue(screen.contains("name_button: \"Bruno\""));
		assertTrue(screen.contains("name_label: \"Chloe\""));
		assertTrue(screen.contains("requested_item_label: \"Brass Rail!\""));

		host.step("tap close_button");
		assertTrue(host.top() instanceof GameActivity);
		// The inbox view is hidden once the message centre has been opened.
		assertEquals(View.INVISIBLE, host.top().findViewById(R.id.my_gifts_view).getVisibility());
	}

	@Test
	public void messageCenterOpensByItselfAtLoginWhenTheConstantsAskForIt() throws Exception {
		host = AppHost.withSeedServer();
		host.server.state().getJSONObject("appConstants").put("showMessageCenterAtLogin", true);
		host.launch();
		// Two seconds of app time lets the login finish and the message centre open by itself.
		host.pump(2);
		assertTrue(host.top() instanceof MessageCenterActivity);
	}

	@Test
	public void acceptedGiftGoesToStorageAndTheRowOffersUseAndGiftBack() throws Exception {
		host = launchWithoutNotices();
		host.step("tap my_gifts_button");
		host.step("tap accept_gift_button");
		// Only the start of the message is checked.
		assertTrue(text("description_label").startsWith("You accepted the Velvet Rope from Bruno."));
		host.step("tap main_button");
		// The seed holds 2 of item 4003, as the ignored-gift test shows, so accepting adds one: 2
		// + 1 = 3.
		assertEquals(3, host.server.state().getJSONObject("storedItems").getJSONObject("4003").getInt("count"));
		// Once accepted, the row shows use and gift back instead of accept.
		assertFalse(host.screen().contains("accept_gift_button"));

		host.step("tap gift_back_button");
		assertTrue(host.top() instanceof GiftActivity);
		host.step("back");
		assertTrue(host.top() instanceof MessageCenterActivity);
		host.step("tap use_gift_button");
		assertTrue(host.top() instanceof StorageActivity);
	}

	@Test
	public void noticeButtonShowsTheNewsAndRunsItsAction() throws Exception {
		host = AppHost.withSeedServer().launch();
		host.step("tap notice_button");
		assertEquals("Summer Beats week: disco decorations are in the market!", text("description_label"));
		// the notice is used up: the HUD now offers the inbox in its place
		assertEquals("3", text("my_gifts_label"));
		host.step("tap main_button");
		assertTrue(host.top() instanceof MarketActivity);
	}

	// Rules: the badge counts unread gifts too; gifts above half of the unread show the gift icon.
	@Test
	public void badgeCountsUnreadMessagesAndShowsTheGiftIconWhenGiftsAreMostOfThem() throws Exception {
		host = AppHost.withSeedServer();
		// Clearing notices, group invites and part requests leaves only the received gift unread,
		// so the badge shows 1.
		host.server.state().put("optionalNotices", new JSONArray());
		host.server.state().put("groupInvites", new JSONArray());
		host.server.state().getJSONObject("news").put("partRequests", new JSONArray());
		host.launch();
		assertEquals("1", text("my_gifts_label"));
		// One gift out of one unread message is more than half, so the gift icon is shown; in the
		// inbox test, one gift out of three is not.
		assertEquals(R.drawable.gifting_my_gifts_button, imageOf("my_gifts_button"));
	}

	// Rules: an accepted gift counts no more, and its row says why gift back and use can't go on.
	@Test
	public void acceptedGiftRowDimsGiftBackAndUseWhenTheyCannotGo() throws Exception {
		host = AppHost.withSeedServer();
		JSONObject state = host.server.state();
		state.put("optionalNotices", new JSONArray());
		// Marking the gift accepted takes it out of the count, so the badge drops from 3 to 2.
		state.getJSONObject("news").getJSONArray("receivedGifts").getJSONObject(0).put("hasAcceptedGift", true);
		// The second group member is made unable to receive a gift, and removing item 4003 empties
		// the storage, so both actions on the row must refuse.
		state.getJSONArray("groupMembers").getJSONObject(1).put("canSendGift", false);
		state.getJSONObject("storedItems").remove("4003");
		host.launch();
		assertEquals("2", text("my_gifts_label"));
		host.step("tap my_gifts_button");
		assertFalse(host.screen().contains("accept_gift_button"));
		// Both buttons are drawn dimmed; the expected alphas differ by one, 127 for gift back and
		// 128 for use.
		assertEquals(127, ((ImageView) host.view(new String[] { "", "gift_back_button" })).getImageAlpha());
		assertEquals(128, ((ImageView) host.view(new String[] { "", "use_gift_button" })).getImageAlpha());

		host.step("tap gift_back_button");
		assertEquals("You have already sent a gift to Bruno today. You can send them another gift tomorrow.", text("description_label"));
		host.step("tap main_button");
		host.step("tap use_gift_button");
		assertEquals("You have no Velvet Rope in your storage.", text("description_label"));
		// A refused use shows its message and keeps the player in the message centre.
		assertTrue(host.top() instanceof MessageCenterActivity);
	}

	// Rules: an ignored gift leaves the inbox without going to storage.
	@Test
	public void ignoredGiftLeavesTheInbox() throws Exception {
		host = launchWithoutNotices();
		host.step("tap my_gifts_button");
		host.step("tap ignore_gift_button");
		assertFalse(host.screen().contains("name_button: \"Bruno\""));
		// Ignoring removes the gift from the server's inbox and leaves the stored count at the
		// seed's 2.
		assertEquals(0, host.server.state().getJSONObject("news").getJSONArray("receivedGifts").length());
		assertEquals(2, host.server.state().getJSONObject("storedItems").getJSONObject("4003").getInt("count"));
	}

	// Rules: an empty name or comment is refused before any call; posting without a name asks for one.
	@Test
	public void emptyNameEmptyCommentAndNamelessPostAreCaught() throws Exception {
		typeACommentWithoutAName();
		// Posting without a name opens the name prompt; closing the prompt shows why the comment
		// was not posted.
		host.step("tap post_comment_button");
		host.view(new String[] { "", "nameField" });
		host.step("tap close_button");
		assertEquals("Choose a name before you post comments.", text("description_label"));
		host.step("tap main_button");

		host.step("tap invite_friends_button");
		host.step("tap choose_name_button");
		// Confirming the empty name field is refused with a message.
		host.step("tap okayButton");
		assertEquals("Please enter a valid name.", text("description_label"));
		host.step("tap main_button");
		host.step("type nameField Max");
		host.step("tap okayButton");
		host.step("tap main_button");

		host.step("tap karma_board_button");
		host.step("tap post_comment_button");
		assertEquals("Please enter a comment.", text("description_label"));
		// The whole sequence never reaches postComment, while the name typed later is saved.
		assertFalse(host.server.calls().contains("postComment"));
		assertEquals("Max", host.server.state().getJSONObject("userInfo").getString("name"));
	}

	/**
	 * With optional notices cleared, the HUD offers the inbox instead of the notice button.
	 */
	private AppHost launchWithoutNotices() throws Exception {
		AppHost started = AppHost.withSeedServer();
		started.server.state().put("optionalNotices", new JSONArray());
		return started.launch();
	}

	private void openProfileCard() throws Exception {
		host.step("tap main_menu_button");
		host.step("tap profile_button");
		host.step("tap invite_friends_button");
	}

	private int imageOf(String id) {
		ImageButton button = (ImageButton) host.view(new String[] { "", id });
		// The shadow gives the resource id the button's drawable was created from, so icons are
		// compared by id.
		return Shadows.shadowOf(button.getDrawable()).getCreatedFromResId();
	}

	private String text(String id) {
		return text(id, 1);
	}

	/**
	 * The position is passed to the host's lookup as a string and counts from 1.
	 */
	private String text(String id, int nth) {
		return ((TextView) host.view(new String[] { "", id, String.valueOf(nth) })).getText().toString();
	}
}
