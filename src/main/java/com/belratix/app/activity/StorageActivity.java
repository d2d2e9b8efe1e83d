/*
 * Shows the contract items the user has in storage and acts on a selection. Contract items are
 * served from inventory, and the screen stays open if that fails. Any other item goes back to
 * GameActivity in storage mode. The remaining overrides return fixed layout constants and set the
 * exit page and animations.
 */
package com.belratix.app.activity;

import android.view.View;

import com.belratix.app.R;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.activity.StorageActivityBase;
import com.belratix.dolphin.model.UserItem;
import com.belratix.dolphin.view.MessageDialogView;

public class StorageActivity extends StorageActivityBase {

	@Override
	public float getItemWidth() {
		return 134;
	}

	@Override
	public float getItemHeight() {
		return 105;
	}

	@Override
	public int spacePerIndex() {
		return 2;
	}

	@Override
	public int leftMargin() {
		return 2;
	}

	@Override
	public float getHorizontalSpacing() {
		return 3;
	}

	@Override
	public float getVerticalSpacing() {
		return 0;
	}

	@Override
	public float getContentPaddingLeft() {
		return 2;
	}

	@Override
	public float getContentPaddingRight() {
		return 0;
	}

	@Override
	public float getContentPaddingTop() {
		return 0;
	}

	@Override
	public float getContentPaddingBottom() {
		return 0;
	}

	@Override
	public void populateCurrentItemList(int type, int subcategory) {

		// Stored entries whose Item can't be loaded, or that aren't contracts, are skipped.
		for (UserItem ui : GameContext.instance().storedItems().values()) {
			Item item = Item.loadById(ui.itemId);
			if (item != null && item.isContract()) {
				currentItemList.add(ui);
			}
		}

		// The list is sorted only after all entries are added, so the display order comes from
		// last-stored time rather than map order.
		UserItem.sortByLastStoredTime(currentItemList);
	}

	@Override
	public void itemSelected(int itemId, boolean fromPlaylist) {

		if (GameContext.instance().isCurrentBoardForeign()) {
			// go back to our farm before trying to serve the item
			CallCenter.getGameActivity().gotoMyFarm(null);
		}

		Item item = Item.loadById(itemId);

		if (item.isContract()) {
			// On success the screen closes. On failure an error dialog appears and the screen
			// stays open.
			if (BoardManager.instance().serveItemFromInventory(itemId)) {
				finish(R.anim.slide_in_to_right, AppBase.menuSlideInSound);

			} else {
				// display counter full error message
				MessageDialogView.getView(this, "header_failure.png", getResources().getString(R.string.error_no_counter), null, null, null).show();
			}

		} else {
			// The game activity receives the item id, mode and storage mode before this screen
			// finishes, so it is ready when it shows again.
			GameActivity gameActivity = CallCenter.getGameActivity();
			gameActivity.setCurrentItemId(itemId);
			gameActivity.setMode(9);
			gameActivity.showStorageMode();
			finish(R.anim.slide_down, AppBase.menuSlideInSound);
		}
	}

	@Override
	public void goBack(View view) {
		// Back always leads to MainMenuActivity with a flip, while dismissed closes only this
		// screen with a slide.
		AppBase.jumpToPage("MainMenuActivity", R.anim.flip_show, R.anim.flip_hide, AppBase.menuFlipOverSound);
	}

	@Override
	public void dismissed(View view) {
		finish(R.anim.slide_left, AppBase.menuSlideInSound);
	}

}
