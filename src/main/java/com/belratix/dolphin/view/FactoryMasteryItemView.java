/*
 * Adds a mastery progress bar and a next-level label to a factory item tile, filled in during
 * setup from global game state. The constructor records the bar's full layout width once. Each
 * setup then sets the bar's width as a fraction of that stored width, so a reused view can grow or
 * shrink correctly. The bar, label and icons are updated only when the user's level reaches the
 * mastery minimum and a mastery table exists for the item's id.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.app.view.ItemMasteryDialogView;
import com.belratix.dolphin.model.ItemMastery;
import com.belratix.dolphin.model.UserItemMastery;

import java.util.ArrayList;

public class FactoryMasteryItemView extends FactoryItemView {
	protected View itemMasteryView;
	
	protected View masteryBarView;
	protected TextView masteryLevelLabel;
	protected ImageView level1MasteryImageView;
	protected ImageView level2MasteryImageView;
	protected ImageView level3MasteryImageView;
	protected ImageView level4MasteryImageView;
	
	protected int masteryBarWidth;
	
	public FactoryMasteryItemView(Context context) {
		super(context);
		
		masteryBarView = findViewById(R.id.mastery_progress);
		masteryLevelLabel = (TextView) findViewById(R.id.mastery_level_label);
		// The width is read once, straight after inflation. Later setups overwrite this same
		// layout-params width, so this field is the only record of the full-bar size.
		masteryBarWidth = masteryBarView.getLayoutParams().width;
	}
	
	@Override
	protected int getLayout() {
		return R.layout.factory_mastery_item_view;
	}
	
	@Override
	public void setup(Object object) {
		super.setup(object);
		if (item != null) {
			setupItemMasteryProgressBarView(item);
		}
	}
	
	/**
	 * The bar starts at 0.1, so a visible sliver shows even with no progress. The other 90% is
	 * scaled by progress over the next threshold. For example, progress 50 against a threshold of
	 * 200 gives 0.25 * 0.9 = 0.225, so the total is 0.325; a 200 px bar then becomes 65 px.
	 */
	protected void setupItemMasteryProgressBarView(Item item) {
		boolean hideProgressBarView = true;
		
		
		// Both the minimum-level gate and the mastery-table lookup must pass; otherwise
		// hideProgressBarView stays true.
		if (GameContext.instance().userInfo.getLevel() >=  GameContext.instance().appConstants.minimumLevelForItemMastery) {
			ArrayList<ItemMastery> itemMasteryArray = null;
			if (GameContext.instance().itemMastery != null) {
				itemMasteryArray = GameContext.instance().itemMastery.get(String.valueOf(item.id));
			}
			if (itemMasteryArray != null) {
				hideProgressBarView = false;
				float itemMasteryProgress = 0.1f;
				int masteryLevel = 0;	// The current mastery level - 0 indicates 'none'.
				int nextMasteryLevel = 1;
				UserItemMastery userItemMastery = null;
				if (GameContext.instance().userItemMastery != null) {
					userItemMastery = GameContext.instance().userItemMastery.get(String.valueOf(item.id));
				}
				if (userItemMastery != null) {
					// Any stored level above 3 counts as maxed: the bar is full, the icons show
					// level 4 and the label also shows 4.
					if (userItemMastery.masteryLevel > 3) {
						itemMasteryProgress = 1.0f;
						masteryLevel = 4;
						nextMasteryLevel = 4;
					} else {
						masteryLevel = userItemMastery.masteryLevel;
						nextMasteryLevel = userItemMastery.masteryLevel + 1;
						ItemMastery nextItemMastery = null;
						// The threshold for the next level is the entry at the current level's
						// index, so level 0 uses entry 0 to reach level 1. When the level is at or
						// past the array size, no entry exists and the bar stays at 0.1.
						if (userItemMastery.masteryLevel < itemMasteryArray.size()) {
							nextItemMastery = itemMasteryArray.get(userItemMastery.masteryLevel);
						}
						if (nextItemMastery != null) {
							// Negative progress is clamped to 0. The threshold is at least 1, so
							// the division never divides by zero. The ratio is capped at 1, so the
							// bar never goes past its full width.
							int masteryProgress = Math.max(userItemMastery.masteryProgress, 0);
							int masteryThreshold = Math.max(nextItemMastery.masteryThreshold, 1);
							float percent = Math.min(((float) masteryProgress) / masteryThreshold, 1.0f);
							itemMasteryProgress += percent * 9.0f / 10.0f;
						}
					}
				}
				RelativeLayout.LayoutParams progressBarParams = (RelativeLayout.LayoutParams)masteryBarView.getLayoutParams();
				progressBarParams.width = (int) (masteryBarWidth * itemMasteryProgress);
				masteryBarView.setLayoutParams(progressBarParams);
				
				if (level1MasteryImageView != null && level2MasteryImageView != null && level3MasteryImageView != null
						&& level4MasteryImageView != null) {
					ItemMasteryDialogView.updateMasteryRatingIcons(masteryLevel, level1MasteryImageView,
							level2MasteryImageView, level3MasteryImageView, level4MasteryImageView, "");
				}
				
				// The label shows the level being worked towards, not the level already reached.
				masteryLevelLabel.setText(String.valueOf(nextMasteryLevel));
			}
		}
		
		// INVISIBLE keeps the mastery area's layout space, so the tile does not reflow when the
		// bar is hidden.
		if (hideProgressBarView) {
			if (itemMasteryView != null) {
				itemMasteryView.setVisibility(View.INVISIBLE);
			}			
		} else {
			if (itemMasteryView != null) {
				itemMasteryView.setVisibility(View.VISIBLE);
			}
		}
			
	}
}
