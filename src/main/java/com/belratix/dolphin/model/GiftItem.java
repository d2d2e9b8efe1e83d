/*
 * Plain data holder for one gift-catalog entry.
 */
package com.belratix.dolphin.model;

/**
 * One entry of the gift catalog: the item id that can be sent, how many go with one gift, and
 * where it sorts in the gift list.
 */
public class GiftItem {
	public int id;
	public int quantity;
	public int displayOrder;

	public GiftItem() {
	}
}
