/*
 * Builds the dialog shown on reaching a new level. It displays the player's current level, a
 * message that depends on whether anything became purchasable at that level, and up to three of
 * those items, each with a thumbnail and a name shrunk to fit. The constructor inflates the
 * layout, looks up the labels and three fixed item slots, and wires the okay button to dismiss. It
 * then calls init, which reads the level from the GameContext singleton and plays the level-up
 * sound.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.base.view.DialogView;
import com.belratix.base.view.S8ImageView;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.utilities.ImageUtilExtensions;

import java.util.List;

public class LevelUpView extends DialogView {
    TextView levelLabel;
    TextView unlockedLabel;
    View unlockedItem1View;
    View unlockedItem2View;
    View unlockedItem3View;
    S8ImageView unlockedItem1ImageView;
    S8ImageView unlockedItem2ImageView;
    S8ImageView unlockedItem3ImageView;
    TextView unlockedItem1Label;
    TextView unlockedItem2Label;
    TextView unlockedItem3Label;

    public LevelUpView(Context context) {
        super(context);
        
        LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.level_up_view, this, true);

        levelLabel = (TextView)findViewById(R.id.level_label);
        unlockedLabel = (TextView)findViewById(R.id.unlocked_label);
        unlockedItem1View = findViewById(R.id.unlocked_item1_view);
        unlockedItem2View = findViewById(R.id.unlocked_item2_view);
        unlockedItem3View = findViewById(R.id.unlocked_item3_view);
        unlockedItem1ImageView = (S8ImageView)findViewById(R.id.unlocked_item1_image_view);
        unlockedItem2ImageView = (S8ImageView)findViewById(R.id.unlocked_item2_image_view);
        unlockedItem3ImageView = (S8ImageView)findViewById(R.id.unlocked_item3_image_view);
        unlockedItem1Label = (TextView)findViewById(R.id.unlocked_item1_label);
        unlockedItem2Label = (TextView)findViewById(R.id.unlocked_item2_label);
        unlockedItem3Label = (TextView)findViewById(R.id.unlocked_item3_label);

        View b = findViewById(R.id.okay_button);
        b.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });

        // Because init runs here, the dialog is filled and the sound plays as soon as the view is
        // constructed.
        init();
    }


    /**
     * Reads state fresh on every call, so calling it again repeats both the item lookup and the
     * sound.
     */
    public void init() {
        int level = GameContext.instance().userInfo.getLevel();

        List<Item> unlockedItems = Item.loadItemsAtLevel(level);

        levelLabel.setText(String.format("%d", level));
        // The smaller size of 12 is applied only in this branch; the encouraging message keeps the
        // layout's text size.
        if (unlockedItems.size() > 0) {
            unlockedLabel.setText("You can now purchase the following:");
            unlockedLabel.setTextSize(12);
        } else {
            unlockedLabel.setText("Keep up your good work!");
        }
        
        // The three arrays line up by index, so slot i uses the i-th container, image and label.
        // Items past the third are never shown.
        View[] unlockedViews = {unlockedItem1View, unlockedItem2View, unlockedItem3View};
        S8ImageView[] unlockedItemViews = {unlockedItem1ImageView, unlockedItem2ImageView, unlockedItem3ImageView};
        TextView[] unlockedLabels = {unlockedItem1Label, unlockedItem2Label, unlockedItem3Label};

        for (int i = 0; i < unlockedViews.length; i++) {
            if (i < unlockedItems.size()) {
                Item item = (Item)unlockedItems.get(i);
                unlockedViews[i].setVisibility(View.VISIBLE);
                unlockedItemViews[i].setImageUrl(ImageUtilExtensions.itemThumbnailImageUrlWithFileName(item.imagePath));
                unlockedLabels[i].setText(item.name);
                unlockedLabels[i].setVisibility(View.VISIBLE);
                unlockedItemViews[i].setVisibility(View.VISIBLE);
                
                // Shrink the text size until the name fits the label width (minimum size 4)
                float density = getResources().getDisplayMetrics().density;
                Paint paint = new Paint(); 
                int size = 13;
                float actualSize = 100;
                // Tries sizes downward from 13, measuring the name at each size scaled by screen
                // density, until it is at most 100 wide or size has dropped to 3. Since size is
                // decremented after each measurement, size+1 is the last size measured. Example: a
                // name that fits at 13 leaves size at 12 and sets 13; one that never fits is
                // measured down to 4, leaves size at 3 and sets 4.
                do {
                    paint.setTextSize(size);
                    actualSize = density*paint.measureText(item.name);
                    size--;
                } while (actualSize > 100 && size > 3);
                unlockedLabels[i].setTextSize(size+1);
            } else {
                // INVISIBLE rather than GONE keeps the empty slot's space, so the filled slots
                // don't shift position.
                unlockedViews[i].setVisibility(View.INVISIBLE);
                unlockedLabels[i].setVisibility(View.INVISIBLE);
                unlockedItemViews[i].setVisibility(View.INVISIBLE);
            }
        }

        AppBase.instance().playSound("level_up");
    }   

}
