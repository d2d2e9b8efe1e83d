/*
 * Shows one purchasable gem pack, inflated from a layout, as either a normal panel or a sale panel
 * for a ProductInfo. setup chooses the panel from the product's discount and fills in the points,
 * prices and buy button image. setOnClickListener forwards buy button taps with this row as the
 * view, so the listener can read getProductInfo.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.base.util.ProductInfo;

public class BuyGemsItemView extends RelativeLayout {
    private TextView pointsLabel;
    private TextView priceLabel;
    private RelativeLayout normalView;

    private TextView salePercentLabel;
    private TextView saleMessageLabel;
    private RelativeLayout saleView;
    private TextView pointsLabelSale;
    private TextView regularPriceLabel;
    private TextView salePriceLabel;

    private ImageButton buyButton;
    private ProductInfo productInfo;

    public BuyGemsItemView(Context context) {
        super(context);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.buy_gems_item_view, this, true);

        normalView = (RelativeLayout)findViewById(R.id.normal);
        pointsLabel = (TextView)findViewById(R.id.points_label);
        priceLabel = (TextView)findViewById(R.id.price_label);
        buyButton = (ImageButton)findViewById(R.id.buy_gems_button);
        salePercentLabel  = (TextView)findViewById(R.id.sale_percent_label);
        saleMessageLabel = (TextView)findViewById(R.id.sale_message_label);
        saleView = (RelativeLayout)findViewById(R.id.sale);
        pointsLabelSale = (TextView)findViewById(R.id.points_label_sale);
        regularPriceLabel= (TextView)findViewById(R.id.price_label_sale);
        salePriceLabel = (TextView)findViewById(R.id.sale_price_label_sale);
    }

    /**
     * A nonzero discount shows the sale panel with the percent badge, the struck-through normal
     * price and the sale price; zero shows the normal panel. For example, discount 20, normal
     * price 4.99 and price 3.99 show "20%", a struck "$4.99" and "$3.99".
     */
    public void setup(ProductInfo productInfo) {

        buyButton.setImageResource(R.drawable.offers_gems_standard);
        String favor = getContext().getResources().getString(R.string.favor_points);

        int discount = 0;
        if(productInfo.discount != 0) {
            buyButton.setImageResource(R.drawable.offers_gems_standard_on_sale);
            discount = productInfo.discount;
            salePercentLabel.setVisibility(View.VISIBLE);
            salePercentLabel.setText(discount+"%");
            saleMessageLabel.setVisibility(View.VISIBLE);
            normalView.setVisibility(View.GONE);
            saleView.setVisibility(View.VISIBLE);
            regularPriceLabel.setText("$"+productInfo.normalPrice);
            // Takes the sale price label's current paint flags, adds strike-through, and applies
            // the result to the regular price label.
            regularPriceLabel.setPaintFlags(salePriceLabel.getPaintFlags()|Paint.STRIKE_THRU_TEXT_FLAG);
            salePriceLabel.setText("$"+productInfo.price);
            pointsLabelSale.setText(productInfo.points + " " + favor);
        } else {
            buyButton.setImageResource(R.drawable.offers_gems_standard);
            salePercentLabel.setVisibility(View.INVISIBLE);
            saleMessageLabel.setVisibility(View.INVISIBLE);
            normalView.setVisibility(View.VISIBLE);
            saleView.setVisibility(View.GONE);
            pointsLabel.setText(String.valueOf(productInfo.points) + " " + favor);
            priceLabel.setText("$"+productInfo.price);
        }
        // Stored last, so getProductInfo returns null until setup has run.
        this.productInfo = productInfo;
    }

    /**
     * Only the buy button reacts to taps, and the listener receives this row rather than the
     * button, so callers can cast v back to the row.
     */
    @Override
    public void setOnClickListener(final View.OnClickListener listener) {
        buyButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                listener.onClick(BuyGemsItemView.this);
            }
        });
    }

    public ProductInfo getProductInfo() { return productInfo; }
}
