/*
 * Drives a purchase through StoreManager with a screen pushed onto AppBase, then checks what the
 * delegate hears when the billing bind yields no usable service. The delegate should get exactly
 * one response with success false and a processedIds key that is present but null, and no
 * transaction or cancel callback.
 */
package com.belratix.base.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belratix.base.StormHashMap;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.activity.HelpActivity;
import com.misavik.nightclubstory.AppTestRunner;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** A purchase with no billing service to bind: it has to end unpaid, through the store's failure branch. */
@RunWith(AppTestRunner.class)
public class StoreManagerTest {

	@Test
	public void purchaseWithoutBillingServiceEndsUnpaid() {
		final List<String> heard = new ArrayList<String>();
		final List<StormHashMap> responses = new ArrayList<StormHashMap>();
		StoreManager.Delegate buyer = new StoreManager.Delegate() {
			public void processTransaction() {
				heard.add("processTransaction");
			}

			public void processTransactionResponse(StormHashMap details) {
				responses.add(details);
			}

			public void transactionCanceled(boolean userCanceled) {
				heard.add("canceled");
			}
		};
		HelpActivity screen = Robolectric.buildActivity(HelpActivity.class).get();
		// The screen is popped in finally, so the shared AppBase activity stack is restored even
		// when a call in the try block throws.
		AppBase.instance().pushActivity(screen);
		try {
			// the manifest's market_source picks Google Play
			StoreManager store = StoreManager.instance();
			assertTrue(store instanceof GoogleStoreManager);
			// buyItem must accept the request. The failure response is delivered through the main
			// looper, hence the idle before the checks.
			assertTrue(store.buyItem("gems_100", 1, buyer));
			ShadowLooper.idleMainLooper();
		} finally {
			AppBase.instance().popActivity(screen);
		}

		assertEquals(1, responses.size());
		StormHashMap result = responses.get(0);
		assertFalse(result.getBoolean("success"));
		assertTrue(result.containsKey("processedIds"));
		assertNull(result.get("processedIds"));
		assertTrue(heard.isEmpty());
	}
}
