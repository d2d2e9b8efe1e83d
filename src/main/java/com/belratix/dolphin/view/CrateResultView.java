/*
 * Builds the dialog that shows what came out of an opened crate. The constructor inflates the
 * layout straight into this view, binds the labels and images, and wires the buy-again and close
 * buttons. getView then calls init with the result map, which fills the texts, the won item and a
 * rarity badge. init also stores crateId, which the buy-again button uses to buy the same crate
 * again.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.activity.MarketActivity;
import com.belratix.app.model.Item;
import com.belratix.base.StormHashMap;
import com.belratix.base.view.DialogView;
import com.belratix.base.view.S8ImageView;
import com.belratix.dolphin.utilities.ImageUtilExtensions;

public class CrateResultView extends DialogView {
	
	protected int crateId;

	protected S8ImageView openedCrateImageView;

	protected ImageView crateImageView;
	protected TextView titleLabel;
	protected TextView descriptionLabel;

	protected S8ImageView itemImageView;
	protected TextView nameLabel;

	public CrateResultView(Context context) {
		super(context);
		
		Object service = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LayoutInflater inflater = (LayoutInflater)service;
		// Passing this with attachToRoot true makes the inflated children part of this view, so
		// the findViewById calls below can run on this.
		inflater.inflate(this.getLayout(), this, true);
		
		crateImageView = (ImageView)this.findViewById(R.id.crate_image_view);
		descriptionLabel = (TextView)this.findViewById(R.id.description_label);
		itemImageView = (S8ImageView)this.findViewById(R.id.item_image_view);
		nameLabel = (TextView)this.findViewById(R.id.name_label);
		
		ImageView button = (ImageView)this.findViewById(R.id.buy_button);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				acceptAgainPressed();
			}
		});
		
		button = (ImageView)this.findViewById(R.id.close_button);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				dismiss();
			}
		});
	}
	
	protected int getLayout() {
		return R.layout.crate_result_view;
	}

	/**
	 * Dismisses first, then buys the crate id that init stored.
	 */
	protected void acceptAgainPressed() {
		this.dismiss();
		MarketActivity.buyCrate(this.crateId);
	}
	
	public static CrateResultView getView(Context context, StormHashMap dict) {
		CrateResultView crv = new CrateResultView(context);
		crv.init(dict);
		return crv;
	}
	
	@Override
	public void init(StormHashMap result) {
		// openedCrateImageView and titleLabel are not bound in the constructor, so these steps run
		// only if a subclass or caller has set them.
		if(this.openedCrateImageView != null){
			this.openedCrateImageView.setImageUrl(ImageUtilExtensions.itemImageUrlWithFileName(result.getString("crateImageUrl")));
		}
		if(this.titleLabel!=null){
			this.titleLabel.setText(result.getString("titleText"));
		}
		this.descriptionLabel.setText(result.getString("descriptionText"));
		
		// As with the crate lookup in CrateInfoView, a missing item here is guarded.
		Item item = Item.loadById(result.getInt("itemId"));
		// If no item is found, the name label and item image keep what the layout inflated.
		if(item != null){
			this.nameLabel.setText(item.name);
			this.itemImageView.setImageUrl(ImageUtilExtensions.itemThumbnailImageUrlWithFileName(item.imagePath));
		}
		
		this.crateId = result.getInt("crateId");
		
		// set image based on rarity
		int rarity = result.getInt("rarity");
		// Only 2, 3 and 4 get their own badge. Any other value, such as 1, 0 or 7, falls to the
		// default and shows badge 1.
		switch(rarity)	{
		case 2:		this.crateImageView.setImageResource(R.drawable.crate_rarity_badge_2);	break;
		case 3:		this.crateImageView.setImageResource(R.drawable.crate_rarity_badge_3);	break;
		case 4:		this.crateImageView.setImageResource(R.drawable.crate_rarity_badge_4);	break;
		default:	this.crateImageView.setImageResource(R.drawable.crate_rarity_badge_1); break;
		}

	}
	
}
