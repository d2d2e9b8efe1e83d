/*
 * Holds a catalog's name, shared maturity and item ids, and turns the ids into Item objects in
 * list order on each call to items().
 */
package com.belratix.app.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A named catalog of items that share one maturity time, shown by SubcatalogActivity. The
 * catalog lists its items by id; ids with no loaded item are left out.
 */
public class Catalog {
	public String name;
	public int maturity;
	public ArrayList<Integer> itemIds;

	public int maturity() {
		return maturity;
	}

	public List<Item> items() {
		ArrayList<Item> items = new ArrayList<Item>();
		// A catalog without ids yields an empty list, not null.
		if (itemIds != null) {
			for (Integer itemId : itemIds) {
				Item item = Item.loadById(itemId);
				if (item != null) {
					items.add(item);
				}
			}
		}
		return items;
	}
}
