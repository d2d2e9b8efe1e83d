/*
 * Runs StormApi calls against a loopback HTTPS server and checks both what goes over the wire and
 * what comes back to the delegate and GameContext. startServer points AppConfig.BASE_HOST at the
 * server, seeds a session token, a user info at change event version 4 and one queued AddCell
 * event, and makes a HelpActivity the current screen. stopServer pops the screen, restores the
 * host and clears the session, user info and events. The server records each request's fields into
 * request and replies with whatever answer the test set beforehand. Each test sets answer, makes
 * one call with recorder(), then awaitResult pumps the main looper until received is set.
 */
package com.belratix.dolphin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.belratix.app.AppConfig;
import com.belratix.app.model.GameContext;
import com.belratix.base.StormApiRequestDelegate;
import com.belratix.base.StormHashMap;
import com.belratix.dolphin.activity.HelpActivity;
import com.belratix.dolphin.model.ChangeEvent;
import com.belratix.dolphin.model.UserInfo;
import com.misavik.nightclubstory.AppTestRunner;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import stub.server.GameServer;

/** StormApi calls as they go over the wire to a loopback server, and their answers coming back. */
@RunWith(AppTestRunner.class)
public class StormApiTest {
	private HttpsServer server;
	private String oldHost;
	/**
	 * Written on the server's handler thread and read on the test thread, hence volatile.
	 */
	private volatile Map<String, String> request;
	/**
	 * Read by the handler thread, so each test must set it before its call.
	 */
	private volatile String answer;
	private HelpActivity screen;
	/**
	 * Stays null until the delegate fires; awaitResult polls it.
	 */
	private StormHashMap received;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system choose a free port, which is read back below to build BASE_HOST.
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(GameServer.tls()));
		// The query is parsed first and the body second, so a body field replaces a query field of
		// the same name.
		server.createContext("/api.php", exchange -> {
			Map<String, String> fields = new HashMap<String, String>();
			fields.put("httpMethod", exchange.getRequestMethod());
			readForm(exchange.getRequestURI().getRawQuery(), fields);
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (InputStream in = exchange.getRequestBody()) {
				in.transferTo(body);
			}
			readForm(body.toString("UTF-8"), fields);
			// Published only once both parts are parsed, so the test never sees a half-filled map.
			request = fields;
			byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		// BASE_HOST is static and shared, so its old value is kept for stopServer to restore.
		oldHost = AppConfig.BASE_HOST;
		AppConfig.BASE_HOST = "127.0.0.1:" + server.getAddress().getPort();

		GameContext context = GameContext.instance();
		context.session = new StormHashMap();
		context.session.put("token", "tok");
		context.userInfo = new UserInfo();
		// The first test expects this queued event as "5,1000,a,120,0,12", one above the version
		// set here, with the time, x and item id below.
		context.userInfo.changeEventVersion = 4;
		context.resetChangeEvents();
		ChangeEvent.AddCell event = new ChangeEvent.AddCell();
		event.time = 1000;
		event.x = 120;
		event.itemId = 12;
		context.addChangeEvent(event);
		// music off: App, the API's delegate, syncs the music after every answer
		AppBase.instance().getPreferences().edit().putBoolean("isMusicSoundEnabled", false).commit();
		// The pushed screen's class name is what the API sends as ctx.
		screen = Robolectric.buildActivity(HelpActivity.class).get();
		AppBase.instance().pushActivity(screen);
	}

	@After
	public void stopServer() {
		AppBase.instance().popActivity(screen);
		AppConfig.BASE_HOST = oldHost;
		server.stop(0);
		GameContext context = GameContext.instance();
		context.resetChangeEvents();
		context.session = null;
		context.userInfo = null;
	}

	/**
	 * Null or empty input adds nothing; each pair is split at its first '=' and both sides are
	 * URL-decoded as UTF-8.
	 */
	private static void readForm(String form, Map<String, String> fields) throws java.io.UnsupportedEncodingException {
		if (form == null || form.isEmpty()) {
			return;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
	}

	private StormApiRequestDelegate recorder() {
		return new StormApiRequestDelegate() {
			@Override
			public void apiCalledWithResult(StormHashMap result) {
				received = result;
			}
		};
	}

	/**
	 * Up to 500 passes of 10 ms, about 5 s; idling the main looper each pass lets a result posted
	 * there reach the delegate.
	 */
	private void awaitResult() throws InterruptedException {
		for (int i = 0; i < 500 && received == null; i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		assertNotNull("no result delivered", received);
	}

	/**
	 * A zero byte follows each part, so ("ab","c") and ("a","bc") hash differently; the result is
	 * 64 lowercase hex digits.
	 */
	private static String sha256(String... parts) throws Exception {
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		for (String part : parts) {
			digest.update(part.getBytes(StandardCharsets.UTF_8));
			digest.update((byte) 0);
		}
		StringBuilder hex = new StringBuilder();
		for (byte b : digest.digest()) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	@Test
	public void queuedCallSendsParametersEventsAndHashAndMergesTheAnswer() throws Exception {
		answer = "{\"callResult\":{\"success\":true,\"commentId\":\"c1\"},"
				+ "\"gameData\":{\"systemDataVersion\":\"77\",\"userInfo\":{\"type\":\"UserInfo\",\"changeEventVersion\":\"5\"}}}";
		// A call that changes state, so the queued change events travel with it.
		StormApi.instance().postComment("What a night at the club, see you all again next week!", "p77", recorder());
		awaitResult();

		assertEquals("POST", request.get("httpMethod"));
		assertEquals("postComment", request.get("method"));
		String ctx = HelpActivity.class.getName();
		assertEquals(ctx, request.get("ctx"));
		assertEquals("tok", request.get("st"));
		String p = request.get("p");
		JSONObject params = new JSONObject(p);
		assertEquals("What a night at the club, see you all again next week!", params.getString("text"));
		assertEquals("p77", params.getString("profileId"));
		assertEquals("5,1000,a,120,0,12", params.getString("changeEvents"));
		// The hash covers token, method, parameter JSON and context in that order.
		assertEquals(sha256("tok", "postComment", p, ctx), request.get("sh"));

		assertTrue(received.getBoolean("success"));
		assertEquals("c1", received.getString("commentId"));
		GameContext context = GameContext.instance();
		// These come from gameData in the answer, not from callResult.
		assertEquals("77", context.systemDataVersion);
		assertEquals(5, context.userInfo.changeEventVersion);
		// The answer's accepted events leave nothing queued.
		assertFalse(context.hasChangeEvents());
	}

	@Test
	public void readOnlyCallLeavesPendingEventsQueued() throws Exception {
		answer = "{\"callResult\":{\"success\":true}}";
		StormApi.instance().getCommentsForProfileId("p77", 20, recorder());
		awaitResult();

		assertEquals("GET", request.get("httpMethod"));
		assertEquals("getCommentsForProfileId", request.get("method"));
		JSONObject params = new JSONObject(request.get("p"));
		assertEquals("p77", params.getString("profileId"));
		assertEquals(20, params.getInt("start"));
		// A read-only call sends no change events, and the queue keeps them for a later call.
		assertFalse(params.has("changeEvents"));
		assertTrue(GameContext.instance().hasChangeEvents());
	}

	@Test
	public void unreadableAnswerReachesTheDelegateAsConnectionError() throws Exception {
		// Not JSON, so the reply cannot be parsed as an answer.
		answer = "<html>busy</html>";
		StormApi.instance().setUserName("Neo", recorder());
		awaitResult();

		assertEquals("setUserName", request.get("method"));
		// The delegate still gets a result, marked as failed and as a connection error.
		assertFalse(received.getBoolean("success"));
		assertTrue(received.getBoolean("connectionError"));
	}
}
