/*
 * Market item view for factory products. It adds a quantity label and, in setup, fills in the
 * quantity, the income scaled by the item's mastery multiplier, the total experience and the cost.
 * The cost shows favorCost with the gems image when that is positive, and otherwise the coin cost
 * with the coins image.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.base.util.StringUtil;
import com.belratix.dolphin.model.UserItemMastery;

public class FactoryItemView extends MarketItemView {
	protected TextView quantityLabel;
 	
	public FactoryItemView(Context context) {
		super(context);
		// This lookup finds the label only if the view already holds the factory layout once
		// super(context) returns.
		quantityLabel = (TextView) findViewById(R.id.quantity_label);
	}
	
	protected int getLayout() {
		return R.layout.factory_item_view;
	}
	
	public void setup(Object object) {
		super.setup(object);		
		if (item != null) {
			// Quantity and income are written only for a positive quantity; otherwise both labels
			// keep their earlier text.
			if (item.quantity > 0) {
				quantityLabel.setText(String.format("x%d", item.quantity));
				if (incomeLabel != null) {
					// The product is cast to long after multiplying, e.g. 1.5 × 40 shows +60,
					// so a fractional multiplier is kept.
					long income = (long)(UserItemMastery.incomeMultiplier(item.id)*item.income);
					incomeLabel.setText(String.format("+%d", income));
				}
			}
			
			if (experienceLabel != null)
			{
				// Base and harvest experience are added together, so 10 and 5 show "+15 XP"; a
				// total of zero or less hides the label.
				int totalExperience = item.experience + item.harvestExperience;
				if (totalExperience > 0) {
					experienceLabel.setVisibility(View.VISIBLE);
					experienceLabel.setText(String.format("+%s XP", StringUtil.stringWithAmount(item.experience + item.harvestExperience)));
				} else {
					experienceLabel.setVisibility(View.INVISIBLE);
				}
			}

			if (item.favorCost > 0) {
				// Each optional view is null-checked, so a layout without it still sets up.
				if (costImage != null) {
					costImage.setImageResource(R.drawable.factory_item_gems);
				}
				if (costLabel != null) {
					costLabel.setText(StringUtil.stringWithAmount(item.favorCost));
				}
			} else {
				if (costImage != null) {
					costImage.setImageResource(R.drawable.factory_item_coins);
				}
				if (costLabel != null) {
					costLabel.setText(StringUtil.stringWithAmount(item.cost));
				}
			}
		}
	}
	
	public int getBackgroundImageId() {
		return R.drawable.thumbnail_backgr_cookfront;
	}
}
