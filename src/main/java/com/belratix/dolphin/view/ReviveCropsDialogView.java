/*
 * Dialog that offers to revive crops for a shown amount: the revive button calls
 * MarketActivityBase.fertilizeAll and closes, and the wither button only closes. The constructor
 * inflates the layout, binds amountLabel and both buttons, then calls init.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.base.util.StringUtil;
import com.belratix.base.view.DialogView;
import com.belratix.dolphin.activity.MarketActivityBase;

public class ReviveCropsDialogView extends DialogView 
{
	TextView amountLabel;

	public ReviveCropsDialogView(final Context context_,final int amount_) 
	{
        super(context_);

        LayoutInflater inflator =  (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflator.inflate(R.layout.revive_crops_dialog_view, this, true);

		amountLabel = (TextView) this.findViewById(R.id.amount_label);
		this.findViewById(R.id.revive_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reviveButtonPressed();
			}
		});
		this.findViewById(R.id.wither_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ReviveCropsDialogView.this.dismiss();
			}
		});
        // init writes into amountLabel, so it must run after the layout is inflated and the label
        // is bound.
        init(amount_);
    }
	
	/**
	 * Can be called again to change the shown amount, formatted by StringUtil.stringWithAmount.
	 */
	public void init(final int amount_) 
	{
        amountLabel.setText(StringUtil.stringWithAmount(amount_));		
    }
	void reviveButtonPressed()
	{
		MarketActivityBase.fertilizeAll();
		dismiss();
	}
}
