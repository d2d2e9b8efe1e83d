/*
 * Singleton client for the game server: each public method builds a StormHashMap of named
 * parameters and passes it to asyncCallMethod under the server method's name. The overrides are
 * the hooks inherited from StormApiBase: getApiContext supplies the top screen's context,
 * isBlockingCall chooses the serial queue or a separate thread by nonBlockingMethods,
 * addPiggyBackedParameters attaches pending change events to queued calls, and updateGameData
 * prunes acknowledged events and passes new data on to GameController. The pending change events
 * in GameContext are the shared state; resetUser clears them and any response that carries
 * userInfo prunes them.
 */
package com.belratix.dolphin;

import android.content.Context;
import android.provider.Settings;

import com.belratix.app.AppConfig;
import com.belratix.app.controllers.GameController;
import com.belratix.app.model.GameContext;
import com.belratix.base.ApiCall;
import com.belratix.base.StormApiBase;
import com.belratix.base.StormApiRequestDelegate;
import com.belratix.base.StormHashMap;
import com.belratix.dolphin.activity.S8Activity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The game's server API. Each method packs its arguments as the named parameters of the server
 * method of the same name and sends them through the base class; results arrive on the UI thread.
 */
public class StormApi extends StormApiBase {
	/**
	 * Created on the first instance() call and never replaced, so every caller shares one client.
	 */
	private static StormApi instance = null;

	/**
	 * Methods that only read data from the server. They run each on their own thread; every other
	 * method goes through the single serial queue, so state changes reach the server in order.
	 */
	private static final Set<String> nonBlockingMethods = new HashSet<String>(Arrays.asList(
			"setDeviceToken", "storedItems", "getBoardForProfileId", "getGroupData", "getKarmaList",
			"getNewsFeed", "getCommentsForProfileId"));

	public static StormApi instance() {
		// Lazy creation; the first call builds the client and later calls return the same object.
		if (instance == null) {
			instance = new StormApi();
		}
		return instance;
	}

	/**
	 * The class name of the screen on top, sent as ctx and mixed into the hash.
	 */
	@Override
	protected String getApiContext() {
		S8Activity activity = AppBase.instance().currentActivity();
		// With no activity on top the context is sent as an empty string.
		return activity != null ? activity.apiContext() : "";
	}

	@Override
	protected boolean isBlockingCall(String methodName) {
		// Anything not in the set counts as blocking, so a new server method is queued serially
		// unless it is added there; for example, "getNewsFeed" gives false and "buyItem" gives
		// true.
		return !nonBlockingMethods.contains(methodName);
	}

	/**
	 * Pending change events ride along with every queued call, so the server applies them before
	 * the call itself. Calls outside the queue carry none, as they could overtake queued ones.
	 */
	@Override
	protected void addPiggyBackedParameters(ApiCall newCall) {
		// Uses the same test as the queue choice, so events only travel with calls whose order is
		// kept.
		if (isBlockingCall(newCall.method)) {
			String changeEvents = GameContext.instance().getChangeEvents();
			// An empty string means nothing is pending, and the parameter is then left out rather
			// than sent empty.
			if (changeEvents.length() > 0) {
				newCall.parameters.put("changeEvents", changeEvents);
			}
		}
	}

	/**
	 * A new userInfo carries the server's changeEventVersion; events the server already has are
	 * dropped.
	 */
	@Override
	protected void updateGameData(StormHashMap newGameData) {
		if (newGameData.containsKey("userInfo")) {
			// Pruning runs before screens are told, for every response that includes userInfo,
			// whatever the method was.
			GameContext.instance().validateChangeEvents();
		}
		// Screens registered for a key (the message centre: news, groupInvites) hear of new data.
		if (AppBase.hasLoaded) {
			// hasLoaded selects the delivery path; both paths receive the same map.
			GameController.instance().postUpdateGameData(newGameData);
		} else {
			// The login's product list sets the sale badge before the game has loaded.
			GameController.instance().postUpdateGameDataForced(newGameData);
		}
	}

	public void login(Context context, StormApiRequestDelegate delegate) {
		StormHashMap params = new StormHashMap();
		// ANDROID_ID from Settings.Secure serves as the device's udid for login.
		String udid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// the emulator has no android id
		if (udid == null) {
			// Every device without an id sends this same fixed value.
			udid = AppConfig.EMULATOR_UDID;
		}
		params.put("udid", udid);
		params.put("osName", AppConfig.OS_NAME);
		params.put("osVersion", AppConfig.OS_VERSION);
		// OS name, OS version and market source are fixed AppConfig values, sent unchanged on
		// every login.
		params.put("marketSource", AppConfig.MARKET_SOURCE);
		// the version of the cached items and category slots; empty when nothing is cached
		String systemDataVersion = GameContext.instance().cachedSystemDataVersion;
		// A null cached version is sent as an empty string, so the server always gets the key.
		params.put("systemDataVersion", systemDataVersion != null ? systemDataVersion : "");
		// login is not in nonBlockingMethods, so it goes through the serial queue and carries any
		// pending change events.
		asyncCallMethod("login", params, delegate);
	}

	public void setDeviceToken(String deviceToken, StormApiRequestDelegate delegate) {
		StormHashMap params = new StormHashMap();
		params.put("deviceToken", deviceToken);
		// setDeviceToken is non-blocking, so it runs on its own thread and never carries change
		// events.
		asyncCallMethod("setDeviceToken", params, delegate);
	}

	/**
	 * Sends the pending change events; addPiggyBackedParameters attaches them when the call goes
	 * out.
	 */
	public void applyChanges(StormApiRequestDelegate delegate) {
		// applyChanges is a queued call; with no events pending it goes out with no parameters at
		// all.
		asyncCallMethod("applyChanges", new StormHashMap(), delegate);
	}

	/**
	 * Resets the user on the server (QA only); local change events are dropped, as they belong to
	 * the old state.
	 */
	public void resetUser(StormApiRequestDelegate delegate) {
		// Clearing first means no pending events can be attached to resetUser itself.
		GameContext.instance().resetChangeEvents();
		asyncCallMethod("resetUser", new StormHashMap(), delegate);
	}

	public void storedItems(StormApiRequestDelegate delegate) {
		// Like the other read methods in nonBlockingMethods, it sends no parameters that change
		// state and may finish before queued calls.
		asyncCallMethod("storedItems", new StormHashMap(), delegate);
	}

	public void getBoardForProfileId(String profileId, StormApiRequestDelegate delegate) {
		StormHashMap params = new StormHashMap();
		params.put("profileId", profileId);
		asyncCallMethod("getBoardForProfileId", params, delegate);
	}

	public void getGroupData(StormApiRequestDelegate delegate) {
		asyncCallMethod("getGroupData", new StormHashMap(), delegate);
	}

	public void getKarmaList(StormApiRequestDelegate delegate) {
		asyncCallMethod("getKarmaList", new StormHashMap(), delegate);
	}

	public void getNewsFeed(StormApiRequestDelegate delegate) {
		asyncCallMethod("getNewsFeed", new StormHashMap(), delegate);
	}

	public void getCommentsForProfileId(String profileId, int start, StormApiRequestDelegate delegate) {
		StormHashMap params = new StormHashMap();
		params.put("profileId", profileId);
		// start is put in as an int, not as text.
		params.put("start", start);
		asyncCallMethod("getCommentsForProfileId", params, delegate);
	}

	public void postComment(String text, String profileId, StormApiRequestDelegate delegate) {
		StormHashMap params = new StormHashMap();
		params.put("text", text);
		params.put("profileId", profileId);
		// A queued call, so any pending change events reach the server before the comment is
		// posted.
		asyncCallMethod("postComment", params, delegate);
	}

	public void deleteComment(String commentId, StormApiRequestDelegate delegate) {
		StormHashMap params = new StormHashMap();
		params.put("commentId", commentId);
		asyncCallMethod("deleteComment", params, delegate);
	}

	public void acceptGift(String giftId, StormApiRequestDelegate delegate) {
		StormHashMap params = new StormHashMap();
		params.put("giftId", giftId);
		// Gift ids are passed through as given; acceptGift and ignoreGift send the same key and
		// differ only in the method name.
		asyncCallMethod("acceptGift", params, delegate);
	}

	public void ignoreGift(String giftId, StormApiRequestDelegate delegate) {
		StormHashMap params = new StormHashMap();
		params.put("giftId", giftId);
		asyncCallMethod("ignoreGift", params, delegate);
	}

	public void setAvatar(String filename, StormApiRequestDelegate delegate) {
		StormHashMap params = new StormHashMap();
		params.put("filename", filename);
		asyncCallMethod("setAvatar", params, delegate);
	}

	public void setUserName(String name, StormApiRequestDelegate delegate) {
		StormHashMap params = new StormHashMap();
		params.put("name", name);
		asyncCallMethod("setUserName", params, delegate);
	}

	public void acceptGroupInvite(String profileId, StormApiRequestDelegate delegate) {
		StormHashMap params = new StormHashMap();
		params.put("profileId", profileId);
		// acceptGroupInvite, rejectGroupInvite and removeGroupMember each send only the other
		// player's profile id.
		asyncCallMethod("acceptGroupInvite", params, delegate);
	}

	public void rejectGroupInvite(String profileId, StormApiRequestDelegate delegate) {
		StormHashMap params = new StormHashMap();
		params.put("profileId", profileId);
		asyncCallMethod("rejectGroupInvite", params, delegate);
	}

	public void removeGroupMember(String profileId, StormApiRequestDelegate delegate) {
		StormHashMap params = new StormHashMap();
		params.put("profileId", profileId);
		asyncCallMethod("removeGroupMember", params, delegate);
	}

	public void inviteWithAccountName(String accountName, StormApiRequestDelegate delegate) {
		StormHashMap params = new StormHashMap();
		params.put("accountName", accountName);
		asyncCallMethod("inviteWithAccountName", params, delegate);
	}

	public void sendGifts(int itemId, Set<String> profileIds, StormApiRequestDelegate delegate) {
		// sendGifts, sendSuggestedGifts and requestPart build their parameters the same way and
		// differ only in the method name.
		asyncCallMethod("sendGifts", itemAndProfileIds(itemId, profileIds), delegate);
	}

	public void sendSuggestedGifts(int itemId, Set<String> profileIds, StormApiRequestDelegate delegate) {
		asyncCallMethod("sendSuggestedGifts", itemAndProfileIds(itemId, profileIds), delegate);
	}

	public void requestPart(int itemId, Set<String> profileIds, StormApiRequestDelegate delegate) {
		asyncCallMethod("requestPart", itemAndProfileIds(itemId, profileIds), delegate);
	}

	/** Parameters of the calls that send one item to a set of friends; the ids go as a JSON array. */
	private StormHashMap itemAndProfileIds(int itemId, Set<String> profileIds) {
		StormHashMap params = new StormHashMap();
		params.put("itemId", itemId);
		// A set has no index order, so the array follows the set's iteration order; an empty set
		// sends an empty array, and duplicates cannot occur.
		params.put("profileIds", new ArrayList<String>(profileIds));
		return params;
	}

	public void sendPart(String storyId, StormApiRequestDelegate delegate) {
		StormHashMap params = new StormHashMap();
		params.put("storyId", storyId);
		asyncCallMethod("sendPart", params, delegate);
	}

	public void ignorePartRequest(String storyId, StormApiRequestDelegate delegate) {
		StormHashMap params = new StormHashMap();
		params.put("storyId", storyId);
		asyncCallMethod("ignorePartRequest", params, delegate);
	}

	public void buyItem(int itemId, StormApiRequestDelegate delegate) {
		// The single-item form sends quantity 1.
		buyItem(itemId, 1, delegate);
	}

	public void buyItem(int itemId, int quantity, StormApiRequestDelegate delegate) {
		StormHashMap params = new StormHashMap();
		params.put("itemId", itemId);
		// quantity is sent as given; nothing here checks for zero or negative values.
		params.put("quantity", quantity);
		asyncCallMethod("buyItem", params, delegate);
	}

	/**
	 * Trades favor points for cash; favorAmount is the number of favor points spent.
	 */
	public void buyCash(int favorAmount, StormApiRequestDelegate delegate) {
		StormHashMap params = new StormHashMap();
		// The amount is sent as given, with no range check on this side.
		params.put("favorAmount", favorAmount);
		asyncCallMethod("buyCash", params, delegate);
	}

	public void buyCrate(int itemId, StormApiRequestDelegate delegate) {
		StormHashMap params = new StormHashMap();
		params.put("itemId", itemId);
		// Only the item id is sent; no quantity goes with a crate.
		asyncCallMethod("buyCrate", params, delegate);
	}

	public void processAndroidMarketTransactions(String orderId, String signedData, String signature,
			StormApiRequestDelegate delegate) {
		StormHashMap params = new StormHashMap();
		// This overload identifies the purchase by orderId, while the int overload sends "id";
		// both use the same server method.
		params.put("orderId", orderId);
		// signedData must be the exact text the billing service signed, since the server checks
		// the signature over it.
		params.put("signedData", signedData);
		params.put("signature", signature);
		asyncCallMethod("processAndroidMarketTransactions", params, delegate);
	}

	/**
	 * The legacy billing service's form; the server echoes startId back as "id".
	 */
	public void processAndroidMarketTransactions(int startId, String signedData, String signature,
			StormApiRequestDelegate delegate) {
		StormHashMap params = new StormHashMap();
		// The legacy form sends its start id under "id" rather than "orderId".
		params.put("id", startId);
		params.put("signedData", signedData);
		params.put("signature", signature);
		asyncCallMethod("processAndroidMarketTransactions", params, delegate);
	}

	public void processAmazonMarketTransaction(String amazonUserId, String purchaseToken, String sku,
			StormApiRequestDelegate delegate) {
		StormHashMap params = new StormHashMap();
		// The Amazon form sends user id, purchase token and sku and carries no signature; it is
		// queued like every other purchase call.
		params.put("amazonUserId", amazonUserId);
		params.put("purchaseToken", purchaseToken);
		params.put("sku", sku);
		asyncCallMethod("processAmazonMarketTransaction", params, delegate);
	}
}
