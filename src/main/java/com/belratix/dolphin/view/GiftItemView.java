/*
 * Adds nothing to FoodGiftItemView; it passes through only the one-argument constructor.
 */
package com.belratix.dolphin.view;

import android.content.Context;

/**
 * Default cell of the gift screen (GiftActivityBase.getItemViewClass): the gift-list cell,
 * FoodGiftItemView, which the app's GiftActivity names itself.
 */
public class GiftItemView extends FoodGiftItemView {
	public GiftItemView(Context context) {
		super(context);
	}
}
