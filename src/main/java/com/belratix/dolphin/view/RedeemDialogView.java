/*
 * Extends MessageDialogView with two offer labels, filled from the same map the message dialog
 * reads.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.base.StormHashMap;

/**
 * Offer dialog (for instance coins for favor points): a message dialog with an offer title and
 * description; its main button runs the dict's action, such as "StormApi:buyCash:N".
 */
public class RedeemDialogView extends MessageDialogView {

	protected TextView offerTitleLabel;
	protected TextView offerDescriptionLabel;

	public RedeemDialogView(Context context) {
		super(context);

		offerTitleLabel = (TextView)findViewById(R.id.offer_title_label);
		offerDescriptionLabel = (TextView)findViewById(R.id.offer_description_label);
	}

	@Override
	protected int getLayout() {
		return R.layout.redeem_dialog_view;
	}

	public static RedeemDialogView getView(Context context, StormHashMap dict) {
		RedeemDialogView rdv = new RedeemDialogView(context);
		// Use this factory, not the bare constructor, because only init fills the labels from the
		// map.
		rdv.init(dict);
		return rdv;
	}

	@Override
	public void init(StormHashMap dict) {
		// The base dialog is set up from the map first, then the two offer texts are added.
		super.init(dict);

		offerTitleLabel.setText(dict.getString("offerTitle"));
		offerDescriptionLabel.setText(dict.getString("offerDescription"));
	}
}
