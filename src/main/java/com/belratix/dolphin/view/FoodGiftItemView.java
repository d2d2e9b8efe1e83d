/*
 * Gift-selection tile that reuses the factory item view with its own layout and background. setup
 * shows the quantity held in the global gift items map for this item. A tap reports the item id to
 * the hosting GiftActivity.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.View;

import com.belratix.app.R;
import com.belratix.app.activity.GiftActivity;
import com.belratix.app.model.GameContext;
import com.belratix.dolphin.model.GiftItem;

import java.util.HashMap;

public class FoodGiftItemView extends FactoryItemView {
	@Override
	protected int getLayout() {
		return R.layout.food_gift_item_view;
	}
	
	public FoodGiftItemView(Context context) {
		super(context);
	}	
	
	@Override
	public void setup(Object object) {
		super.setup(object);
		
		if (item != null) {
			HashMap<String, GiftItem> giftItems = GameContext.instance().giftItems;
			if (giftItems != null) {
				// The key is the item id as a decimal string. The result is used without a check,
				// so the map needs an entry for every item shown here.
				GiftItem giftItem = giftItems.get(String.valueOf(item.id));
				quantityLabel.setText(String.valueOf(giftItem.quantity));
			}
		}
	}
	
	/**
	 * Taps are ignored when the view's context is not a GiftActivity.
	 */
	@Override
	protected void itemButtonPressed(View sender) {
		// Inform the gift activity that the product was selected.
		if (getContext() instanceof GiftActivity) {
			((GiftActivity)getContext()).itemSelected(item.id);
		}
	}
	
	@Override
	public int getBackgroundImageId() {
		return R.drawable.thumbnail_backgr_gift;		
	}
}
