/*
 * Builds a message dialog that offers one crate for purchase. Its text is built from the item
 * record that matches the crate id, and confirming buys that crate.
 */
package com.belratix.dolphin.view;

import android.content.Context;

import com.belratix.app.R;
import com.belratix.app.activity.MarketActivity;
import com.belratix.app.model.Item;
import com.belratix.base.StormHashMap;

public class CrateInfoView extends MessageDialogView {

	protected int crateId;
	
	public static MessageDialogView getView(Context context, StormHashMap dict) {
		return CrateInfoView.createCrateInfoView(context, dict);
	}
	
	public CrateInfoView(Context context) {
		super(context);
	}
	
	@Override
	protected int getLayout() {
		return R.layout.crate_info_view;
	}

	/**
	 * Uses the crateId stored by init, so init must have run before the button is clicked.
	 */
	@Override
	public void mainButtonClicked() {
		this.dismiss();
		MarketActivity.buyCrate(this.crateId);
	}
	
	public static CrateInfoView createCrateInfoView(Context context, StormHashMap dict) {
		CrateInfoView civ = new CrateInfoView(context);
		civ.init(dict);
		return civ;
	}
	
	/**
	 * When no item is found for crateId, the text falls back to the literal "Discovery Chest".
	 * Otherwise it uses the item's name, which fills the format argument of the
	 * crate_info_view_message string resource.
	 */
	@Override
	public void init(StormHashMap result) {
		this.crateId = result.getInt("crateId");
		
		String discoveryChestName = "Discovery Chest";
		Item item = Item.loadById(this.crateId);
		if(item!=null){
			discoveryChestName = item.name;
		}
		
		this.descriptionLabel.setText(String.format(getResources().getString(R.string.crate_info_view_message), discoveryChestName));
	}
	
}
