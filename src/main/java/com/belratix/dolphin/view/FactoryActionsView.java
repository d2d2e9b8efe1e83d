/*
 * Dialog for a factory cell with a running contract, offering to finish the contract for favor, to
 * open the production or catalog screen, or to close. The constructor inflates the layout from
 * getLayout, wires the three buttons and shows the fertilize cost when it is positive.
 * completeContract checks the cost and the user's favor before asking BoardManager to fertilize
 * the cell, and reports failure with a message dialog. cancelContract hands the cell or the caller
 * to the next screen through CallCenter values that are set before navigating.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.Cell;
import com.belratix.app.model.GameContext;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.view.DialogView;
import com.belratix.base.view.Refreshable;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.utilities.DialogManager;

public class FactoryActionsView extends DialogView {
	public Cell factoryCell;
	/**
	 * In the FASHION_STORY paths caller is cast to Refreshable in completeContract and to
	 * ItemSelectedProtocol in cancelContract, so there it must implement the matching type.
	 */
	public Object caller;
	public TextView fertilizeCostLabel;

	public FactoryActionsView(Context context, Cell factoryCell) {
		super(context);

		this.factoryCell = factoryCell;

		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// getLayout is called during construction, so a subclass override runs before that
		// subclass's own fields are initialized.
		layoutInflater.inflate(getLayout(), this, true);
		
		fertilizeCostLabel = (TextView)findViewById(R.id.fertilize_cost_label);

		findViewById(R.id.finish_dish_button).setOnClickListener(new View.OnClickListener() {	
			public void onClick(View v) { completeContract(); }
		});
		
		findViewById(R.id.cancel_dish_button).setOnClickListener(new View.OnClickListener() {	
			public void onClick(View v) { cancelContract(); }
		});
		
		findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {	
			public void onClick(View v) { dismiss(); }
		});
		
		int cost = factoryCell.getFertilizeCost();
		// A cost of zero or less leaves the label with its layout text.
		if (cost > 0) {
			fertilizeCostLabel.setText(String.format("%d", cost));
		}
	}
	
	protected int getLayout() {
		return R.layout.factory_actions_view;
	}

	protected void completeContract() {
		int cost = factoryCell.getFertilizeCost();
		// A cost of zero or below is treated as invalid. A cost above the favor balance, such as
		// cost 5 with 3 favor, shows the insufficient-favor dialog and keeps this dialog open.
		if (cost > 0) {
			if (GameContext.instance().userInfo.favorAmount >= cost) {
				if (!BoardManager.instance().fertilizeCell(factoryCell)) {
					StormHashMap params = new StormHashMap();
					params.put("headerImage", "header_failure.png");
					params.put("description", "Cannot complete contract.");
					MessageDialogView.getView(getContext(), params).show();
				} else {
					AppBase.instance().playSound("fertilize_all");
					// In ZOO_STORY, fertilize mode is entered again only while something else is
					// left to fertilize.
					if (AppBase.ZOO_STORY() && BoardManager.instance().existsSomethingToFertilize()) {
						CallCenter.getGameActivity().setFertilizeMode();
					}
				}
				if (AppBase.FASHION_STORY() && caller != null) {
					Refreshable i = (Refreshable)caller;
					i.refresh();
				}
				// Once the favor check passes, the dialog closes whether fertilizeCell succeeded
				// or failed.
				dismiss();
			} else {
				DialogManager.instance().showDialog(getContext(), "dialogInsufficientFP");
			}
		} else {
			StormHashMap params = new StormHashMap();
			params.put("headerImage", "header_failure.png");
			params.put("description", "Invalid contract.");
			MessageDialogView.getView(getContext(), params).show();
		}
	}
	
	public void cancelContract() {
		if (!AppBase.FASHION_STORY()) {
			// The cell and return page are stored before the activity starts, so
			// ProductionActivity can read them.
			CallCenter.set("ProductionActivity", "factoryCell", factoryCell);
			dismiss();
			CallCenter.set("ProductionActivity", "onClosePageName", "GameActivity");// where to go after factory status
			final Intent intent = CallCenter.getActivityIntent(CallCenter.getGameActivity(), "ProductionActivity");
			CallCenter.getGameActivity().startActivity(intent, R.anim.slide_up, AppBase.menuSlideOutSound);
		} else {
			dismiss();
			// The fashion path passes caller as the catalog's selection delegate and returns to
			// OrderSlotActivity on both close and back.
			CallCenter.set("CatalogActivity", "itemSelectedDelegate", (ItemSelectedProtocol)caller);
			CallCenter.set("CatalogActivity", "onClosePageName", "OrderSlotActivity");
			CallCenter.set("CatalogActivity", "onBackPageName", "OrderSlotActivity");
			AppBase.jumpToPage("CatalogViewController", R.anim.slide_up, R.anim.slide_down, AppBase.menuSlideInSound);
		}
	}
	
}
