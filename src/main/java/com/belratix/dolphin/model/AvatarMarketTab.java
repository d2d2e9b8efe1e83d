/*
 * Avatar-shop market tab that resolves its subcategory buttons by index, and item locations by
 * subcategory id, from a list of StormHashMap dictionaries. Every lookup treats a null list or a
 * missing entry as "nothing" rather than failing.
 */
package com.belratix.dolphin.model;

import com.belratix.base.StormHashMap;

import java.util.ArrayList;

/**
 * Market tab of the avatar shop. Besides its category it lists its subcategories in button order,
 * each a dictionary with "subcategory" (the id), "imagePath" (the button image) and "location"
 * (the avatar item location its items are worn at).
 */
public class AvatarMarketTab extends MarketTab {
	public ArrayList<Object> subcategories;

	public AvatarMarketTab() {
	}

	/**
	 * Null past the last subcategory, so the view hides that button.
	 */
	public String imagePathForIndex(int i) {
		StormHashMap subcategory = subcategoryAtIndex(i);
		return subcategory != null ? subcategory.getString("imagePath") : null;
	}

	public int subcategoryForIndex(int i) {
		StormHashMap subcategory = subcategoryAtIndex(i);
		// 0 is returned past the last subcategory.
		return subcategory != null ? subcategory.getInt("subcategory") : 0;
	}

	/**
	 * Null when no subcategory of this tab has the given id.
	 */
	public String locationForSubcategory(int subcategoryId) {
		if (subcategories != null) {
			for (Object o : subcategories) {
				// Every element is expected to be a StormHashMap. The first entry with a matching
				// id wins.
				StormHashMap subcategory = (StormHashMap)o;
				if (subcategory.getInt("subcategory") == subcategoryId) {
					return subcategory.getString("location");
				}
			}
		}
		return null;
	}

	protected StormHashMap subcategoryAtIndex(int i) {
		// The index must not be negative. Only the upper end is checked.
		if (subcategories == null || i >= subcategories.size()) {
			return null;
		}
		return (StormHashMap)subcategories.get(i);
	}
}
