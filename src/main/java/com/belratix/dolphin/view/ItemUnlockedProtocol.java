/*
 * Single callback that carries the unlocked Item; the implementer decides what follows.
 */
package com.belratix.dolphin.view;

import com.belratix.app.model.Item;

/**
 * Told by UnlockDialogView when the user has unlocked an item.
 */
public interface ItemUnlockedProtocol {
	public void itemWasUnlocked(Item item);
}
