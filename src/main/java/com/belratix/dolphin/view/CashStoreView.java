/*
 * Dialog that shows up to three store items in fixed slots, taken from the shared GameContext item
 * map. refresh filters those items, sorts them by display order and fills the slots in turn. Both
 * the back and close buttons dismiss, and dismissing refreshes the hosting S8Activity before the
 * dialog closes.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.belratix.app.R;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.base.view.DialogView;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.activity.S8Activity;

import java.util.ArrayList;
import java.util.List;

public class CashStoreView extends DialogView {
	protected CashStoreItemView[] itemViews;

	public CashStoreView(Context context) {
	    super(context);
	    LayoutInflater inflater = (LayoutInflater)context.getSystemService
	      		      (Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.cash_store_view, this, true);

		// The array length is the upper bound on how many items refresh can show; extra matching
		// items are left out.
		itemViews = new CashStoreItemView[3];
		itemViews[0] = findViewById(R.id.item_view1);
		itemViews[1] = findViewById(R.id.item_view2);
		itemViews[2] = findViewById(R.id.item_view3);
		
		findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View sender) {
				CashStoreView.this.dismiss();
			}
		});

        findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View sender) {
                CashStoreView.this.dismiss();
            }
        });
	}

	@Override
	public void dismiss() {
		// The dialog's context must be an S8Activity, or this cast throws ClassCastException. The
		// host is refreshed before super.dismiss runs.
		S8Activity scc = (S8Activity)getContext();
		scc.refresh();
		super.dismiss();
	}

	@Override
	public void refresh() {		
		// Only items whose category is 99 and whose rewardType is 2 are collected.
		List<Object> items = new ArrayList<Object>();

		for (Item item : GameContext.instance().items.values()) {
			if(item.category == 99 && 
				item.rewardType == 2) {
				items.add(item);
			}
		}
	
		Item.sortByDisplayOrder(items);
	
		int i;
		// With five matching items, slots 0 to 2 show the first three after sorting. With one
		// item, only slot 0 is filled and the next loop hides slots 1 and 2.
		for (i = 0; i < itemViews.length && i < items.size(); i++) {
			itemViews[i].setVisibility(View.VISIBLE);
			itemViews[i].setItem((Item)items.get(i));
		}
		// Continues from where the fill loop stopped, so slots left without an item are hidden but
		// keep their layout space.
		for (; i < itemViews.length; i++) {
			itemViews[i].setVisibility(View.INVISIBLE);
		}
	}
	
	public void playTapSound() {
		AppBase.instance().playTapSound();
	}
}
