package com.misavik.nightclubstory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.android.vending.billing.IInAppBillingService;
import com.belratix.app.AppConfig;
import com.belratix.app.R;
import com.belratix.app.model.GameContext;
import com.belratix.base.util.IAPService;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.util.iap.IabHelper;
import com.belratix.dolphin.drive.TextureManager;
import com.belratix.dolphin.model.SaleNotice;
import com.belratix.dolphin.view.BuyGemsView;
import com.belratix.dolphin.view.MandatoryDialogView;
import com.belratix.dolphin.view.SaleDialogView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * Favor points bought through the Google and Amazon stores (unpaid unless the
 * test's own store says paid), pending purchases at start, the legacy billing service, sale and
 * mandatory notices after a call, push registration, the publisher's game list, and textures
 * delivered to the requests that asked for them.
 */
@RunWith(AppTestRunner.class)
public class PurchaseJobsTest {
	/**
	 * Stays null if a test fails before it launches a host; teardown checks for that.
	 */
	private AppHost host;

	@After
	public void stopHost() {
		if (host != null) {
			host.stop();
		}
		// MARKET_SOURCE is a static, so the Amazon test's value would otherwise carry over to
		// later tests.
		AppConfig.MARKET_SOURCE = "androidmarket";
		PurchasingManager.setTestOutcome(PurchaseResponse.PurchaseRequestStatus.FAILED, null, null);
	}

	// Google: the billing stand-in answers unpaid; nothing reaches the server, nothing is credited
	@Test
	public void googlePurchaseFromBuyGemsEndsUnpaid() throws Exception {
		host = AppHost.withSeedServer().launch();
		host.step("tap favor_button");
		assertNotNull(find(BuyGemsView.class));
		// Index 2 picks the second pack button.
		host.step("tap buy_gems_button 2");
		// nothing owned was found at start, nothing bought now
		assertFalse(host.server.calls().contains("processAndroidMarketTransactions"));
		// 25 is the seed player's favor point balance.
		assertEquals("25", host.text("favor_button"));
	}

	// Amazon: market_source amazon, the Amazon stand-in ends the request FAILED
	@Test
	public void amazonPurchaseEndsFailedUnlessTheTestPays() throws Exception {
		host = AppHost.withSeedServer();
		// The store source is set before launch, so it is already set when the app starts.
		AppConfig.MARKET_SOURCE = "amazon";
		host.launch();
		host.step("tap favor_button");
		host.step("tap buy_gems_button 1");
		assertFalse(host.server.calls().contains("processAmazonMarketTransaction"));
		assertFalse(host.screen().contains("does not support"));
		assertEquals("25", host.text("favor_button"));

		// only the test's own outcome pays: then the server credits the pack
		PurchasingManager.setTestOutcome(PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL, "amz-user", "amz-token");
		host.step("tap buy_gems_button 1");
		host.pump(1);
		assertTrue(host.server.calls().contains("processAmazonMarketTransaction"));
		// The first pack adds 10 points: 25 + 10 = 35.
		assertEquals("35", host.text("favor_button"));
	}

	// IabHelper's result codes: the purchase screen's answer comes back through S8Activity.onActivityResult
	@Test
	public void purchaseScreenResultsReachTheBuyerThroughActivityResult() throws Exception {
		PlayStore store = new PlayStore();
		host = AppHost.withSeedServer();
		store.bind();
		host.launch();
		host.step("tap favor_button");

		// the user backs out of the purchase screen
		host.step("tap buy_gems_button 2");
		answer(Activity.RESULT_CANCELED, null);
		// the screen answers OK with a billing error code
		host.step("tap buy_gems_button 2");
		Intent error = new Intent();
		// Any non-zero RESPONSE_CODE means the purchase failed, even with RESULT_OK.
		error.putExtra("RESPONSE_CODE", 1);
		answer(Activity.RESULT_OK, error);
		// OK without data
		host.step("tap buy_gems_button 2");
		answer(Activity.RESULT_OK, null);
		assertFalse(host.server.calls().contains("processAndroidMarketTransactions"));
		assertEquals("25", host.text("favor_button"));
		// a result for another request code is not the purchase's
		assertFalse(IabHelper.instance().handleActivityResult(1, Activity.RESULT_OK, new Intent()));

		// the test's own store says paid: sent to the server, credited and consumed
		host.step("tap buy_gems_button 2");
		Intent paid = new Intent();
		paid.putExtra("RESPONSE_CODE", 0);
		// The purchase data names the 55-point pack, so the balance goes from 25 to 80.
		paid.putExtra("INAPP_PURCHASE_DATA", "{\"orderId\":\"o-1\",\"productId\":\"favor_points_55\",\"purchaseToken\":\"t-1\"}");
		paid.putExtra("INAPP_DATA_SIGNATURE", "sig");
		answer(Activity.RESULT_OK, paid);
		host.pump(1);
		assertTrue(host.server.calls().contains("processAndroidMarketTransactions"));
		assertEquals("80", host.text("favor_button"));
		// The purchase token must be consumed once the server has credited the pack.
		assertEquals("[t-1]", store.consumed.toString());
	}

	// purchases still owned at start are sent again and consumed; the stand-in owns none
	@Test
	public void ownedPurchaseIsRecoveredAtStart() throws Exception {
		PlayStore store = new PlayStore();
		// An owned 10-point purchase reported at start is credited once (25 + 10 = 35) and
		// consumed.
		store.owned.add("{\"orderId\":\"o-2\",\"productId\":\"favor_points_10\",\"purchaseToken\":\"t-2\"}");
		host = AppHost.withSeedServer();
		store.bind();
		host.launch();
		host.pump(1);
		assertTrue(host.server.calls().contains("processAndroidMarketTransactions"));
		assertEquals("35", host.text("favor_button"));
		assertEquals("[t-2]", store.consumed.toString());
	}

	// the legacy billing service, declared and started by the system, ends unpaid
	@Test
	public void legacyBillingServiceEndsUnpaid() throws Exception {
		host = AppHost.withSeedServer().launch();
		// getServiceInfo throws NameNotFoundException when the service is not declared, so this
		// call checks the declaration.
		RuntimeEnvironment.getApplication().getPackageManager().getServiceInfo(
				new ComponentName(RuntimeEnvironment.getApplication(), IAPService.class), 0);
		// the Market's answer for a nonce the service asked with: the order was canceled
		String data = "{\"nonce\":" + IAPService.generateNonce() + ",\"orders\":[{\"purchaseState\":1}]}";
		Robolectric.buildService(IAPService.class, new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED")
				.putExtra("inapp_signed_data", data).putExtra("inapp_signature", "sig")).create().startCommand(0, 2);
		host.pump(0.5);
		assertTrue(host.screen().contains("Purchase failed. Please try again."));
		assertFalse(host.server.calls().contains("processAndroidMarketTransactions"));
	}

	// the registration id the push service gives goes to the server with setDeviceToken
	@Test
	public void pushRegistrationSendsTheToken() throws Exception {
		host = AppHost.withSeedServer().launch();
		host.pump(1);
		synchronized (host.server) {
			// The expected token joins a prefix, a sender and the app's package name with colons.
			assertEquals("c2dm:club-sender@example.com:com.misavik.nightclubstory", host.server.state().optString("deviceToken"));
		}
	}

	// the game list opens the store page of a game not installed, or the installed game
	@Test
	public void gameListOpensTheGame() throws Exception {
		host = AppHost.withSeedServer().launch();
		host.step("tap misavik_button");
		assertEquals("com.misavik.farmstory", host.text("game_app_name_label"));
		Intent store = tapGame();
		// A game that is not installed opens its store details page through a market URI.
		assertEquals("market://details?id=com.misavik.farmstory", store.getDataString());
		assertFalse(host.screen().contains("game_app_name_label"));

		ComponentName game = new ComponentName("com.misavik.farmstory", "com.misavik.farmstory.Main");
		// Registering an activity with a launcher filter makes the game count as installed, so the
		// row starts its main activity instead.
		Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(game);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(game, launcher);
		host.step("tap misavik_button");
		assertEquals(game, tapGame().getComponent());
	}


	// sale notices in the login data show their offers after the call; buying ends unpaid
	@Test
	public void saleNoticesShowAfterLogin() throws Exception {
		host = AppHost.withSeedServer();
		// One sale notice and one gift sale notice, each listing the point packs it offers.
		notices("[{\"type\":\"SaleNotice\",\"dialogStyle\":0,\"expiredTime\":2000000000,\"discount\":20,\"displayPts\":\"10,55,120\"},"
				+ "{\"type\":\"GiftSaleNotice\",\"itemId\":4003,\"notice\":\"Gift sale now\",\"displayPts\":\"10,55\",\"expiredTime\":2000000000}]");
		host.launch();
		SaleDialogView sale = find(SaleDialogView.class);
		// The third price shown in the sale dialog is $15.99.
		assertEquals("$15.99", ((TextView) sale.findViewById(R.id.price_text_3)).getText().toString());
		assertEquals("Velvet Rope", host.text("itemLabel"));
		host.step("tap buy_button_2");
		assertFalse(host.server.calls().contains("processAndroidMarketTransactions"));
		// An unpaid purchase must also close the processing overlay.
		assertFalse(ViewUtil.isProcessingShowing());
		assertEquals("25", host.text("favor_button"));
	}

	// the sale timer shows hours, minutes and seconds left, and zeros once the sale is over
	@Test
	public void saleTimerCountsDownToZero() throws Exception {
		host = AppHost.withSeedServer().launch();
		// 3725 seconds is 1 hour, 2 minutes and 5 seconds, shown as 01:02:05.
		assertEquals("01:02:05", timer(GameContext.instance().now() + 3725));
		// An end time already past shows all zeros, never a negative time.
		assertEquals("00:00:00", timer(GameContext.instance().now() - 5));
	}

	// a mandatory notice without a button can't be closed; one with a button closes with it
	@Test
	public void mandatoryNoticesWithAndWithoutButton() throws Exception {
		host = AppHost.withSeedServer();
		notices("[{\"type\":\"MandatoryNotice\",\"text\":\"Closed for maintenance\",\"hasButton\":false},"
				+ "{\"type\":\"MandatoryNotice\",\"html\":\"<b>New music</b>\",\"hasButton\":true},"
				+ "{\"type\":\"MandatoryNotice\",\"text\":\"New items are in\",\"hasButton\":true,\"action\":\"showOffers\"}]");
		host.launch();
		// newest first: the text with a button is a message dialog
		assertEquals("New items are in", host.text("description_label"));
		List<MandatoryDialogView> shown = new ArrayList<MandatoryDialogView>();
		collect(host.top().getWindow().getDecorView(), shown);
		// Only two MandatoryDialogViews are shown, because the text notice with a button appears
		// as a message dialog instead.
		assertEquals(2, shown.size());
		// The first found is the HTML notice with a button, which can be dismissed; the second is
		// the buttonless text notice, which cannot.
		assertTrue(shown.get(0).isDismissable());
		assertFalse(shown.get(1).isDismissable());
		// The buttonless text notice is shown as HTML data loaded into the dialog's WebView.
		assertTrue(Shadows.shadowOf((WebView) shown.get(1).findViewById(R.id.web_view)).getLastLoadData().data.contains("Closed for maintenance"));
		// Closing the dismissable dialog must leave the buttonless one on screen.
		shown.get(0).findViewById(R.id.main_button).performClick();
		host.pump(0.5);
		assertFalse(shown.get(0).isShown());
		assertTrue(shown.get(1).isShown());
	}


	// under content version 1020 item thumbnails and board textures come from the bundle, the
	// images it lacks from the server, one after another
	@Test
	public void itemImagesAndTexturesComeFromTheBundle() throws Exception {
		host = AppHost.withSeedServer().launch();
		host.pump(1);
		// every texture the board asked for (item3001.s8i ...) was delivered; none waits on a download
		Field pending = TextureManager.class.getDeclaredField("pendingTextures");
		pending.setAccessible(true);
		for (Object url : ((java.util.Map<?, ?>) pending.get(TextureManager.instance)).keySet()) {
			assertFalse(url.toString(), url.toString().contains(AppConfig.BASE_HOST));
		}
		host.step("tap market_button");
		assertNotNull(((ImageView) host.view(new String[] { "", "item_image" })).getDrawable());
		// Each entry in the server's call log pairs an image path with its HTTP status.
		assertTrue(host.server.calls().contains("/images/ui/misavik_button.png 200"));
		assertTrue(host.server.calls().contains("/images/quests/quest_button.png 200"));
	}

	// an info message shows and fades; the coin counter steps up to a new amount
	@Test
	public void infoMessageAndAnimatedCoinCounter() throws Exception {
		host = AppHost.withSeedServer().launch();
		host.step("tap harvest_button");
		assertTrue(host.screen().contains("Tap on items to collect them"));
		host.pump(5);
		// The info message is gone after five seconds.
		assertFalse(host.screen().contains("Tap on items to collect them"));

		GameContext.instance().userInfo.cash += 700;
		long target = GameContext.instance().userInfo.cash;
		host.pump(0.6);
		String between = host.text("cash_button");
		// The seed's 2,500 plus 700 is 3,200; a value between the two shows that the counter is
		// stepping up.
		assertFalse("2,500".equals(between) || "3,200".equals(between));
		// The counter reaches the new amount; guests paying meanwhile restart its run, and a slow
		// machine's ticks come later.
		for (int i = 0; i < 20 && shownCash() < target; i++) {
			host.pump(0.5);
		}
		// An upper bound is used because guests may pay more while the counter runs.
		assertTrue(shownCash() >= target && shownCash() <= GameContext.instance().userInfo.cash);
	}

	//
	// helpers
	//

	private long shownCash() {
		// Removes the grouping commas: "3,200" parses as 3200.
		return Long.parseLong(host.text("cash_button").replace(",", ""));
	}

	/** A Play Store the test plays itself: owns what it is given, sells only when the test answers paid. */
	private static class PlayStore extends IInAppBillingService.Stub {
		final List<String> owned = new ArrayList<String>();
		final List<String> consumed = new ArrayList<String>();

		void bind() {
			// Robolectric answers a bindService for this action and package with this stub.
			Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
			Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
					new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), this);
		}

		public int isBillingSupported(int apiVersion, String packageName, String type) {
			// A response code of 0 means OK in the billing API, so billing is always reported as
			// supported.
			return 0;
		}

		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			Bundle response = new Bundle();
			response.putInt("RESPONSE_CODE", 0);
			// The buy intent points at an action nothing handles; the purchase screen's result is
			// delivered later by answer.
			response.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
					new Intent("test.PURCHASE_SCREEN"), PendingIntent.FLAG_IMMUTABLE));
			return response;
		}

		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			Bundle response = new Bundle();
			response.putInt("RESPONSE_CODE", 0);
			// One signature per owned purchase keeps the data and signature lists the same length.
			ArrayList<String> signatures = new ArrayList<String>();
			for (int i = 0; i < owned.size(); i++) {
				signatures.add("sig");
			}
			// A copy goes into the bundle so that clearing owned does not empty the list the app
			// receives.
			response.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(owned));
			response.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
			// Clearing makes each owned purchase reported only once, so a second query does not
			// credit it again.
			owned.clear();
			return response;
		}

		public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
			// Guards the list in case the app consumes from a thread other than the test's.
			synchronized (consumed) {
				consumed.add(purchaseToken);
			}
			return 0;
		}
	}

	/** The purchase screen closes with this result, delivered to the game screen that started it. */
	private void answer(int resultCode, Intent data) throws Exception {
		// 10001 must match the request code the purchase flow was started with, or the result is
		// not treated as the purchase's.
		Shadows.shadowOf(host.top()).callOnActivityResult(10001, resultCode, data);
		host.pump(0.5);
	}

	/** Taps the listed game's row and returns what it started, before the host takes it. */
	private Intent tapGame() throws Exception {
		((View) host.view(new String[] { "", "game_app_name_label" }).getParent()).performClick();
		// Read before pumping, since the comment above says the host takes started intents as time
		// advances.
		Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		host.pump(0.5);
		return started;
	}

	/** Notices the server sends with its next answer. */
	private void notices(String json) throws Exception {
		synchronized (host.server) {
			host.server.state().put("mandatoryNotices", new JSONArray(json));
		}
	}

	/** The timer of a sale offer ending at the given server time, as hh:mm:ss. */
	private String timer(int expiredTime) throws Exception {
		SaleNotice notice = new SaleNotice();
		notice.discount = 20;
		notice.displayPts = "10";
		notice.expiredTime = expiredTime;
		SaleDialogView dialog = new SaleDialogView(host.top(), notice);
		dialog.show();
		host.pump(0.2);
		// The digit views are numbered from the right, so timer_text_6 is the tens digit of the
		// hours and timer_text_1 the units digit of the seconds.
		String shown = timerDigit(dialog, 6) + timerDigit(dialog, 5) + ":" + timerDigit(dialog, 4) + timerDigit(dialog, 3) + ":" + timerDigit(dialog, 2) + timerDigit(dialog, 1);
		dialog.dismiss();
		return shown;
	}

	private static String timerDigit(View dialog, int n) {
		// The id is looked up by name at runtime because the six views differ only by their
		// numeric suffix.
		return ((TextView) dialog.findViewById(dialog.getResources().getIdentifier("timer_text_" + n, "id", dialog.getContext().getPackageName()))).getText().toString();
	}

	private static void collect(View view, List<MandatoryDialogView> found) {
		// Dialogs that are present but hidden are skipped.
		if (view instanceof MandatoryDialogView && view.isShown()) {
			found.add((MandatoryDialogView) view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), found);
			}
		}
	}

	private <T extends View> T find(Class<T> type) {
		return find(host.top().getWindow().getDecorView(), type);
	}

	/** The first shown view of exactly that class (a gift sale dialog is no sale dialog here). */
	private static <T extends View> T find(View view, Class<T> type) {
		// The class must match exactly, since an instanceof check would also match subclasses.
		if (view.getClass() == type && view.isShown()) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
