/*
 * Plain data holder for a market tab's category and button image.
 */
package com.belratix.dolphin.model;

/**
 * One tab of the in-board market: the item category it lists (8 counters, 99 the cash store) and
 * the image of its tab button.
 */
public class MarketTab {
	public int category;
	public String imagePath;

	public MarketTab() {
	}
}
