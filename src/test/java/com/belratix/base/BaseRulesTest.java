/*
 * Pins down how StormHashMap converts values and how ModelObjectManager maps parsed JSON. Typed
 * getters return defaults instead of throwing, and the shared EMPTY_MAP accepts no entries.
 * Objects with a type field become model instances, while untyped objects stay maps whose numeric
 * strings are converted. Change events each write one comma-separated line.
 */
package com.belratix.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.belratix.app.model.Item;
import com.belratix.dolphin.model.ChangeEvent;
import com.misavik.nightclubstory.AppTestRunner;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The typed map every server answer arrives in, the JSON-to-model mapping and change-event lines. */
@RunWith(AppTestRunner.class)
public class BaseRulesTest {

	@Test
	public void typedGettersFallBackInsteadOfThrowing() {
		StormHashMap map = new StormHashMap();
		map.put("int", 42);
		map.put("text", "17");
		map.put("bad", "x");
		map.put("long", 5000000000L);
		map.put("float", 2.5f);
		map.put("zero", "0");
		map.put("yes", "TRUE");
		map.put("list", new ArrayList<Object>());
		map.put("dict", new StormHashMap());
		assertEquals(42, map.getInt("int"));
		// A numeric string is parsed. A non-numeric string and a missing key both give 0 instead
		// of an exception.
		assertEquals(17, map.getInt("text"));
		assertEquals(0, map.getInt("bad"));
		assertEquals(0, map.getInt("missing"));
		assertEquals(5000000000L, map.getLong("long"));
		// A float read with getLong gives 0, while getFloat widens an int.
		assertEquals(0, map.getLong("float"));
		assertEquals(2.5f, map.getFloat("float"), 0f);
		assertEquals(42f, map.getFloat("int"), 0f);
		// Booleans accept the text TRUE and nonzero numbers. The string "0" and a missing key both
		// read as false.
		assertTrue(map.getBoolean("yes"));
		assertTrue(map.getBoolean("int"));
		assertFalse(map.getBoolean("zero"));
		assertFalse(map.getBoolean("missing"));
		// A missing string comes back empty and getName falls back to a fixed placeholder. Asking
		// for the wrong container type gives null, or the default when one is passed.
		assertEquals("", map.getString("missing"));
		assertEquals("No Name", map.getName("missing"));
		assertNull(map.getArray("dict"));
		assertNull(map.getDictionary("list"));
		assertSame(StormHashMap.EMPTY_MAP, map.getDictionary("list", StormHashMap.EMPTY_MAP));
	}

	@Test
	public void emptyMapSharedAsDefaultStaysEmpty() {
		StormHashMap empty = StormHashMap.EMPTY_MAP;
		// The test passes whether the write throws or is silently ignored, as long as the map is
		// still empty at the end.
		try {
			empty.put("a", 1);
		} catch (UnsupportedOperationException expected) {
		}
		StormHashMap other = new StormHashMap();
		other.put("b", 2);
		try {
			empty.putAll(other);
		} catch (UnsupportedOperationException expected) {
		}
		assertTrue(empty.isEmpty());
		assertEquals(0, new StormHashMap().getDictionary("x", StormHashMap.EMPTY_MAP).getInt("a"));
	}

	@Test
	public void typedJsonBuildsModelsUntypedBuildsMaps() throws Exception {
		JSONObject item = new JSONObject("{\"type\":\"Item\",\"id\":\"12\",\"name\":\"Bar\",\"cost\":250,"
				+ "\"featured\":\"1\",\"unlockFp\":\"3\"}");
		JSONObject root = new JSONObject();
		root.put("items", new JSONArray().put(item));
		root.put("count", "7");
		root.put("nested", new JSONObject("{\"big\":\"5000000000\",\"ratio\":\"0.5\",\"word\":\"hi\"}"));

		StormHashMap parsed = new ModelObjectManager().parseHashMap(root);
		// The string "7" arrives as an Integer. The nested strings become Long, Float or String by
		// their form. The typed object becomes an Item, with its string fields turned into int and
		// boolean.
		assertEquals(7, parsed.get("count"));
		List<?> items = parsed.getArray("items");
		Item model = (Item) items.get(0);
		assertEquals(12, model.id);
		assertEquals("Bar", model.name);
		assertEquals(250, model.cost);
		assertTrue(model.featured);
		assertEquals(3, model.unlockFp());
		StormHashMap nested = parsed.getDictionary("nested");
		assertEquals(5000000000L, nested.get("big"));
		assertEquals(0.5f, nested.get("ratio"));
		assertEquals("hi", nested.get("word"));
	}

	@Test
	public void changeEventsWriteOneCsvLine() {
		ChangeEvent.AddCell add = new ChangeEvent.AddCell();
		add.version = 3;
		add.time = 1000;
		add.x = 4;
		add.z = 5;
		add.itemId = 77;
		// The fields go in this order: version, time, a type tag, then the event's own fields.
		// AddCell writes x, z and itemId, and RefillMeter writes its signed delta.
		assertEquals("3,1000,a,4,5,77", add.csv());
		ChangeEvent.RefillMeter refill = new ChangeEvent.RefillMeter();
		refill.version = 1;
		refill.time = 2;
		refill.delta = -6;
		assertEquals("1,2,rm,-6", refill.csv());
	}
}
