/*
 * Shows one catalog item as a fixed-size card with a thumbnail, name, income, experience,
 * quantity, cost, a mastery bar and an order button. initialize inflates the layout and caches the
 * child views. setup then fills them from an Item, and orderButtonPressed expects it to have run,
 * since it reads item and orderItemDelegate. Mastery bar sizing reads the shared GameContext and
 * runs again from onLayout, because the bar width depends on measured sizes. Tutorial state from
 * TutorialParser decides whether the order button is enabled.
 */
package com.belratix.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.base.util.StringUtil;
import com.belratix.base.view.S8ImageView;
import com.belratix.base.view.Setupable;
import com.belratix.dolphin.model.UserItemMastery;
import com.belratix.dolphin.utilities.ImageUtilExtensions;
import com.belratix.dolphin.view.ItemSelectedProtocol;

public class SubcatalogItemView extends RelativeLayout implements Setupable {

	/**
	 * The item last passed to setup. It is read by the order button, and mastery sizing leaves the
	 * bar hidden while it is null.
	 */
	private Item item;
	
	protected S8ImageView itemImageView;
	protected TextView nameLabel;
	protected TextView costLabel;
	protected TextView quantityLabel;
	protected ImageView costImage;
	protected View costView;
	protected TextView incomeLabel;
	protected TextView experienceLabel;
	protected ImageButton orderButton;
	
	public View masteryBarView;
	public View masteryBarBackgr;
	public View masteryBarForegr;
	public TextView masteryBarLabel;
	
	/**
	 * Card size in dp. initialize multiplies it by screen density, so at density 2.0 the card is
	 * 360 by 200 pixels.
	 */
	public static final float ITEM_WIDTH = 180.0f;
	public static final float ITEM_HEIGHT = 100.0f;
	
	/**
	 * Receives buy checks and selections. It must be assigned before the order button is tapped,
	 * because orderButtonPressed calls it directly.
	 */
	public ItemSelectedProtocol orderItemDelegate;
	
	public SubcatalogItemView(Context context) {
		super(context);
		initialize();
	}
	
	public SubcatalogItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}
	
	/**
	 * Shared by both constructors. Inflating with attachToRoot true makes this view the parent of
	 * the layout, so the findViewById lookups below resolve inside it.
	 */
	private void initialize() {
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.subcatalog_item_view, this, true);
  
        // Density converts the dp constants to pixels, and the int cast truncates: 180 × 1.5 gives
        // 270.
        float density = this.getResources().getDisplayMetrics().density;

        //  Set the size for this item.
        android.widget.RelativeLayout.LayoutParams myLayoutParams = new android.widget.RelativeLayout.LayoutParams((int)(ITEM_WIDTH * density), (int)(ITEM_HEIGHT * density));
        this.setLayoutParams(myLayoutParams);

        //  Setup the labels.
        masteryBarView = findViewById(R.id.mastery_bar_view);
        masteryBarBackgr = findViewById(R.id.mastery_bar_backgr);
        masteryBarForegr = findViewById(R.id.mastery_bar_foregr);
        masteryBarLabel = (TextView)findViewById(R.id.mastery_bar_label);
        
        itemImageView = (S8ImageView)findViewById(R.id.item_image_view);
        itemImageView.setUsePrivateDrawable(true);
        
        nameLabel = (TextView)findViewById(R.id.name_label);
        costLabel = (TextView)findViewById(R.id.cost_label);
        quantityLabel = (TextView)findViewById(R.id.quantity_label);
        costImage = (ImageView)findViewById(R.id.cost_image);
        costView = findViewById(R.id.cost_view);
        incomeLabel = (TextView)findViewById(R.id.income_label);
        experienceLabel = (TextView)findViewById(R.id.experience_label);
        
        orderButton = (ImageButton)findViewById(R.id.order_button);
        // Clicks are forwarded to the public orderButtonPressed.
        orderButton.setOnClickListener(new OnClickListener() {
    		public void onClick(View v) {
    			orderButtonPressed(v);
    		}
    	});
    }
	
	/**
	 * Takes the Setupable payload, which must be an Item because the cast throws
	 * ClassCastException otherwise, and fills every label from it.
	 */
	public void setup(Object t) {
		this.item = (Item)t;
		
		//  Setup the image.
		itemImageView.setImageUrl(ImageUtilExtensions.itemThumbnailImageUrlWithFileName(item.imagePath));
		
		nameLabel.setText(item.name);
		incomeLabel.setText(String.format("+%s", String.valueOf(item.income)));
		// The experience shown is the sum of the two fields: 10 and 5 give "+15XP".
		experienceLabel.setText(String.format("+%dXP", item.experience + item.harvestExperience));
		quantityLabel.setText(String.format("x%s", String.valueOf(item.quantity)));
		
		//  Determine which cost image we'll use (gems or coins).
		if(item.favorCost > 0) {
			costImage.setImageResource(R.drawable.gem_xsmall);
			costLabel.setText(StringUtil.stringWithAmount(item.favorCost));
		} else {
			costImage.setImageResource(R.drawable.coins_xsmall);
			costLabel.setText(StringUtil.stringWithAmount(item.cost));
		}
		
		// setup mastery progress
		setupMasteryProgress();
		
		//  If we're in an active tutorial lock the item buttons to only allow buying the appropriate item.
		if(TutorialParser.instance().isUserInTutorial()) {
			boolean enabled = true;
			
			if( TutorialParser.instance().enabledCatalogItemId() != item.id ){
				enabled = false;
			}
			
			orderButton.setEnabled(enabled);
		} else {
			orderButton.setEnabled(true);
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		
		if(changed) {
			setupMasteryProgress();
		}
	}
	
	/**
	 * Buys one unit. The delegate's check runs first with quantity 1, and only when it passes is
	 * the tutorial told of the tap and the item's id passed on as selected.
	 */
	public void orderButtonPressed(View v) {
		//  Check to see if the user can buy the item.
		if(orderItemDelegate.checkIfUserCanBuyItem(item, 1, true)) {
			TutorialParser.instance().tappedOnCollectionItem();
			orderItemDelegate.itemSelected(item.id, false);
		}
	}
	
	// helper methods

	private void setupMasteryProgress() {
		GameContext gc = GameContext.instance();
		
		if (gc.userInfo == null || gc.appConstants == null) {
			return;
		}
		
		boolean hidden = true;
	
		if (gc.userInfo.getLevel() >= gc.appConstants.minimumLevelForItemMastery) {
			if (this.item != null) {			
				UserItemMastery.MasteryLevelResult resultMastery = UserItemMastery.readUserMasteryLevel(this.item.id);
				if (null != resultMastery) {
					hidden = false;
	
					// The fill starts at 10% and the remaining 90% follows progress, so an empty
					// record still shows a sliver. Progress 0.5 on a 200-pixel background gives
					// 0.1 + 0.45 = 0.55, a 110-pixel foreground.
					float alpha = 0.1f;
					float rangeProgress = 0.9f;
					float masteryProgress = alpha + resultMastery.progress * rangeProgress;
					int barFGFrameWidth = (int) (this.masteryBarBackgr.getWidth() * masteryProgress);

					RelativeLayout.LayoutParams myLayoutParams = (RelativeLayout.LayoutParams)this.masteryBarForegr.getLayoutParams();
					myLayoutParams.width = barFGFrameWidth;
					this.masteryBarForegr.setLayoutParams(myLayoutParams);
	
					this.masteryBarLabel.setText(String.valueOf(resultMastery.level));
				}
			}
		}

		this.masteryBarView.setVisibility(hidden ?View.INVISIBLE :View.VISIBLE);
	}
}
