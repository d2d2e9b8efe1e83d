/*
 * Uses a larger layout and adds the item's help text under the market cell's usual content.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.widget.TextView;

import com.belratix.app.R;

/**
 * Market cell for a special offer (an item of category 98): the usual market cell plus the
 * offer's description. Buying goes through MarketItemView.
 */
public class MarketOfferItemView extends MarketItemView {
	protected TextView descriptionLabel;

	public MarketOfferItemView(Context context) {
		super(context);
		// Looked up in the offer layout that getLayout returns.
		descriptionLabel = (TextView)findViewById(R.id.description_label);
	}

	@Override
	protected int getLayout() {
		return R.layout.market_offer_item_view;
	}

	@Override
	public void setup(Object object) {
		super.setup(object);
		// If setup leaves no item, the description keeps its previous text.
		if (item == null) {
			return;
		}
		descriptionLabel.setText(item.helpText);
	}
}
