/*
 * A row view holding references for one ensemble's display: four mastery-level images, a mastery
 * bar with foreground, background and level label, currency and experience labels, a redeem button
 * and four item views. initView runs from the constructor and does nothing at this level.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belratix.base.view.S8ImageButton;
import com.belratix.base.view.S8ImageView;
import com.belratix.dolphin.model.Ensemble;

public class EnsembleRowView extends RelativeLayout {
	protected ImageView level4MasteryImageView;
	protected ImageView level3MasteryImageView;
	protected ImageView level2MasteryImageView;
	protected ImageView level1MasteryImageView;
	protected ImageView currencyImageView;
	protected TextView currencyLabel;
	protected View masteryBarForegr;
	protected View masteryBarBackgr;
	protected TextView masteryLevelLabel;
	protected View masteryView;
	protected TextView ensembleNameLabel;
	protected S8ImageButton redeemButton;
	protected S8ImageView itemImageView;

	protected TextView experienceLabel;
	protected ImageView experienceImageView;
	/**
	 * Each of the four item slots is an EnsembleItemView, showing one item with its storage count.
	 */
	protected EnsembleItemView item1View;
	protected EnsembleItemView item2View;
	protected EnsembleItemView item3View;
	protected EnsembleItemView item4View;
	
	protected Ensemble ensemble;

	public EnsembleRowView(Context context) {
		super(context);
		initView();
	}

	protected void initView() {}
}
