/*
 * Passes the user's mastery progress and the mastery definition straight to
 * ItemMasteryDialogViewBase; the subclass only gives callers this game's own type to construct.
 */
package com.belratix.app.view;

import android.content.Context;

import com.belratix.dolphin.model.ItemMastery;
import com.belratix.dolphin.model.UserItemMastery;
import com.belratix.dolphin.view.ItemMasteryDialogViewBase;

/**
 * This game's item mastery rank-up dialog; layout, rewards and the chained item reward dialog
 * come from the base.
 */
public class ItemMasteryDialogView extends ItemMasteryDialogViewBase
{
	public ItemMasteryDialogView(Context context, UserItemMastery userItemMastery, ItemMastery itemMastery)
	{
		super(context, userItemMastery, itemMastery);
	}
}
