/*
 * A store row for an Item priced in favor points. setItem stores the item and fills in the name
 * and cost labels. The buy button compares the cost with the user's favor balance and either shows
 * an insufficient-points dialog or buys the item through MarketActivity, then refreshes the market
 * tab when it is open.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.activity.MarketActivity;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.utilities.DialogManager;

public class CashStoreItemView extends RelativeLayout {
    protected TextView pointsLabel;
    protected TextView priceLabel;
    protected Item item;

    public CashStoreItemView(Context context) {
        super(context);
        init();
    }
    
    public CashStoreItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    /**
     * Shared by both constructors, so rows built in code and rows inflated from layout get the
     * same child views and click wiring.
     */
    protected void init() {
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.cash_store_item_view, this, true);
        
        pointsLabel = (TextView)findViewById(R.id.points_label);
        priceLabel = (TextView)findViewById(R.id.price_label);
        
        findViewById(R.id.buy_button).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                buttonClicked();
            }
        });
    }

    public void setItem(Item item) {
        this.item = item;
        refresh();
    }
    
    /**
     * Reads item, so setItem must be called before this runs.
     */
    public void refresh() {
        pointsLabel.setText(item.name);
        priceLabel.setText(String.valueOf(item.favorCost));
    }
    
    public void playTapSound() {
        AppBase.instance().playTapSound();
    }
    
    /**
     * A cost above the balance shows the insufficient-points dialog, while an equal cost is
     * allowed; for example, cost 50 with balance 50 buys. After a purchase, the market tab is
     * refreshed only while the game screen is in market tab mode.
     */
    protected void buttonClicked() {
        GameContext ctx =  GameContext.instance();
        if (item.favorCost > ctx.userInfo.favorAmount) {
            DialogManager.instance().showDialog(this.getContext(), "dialogInsufficientFP");
        } else {
            MarketActivity.buyItem(item.id);
            if (CallCenter.getGameActivity().isMarketTabMode()) {
                CallCenter.getGameActivity().refreshMarketTabMode();
            }

        }
    }
}
