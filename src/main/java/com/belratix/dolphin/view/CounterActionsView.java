/*
 * Offers two choices for a counter cell. Clearing dismisses the dialog, asks BoardManager to clear
 * the cell, and then either plays a sound or shows a failure message. Keeping and closing only
 * dismiss.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.belratix.app.R;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.Cell;
import com.belratix.base.StormHashMap;
import com.belratix.base.view.DialogView;
import com.belratix.dolphin.AppBase;

/**
 * Dialog for a stocked counter: clear what is left on it, or keep it.
 */
public class CounterActionsView extends DialogView {
	public Cell counterCell;

	public CounterActionsView(Context context, Cell counterCell) {
		super(context);
		// Set before any button exists, and read later by clearCounter.
		this.counterCell = counterCell;

		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(getLayout(), this, true);

		findViewById(R.id.clear_counter_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { clearCounter(); }
		});

		findViewById(R.id.keep_item_button).setOnClickListener(new View.OnClickListener() {
			// Keeping the item changes nothing on the board; it just closes the dialog, like the
			// close button.
			public void onClick(View v) { dismiss(); }
		});

		findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { dismiss(); }
		});
	}

	protected int getLayout() {
		return R.layout.counter_actions_view;
	}

	public void clearCounter() {
		// Dismissed before clearing, so a failure message shows without the dialog.
		dismiss();
		// A false return from BoardManager means nothing was cleared, so the sound only plays on
		// success.
		if (!BoardManager.instance().clearCounter(counterCell)) {
			StormHashMap params = new StormHashMap();
			params.put("headerImage", "header_failure.png");
			// This fixed message is the same whatever the reason for the failure.
			params.put("description", "Can't clear counter");
			MessageDialogView.getView(getContext(), params).show();
		} else {
			AppBase.instance().playSound("stove_clean");
		}
	}
}
