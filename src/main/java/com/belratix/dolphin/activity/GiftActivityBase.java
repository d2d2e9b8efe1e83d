/*
 * Turns the inherited market screen into a gift picker. The item list comes from the gift table in
 * the shared GameContext, sorted by display order, rather than from market stock. The four
 * subcategory buttons are driven by the gift category list. refreshForCategory reloads the gift
 * table before handing off to the inherited refresh helper. Picking an item buys nothing:
 * itemSelected writes the item, the recipient account and the close-page settings into CallCenter
 * under "GiftRecipientActivity" and flips to that screen. goBack returns to the page named by
 * onClosePageName.
 */
package com.belratix.dolphin.activity;

import android.content.Intent;
import android.view.View;

import com.belratix.app.R;
import com.belratix.app.activity.MarketActivity;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.view.S8ImageButton;
import com.belratix.base.view.S8ImageView;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.model.CategorySlot;
import com.belratix.dolphin.model.GiftItem;
import com.belratix.dolphin.utilities.ImageUtilExtensions;
import com.belratix.dolphin.view.GiftItemView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class GiftActivityBase extends MarketActivity {
	
	/**
	 * Forwarded as "accountId" to the recipient screen, where it marks which neighbor may be
	 * preselected.
	 */
	public int recipientAccountId;
	public int selectedItemId;
	
	public HashMap<String, GiftItem> giftItems;
	/**
	 * Emptied on every category refresh, and recreated first if it has become null.
	 */
	protected HashSet<Object> selectedRecipients = new HashSet<Object>(1);
	
	@Override
	public Class<? extends View> getItemViewClass(Object item) {
		return GiftItemView.class;
	}

	@Override
	public int getLayout() {
		return R.layout.gift_activity;
	}
	
	@Override
	public void setTitleImage(S8ImageView titleImageView, CategorySlot category) {
		titleImageView.setImageResource(R.drawable.header_pickagift);
	}
	
	/**
	 * Keeps a reference to the GameContext map, not a copy. It must run before
	 * populateCurrentItemList, which dereferences giftItems without a null check.
	 */
	public void fetchGiftItems () {
		giftItems = GameContext.instance().giftItems;
	}
	
	@Override
	public void populateCurrentItemList (int category, int subcategory) {
		// A HashMap has no order, so the entries are copied into an array that can be sorted by
		// display order.
		Collection<Map.Entry<String, GiftItem>> allItems = giftItems.entrySet();
		@SuppressWarnings("unchecked")
		Map.Entry<String, GiftItem>[] allItemsArray = new Map.Entry[allItems.size()];
		allItems.toArray(allItemsArray);
		Arrays.sort(allItemsArray, new Comparator<Map.Entry<String, GiftItem>>(){
			@Override
			public int compare(Map.Entry<String, GiftItem> a, Map.Entry<String, GiftItem> b) {
				int displayOrderA = a.getValue().displayOrder;
				int displayOrderB = b.getValue().displayOrder;
				// Compares instead of subtracting, so extreme values cannot overflow; orders 3, 1,
				// 2 come out as 1, 2, 3, and entries with equal order keep their relative position
				// because object sorting is stable.
				return displayOrderA == displayOrderB ? 0 : (displayOrderA < displayOrderB ? -1 : 1);
			}
		});
		for (Map.Entry<String, GiftItem> entry : allItemsArray) {
			// Gift keys double as item ids in GameContext.items; a gift with no matching item is
			// skipped, and subcategory 0 accepts every subcategory. Items are appended to
			// currentItemList, which is not cleared here.
			Item item = GameContext.instance().items.get(entry.getKey());
			if (item != null && (subcategory == 0 || item.subcategory == subcategory)) {
				currentItemList.add(item);
			}
		};
	}
	
	@Override
	public void refreshForCategory(int categoryId, int subcat) {
		// Fetching first means the helper sees the current gift table rather than the one from the
		// previous refresh.
		fetchGiftItems();
		refreshForCategoryHelper(categoryId, subcat);
		if (selectedRecipients == null) {
			selectedRecipients = new HashSet<Object>(1);
		}
		selectedRecipients.clear();
	}
	
	@Override
	public void setupCategories(int categoryId) {
		ArrayList<Object> gcats = GameContext.instance().giftCategories;
		
		// Buttons 1 to 4 map to the first four entries of giftCategories; further entries are
		// ignored, and missing ones leave gcat at 0.
		for (int i = 1; i <= 4; i++) {
			S8ImageButton b = null;
			int gcat = 0;
	    if (gcats != null) {
	    	if (i-1 < gcats.size()) {
	    		// Going through String.valueOf accepts both Integer and numeric-string entries; a
	    		// non-numeric entry throws NumberFormatException.
	    		gcat = (Integer) Integer.valueOf(String.valueOf(gcats.get(i-1)));
	    	}
	    }

			//set subcategory button icon/id/visibility based on if it's active
		  if (i == 1) {b = subcategory1Button;
		  } else if (i == 2) {b = subcategory2Button;
		  } else if (i == 3) {b = subcategory3Button;
		  } else if (i == 4) {b = subcategory4Button;
		  }
      
	    // Example: with gcats [5, 7], buttons 1 and 2 are tagged 5 and 7 and load
	    // "category5_button.png" and "category7_button.png", while buttons 3 and 4 are disabled
	    // and made invisible.
	    if (gcat != 0) {
	    	String filename = "category"+ gcat +"_button.png";
	    	String imagePath = filename;
	    	b.setTag(new Integer(gcat));
	    	b.setEnabled(true);
	    	b.setImageUrl(ImageUtilExtensions.itemCategoryImageUrlWithFileName(imagePath));
	    } else {
	    	b.setEnabled(false);
	    	b.setVisibility(View.INVISIBLE);
	    }
		}
	}
	
	@Override
	public void goBack (View view) {
		// A null or empty page name means there is nowhere to return to, so the screen is simply
		// closed.
		if (onClosePageName != null && onClosePageName.length() > 0) {
			if (onClosePageName.equals("ProfileActivity")) {
				// Tell the page we return to which section to show
				CallCenter.set(onClosePageName, "currentSection", "newsfeed");
			}else if(onClosePageName.equals("SocialActivity")){
				CallCenter.set(onClosePageName, "currentSection", "neighborList");
			}
			Intent intent = CallCenter.getActivityIntent(GiftActivityBase.this, onClosePageName);
			transitToActivity(intent, onCloseEnterAnimation, onCloseExitAnimation, AppBase.menuSlideInSound);
		} else {
			forceClose();
		}
	}
	
	@Override
	public void itemSelected (int newItemId, boolean fromItemButton) {
		// The value of fromItemButton does not change the flow: every selection leads to the
		// recipient screen.
		selectedItemId = newItemId;
		
		// Hand the selection over to GiftRecipientActivity and switch to it
		CallCenter.set("GiftRecipientActivity", "accountId", recipientAccountId);
		CallCenter.set("GiftRecipientActivity", "itemId", newItemId);
		CallCenter.set("GiftRecipientActivity", "onClosePageName", onClosePageName);
		CallCenter.set("GiftRecipientActivity", "onCloseEnterAnimation", onCloseEnterAnimation);
		CallCenter.set("GiftRecipientActivity", "onCloseExitAnimation", onCloseExitAnimation);
		Intent intent = CallCenter.getActivityIntent(GiftActivityBase.this, "GiftRecipientActivity");
		transitToActivity(intent, R.anim.flip_show, R.anim.flip_hide, AppBase.menuFlipOverSound);
	}
}
