/*
 * Inflates the subclass's layout into a fixed-size market tile, finds its image button and name
 * label, and sends button taps to the subclass's itemButtonPressed. setup fills the tile from an
 * Item by loading its thumbnail and shrinking the name's font until it fits. Any other object
 * leaves item null, which subclasses check before using it. The layout each subclass supplies must
 * contain item_button and name_label.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.model.Item;
import com.belratix.base.view.S8ImageButton;
import com.belratix.base.view.Setupable;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.utilities.ImageUtilExtensions;

public abstract class MarketItemViewBase extends RelativeLayout implements Setupable {
	protected Item item;
	
	protected S8ImageButton itemButton;
	protected TextView itemNameLabel;
	
	protected abstract int getLayout();
	
	public static final float ITEM_WIDTH = 150;
	public static final float ITEM_HEIGHT = 170;
	
	public MarketItemViewBase(Context context) {
		super(context);

		// fetch layout from derived class
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(this.getLayout(), this, true);
		
		// ITEM_WIDTH and ITEM_HEIGHT are density-independent units, and multiplying by density
		// gives pixels, so 150 x 170 becomes 300 x 340 at density 2.
		float densityRate = getResources().getDisplayMetrics().density;
		this.setLayoutParams(new RelativeLayout.LayoutParams((int)(ITEM_WIDTH * densityRate), (int)(ITEM_HEIGHT * densityRate)));
		
		itemButton = (S8ImageButton)findViewById(R.id.item_button);
		itemButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View sender) {
				MarketItemViewBase.this.itemButtonPressed(sender);
			}
		});
		
		itemNameLabel = (TextView)findViewById(R.id.name_label);
	}
		
	public void setup(Object info) {
		if(info instanceof Item) {
			item = (Item)info;

			// The item id is stored on the button as its tag.
			itemButton.setTag(new Integer(item.id));
			
			// clear any old image
			itemButton.setImageBitmap(null);
			itemButton.setImageUrl(ImageUtilExtensions.itemThumbnailImageUrlWithFileName(item.imagePath));
			
			itemNameLabel.setText(item.name);
			
			// set the best fit size for name label
			float densityRate = this.getResources().getDisplayMetrics().density;
			
			final float nameLabelWidth = 120 * densityRate;
			final int minNameLabelFontSize = 4;
			final int maxNameLabelFontSize = 13;
			
			Paint paint = new Paint();
			int nameFitTextSize;
			// Sizes are tried from 13 downward. The measured width is multiplied by density and
			// compared with 120 times density, so density cancels and the raw measure must fit
			// within 120. If no size from 13 to 5 fits, the loop ends at 4.
			for(nameFitTextSize = maxNameLabelFontSize; nameFitTextSize > minNameLabelFontSize; nameFitTextSize--) {
				paint.setTextSize(nameFitTextSize);
				
				float nameWidth = paint.measureText(item.name);
				nameWidth *= densityRate;
				if(nameWidth <= nameLabelWidth) {
					break;
				}
			}
			// TextView.setTextSize interprets the value in sp.
			itemNameLabel.setTextSize(nameFitTextSize);
		} else {
			item = null;
		}
	}
	
	public void playTapSound() {
		AppBase.instance().playTapSound();
	}
	
	protected abstract void itemButtonPressed(View sender);
}
