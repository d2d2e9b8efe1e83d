/*
 * Adds an info button to the market cell. A tap builds a map holding the crate's id and opens a
 * CrateInfoView with it.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.View;

import com.belratix.app.R;
import com.belratix.base.StormHashMap;

/**
 * Market cell for a crate (an item with reward type 5). Tapping the item buys the crate, as in
 * MarketItemView; the info button explains what the crate may hold first.
 */
public class CrateItemView extends MarketItemView {

	public CrateItemView(Context context) {
		super(context);

		View infoButton = findViewById(R.id.info_button);
		// The crate layout must contain info_button; the listener is attached without a null
		// check.
		infoButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showCrateInfo();
			}
		});
	}

	@Override
	protected int getLayout() {
		return R.layout.crate_item_view;
	}

	public void showCrateInfo() {
		StormHashMap infoDictionary = new StormHashMap();
		// Reads item at tap time, so the cell must already be set up with an item; the id is
		// passed under the "crateId" key.
		infoDictionary.put("crateId", item.id);
		CrateInfoView.getView(getContext(), infoDictionary).show();
	}
}
