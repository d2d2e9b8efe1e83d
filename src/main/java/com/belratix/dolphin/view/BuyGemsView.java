/*
 * A dialog that lists gem packs as BuyGemsItemView rows and runs purchases through StoreManager,
 * which reports back through the Delegate callbacks. The constructor inflates the layout, wires
 * close and back to dismiss, builds the rows, then shows a sale countdown while a sale runs. A tap
 * goes to buyGems, which checks store support and starts the purchase. processTransaction raises
 * the processing indicator; the response and cancel callbacks clear it, show a result dialog and
 * refresh the market screen when it is in front.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.belratix.app.AppConfig;
import com.belratix.app.R;
import com.belratix.app.activity.MarketActivity;
import com.belratix.app.model.GameContext;
import com.belratix.base.StormHashMap;
import com.belratix.base.util.ProductInfo;
import com.belratix.base.util.StoreManager;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.DialogView;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.utilities.DialogManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class BuyGemsView extends DialogView implements StoreManager.Delegate {
    /**
     * The first three rows go in column 0 and any later rows in column 1.
     */
    private static final int ITEMS_PER_COLUMN = 3;

    private RelativeLayout buyGemsLayout;
    private RelativeLayout webViewHolder;
    private BuyGemsItemView[] buyGemsViews;
    private TimerView timerView;

    public BuyGemsView(Context context) {
        super(context);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.buy_gems_view, this, true);

        buyGemsLayout = (RelativeLayout) findViewById(R.id.buy_gems_layout);
        webViewHolder = (RelativeLayout) findViewById(R.id.webview_holder);
        timerView = (TimerView)findViewById(R.id.timer_view);

        webViewHolder.setVisibility(View.GONE);

        findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dismiss();
            }
        });

        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dismiss();
            }
        });

        initGemViews();

        if (timerView != null) {
            // the sale timer is only shown while a sale runs and there are fewer than 6 options
            boolean saleOn = GameContext.instance().appConstants.saleEndTime > GameContext.instance().now() && (buyGemsViews.length < 6);

            if (saleOn) {
                timerView.setVisibility(View.VISIBLE);
                timerView.setExpiredTime(GameContext.instance().appConstants.saleEndTime);
            } else {
                timerView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Uses the market product list when IAP is enabled and the list is non-empty. Otherwise it
     * builds one product per key of the point-package table, sorted numerically by point count,
     * with the key's float value as the price.
     */
    public void initGemViews() {
        ArrayList<ProductInfo> products = GameContext.instance().androidMarketProductInfos;
        if (!AppConfig.ENABLE_IAP || products == null || products.isEmpty()) {
            products = new ArrayList<ProductInfo>();
            StormHashMap androidPointsPackage = GameContext.instance().androidPointPackages;
            Object[] sortPoints = androidPointsPackage.keySet().toArray();
            Arrays.sort(sortPoints, new Comparator<Object>() {
                @Override
                public int compare(Object o1, Object o2) {
                    // Keys are numeric strings compared as integers, so "100" sorts after "20".
                    return Integer.parseInt(o1.toString()) - Integer.parseInt(o2.toString());
                }
            });

            for (int i = 0; i < sortPoints.length; i++) {
                ProductInfo info = new ProductInfo();
                info.points = Integer.parseInt(sortPoints[i].toString());
                info.price = androidPointsPackage.getFloat(sortPoints[i].toString());
                products.add(info);
            }
        }

        buyGemsViews = new BuyGemsItemView[products.size()];

        float scale = this.getResources().getDisplayMetrics().density;

        int index = 0;
        for (ProductInfo productInfo : products) {
            BuyGemsItemView item = new BuyGemsItemView(this.getContext());

            buyGemsViews[index] = item;
            // Each row is 218 by 57 dp; for example, index 4 lands in column 1, row 1, at left 250
            // dp and top 152 dp, scaled to pixels by density.
            RelativeLayout.LayoutParams paragams = new RelativeLayout.LayoutParams((int)(218 * scale), (int)(57 * scale));
            int column = index >= ITEMS_PER_COLUMN ? 1 : 0;
            int row = index % ITEMS_PER_COLUMN;
            paragams.leftMargin = (int)((10 + 240 * column) * scale);
            paragams.topMargin = (int)((80 + 72 * row) * scale);
            buyGemsLayout.addView(item, paragams);

            item.setup(productInfo);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row passes itself as v through its own setOnClickListener, so the cast
                    // holds.
                    buyGems((BuyGemsItemView)v);
                }
            });

            ++index;
        }
    }

    /**
     * Starts the purchase for the first row whose point count matches and does nothing if no row
     * matches.
     */
    public void buyGems(int numPoints) {
        for (int i = 0; i < buyGemsViews.length; ++i) {
            BuyGemsItemView itemView = buyGemsViews[i];
            int points = itemView.getProductInfo().points;
            if (numPoints == points) {
                buyGems(itemView);
                break;
            }
        }
    }

    public void buyGems(BuyGemsItemView item) {
        // Without a market product list, or when the store reports no IAP support, only a failure
        // message is shown.
        if (GameContext.instance().androidMarketProductInfos == null
                || GameContext.instance().androidMarketProductInfos.isEmpty()
                || StoreManager.instance().isIAPSupported() == false) {
            DialogView errorView = MessageDialogView.getViewWithFailureMessage(getContext(), "Your device does not support in-app purchases.");
            errorView.show();
            return;
        }

        String productId = item.getProductInfo().id;
        // If the store does not start the purchase, the processing indicator is turned off.
        if (StoreManager.instance().buyItem(productId, 1, this) == false) {
            ViewUtil.setProcessing(false);
        }
    }

    @Override
    public void processTransaction() {
        ViewUtil.setProcessing(true);
    }

    @Override
    public void processTransactionResponse(StormHashMap data) {
        // The response data is handed to DialogManager, which decides which dialog to show.
        ViewUtil.setProcessing(false);
        DialogManager.instance().showDialog(this.getContext(), data);

        if (AppBase.instance().currentActivity() instanceof MarketActivity) {
            MarketActivity act = (MarketActivity)AppBase.instance().currentActivity();
            act.refresh();
        }
    }

    @Override
    public void transactionCanceled(boolean userCanceled) {
        ViewUtil.setProcessing(false);
        // A cancel by the user stays silent; any other cancel shows a failure message.
        if (userCanceled == false) {
            String messageText = "Purchase failed. Please try again.";
            DialogView dialog = MessageDialogView.getView(this.getContext(), "header_failure.png", messageText, null, null, null);
            dialog.show();
        }
    }

    @Override
    public void dismiss() {
        // Stops the sale timer before the dialog closes.
        if (timerView != null) {
            timerView.cleanup();
        }

        super.dismiss();
    }
}
