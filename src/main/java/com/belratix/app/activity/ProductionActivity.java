/*
 * Customizes the production grid that ProductionActivityBase builds. It supplies fixed layout
 * values, picks a cell view class for each item from the user's level and the item's mastery, and
 * narrows the item list to what fits the selected factory cell. It also draws the subcategory
 * buttons, highlighting the one whose tag matches currentSubcategory. refresh pins the category,
 * keeps the current page and applies tutorial restrictions. Every dismissal path clears
 * GameController's selected cell before the base class dismisses.
 */
package com.belratix.app.activity;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageButton;

import com.belratix.app.R;
import com.belratix.app.controllers.GameController;
import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.app.model.AppConstants;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.S8ImageButton;
import com.belratix.base.view.S8ImageView;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.activity.ProductionActivityBase;
import com.belratix.dolphin.model.CategorySlot;
import com.belratix.dolphin.model.UserInfo;
import com.belratix.dolphin.utilities.ImageUtilExtensions;
import com.belratix.dolphin.view.CashStoreView;
import com.belratix.dolphin.view.FactoryMasteryItemView;
import com.belratix.dolphin.view.MarketLockedItemView;

import java.util.ArrayList;
import java.util.Iterator;

public class ProductionActivity extends ProductionActivityBase {

	/**
	 * These overrides return fixed layout constants that the base class reads when it lays out the
	 * grid.
	 */
	@Override
	public float getItemWidth() {
		return 133;
	}

	@Override
	public float getContentPaddingTop() {
		return 2;
	}

	@Override
	public float getContentPaddingLeft() {
		return 3;
	}

	@Override
	public float getHorizontalSpacing() {
		return 4;
	}

	@Override
	public float getContentPaddingRight() {
		return 0;
	}

	@Override
	public Class<? extends View> getItemViewClass(Object item) {
		// Every item given to this method must be an Item, or the cast throws ClassCastException.
		Item i = (Item) item;
		UserInfo userInfo = GameContext.instance().userInfo;
		Class<?> viewClass;
		// The lock check comes first, so a locked item never shows mastery. With minLevel 12 and
		// user level 10, the locked view is used even if the item has mastery.
		if (i.minLevel > userInfo.getLevel()) {
			viewClass = MarketLockedItemView.class;
		} else if (userInfo.getLevel() >= GameContext.instance().appConstants.minimumLevelForItemMastery && i.hasItemMastery()) {
			viewClass = FactoryMasteryItemView.class;
		} else {
			viewClass = getDefaultItemViewClass();
		}
		return (Class<? extends View>) viewClass;
	}

	@Override
	public void setTitleImage(S8ImageView view, CategorySlot category) {
	}

	/**
	 * The selected cell is cleared before the base dismissal runs, so no stale selection outlives
	 * the screen.
	 */
	public void dismissed() {
		GameController.instance().setSelectedCell(null);

		super.dismissed(null);
		return;
	}

	@Override
	public void dismissed(View view) {
		// Sends the View-based dismissal through the no-argument version, so the selected cell is
		// cleared on every path.
		dismissed();
	}

	@Override
	public void refresh() {
		// The category is forced to this fixed value on each refresh, whatever it held before.
		currentCategory = 10;
		// The page is read before super.refresh() rebuilds the content, so it can be restored
		// afterwards.
		int lastPage = pageControl.getCurrentPage();
		// A negative subcategory falls back to subcategory 0 and page 0.
		if (currentSubcategory < 0) {
			currentSubcategory = 0;
			lastPage = 0;
		}

		super.refresh();

		// The overlay is optional in the layout and is shown only when TutorialParser asks for it
		// for this category.
		tutorialView = (View) findViewById(R.id.tutorial_cookbook_overlay);
		if (tutorialView != null) {
			tutorialView.setVisibility(TutorialParser.instance().shouldShowMarketOverlayForCategoryId(currentCategory) ? View.VISIBLE
					: View.INVISIBLE);
		}

		// Restores the page captured before the rebuild.
		scrollView.scrollToPage(lastPage, false);
		// While the user is in the tutorial, paging by swipe and by both arrows is turned off.
		scrollView.setEnabled(!TutorialParser.instance().isUserInTutorial());
		leftScrollArrow.setEnabled(!TutorialParser.instance().isUserInTutorial());
		rightScrollArrow.setEnabled(!TutorialParser.instance().isUserInTutorial());
	}

	@Override
	public void setupCategories(int categoryId) {

		// Only the BAKERY_STORY build fills the four subcategory buttons from contractCategories.
		// Other builds use the base setup.
		if (AppBase.BAKERY_STORY()) {

			ArrayList<Object> subcategories = GameContext.instance().contractCategories;

			// Slots 1 to 4 read entries 0 to 3. A missing entry leaves subcatNum at 0, and that
			// disables the slot.
			for (int i = 1; i <= 4; i++) {
				int subcatNum = 0;
				if (i - 1 < subcategories.size()) {
					// Each entry's toString() must be decimal integer text, or parseInt throws
					// NumberFormatException.
					subcatNum = Integer.parseInt(subcategories.get(i - 1).toString());
				}

				Item factoryCellItem = factoryCell.getItem();
				String imagePath = null;
				if (factoryCellItem.isFactory()) {
					// For a factory cell the number combines both levels. With categoryId 10,
					// subcategory 3 and subcatNum 2 it gives "category10-32_button.png".
					imagePath = String.format("category%d-%d_button.png", categoryId, factoryCellItem.subcategory * 10 + subcatNum);
				} else {
					imagePath = String.format("category%d-%d_button.png", categoryId, subcatNum);
				}

				S8ImageButton button = null;
				if (i == 1) {
					button = subcategory1Button;
				} else if (i == 2) {
					button = subcategory2Button;
				} else if (i == 3) {
					button = subcategory3Button;
				} else if (i == 4) {
					button = subcategory4Button;
				}

				// A subcategory of 0 marks an empty slot.
				boolean enabled = (subcatNum != 0);
				if (enabled) {
					// The tag stored here is parsed again in the highlight loops and compared with
					// currentSubcategory.
					button.setTag(new Integer(subcatNum));
					button.setEnabled(true);
					button.setImageUrl(ImageUtilExtensions.itemCategoryImageUrlWithFileName(imagePath));

					if (button.getDrawable() != null) {
						// mutate() gives this button its own drawable state, so later changes
						// don't spread to other users of the same drawable.
						button.getDrawable().mutate();
					}

				} else {
					button.setEnabled(false);
					button.setImageDrawable(null);
				}
			}

		} else {

			super.setupCategories(categoryId);
		}

		// The loops below parse each button's tag, so every button, the All button included, must
		// carry an integer tag.
		ImageButton[] buttons = { subcategoryAllButton, subcategory1Button, subcategory2Button, subcategory3Button, subcategory4Button };
		if (AppBase.BAKERY_STORY()) {
			for (int i = 0; i < buttons.length; i++) {
				// The selected button is fully opaque with a tinted background. The others get no
				// background and alpha 128 out of 255.
				if (Integer.parseInt(buttons[i].getTag().toString()) == currentSubcategory) {
					buttons[i].setBackgroundColor(Color.argb(255, 255, 186, 176));
					buttons[i].setAlpha(255);

				} else {
					buttons[i].setBackgroundColor(0);
					buttons[i].setAlpha(128);
				}
			}
		} else if (AppBase.NIGHTCLUB_STORY()) {
			for (int i = 0; i < buttons.length; i++) {
				if (Integer.parseInt(buttons[i].getTag().toString()) == currentSubcategory) {
					buttons[i].setBackgroundColor(0);
					buttons[i].setAlpha(255);

				} else {
					buttons[i].setBackgroundColor(Color.argb(255, 65, 117, 157));
					buttons[i].setAlpha(128);
				}
			}
		} else {
			for (int i = 0; i < buttons.length; i++) {
				if (Integer.parseInt(buttons[i].getTag().toString()) == currentSubcategory) {
					buttons[i].setBackgroundColor(Color.WHITE);
					buttons[i].setAlpha(255);

				} else {
					buttons[i].setBackgroundColor(0);
					buttons[i].setAlpha(128);
				}
			}
		}
	}

	@Override
	public void populateCurrentItemList(int type, int subcategory) {
		// super fills currentItemList first, and this method then narrows that list.
		super.populateCurrentItemList(type, subcategory);

		Item factoryCellItem = factoryCell.getItem();

		for (Iterator<Object> i = currentItemList.iterator(); i.hasNext();) {
			Item item = (Item) i.next();
			// A requirementItemId of 0 means any cell. Otherwise it must equal the factory cell's
			// subcategory. For a cell with subcategory 5, items requiring 0 or 5 stay and those
			// requiring 7 are removed.
			if (item.requirementItemId != 0 && item.requirementItemId != factoryCellItem.subcategory) {
				// Removing through the iterator avoids ConcurrentModificationException during the
				// loop.
				i.remove();
			}
		}

		// The highlight is drawn again after the list changes. Here every build other than
		// BAKERY_STORY gets the white highlight.
		ImageButton[] buttons = { subcategoryAllButton, subcategory1Button, subcategory2Button, subcategory3Button, subcategory4Button };
		if (AppBase.BAKERY_STORY()) {
			for (int i = 0; i < buttons.length; i++) {
				if (Integer.parseInt(buttons[i].getTag().toString()) == currentSubcategory) {
					buttons[i].setBackgroundColor(Color.argb(255, 255, 186, 176));
					buttons[i].setAlpha(255);

				} else {
					buttons[i].setBackgroundColor(0);
					buttons[i].setAlpha(128);
				}
			}
		} else {
			for (int i = 0; i < buttons.length; i++) {
				if (Integer.parseInt(buttons[i].getTag().toString()) == currentSubcategory) {
					buttons[i].setBackgroundColor(Color.WHITE);
					buttons[i].setAlpha(255);

				} else {
					buttons[i].setBackgroundColor(0);
					buttons[i].setAlpha(128);
				}
			}
		}
	}

	@Override
	public void goToCashStore(View view) {
		// The store opens only at level 3 or above, outside the tutorial, and with a nonzero
		// cashStoreCategory. In any other case the tap does nothing.
		if (GameContext.instance().userInfo.getLevel() >= 3 && !TutorialParser.instance().isUserInTutorial()) {
			AppConstants appConstants = GameContext.instance().appConstants;
			if (appConstants.cashStoreCategory != 0) {
				CashStoreView csv = new CashStoreView(this);
				csv.refresh();
				csv.show();
			}
		}
	}

	@Override
	public void onBackPressed() {
		// ViewUtil gets the first chance at the back press. The screen is dismissed only if it did
		// not handle it.
		if (!ViewUtil.handleBackPressed()) {
			dismissed();
		}
	}

}
