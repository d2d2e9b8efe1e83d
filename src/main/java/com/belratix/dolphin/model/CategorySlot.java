/*
 * Describes a store category slot through its id, subcategories and header and icon image paths,
 * and finds slots in the game context.
 */
package com.belratix.dolphin.model;

import com.belratix.app.model.GameContext;
import com.belratix.base.ModelObject;
import com.belratix.base.StormHashMap;

import java.util.HashMap;

public class CategorySlot extends ModelObject{
	
	public int id;
	public StormHashMap subcategories;
	public String headerImagePath;
	public String iconImagePath;
	
	/**
	 * Scans every map value for a matching id and ignores the keys. Returns null when the map is
	 * missing or nothing matches.
	 */
	public static CategorySlot loadById(int id) {
		HashMap<String, CategorySlot> categorySlots = GameContext.instance().categorySlots;
		if(categorySlots != null) {
			for(String key: categorySlots.keySet()) {
				CategorySlot categorySlot = categorySlots.get(key);
				if(categorySlot.id == id) return categorySlot;
			}
		}
		return null;
	}
	
}
