/*
 * Shows one ensemble item: setup binds an Item's name and image, and refreshState reads how many
 * of that item are in storage and shows the count, dimming the image when none are held.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belratix.app.model.BoardManager;
import com.belratix.app.model.Item;
import com.belratix.base.view.ImageUtil;
import com.belratix.base.view.S8ImageButton;
import com.belratix.base.view.S8ImageView;
import com.belratix.base.view.Setupable;
import com.belratix.dolphin.AppBase;

public class EnsembleItemView extends RelativeLayout implements Setupable {
	protected Item item;

	protected S8ImageButton itemButton;
	protected S8ImageView itemImageView;
	protected TextView itemNameLabel;
	protected S8ImageView itemInventoryView;
	protected TextView itemInventoryLabel;
	protected int numberInStorage;

    public EnsembleItemView(Context context) {
        super(context);
		initView();
    }

    public EnsembleItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
		initView();
    }

	public void setup(Object modelObject)
	{
		// Any other argument, null included, clears item and leaves the labels and image as they
		// were.
		if (modelObject instanceof Item) {
			item = (Item) modelObject;
			itemNameLabel.setText(item.name);
			itemImageView.setImageResource(ImageUtil.getResourceIdByName(item.imagePath));
		} else {
			item = null;
		}
	}
	
	public void playTapSound() {
		AppBase.instance().playTapSound();
	}
	
	public void refreshState() {
		// setup must have been given an Item first. Storage is counted under the item's unrotated
		// id.
		int itemId = item.getUnrotatedItemId();
		setNumberInStorage(BoardManager.instance().numberOfItemsInStorage(itemId));
	}
	
	protected void setNumberInStorage(int value) {
		numberInStorage = value;
		itemInventoryLabel.setText(String.format("x%d", numberInStorage));
		// Zero hides the count label and icon and lowers the image alpha to 63 of 255, about a
		// quarter. Any other value, negative included, shows them at full alpha.
		if (numberInStorage == 0) {
			itemInventoryView.setVisibility(View.INVISIBLE);
			itemInventoryLabel.setVisibility(View.INVISIBLE);
			itemImageView.setAlpha(63);
		} else {
			itemInventoryView.setVisibility(View.VISIBLE);
			itemInventoryLabel.setVisibility(View.VISIBLE);
			itemImageView.setAlpha(255);
		}
	}

	protected void initView() {

    }
}
