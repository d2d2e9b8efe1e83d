/*
 * Builds the whole gift sale dialog in its constructor from one GiftSaleNotice. It shows the sale
 * item if its id is known, the notice text, and a countdown to the notice's expiry time. It then
 * fills the buy area with the notice's point packages through the inherited fillBuyView. Closing
 * only dismisses.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.model.Item;
import com.belratix.base.view.S8ImageView;
import com.belratix.dolphin.model.GiftSaleNotice;
import com.belratix.dolphin.utilities.ImageUtilExtensions;

/**
 * Gift sale offer: the notice's item with its text and timer, above up to three point packages
 * bought through the store as in SaleDialogView (without the discount tag and normal prices).
 */
public class GiftSaleDialogView extends SaleDialogView
{
	/**
	 * The notice this dialog was built from.
	 */
	protected GiftSaleNotice giftSaleNotice;

	public GiftSaleDialogView(final Context context_, final GiftSaleNotice iGiftSaleNotice)
	{
		super(context_);
		giftSaleNotice = iGiftSaleNotice;

		LayoutInflater inflator = (LayoutInflater) context_.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Attached to this view, so the lookups below find its parts.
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
		// timerView is the inherited field, assigned here and counting down to the notice's expiry
		// time.
		timerView.setExpiredTime(iGiftSaleNotice.expiredTime);

		// The inherited fillBuyView fills the buy_view container from the notice's displayPts.
		fillBuyView(findViewById(R.id.buy_view), iGiftSaleNotice.displayPts);
	}
}
