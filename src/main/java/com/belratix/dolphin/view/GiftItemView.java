package com.belratix.dolphin.view;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.model.GameContext;
import com.belratix.dolphin.activity.GiftActivityBase;
import com.belratix.dolphin.model.GiftItem;

import java.util.HashMap;

/**
 * Default cell of the gift screen: a market cell showing how many of the gift are available;
 * selecting it reports the item to the hosting gift activity. The app's GiftActivity uses
 * FoodGiftItemView instead.
 */
public class GiftItemView extends MarketItemView {
	protected TextView quantityLabel;

	public GiftItemView(Context context) {
		super(context);
		quantityLabel = (TextView)findViewById(R.id.quantity_label);
	}

	@Override
	protected int getLayout() {
		return R.layout.gift_item_view;
	}

	@Override
	public void setup(Object object) {
		super.setup(object);
		if (item == null) {
			return;
		}

		HashMap<String, GiftItem> giftItems = GameContext.instance().giftItems;
		if (giftItems != null) {
			// The gift list is built from these entries, so every listed item has one.
			GiftItem giftItem = giftItems.get(String.valueOf(item.id));
			quantityLabel.setText(String.valueOf(giftItem.quantity));
		}
	}

	@Override
	protected void itemButtonPressed(View sender) {
		if (getContext() instanceof GiftActivityBase) {
			((GiftActivityBase)getContext()).itemSelected(item.id);
		}
	}

	@Override
	public int getBackgroundImageId() {
		return R.drawable.thumbnail_backgr_gift;
	}
}
