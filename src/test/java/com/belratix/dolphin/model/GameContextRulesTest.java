/*
 * Checks how GameContext.mergeChanges assigns parsed server data to its fields and stamps each
 * key's time. Also checks how the change-event queue numbers events from the user's
 * changeEventVersion, empties when read, and drops events the server already has. Every test
 * builds its own GameContext, so no shared state needs resetting.
 */
package com.belratix.dolphin.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.base.ModelObjectManager;
import com.belratix.base.StormHashMap;
import com.misavik.nightclubstory.AppTestRunner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

/** How the server's game data lands in GameContext, and the change-event queue the server syncs by. */
@RunWith(AppTestRunner.class)
public class GameContextRulesTest {

	/**
	 * Builds an AddCell at tile (0,0) with a fixed time. A version of 0 marks an event that has
	 * not been numbered yet.
	 */
	private static ChangeEvent.AddCell addCell(int version, int itemId) {
		ChangeEvent.AddCell event = new ChangeEvent.AddCell();
		event.version = version;
		event.time = 1000;
		event.itemId = itemId;
		return event;
	}

	@Test
	public void mergeChangesFillsFieldsFromTypedServerData() throws Exception {
		GameContext context = new GameContext();
		context.cdnVersion = "old";
		context.updateTimestampForKey("cdnVersion");
		context.news = new StormHashMap();
		StormHashMap gameData = new ModelObjectManager().parseHashMap(new JSONObject("{"
				+ "\"userInfo\":{\"type\":\"UserInfo\",\"changeEventVersion\":\"5\"},"
				+ "\"items\":{\"12\":{\"type\":\"Item\",\"id\":\"12\",\"name\":\"Bar\"}},"
				+ "\"systemDataVersion\":42,"
				+ "\"cdnVersion\":\"[empty]\","
				+ "\"news\":null,"
				+ "\"marketTabs\":\"not a list\","
				+ "\"noSuchField\":1}"));

		context.mergeChanges(gameData);

		assertEquals(5, context.userInfo.changeEventVersion);
		Item item = context.items.get("12");
		assertEquals("Bar", item.name);
		assertEquals("42", context.systemDataVersion);
		// The value "[empty]" clears cdnVersion and its timestamp, so the key reads as not valid.
		// A JSON null clears news but still stamps it as fresh.
		assertNull(context.cdnVersion);
		assertFalse(context.isKeyValid("cdnVersion", 60));
		assertNull(context.news);
		assertTrue(context.isKeyValid("news", 60));
		assertTrue(context.isKeyValid("items", 60));
		// A value of the wrong type leaves the field null, and keys with no matching field are
		// skipped without error.
		assertNull(context.marketTabs);
	}

	@Test
	public void pendingEventsGetVersionsAfterTheUsersAndLeaveTheQueue() {
		GameContext context = new GameContext();
		context.userInfo = new UserInfo();
		context.userInfo.changeEventVersion = 5;
		context.addChangeEvent(addCell(0, 12));
		context.addChangeEvent(addCell(0, 13));

		// With the user at 5, the two events become 6 and 7, joined by a semicolon. Reading moves
		// the user to 7 and empties the queue, so a second read is empty.
		assertEquals("6,1000,a,0,0,12;7,1000,a,0,0,13", context.getChangeEvents());
		assertEquals(7, context.userInfo.changeEventVersion);
		assertFalse(context.hasChangeEvents());
		assertEquals("", context.getChangeEvents());
	}

	@Test
	public void validateDropsEventsTheServerAlreadyHas() {
		GameContext context = new GameContext();
		context.addChangeEvent(addCell(3, 12));
		context.validateChangeEvents();
		// Without a user there is no version to compare against, so the event stays.
		assertEquals(1, context.getNumberOfChangeEvents());

		context.userInfo = new UserInfo();
		context.userInfo.changeEventVersion = 5;
		context.addChangeEvent(addCell(0, 13));
		context.addChangeEvent(addCell(5, 14));
		context.addChangeEvent(addCell(6, 15));
		context.validateChangeEvents();

		// With the server at 5, the event numbered 5 is dropped as already known. The unnumbered
		// one and 6 stay.
		assertEquals(2, context.getNumberOfChangeEvents());
		// the kept ones: the unnumbered event, renumbered, and the one above the server's version
		context.userInfo.changeEventVersion = 6;
		assertEquals("7,1000,a,0,0,13;8,1000,a,0,0,15", context.getChangeEvents());
	}
}
