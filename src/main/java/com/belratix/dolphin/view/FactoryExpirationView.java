/*
 * Dialog for a factory cell whose contract expired, offering to recover it for favor, to trash it,
 * or to close. The cost label shows only a positive fertilize cost. Recovery goes through
 * BoardManager.fertilizeCell with the same cost and favor checks as finishing a contract, and
 * trashing goes through clearContractCell. After either action succeeds, the caller, when set, is
 * refreshed.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.activity.MarketActivity;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.Cell;
import com.belratix.app.model.GameContext;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.view.DialogView;
import com.belratix.base.view.Refreshable;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.utilities.DialogManager;

public class FactoryExpirationView extends DialogView {
	public Cell factoryCell;
	public Refreshable caller;
	public TextView fertilizeCostLabel;

	public FactoryExpirationView(Context context, Cell factoryCell) {
		super(context);
		this.factoryCell = factoryCell;

		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(getLayout(), this, true);
		
		fertilizeCostLabel = (TextView)findViewById(R.id.fertilize_cost_label);
		
		findViewById(R.id.recover_dish_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { recoverContract(); }
		});
		
		findViewById(R.id.trash_dish_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { clearContract(); }
		});
		
		findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { dismiss(); }
		});
		
		int cost = factoryCell.getFertilizeCost();
		if (cost > 0) {
			fertilizeCostLabel.setText(String.format("%d", cost));
		}
	}
	
	protected int getLayout() {
		return R.layout.factory_expiration_view;
	}
	
	public void recoverContract() {
		int cost = factoryCell.getFertilizeCost();
		if (cost > 0) {
			if (GameContext.instance().userInfo.favorAmount >= cost) {
				if (!BoardManager.instance().fertilizeCell(factoryCell)) {
					StormHashMap params = new StormHashMap();
					params.put("headerImage", "header_failure.png");
					params.put("description", "Cannot recover contract.");
					MessageDialogView.getView(getContext(), params).show();
				} else {
					AppBase.instance().playSound("fertilize_all");
					// In ZOO_STORY a successful recovery also passes the spent cost to
					// MarketActivity.fertilizerSelected.
					if (AppBase.ZOO_STORY())
					{
						MarketActivity.fertilizerSelected(cost);
					}

					if (caller != null) {
						caller.refresh();
					}
				}
				// The dialog closes whether or not fertilizeCell succeeded, but stays open when
				// favor is short.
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
	
	public void clearContract() {
		// Without contracts the trash button does nothing. Otherwise the dialog closes before
		// clearing, so a failure message is shown after it is gone.
		if (AppBase.HAS_CONTRACTS()) {
			dismiss();
			if (!BoardManager.instance().clearContractCell(factoryCell)) {
				StormHashMap params = new StormHashMap();
				params.put("headerImage", "header_failure.png");
				params.put("description", "Can't clear contract");
				MessageDialogView.getView(getContext(), params).show();
			} else {
				// ZOO_STORY switches the game activity mode instead of playing the cleaning sound.
				if (AppBase.ZOO_STORY()) {
					CallCenter.getGameActivity().setMode(7);
				} else {
					AppBase.instance().playSound("stove_clean");
				}
				if (caller != null) {
					caller.refresh();
				}
			}
		}
	}
}
