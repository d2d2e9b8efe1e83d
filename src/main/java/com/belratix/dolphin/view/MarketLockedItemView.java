/*
 * Shows a market tile for an item the player cannot use yet: the button is half transparent and
 * the label shows the unlock level. When the item has an unlock price, the tile shows that price
 * together with either a maturity time or a purchase cost. Tapping opens an unlock dialog, but
 * only if the price is set, the layout has an unlock view and the current activity implements
 * ItemUnlockedProtocol. Every optional view may be missing from market_locked_item_view, so each
 * use is null-checked.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.base.util.StringUtil;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.activity.S8Activity;
import com.belratix.dolphin.utilities.ImageUtilExtensions;

import java.util.List;

public class MarketLockedItemView extends MarketItemViewBase {
	public MarketLockedItemView(Context context) {
		super(context);
		
		itemButton.setUsePrivateDrawable(true);
	}

	@Override
	protected int getLayout() {
		return R.layout.market_locked_item_view;
	}
	
	/**
	 * These field initializers run after the base constructor has inflated the layout, so
	 * findViewById can find these views. Each one is null when the layout lacks that id.
	 */
	protected TextView unlockLevelLabel = (TextView)findViewById(R.id.unlock_level_label);

	protected View costView = findViewById(R.id.cost_view);
	protected ImageView costImage = (ImageView)findViewById(R.id.cost_image);
	protected TextView costLabel = (TextView)findViewById(R.id.cost_label);

	protected View unlockView = findViewById(R.id.unlock_view);
	protected TextView unlockCost = (TextView)findViewById(R.id.unlock_cost);

	protected View maturityView = findViewById(R.id.maturity_view);
	protected TextView maturityValueLabel = (TextView)findViewById(R.id.maturity_value_label);
	protected TextView maturityPeriodLabel = (TextView)findViewById(R.id.maturity_period_label);
	
	/**
	 * Unlocking is offered only when the layout contains an unlock_view.
	 */
	protected boolean unlockSupported() {
		return unlockView != null;
	}

	@Override
	public void setup(Object info) {
		super.setup(info);
		
		// super.setup leaves item null for anything that is not an Item, and in that case nothing
		// is shown.
		if(item == null) {
			return;
		}

		// An alpha of 127 out of 255 draws the button about half transparent.
		itemButton.setAlpha(127);
		
		if(unlockLevelLabel != null) {
			unlockLevelLabel.setText("Level " + Integer.toString(item.minLevel));
		}

				
		// A zero unlock price hides all three detail views, which leaves only the level label.
		if(item.unlockFp() == 0) {
			// hide unlock option since unlock cost not set	
			if(unlockView != null) {
				unlockView.setVisibility(View.INVISIBLE);
			}

			// hide cost view since unlock cost is not set
			if(costView != null) {
				costView.setVisibility(View.INVISIBLE);
			}

			if(maturityView != null) {
				maturityView.setVisibility(View.INVISIBLE);
			}
		}
		else {
			if(unlockView != null) {
				unlockView.setVisibility(View.VISIBLE);
			}
			if(costView != null) {
				costView.setVisibility(View.INVISIBLE);
			}
			if(maturityView != null) {
				maturityView.setVisibility(View.INVISIBLE);
			}
			
			if(unlockCost != null) {
				unlockCost.setText(StringUtil.stringWithAmount(item.unlockFp()));
			}
			
			// Maturity is shown only for contracts, crops and trees with a positive maturity.
			// Every other item shows its buy price instead.
			if(item.maturity > 0 && (item.isContract() || item.isCrop() || item.isTree())) {
				if(maturityView != null) {
					maturityView.setVisibility(View.VISIBLE);
				}
				
				// set background alpha
				if(maturityView != null) {
					// mutate gives this view its own drawable state, so the alpha change does not
					// spread to other views that share the same background resource.
					maturityView.getBackground().mutate();
				}
				if(maturityView != null) {
					maturityView.getBackground().setAlpha(127);
				}
				
				// Index 0 is used as the value and index 1 as the period, so the list needs at
				// least two entries.
				List<String> maturityStrings = item.maturityStrings();

				if(maturityValueLabel != null) {
					maturityValueLabel.setText(maturityStrings.get(0));
				}
				if(maturityPeriodLabel != null) {
					maturityPeriodLabel.setText((String) maturityStrings.get(1));
				}
			}
			else {
				if(costView != null) {
					costView.setVisibility(View.VISIBLE);
				}
				
				if(costImage != null) {
					costImage.getDrawable().mutate();
				}
				
				if(costImage != null) {
					costImage.getDrawable().setAlpha(127);
				}
				
				// A positive favorCost prices the item in gems. Otherwise the item is priced in
				// coins using cost.
				if(item.favorCost > 0) {
					if(costImage != null) {
						costImage.setImageResource(R.drawable.gem_xsmall);
					}
					if(costLabel != null) {
						costLabel.setText(StringUtil.stringWithAmount(item.favorCost));
					}
				}
				else {
					if(costImage != null) {
						costImage.setImageResource(R.drawable.coins_xsmall);
					}
					if(costLabel != null) {
						costLabel.setText(StringUtil.stringWithAmount(item.cost));
					}
				}
			}
		}
		
		itemButton.setImageUrl(ImageUtilExtensions.itemThumbnailImageUrlWithFileName(item.imagePath));
	}
	
	public void itemButtonPressed(View sender) {
		// A tap does nothing unless an unlock price exists, the layout supports unlocking and the
		// current activity implements ItemUnlockedProtocol. That activity is passed to the dialog
		// as its ItemUnlockedProtocol.
		if(item.unlockFp() > 0 && unlockSupported()) {
			S8Activity currentVC = AppBase.instance().currentActivity();
			if(currentVC instanceof ItemUnlockedProtocol) {
				UnlockDialogView dialog = new UnlockDialogView(this.getContext(), item, (ItemUnlockedProtocol)currentVC);
				dialog.show();
			}
			
		}
	}
}
