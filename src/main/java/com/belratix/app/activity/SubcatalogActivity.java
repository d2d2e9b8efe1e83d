/*
 * Shows one Catalog: its name, its maturity as number and unit, and up to four items, each with a
 * timer label. setup(data) stores the catalog and calls refresh. refresh does nothing until both
 * the catalog is set and onCreate has bound the views. A tapped item is forwarded to
 * orderItemDelegate, and then the screen closes. While resumed, the screen listens for "userInfo"
 * updates and keeps the cash labels current.
 */
package com.belratix.app.activity;

import android.view.View;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.controllers.GameController;
import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.app.model.AppConstants;
import com.belratix.app.model.Catalog;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.app.view.SubcatalogItemView;
import com.belratix.base.view.Setupable;
import com.belratix.dolphin.activity.MarketActivityBase;
import com.belratix.dolphin.controllers.PostGameDataUpdateDelegate;
import com.belratix.dolphin.view.CashStoreView;
import com.belratix.dolphin.view.ItemSelectedProtocol;

import java.util.List;

public class SubcatalogActivity extends MarketActivityBase implements Setupable, PostGameDataUpdateDelegate {

	/**
	 * Set by setup(). refresh skips all work while it is null.
	 */
	public Catalog catalog;
	/**
	 * Must be set before any item is selected, since itemSelected calls it without a check.
	 */
	public ItemSelectedProtocol orderItemDelegate;

	protected TextView catalogName;
	protected TextView maturityLabel;
	protected TextView maturityUnitLabel;

	/**
	 * Four fixed slots. refresh builds its arrays from these fields in this same order, so slot i
	 * always pairs with timer view i and its labels.
	 */
	protected SubcatalogItemView subcatalogItemView1;
	protected SubcatalogItemView subcatalogItemView2;
	protected SubcatalogItemView subcatalogItemView3;
	protected SubcatalogItemView subcatalogItemView4;

	protected View timerView1;
	protected View timerView2;
	protected View timerView3;
	protected View timerView4;
	protected TextView timerNumberLabel1;
	protected TextView timerNumberLabel2;
	protected TextView timerNumberLabel3;
	protected TextView timerNumberLabel4;
	protected TextView timerDurationLabel1;
	protected TextView timerDurationLabel2;
	protected TextView timerDurationLabel3;
	protected TextView timerDurationLabel4;

	@Override
	public void onCreate() {
		super.onCreate();

		catalogName = (TextView) findViewById(R.id.name_label);
		maturityLabel = (TextView) findViewById(R.id.maturity_label);
		maturityUnitLabel = (TextView) findViewById(R.id.maturity_unit_label);

		subcatalogItemView1 = (SubcatalogItemView) findViewById(R.id.subcatalog_item_view1);
		subcatalogItemView2 = (SubcatalogItemView) findViewById(R.id.subcatalog_item_view2);
		subcatalogItemView3 = (SubcatalogItemView) findViewById(R.id.subcatalog_item_view3);
		subcatalogItemView4 = (SubcatalogItemView) findViewById(R.id.subcatalog_item_view4);

		timerView1 = (View) findViewById(R.id.timer_view1);
		timerView2 = (View) findViewById(R.id.timer_view2);
		timerView3 = (View) findViewById(R.id.timer_view3);
		timerView4 = (View) findViewById(R.id.timer_view4);

		timerNumberLabel1 = (TextView) findViewById(R.id.timer_number_label1);
		timerNumberLabel2 = (TextView) findViewById(R.id.timer_number_label2);
		timerNumberLabel3 = (TextView) findViewById(R.id.timer_number_label3);
		timerNumberLabel4 = (TextView) findViewById(R.id.timer_number_label4);

		timerDurationLabel1 = (TextView) findViewById(R.id.timer_duration_label1);
		timerDurationLabel2 = (TextView) findViewById(R.id.timer_duration_label2);
		timerDurationLabel3 = (TextView) findViewById(R.id.timer_duration_label3);
		timerDurationLabel4 = (TextView) findViewById(R.id.timer_duration_label4);
	}

	@Override
	public int getLayout() {
		return R.layout.subcatalog_activity;
	}

	@Override
	public void setup(Object data) {
		// The data must be a Catalog, or the cast throws ClassCastException.
		catalog = (Catalog) data;

		refresh();
	}

	@Override
	public void refresh() {
		// catalogName is bound only in onCreate, so a setup() that arrives earlier returns here
		// without touching views.
		if (catalog == null || catalogName == null) {
			return;
		}

		catalogName.setText(catalog.name);
		// The result is read at index 0 as the number and index 1 as the unit, so it needs at
		// least two entries.
		List<String> maturityStrings = Item.maturityStrings(catalog.maturity());
		maturityLabel.setText(maturityStrings.get(0));
		maturityUnitLabel.setText(maturityStrings.get(1));

		SubcatalogItemView[] itemViews = { subcatalogItemView1, subcatalogItemView2, subcatalogItemView3, subcatalogItemView4 };
		View[] timerViews = { timerView1, timerView2, timerView3, timerView4 };
		TextView[] timerNumberLabels = { timerNumberLabel1, timerNumberLabel2, timerNumberLabel3, timerNumberLabel4 };
		TextView[] timerDurationLabels = { timerDurationLabel1, timerDurationLabel2, timerDurationLabel3, timerDurationLabel4 };
		List<Item> items = catalog.items();
		// Caps the filled slots at four. With two items, slots 1 and 2 are filled and slots 3 and
		// 4 are hidden in the next loop.
		int j = Math.min(items.size(), itemViews.length);
		for (int i = 0; i < j; i++) {
			SubcatalogItemView itemView = itemViews[i];
			itemView.orderItemDelegate = this;
			itemView.setup(items.get(i));
			itemView.setVisibility(View.VISIBLE);
			timerViews[i].setVisibility(View.VISIBLE);
			// Each timer shows the catalog's maturity, not a value taken from its own item.
			timerNumberLabels[i].setText(maturityStrings.get(0));
			timerDurationLabels[i].setText(maturityStrings.get(1));
		}
		for (int i = j, len = itemViews.length; i < len; i++) {
			SubcatalogItemView itemView = itemViews[i];
			// Hidden slots still get the delegate, so every slot points at this activity.
			itemView.orderItemDelegate = this;
			// INVISIBLE rather than GONE keeps the empty slots' layout space.
			itemView.setVisibility(View.INVISIBLE);
			timerViews[i].setVisibility(View.INVISIBLE);
		}

		refreshCashAndFpLabel(null);
	}

	@Override
	public void populateCurrentItemList(int type, int subcategory) {

	}

	@Override
	public void itemSelected(int itemId, boolean fromPlaylist) {
		orderItemDelegate.itemSelected(itemId, fromPlaylist);

		// When opened from CatalogActivity the screen just finishes. Otherwise it takes the
		// dismissal path.
		if ("CatalogActivity".equals(onBackPageName)) {
			finish();
		} else {
			dismissed(null);
		}
	}

	@Override
	public void goToCashStore(View view) {
		// The same gate as the production screen: level 3 or above, not in the tutorial, and a
		// nonzero cashStoreCategory.
		if (GameContext.instance().userInfo.getLevel() >= 3 && !TutorialParser.instance().isUserInTutorial()) {
			AppConstants appConstants = GameContext.instance().appConstants;
			if (appConstants.cashStoreCategory != 0) {
				CashStoreView csView = new CashStoreView(this);
				csView.refresh();
				csView.show();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Registration in onResume and removal in onPause keep the listener active only while the
		// screen is in the foreground.
		GameController.instance().registerPostGameDataUpdateDelegate("userInfo", this);
	}

	@Override
	protected void onPause() {
		GameController.instance().unregisterPostGameDataUpdateDelegate("userInfo", this);

		super.onPause();
	}

	@Override
	public float getItemWidth() {
		return 180;
	}

	@Override
	public float getItemHeight() {
		return 100;
	}

	@Override
	public void gameDataDidUpdate(String updatedDataName) {
		// The update name is ignored because the only registration is for "userInfo".
		refreshCashAndFpLabel(null);
	}
}
