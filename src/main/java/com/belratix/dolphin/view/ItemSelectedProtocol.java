/*
 * Two-way contract: a pick is reported by item id, while the affordability check takes the item
 * object and a quantity.
 */
package com.belratix.dolphin.view;

/**
 * The screen that orders items: told when an item is picked, and asked whether the user can
 * afford it.
 */
public interface ItemSelectedProtocol {
	public void itemSelected(int itemId, boolean forceBuy);

	public boolean checkIfUserCanBuyItem(Object item, int quantity, boolean showDialog);
}
