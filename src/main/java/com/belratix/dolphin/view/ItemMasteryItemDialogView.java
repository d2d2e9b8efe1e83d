/*
 * Shows the single item granted as a mastery reward, with its name and thumbnail and an okay
 * button that dismisses it. The constructor inflates and binds the widgets, then init loads the
 * item by id. An unknown id leaves the layout's default content in place.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.model.Item;
import com.belratix.base.view.DialogView;
import com.belratix.base.view.S8ImageView;
import com.belratix.dolphin.utilities.ImageUtilExtensions;

public class ItemMasteryItemDialogView extends DialogView {

    protected TextView itemNameLabel;
    protected S8ImageView itemImageView;
    
    public ItemMasteryItemDialogView(Context context, int itemId)
    {
        super(context);
        
        LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.item_mastery_item_dialog_view, this, true);

        itemNameLabel = (TextView) findViewById(R.id.item_name_label);
        itemImageView =  (S8ImageView) findViewById(R.id.item_image_view);
        
        View okayButton = findViewById(R.id.okay_button);
        okayButton.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                dismiss();
            }
        });
        
        // This runs last because it fills the name label and image view bound above.
        init(itemId);
    }
    
    /**
     * Returns without touching the widgets when Item.loadById finds nothing. Otherwise it sets the
     * name and loads the thumbnail URL built from the item's imagePath.
     */
    void init(int itemId)
    {
        Item item = Item.loadById(itemId);
        if (item == null)
        {
            return;
        }
        
        itemNameLabel.setText(item.name);

        // setup the item image
        String imageFileName = item.imagePath;
        itemImageView.setImageUrl(ImageUtilExtensions.itemThumbnailImageUrlWithFileName(imageFileName));
    }
}
