/*
 * Sale dialog that shows a discount tag, a countdown to the sale's end and up to three discounted
 * point packs, and buys the chosen pack through StoreManager with itself as delegate. Each buy
 * button carries a product id in its view tag. buyGems reads that tag and either starts a purchase
 * or switches to the general BuyGemsView. The StoreManager callbacks toggle the processing
 * indicator, show the result dialog and refresh the market screen. dismiss also cleans up the
 * timer, so timerView must be set before dismiss runs.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.activity.MarketActivity;
import com.belratix.app.model.GameContext;
import com.belratix.base.StormHashMap;
import com.belratix.base.util.ProductInfo;
import com.belratix.base.util.StoreManager;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.DialogView;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.model.SaleNotice;
import com.belratix.dolphin.utilities.DialogManager;

import java.util.ArrayList;

public class SaleDialogView extends DialogView implements StoreManager.Delegate
{
	protected SaleNotice saleNotice;
	protected ImageView saleTagImage;
	protected TimerView timerView;
	protected View buyStyleAView;
	protected View buyStyleBView;
	protected TextView[] pointsTexts;
	protected TextView[] normalPriceTexts;
	protected TextView[] priceTexts;
	protected ImageButton[] buyButtons;
	protected ImageButton buyButton;

	public SaleDialogView(final Context context_, final SaleNotice iSaleNotice)
	{
		super(context_);
		saleNotice = iSaleNotice;
		Resources res = getResources();
		String packageName = context_.getPackageName();
		
		LayoutInflater inflator =  (LayoutInflater) context_.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflator.inflate(R.layout.sale_dialog_view, this, true);

		// Close Button
		findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				dismiss();
			}
		});

		// Tag
		saleTagImage = (ImageView)findViewById(R.id.sale_tag_image);
		// The tag drawable is chosen by discount: discount 30 looks up dialog_sale_tag_30, and a
		// name that does not resolve gives id 0.
		int tagImageId = res.getIdentifier("dialog_sale_tag_" + iSaleNotice.discount, "drawable", packageName);
		saleTagImage.setImageResource(tagImageId);
		
		// Timer
		timerView = (TimerView)findViewById(R.id.timer_view);
		timerView.setExpiredTime(iSaleNotice.expiredTime);
		
		// BuyView
		View buyView = findViewById(R.id.buy_view);
		// Three slots, matching the cap that fillBuyView enforces.
		pointsTexts = new TextView[3];
		normalPriceTexts = new TextView[3];
		priceTexts = new TextView[3];
		buyButtons = new ImageButton[3];
		fillBuyView(buyView, iSaleNotice.displayPts);
		// Buy One
		buyButton = (ImageButton)buyView.findViewById(R.id.buy_button);
		if(buyButton != null) {
			// An empty tag makes buyGems open the general buy dialog instead of buying a specific
			// product.
			buyButton.setTag("");
			buyButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					buyGems(v);
				}
			});
		}
	}

	/**
	 * For a subclass that inflates its own layout and fills it.
	 */
	protected SaleDialogView(final Context context_)
	{
		super(context_);
	}

	/**
	 * Fills the numbered slots of buyView (points_text_N, normal_price_text_N, price_text_N,
	 * buy_button_N) from the products whose points match displayPts; a slot view the layout lacks
	 * is left out.
	 */
	protected void fillBuyView(View buyView, String displayPts)
	{
		Resources res = getResources();
		String packageName = getContext().getPackageName();
		int count = 0;
		// displayPts is a comma list of point amounts such as "100,250,500". Integer.parseInt
		// throws on a blank, spaced or non-numeric entry.
		String[] ptsArray = displayPts.split(",");
		ArrayList<ProductInfo> androidMarketProductInfos = GameContext.instance().androidMarketProductInfos;
		String fpName = getResources().getString(R.string.favor_points);
		for(String it : ptsArray) {
			if(count >= 3) {
				break;
			}
			int points = Integer.parseInt(it);

			// get ProductInfo by points;
			ProductInfo info = null;
			for(ProductInfo itInfo : androidMarketProductInfos) {
				if(itInfo.points == points) {
					info = itInfo;
					break;
				}
			}
			// An amount with no matching product is skipped without using a slot. For
			// "100,999,500" with no 999 product, 500 fills slot 2.
			if(info == null) {
				continue;
			}
			count++;
			// Slots are numbered from 1, matching ids such as points_text_1 through points_text_3.
			int viewIndex = count;
			
			TextView pointsText = (TextView)buyView.findViewById(res.getIdentifier("points_text_" + viewIndex, "id", packageName));
			if(pointsText != null) {
				pointsText.setText(it + " " + fpName);
			}
			TextView normalPriceText = (TextView)buyView.findViewById(res.getIdentifier("normal_price_text_" + viewIndex, "id", packageName));
			if(normalPriceText != null) {
				normalPriceText.setText("$" + String.valueOf(info.normalPrice));
			}
			TextView priceText = (TextView)buyView.findViewById(res.getIdentifier("price_text_" + viewIndex, "id", packageName));
			if(priceText != null) {
				priceText.setText("$" + String.valueOf(info.price));
			}
			ImageButton buyButton = (ImageButton)buyView.findViewById(res.getIdentifier("buy_button_" + viewIndex, "id", packageName));
			if(buyButton != null) {
				buyButton.setTag(info.id);
				buyButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						buyGems(view);
					}
				});
			}
		}
	}

	public void buyGems(View v) {
		// The tag is either the empty string set on the single buy button or a product id set by
		// fillBuyView.
		String productId = v.getTag().toString();
		if(productId.length() == 0 || !StoreManager.instance().isIAPSupported()) {
			// No direct purchase possible: fall back to the general buy dialog
			this.dismiss();
			BuyGemsView buyGemsView = new BuyGemsView(AppBase.instance().currentActivity());
			buyGemsView.show();
		} else {
			// If buyItem cannot start, the processing indicator is turned off here; otherwise the
			// delegate callbacks below take over.
			if(!StoreManager.instance().buyItem(productId, 1, this)) {
				ViewUtil.setProcessing(false);
			}
		}
	}

	// Implement StoreManagerDelegate
	public void processTransaction()
	{
		ViewUtil.setProcessing(true);
	}
	public void processTransactionResponse(StormHashMap result)
	{
		ViewUtil.setProcessing(false);
		DialogManager.instance().showDialog(this.getContext(), result);
		if(AppBase.instance().currentActivity() instanceof MarketActivity) {
			((MarketActivity)AppBase.instance().currentActivity()).refresh();
		}
	}
	/**
	 * A cancel by the user closes quietly; any other cancel shows a failure message.
	 */
	public void transactionCanceled(boolean isUserCanceled)
	{
		ViewUtil.setProcessing(false);
		if(!isUserCanceled) {
			MessageDialogView dialog = MessageDialogView.getView(getContext(), "header_failure.png", "Purchase failed. Please try again.", null, null, null);
			dialog.show();
		}
	}

	@Override
	public void dismiss() {
		timerView.cleanup();
		super.dismiss();
	}
}
