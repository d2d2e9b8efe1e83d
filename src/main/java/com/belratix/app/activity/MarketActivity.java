/*
 * Drives the market screen for one category and subcategory at a time. refresh resets tutorial
 * overlays, updates the cash labels and sets clickability and scrolling from TutorialParser's
 * state, then reloads the stored category. refreshForCategoryHelper rebuilds the item list and
 * buttons. For category 7 it consults factoryLimitExceeded, which compares factories on the board
 * with a level-based schedule and shows or hides a limit overlay. itemSelected passes the chosen
 * item to the game activity, switches its placement mode and closes the market.
 */
package com.belratix.app.activity;

import android.view.View;
import android.widget.ImageView;

import com.belratix.app.R;
import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.app.model.Cell;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.StringUtil;
import com.belratix.dolphin.activity.MarketActivityBase;
import com.belratix.dolphin.model.CategorySlot;
import com.belratix.dolphin.model.UserInfo;

public class MarketActivity extends MarketActivityBase {

	@Override
	public float getContentPaddingLeft() {
		return 2;
	}

	@Override
	public float getContentPaddingTop() {
		return 1;
	}

	@Override
	public void refreshForCategoryHelper(final int category,
			final int subcategory) {

		currentCategory = category;
		currentSubcategory = subcategory;

		// Load the category slot used for the title image
		final CategorySlot categorySlot = CategorySlot.loadById(category);

		setTitleImage(titleImageView, categorySlot);

		currentItemList.clear();
		populateCurrentItemList(category, subcategory);
		setupCategories(category);
		// The overlay is hidden first; factoryLimitExceeded can then show it again for category 7.
		if (limitExceededOverlay != null) {
			limitExceededOverlay.setVisibility(View.INVISIBLE);
		}

		// The && short-circuits, so the factory check runs only for category 7; when the limit is
		// reached the adapter is not reset and the overlay stays up.
		if (!(category == 7 && factoryLimitExceeded())) {
			int animId = 0;
			if (subcategory > this.currentSubcategory) {
				animId = R.anim.slide_up;
			} else if (subcategory < this.currentSubcategory) {
				animId = R.anim.slide_down_in;
			}
			scrollView.setAdapter(this, currentPage, animId);
		}
	}

	@Override
	public void setToCropCategory() {
		// The crop category is 3, with subcategory 0.
		this.currentCategory = 3;
		this.currentSubcategory = 0;
	}


	@Override
	public void refresh() {
		// Nothing is touched until the views exist, because the widgets below may not be bound
		// yet.
		if (!viewIsReady) {
			return;
		}

		if (tutorialSlot1Unlocked != null)
			tutorialSlot1Unlocked.setVisibility(View.INVISIBLE);
		if (tutorialSlot3Unlocked != null)
			tutorialSlot3Unlocked.setVisibility(View.INVISIBLE);
		if (tutorialSlotContractUnlocked != null)
			tutorialSlotContractUnlocked.setVisibility(View.INVISIBLE);
		if (tutorialOverlay != null)
			tutorialOverlay.setVisibility(View.INVISIBLE);
		if (tutorialTopLevelView != null)
			tutorialTopLevelView.setVisibility(View.INVISIBLE);

		UserInfo myUserInfo = GameContext.instance().userInfo;

		if (cashLabel!=null)
			cashLabel.setText(StringUtil.stringWithAmount(myUserInfo.cash));
		if (favorCashLabel!=null)
			favorCashLabel.setText(StringUtil.stringWithAmount(myUserInfo.favorAmount));

		if (!TutorialParser.instance().isMarketInSingleItemMode()) {
			if (tutorialArrow!=null) {
				tutorialArrow.setVisibility(View.INVISIBLE);
			}
			if (tutorialView!=null) {
				tutorialView.setVisibility(View.INVISIBLE);
			}
			if (scrollView!=null) {
				scrollView.setEnabled(true);
			}
		}

		ImageView disableableViews[] = {subcategory1Button, subcategory2Button, subcategory3Button, subcategory4Button, leftScrollArrow,
		rightScrollArrow};
		for (ImageView iv : disableableViews) {
			if (iv!=null) {
				// The subcategory buttons and scroll arrows stop reacting to taps for as long as
				// the user is in the tutorial.
				iv.setClickable(!TutorialParser.instance().isUserInTutorial());
			}
		}

		// This block sets the final scroll state: scrolling is disabled only in single-item mode,
		// overriding the earlier enable above.
		if (TutorialParser.instance().isMarketInSingleItemMode()) {
			if (scrollView!=null) {
				scrollView.setEnabled(false);
			}
		} else if (scrollView!=null) {
			scrollView.setEnabled(true);
		}

		refreshForCategory(currentCategory, currentSubcategory);
	}

	/**
	 * This method checks whether any more factories can be built and refreshes the market screen accordingly.  
	 * Return true when a factory limit has been exceeded.
	 * 
	 * @return if a factory limit has been exceeded
	 */
	protected boolean factoryLimitExceeded() {
		int maxFactories = 0;
		int currentFactories = 0;
		// Sentinel meaning that no scheduled level lies above the user's level.
		int nextMaxFactories = 999999; // Max value
		StormHashMap buildingSchedule = GameContext.instance().factorySchedule;
		int userLevel = GameContext.instance().userInfo.getLevel();

		int previousLevel = 0;
		// Find the highest scheduled level reached and the lowest scheduled level still above the user's level
		for (String key : buildingSchedule.keySet()) {
			int level = Integer.parseInt(key);
			if (level > previousLevel && level <= userLevel) {
				previousLevel = level;
			}
			else if ( (level > userLevel) && (level < nextMaxFactories) ) {
				nextMaxFactories = level;
			}
		}

		// If the user has reached no scheduled level, previousLevel stays 0 and key "0" is looked
		// up.
		maxFactories = buildingSchedule.getInt(String.valueOf(previousLevel));

		// Assumes every cell has an item. Counting stops once maxFactories is reached, since a
		// higher count gives the same result.
		for (Cell cell : GameContext.instance().board.getCells()) {
			Item item = cell.getItem();
			if (item.isFactory()) {
				currentFactories++;
				if (currentFactories >= maxFactories) {
					break;
				}
			}
		}


		boolean result;

		// For example, with maxFactories 3 and 2 factories counted, this returns false and hides
		// the overlay.
		if (currentFactories < maxFactories) {
			if (limitExceededOverlay != null) {
				limitExceededOverlay.setVisibility(View.INVISIBLE);
			}
			result = false;
		}
		else {
			if (limitExceededOverlay != null) {
				String limitExceededMsg;
				// The first message is used when no higher level unlocks slots; both strings are
				// formatted with nextMaxFactories as their argument.
				if (nextMaxFactories == 999999) {
					limitExceededMsg = getResources().getString(R.string.factory_limit_no_more_slots);
				}
				else {
					limitExceededMsg = getResources().getString(R.string.factory_limit_unlocks_at_level);
				}
				limitExceededLabel.setText(String.format(limitExceededMsg, nextMaxFactories));

				limitExceededOverlay.setVisibility(View.VISIBLE);
			}
			result = true;
		}
		return result;
	}

	@Override
	public void itemSelected(int itemId, boolean fromCustomize) {

		// The buy check runs first, then the game activity is told which item is current before
		// its mode is changed.
		final Item item = Item.loadById(itemId);

		checkIfUserCanBuyItem(item, 1, true);
		CallCenter.getGameActivity().setCurrentItemId(itemId);

		// A selection from the action menu enters market placement mode, with a hint shown outside
		// the tutorial; any other selection enters plant mode.
		if (fromActionMenu) {
			CallCenter.getGameActivity().setMarketMode();
			if (!TutorialParser.instance().isUserInTutorial())
				CallCenter.getGameActivity().showInfoMessage("Tap on empty land to place", 0, 3);
		} else {
			CallCenter.getGameActivity().setPlantMode();
		}

		if (TutorialParser.instance().isUserInTutorial()) {
			TutorialParser.instance().marketSelectedItem(itemId);
		}
		
		CallCenter.getGameActivity().marketViewDidClose();
		// The game activity is notified of the close before this screen is forced shut.
		forceClose();
		
		// fromActionMenu is reset to true, so the next selection defaults to market mode unless
		// the flag is cleared again.
		fromActionMenu = true;
	}
	
	
	
}
