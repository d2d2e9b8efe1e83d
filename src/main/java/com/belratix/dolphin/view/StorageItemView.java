/*
 * Displays one stored user item as a tile with a name, a quantity, an optional gift tag and energy
 * label, and a thumbnail button. The constructor inflates and sizes the tile. setup fills it from
 * a UserItem and shrinks the name's font to fit. A tap on the thumbnail forwards the item id to
 * the storage screen when that screen is the current activity.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.activity.StorageActivity;
import com.belratix.app.model.Item;
import com.belratix.base.view.S8ImageButton;
import com.belratix.base.view.Setupable;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.model.UserItem;
import com.belratix.dolphin.utilities.ImageUtilExtensions;

public class StorageItemView extends RelativeLayout implements Setupable{
    /**
     * Tile size in density-independent units; the constructor multiplies it by screen density, so
     * at density 2.0 the tile is 280 by 240 pixels.
     */
    public static final float ITEM_WIDTH = 140;
    public static final float ITEM_HEIGHT = 120;


    protected TextView itemNameLabel;
    protected View giftTagView;
    protected TextView giftTagLabel;
    protected TextView quantityLabel;
    protected S8ImageButton itemButton;
    protected TextView energyLabel;

    protected Item item;

    public StorageItemView(Context context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.storage_item_view, this, true);
        
        float density = getResources().getDisplayMetrics().density;
        LayoutParams params =  new RelativeLayout.LayoutParams((int)(ITEM_WIDTH * density), (int)(ITEM_HEIGHT * density));
        this.setLayoutParams(params);
        
        itemButton = (S8ImageButton) findViewById(R.id.item_button);
        itemButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View sender)
            {
                itemButtonClicked(sender);
            }
        });
        itemNameLabel = (TextView) findViewById(R.id.item_name_label);
        giftTagView = (View) findViewById(R.id.gift_tag_view);
        giftTagLabel = (TextView) findViewById(R.id.gift_tag_label);
        quantityLabel = (TextView) findViewById(R.id.quantity_label);
        try {
            // The energy label id is read by reflection, so layouts without an energy_label entry
            // still work; any failure leaves energyLabel null, and setup then skips it.
            int energyId = R.id.class.getField("energy_label").getInt(null);
            energyLabel = (TextView) findViewById(energyId);
        } catch (Exception e) {
            energyLabel = null;
        }
    }

    public void setup(Object object)
    {
        // Objects other than UserItem leave the tile unchanged.
        if ((object instanceof UserItem))
        {
            UserItem userItem = (UserItem)object;
            item = Item.loadById(userItem.itemId);
            itemNameLabel.setText(item.name);
            giftTagLabel.setText(userItem.giftName);
            quantityLabel.setText(String.format("x%d",userItem.count));
            // A null or empty giftName hides the tag; INVISIBLE rather than GONE keeps the tag's
            // space in the layout.
            giftTagView.setVisibility((userItem.giftName != null && userItem.giftName.length() != 0) ? View.VISIBLE : View.INVISIBLE);
            itemButton.setImageUrl(ImageUtilExtensions.itemThumbnailImageUrlWithFileName(item.imagePath));

            if( null != energyLabel ) {
                int energy = 0;
                // Only energy-refill items with a nonzero energy value show the label, for example
                // "+25 Energy"; all other items hide it.
                if(item.isEnergyRefill() && item.energy != 0) {
                    energy = item.energy;
                    energyLabel.setVisibility(View.VISIBLE);
                    energyLabel.setText(String.format("+%d Energy", energy));
                } else {
                    energyLabel.setVisibility(View.INVISIBLE);
                }
            }
            float density = getResources().getDisplayMetrics().density;
            Paint p = new Paint();
            int fontSize = 13;
            float size = 120;
            // Steps the font down from 13 until the name, measured and scaled by density, fits in
            // 120 pixels, and stops at 4 at the least. At density 2.0, a name measuring 65 at size
            // 13 gives 130, which is too wide, so size 12 is tried; if it measures 60 there, 120
            // fits and the loop stops.
            for(;; fontSize--) {
                p.setTextSize(fontSize);
                float len = p.measureText(item.name) * density;

                if (len > size && fontSize > 4) {
                    continue;
                } else {
                    break;
                }
            }

            itemNameLabel.setTextSize(fontSize);

        }
    }

    protected void itemButtonClicked(View sender)
    {
        if(AppBase.instance().currentActivity() instanceof StorageActivity){
            ((StorageActivity)AppBase.instance().currentActivity()).itemSelected(item.id);
        }
    }
}
