/*
 * Yes/no dialog that holds a Cell. Yes dismisses and then passes the cell to the game activity's
 * confirmedSellCell; no only dismisses.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.belratix.app.R;
import com.belratix.app.model.Cell;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.view.DialogView;

public class ConfirmSellDialogView extends DialogView {
	Cell cell;
	
    public ConfirmSellDialogView(Context context, Cell cell) {
    	super(context);
 	    LayoutInflater inflater = (LayoutInflater)getContext().getSystemService
      		      (Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.confirm_sell_dialog_view, this, true);

		findViewById(R.id.yes_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View button) {
				confirmYesButtonTapped();
			}
		});
		
		findViewById(R.id.no_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View button) {
				confirmNoButtonTapped();
			}
		});

		// init can also be called later to point the same dialog at another cell before yes is
		// tapped.
		init(cell);
    }
    
    public void init(Cell cell) {
    	this.cell = cell;
    }
    
    void confirmYesButtonTapped() {
  		dismiss();
  		// The dialog is dismissed first, then the stored cell is handed to the game activity from
  		// CallCenter.
  		CallCenter.getGameActivity().confirmedSellCell(cell);
    }

    void confirmNoButtonTapped() {
	  	dismiss();
    }
}
