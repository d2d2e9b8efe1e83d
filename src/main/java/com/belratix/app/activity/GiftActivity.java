/*
 * Shows gift items as a list that is always pinned to category 10, sorted by each gift's display
 * order and filtered by subcategory. refresh fixes the category and clamps the subcategory before
 * handing off to GiftActivityBase. populateCurrentItemList resolves each gift key to a catalogue
 * Item from GameContext. setupCategories fills four subcategory buttons from GameContext's gift
 * category list and then highlights the button whose tag matches currentSubcategory, with a colour
 * scheme chosen by the running app variant.
 */
package com.belratix.app.activity;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageButton;

import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.base.view.S8ImageButton;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.activity.GiftActivityBase;
import com.belratix.dolphin.model.GiftItem;
import com.belratix.dolphin.utilities.ImageUtilExtensions;
import com.belratix.dolphin.view.FoodGiftItemView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class GiftActivity extends GiftActivityBase {

	@Override
	public Class<? extends View> getItemViewClass(Object model) {
		// Every model, whatever its type, is drawn with the same item view class.
		return FoodGiftItemView.class;
	}

	@Override
	public float getItemWidth() {
		return 130;
	}

	@Override
	public float getContentPaddingTop() {
		return 2;
	}

	@Override
	public float getContentPaddingLeft() {
		return 4;
	}

	@Override
	public float getHorizontalSpacing() {
		return 3;
	}

	@Override
	public void refresh() {
		// Any previous category is overwritten with 10, and a negative subcategory becomes 0,
		// which populateCurrentItemList treats as "all".
		currentCategory = 10;
		if (currentSubcategory<0)
			currentSubcategory = 0;
		super.refresh();
	}

	@Override
	public void populateCurrentItemList(int category, int subcategory) {
		Set<Entry<String, GiftItem>> entries = giftItems.entrySet();
		// Copies the entry set into a raw array so it can be sorted; the generic array creation is
		// unchecked.
		Entry<String, GiftItem>[] entryArr = new Map.Entry[entries.size()];
		entries.toArray(entryArr);
		// Sorts by ascending displayOrder; Arrays.sort on objects is stable, so gifts with equal
		// orders keep their entry-set order.
		Arrays.sort(entryArr, new Comparator<Entry<String, GiftItem>>() {

			@Override
			public int compare(Entry<String, GiftItem> e1,
					Entry<String, GiftItem> e2) {

				int order1 = e1.getValue().displayOrder;
				int order2 = e2.getValue().displayOrder;
				if (order1 == order2)
					return 0;
				return order1 < order2 ? -1 : 1;
			}
		});

		for (Entry<String, GiftItem> e : entryArr) {
			// Gifts with no matching catalogue Item are skipped. Subcategory 0 keeps every item;
			// otherwise, for example, subcategory 2 keeps only items whose subcategory is 2. Items
			// are appended without clearing currentItemList first.
			Item item = GameContext.instance().items.get(e.getKey());
			if (item != null && (subcategory == 0 || item.subcategory == subcategory)) {
				currentItemList.add(item);
			}

		}
	}

	@Override
	public void setupCategories(int category) {
		// Each entry is turned into an id by parsing its toString() text as an int.
		ArrayList<Object> subCategoryList = GameContext	.instance().giftCategories;

		// Set subcategory indicators
		S8ImageButton subCat;
		for (int i = 1; i <= 4; i++) {
			int subCategoryId = 0;

			// Buttons past the end of the list keep id 0 and are disabled; with two ids in the
			// list, buttons 3 and 4 are cleared.
			if ((i - 1) < subCategoryList.size()) {
				subCategoryId = Integer.parseInt(subCategoryList.get(i - 1).toString());
			}

			// For category 10 and id 3 this gives "category10-3_button.png".
			String fileNameHelper = String.format("category%d-%d_button.png",
					category, subCategoryId);

			subCat = null;
			if (i == 1) {
				subCat = subcategory1Button;
			} else if (i == 2) {
				subCat = subcategory2Button;
			} else if (i == 3) {
				subCat = subcategory3Button;
			} else if (i == 4) {
				subCat = subcategory4Button;
			}

			if (subCategoryId != 0) {
				// The tag holds the subcategory id, which the highlight loop below compares with
				// currentSubcategory.
				subCat.setTag(new Integer(subCategoryId));

				subCat.setEnabled(true);
				subCat.setImageUrl(ImageUtilExtensions
						.itemCategoryImageUrlWithFileName(fileNameHelper));

				// mutate() gives this button its own drawable state, so later changes to it do not
				// spread to other views sharing the same image.
				Drawable drawable = subCat.getDrawable();
				if (drawable != null)
					drawable.mutate();
			} else {
				subCat.setEnabled(false);
				subCat.setImageDrawable(null);
			}
		}

		// Every one of these five buttons must already carry a tag whose text parses as an int;
		// disabled slots keep whatever tag they had before.
		ImageButton items[] = {subcategoryAllButton, subcategory1Button,
				subcategory2Button, subcategory3Button, subcategory4Button };

		// The selected button is drawn fully opaque and the others at alpha 128; each variant only
		// changes the background colours.
		if (AppBase.BAKERY_STORY()) {
			for (int i = 0; i < items.length; i++) {
				if (Integer.parseInt(items[i].getTag().toString()) == currentSubcategory) {
					items[i].setBackgroundColor(Color.argb(255, 255, 186, 176));
					items[i].setAlpha(255);
				} else {
					items[i].setBackgroundColor(0);
					items[i].setAlpha(128);
				}
			}
		} else if (AppBase.NIGHTCLUB_STORY()) {
			for (int i = 0; i < items.length; i++) {
				if (Integer.parseInt(items[i].getTag().toString()) == currentSubcategory) {
					items[i].setBackgroundColor(0);
					items[i].setAlpha(255);
				} else {
					// Unselected buttons here get the colour (65, 117, 157), each base channel
					// raised by 30.
					items[i].setBackgroundColor(Color.argb(255, 35 + 30, 87 + 30, 127 + 30));
					items[i].setAlpha(128);
				}
			}
		} else {
		for (int i = 0; i < items.length; i++) {
			if (Integer.parseInt(items[i].getTag().toString()) == currentSubcategory) {
				items[i].setBackgroundColor(Color.WHITE);
				items[i].setAlpha(255);
			} else {
				items[i].setBackgroundColor(0);
				items[i].setAlpha(128);
			}
		}
		}
	}

}
