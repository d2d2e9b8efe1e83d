package com.belratix.dolphin.view;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.activity.MarketActivity;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.base.StormHashMap;
import com.belratix.base.util.ProductInfo;
import com.belratix.base.util.StoreManager;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.DialogView;
import com.belratix.base.view.S8ImageView;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.model.GiftSaleNotice;
import com.belratix.dolphin.utilities.DialogManager;
import com.belratix.dolphin.utilities.ImageUtilExtensions;

import java.util.ArrayList;

/**
 * Gift sale offer: the notice's item with its text and timer, above up to three point packages
 * bought through the store, as in SaleDialogView (without the discount tag and normal prices).
 */
public class GiftSaleDialogView extends DialogView implements StoreManager.Delegate
{
	protected GiftSaleNotice giftSaleNotice;
	private TimerView timerView;

	public GiftSaleDialogView(final Context context_, final GiftSaleNotice iGiftSaleNotice)
	{
		super(context_);
		giftSaleNotice = iGiftSaleNotice;
		Resources res = getResources();
		String packageName = context_.getPackageName();

		LayoutInflater inflator = (LayoutInflater) context_.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflator.inflate(R.layout.gift_sale_dialog_view, this, true);

		// Close Button
		findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				dismiss();
			}
		});

		// Item on sale; an unknown id leaves the layout's defaults.
		Item item = Item.loadById(iGiftSaleNotice.itemId);
		if (item != null) {
			((TextView)findViewById(R.id.itemLabel)).setText(item.name);
			((S8ImageView)findViewById(R.id.itemImageView)).setImageUrl(ImageUtilExtensions.itemThumbnailImageUrlWithFileName(item.imagePath));
		}
		((TextView)findViewById(R.id.noticeLabel)).setText(iGiftSaleNotice.notice);

		// Timer
		timerView = (TimerView)findViewById(R.id.timerView);
		timerView.setExpiredTime(iGiftSaleNotice.expiredTime);

		// BuyView: the slots are filled as in SaleDialogView, from the products whose points match.
		View buyView = findViewById(R.id.buy_view);
		int count = 0;
		String[] ptsArray = iGiftSaleNotice.displayPts.split(",");
		ArrayList<ProductInfo> androidMarketProductInfos = GameContext.instance().androidMarketProductInfos;
		String fpName = getResources().getString(R.string.favor_points);
		for(String it : ptsArray) {
			if(count >= 3) {
				break;
			}
			int points = Integer.parseInt(it);

			ProductInfo info = null;
			for(ProductInfo itInfo : androidMarketProductInfos) {
				if(itInfo.points == points) {
					info = itInfo;
					break;
				}
			}
			// Point values without a matching product do not use a slot.
			if(info == null) {
				continue;
			}
			count++;
			int viewIndex = count;

			TextView pointsText = (TextView)buyView.findViewById(res.getIdentifier("points_text_" + viewIndex, "id", packageName));
			if(pointsText != null) {
				pointsText.setText(it + " " + fpName);
			}
			TextView priceText = (TextView)buyView.findViewById(res.getIdentifier("price_text_" + viewIndex, "id", packageName));
			if(priceText != null) {
				priceText.setText("$" + String.valueOf(info.price));
			}
			ImageButton buyButton = (ImageButton)buyView.findViewById(res.getIdentifier("buy_button_" + viewIndex, "id", packageName));
			if(buyButton != null) {
				// The product id in the tag is what buyGems purchases.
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
		String productId = v.getTag().toString();
		if(!StoreManager.instance().isIAPSupported()) {
			// No direct purchase possible: fall back to the general buy dialog
			this.dismiss();
			BuyGemsView s8View = new BuyGemsView(AppBase.instance().currentActivity());
			s8View.show();
		} else {
			// If the purchase cannot start, no callback will clear the processing indicator.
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
	public void transactionCanceled(boolean isUserCanceled)
	{
		ViewUtil.setProcessing(false);
		// A cancel by the user is silent; only other failures show an error.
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
