/*
 * Extends the MarketItemView tile with an item-mastery strip made of a progress bar and four leaf
 * icons. setup first runs the inherited setup. It then shows the strip only when the player's
 * level reaches the app's minimum for mastery and GameContext holds mastery tiers for this item's
 * id; otherwise the strip is hidden. The rating and bar length come from the user's mastery record
 * for the item, and a missing record gives rating 0 and the shortest bar. updateMasteryRatingIcons
 * is static and takes its four icons as arguments, so it needs no instance.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.belratix.app.R;
import com.belratix.app.model.GameContext;
import com.belratix.dolphin.model.ItemMastery;
import com.belratix.dolphin.model.UserItemMastery;

import java.util.ArrayList;

public class MarketMasteryItemView extends MarketItemView {
	public MarketMasteryItemView(Context context) {
		super(context);
	}
	
	protected int getLayout() {
		return R.layout.market_mastery_item_view;
	}
	
	protected ImageView backgroundImageView;
	protected ImageView foregroundImageView;
	
	/**
	 * These field initializers run after the base constructor has inflated
	 * market_mastery_item_view, so the lookups find its views.
	 */
	protected View itemMasteryView = findViewById(R.id.item_mastery_view);
	protected ImageView level1MasteryImageView = (ImageView)findViewById(R.id.level1_mastery_image);
	protected ImageView level2MasteryImageView = (ImageView)findViewById(R.id.level2_mastery_image);
	protected ImageView level3MasteryImageView = (ImageView)findViewById(R.id.level3_mastery_image);
	protected ImageView level4MasteryImageView = (ImageView)findViewById(R.id.level4_mastery_image);
	protected ImageView masteryProgress = (ImageView)findViewById(R.id.progress_bar);
			
	@Override
	public int getBackgroundImageId() {
		return R.drawable.thumbnail_mastery_backgr; 
	}
	
	public void setup(Object object) {
		super.setup(object);
		
		if(item != null) {			
			// show item mastery progress if player is high enough level
			int masteryViewVisiblity = View.INVISIBLE;
			
			if(GameContext.instance().userInfo.getLevel() >= GameContext.instance().appConstants.minimumLevelForItemMastery) {
				// Mastery tiers are keyed by the item id written as a string.
				ArrayList<ItemMastery> itemMasteryArray = (ArrayList<ItemMastery>)GameContext.instance().itemMastery.get(String.valueOf(item.id));
				if(itemMasteryArray != null) {
					masteryViewVisiblity = View.VISIBLE;
					
					int masteryRating = 0;
					// The bar fraction ranges from 0.1 to 1.0: a base of 0.1 plus up to 0.9 for
					// progress.
					float lineProgress = 0.1f;// The line is a base width initially
					
					UserItemMastery userItemMastery = null;
					if(GameContext.instance().userItemMastery != null) {
						userItemMastery = (UserItemMastery)GameContext.instance().userItemMastery.get(String.valueOf(item.id));
					}
					if(userItemMastery != null) {
						// Levels above 3 count as fully mastered, giving a full bar and all four
						// leaves lit.
						if(userItemMastery.masteryLevel > 3) {
							lineProgress = 1.0f;
							masteryRating = 4;
						}
						else {
							masteryRating = userItemMastery.masteryLevel;
							ItemMastery currentMastery = null;
							// The tier for the current level is found at that level's index in the
							// tier list. A level past the end of the list adds no progress.
							if(userItemMastery.masteryLevel < itemMasteryArray.size()) {
								currentMastery = itemMasteryArray.get(userItemMastery.masteryLevel);
							}
							
							if(currentMastery != null) {
								// Progress is clamped to at least 0, the threshold to at least 1,
								// and the ratio is capped at 1 before nine tenths of it is taken.
								// For example, progress 50 against threshold 200 gives 0.25 * 0.9
								// = 0.225, so lineProgress becomes 0.325.
								lineProgress += (Math.min((float)(0.0f + Math.max(userItemMastery.masteryProgress, 0)) / Math.max(currentMastery.masteryThreshold, 1), 1.0f) * 9.0f/10.0f);
							}
						}
					}

					// This cast requires progress_bar's parent to be a RelativeLayout.
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)masteryProgress.getLayoutParams();
					float densityRate =  this.getResources().getDisplayMetrics().density;
					// A full bar is 70 units scaled to pixels. For example, 0.325 at density 2
					// gives (int)(140 * 0.325) = 45 px.
					layoutParams.width = (int)((70 * densityRate) * lineProgress);
					masteryProgress.setLayoutParams(layoutParams);

					MarketMasteryItemView.updateMasteryRatingIcons(masteryRating, level1MasteryImageView, level2MasteryImageView, level3MasteryImageView, level4MasteryImageView, false);					
				}
			}
			
			// This runs on every path that has an item, so a reused tile hides the strip when the
			// level is too low or no tiers exist.
			itemMasteryView.setVisibility(masteryViewVisiblity);
		}
	}
	
	/**
	 * Lights the first masteryRating leaves and dims the rest. A rating above 3 lights all four,
	 * and a rating of 0 or less lights none. useLargeIcons chooses between the large and the
	 * regular active/inactive drawable pair.
	 */
	public static void updateMasteryRatingIcons(int masteryRating, ImageView level1MasteryImageView, ImageView level2MasteryImageView, ImageView level3MasteryImageView, ImageView level4MasteryImageView, boolean useLargeIcons) {
		int activeLeafDrawableId = useLargeIcons ? R.drawable.leaf_mastery_large_active :  R.drawable.leaf_mastery_active;
		int inactiveLeafDrawableId = useLargeIcons ? R.drawable.leaf_mastery_large_inactive :  R.drawable.leaf_mastery_inactive;

		if(masteryRating > 3) {
			level1MasteryImageView.setImageResource(activeLeafDrawableId);
			level2MasteryImageView.setImageResource(activeLeafDrawableId);
			level3MasteryImageView.setImageResource(activeLeafDrawableId);
			level4MasteryImageView.setImageResource(activeLeafDrawableId);
		}
		else if(masteryRating > 2) {
			level1MasteryImageView.setImageResource(activeLeafDrawableId);
			level2MasteryImageView.setImageResource(activeLeafDrawableId);
			level3MasteryImageView.setImageResource(activeLeafDrawableId);
			level4MasteryImageView.setImageResource(inactiveLeafDrawableId);
		}
		else if(masteryRating > 1) {
			level1MasteryImageView.setImageResource(activeLeafDrawableId);
			level2MasteryImageView.setImageResource(activeLeafDrawableId);
			level3MasteryImageView.setImageResource(inactiveLeafDrawableId);
			level4MasteryImageView.setImageResource(inactiveLeafDrawableId);
		}
		else if(masteryRating > 0) {
			level1MasteryImageView.setImageResource(activeLeafDrawableId);
			level2MasteryImageView.setImageResource(inactiveLeafDrawableId);
			level3MasteryImageView.setImageResource(inactiveLeafDrawableId);
			level4MasteryImageView.setImageResource(inactiveLeafDrawableId);
		}
		else {
			level1MasteryImageView.setImageResource(inactiveLeafDrawableId);
			level2MasteryImageView.setImageResource(inactiveLeafDrawableId);
			level3MasteryImageView.setImageResource(inactiveLeafDrawableId);
			level4MasteryImageView.setImageResource(inactiveLeafDrawableId);			
		}
	}
}
