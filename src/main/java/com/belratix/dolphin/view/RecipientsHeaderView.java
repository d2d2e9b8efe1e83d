/*
 * Header view that shows an item's name and thumbnail, plus a label image given by resource id.
 * setWithItemIdAndLabelImage sets the label image and then calls setUp, which loads the Item by id
 * and fills the name and thumbnail.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.model.Item;
import com.belratix.base.view.S8ImageView;
import com.belratix.dolphin.utilities.ImageUtilExtensions;

public class RecipientsHeaderView extends RelativeLayout {
    protected S8ImageView itemImageView;
    protected TextView itemNameLabel;
    protected ImageView labelImageView;

    public RecipientsHeaderView(Context context) {
        super(context);
        ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.recipients_header_view, this, true);

        itemImageView = (S8ImageView) findViewById(R.id.item_image_view);
        itemNameLabel = (TextView) findViewById(R.id.item_name_label);
        labelImageView = (ImageView) findViewById(R.id.label_image_view);

        // Being clickable, the header consumes its own touches instead of passing them to views
        // behind it.
        setClickable(true);
    }

    public void setUp(int itemId) {
        Item item = Item.loadById(itemId);

        itemNameLabel.setText(item.name);
        itemImageView.setImageUrl(ImageUtilExtensions.itemThumbnailImageUrlWithFileName(item.imagePath));
    }

    public void setWithItemIdAndLabelImage(int itemId, int labelImageEachGiftId) {
        // labelImageEachGiftId is used as a drawable resource id.
        labelImageView.setImageResource(labelImageEachGiftId);
        setUp(itemId);
    }
}
