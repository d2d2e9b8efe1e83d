/*
 * Drives the cell edit side panel, a fixed 50 by 208 layout pinned near the bottom right of the
 * screen. detailsShouldShow allows the panel only outside wall item and ground tile placement,
 * with exceptions for phantom cells. The constructor wires the sell button to sellCell, which
 * sells directly through the game activity or first opens a confirmation dialog for stoves and
 * counters holding a secondary item. refresh enables or dims the sell button according to
 * sellability and hides the rotate button for wall decorations.
 */
package com.belratix.app.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.belratix.app.R;
import com.belratix.app.activity.GameActivity;
import com.belratix.app.model.Item;
import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.drive.ScreenMetrics;
import com.belratix.dolphin.view.ConfirmSellDialogView;
import com.belratix.dolphin.view.ItemModifyViewBase;

public class ItemModifyView extends ItemModifyViewBase
{
    protected static ItemModifyView instance = null;
    protected static int WIDTH               = 50;
    protected static int HEIGHT              = 208;

    protected ImageView sellButton;

    public static ItemModifyView instance()
    {
        return CallCenter.getGameActivity().getItemModifyView();
    }

    @Override
    protected int getLayoutWidth()
    {
        return WIDTH;
    }

    @Override
    protected int getLayoutHeight()
    {
        return HEIGHT;
    }

    public ItemModifyView(Context context)
    {
        super(context);

        sellButton = (ImageView) findViewById(R.id.sell_button);
        sellButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v)
            {
                sellCell();
            }
        });
    }

    @Override
    protected boolean detailsShouldShow()
    {
        boolean show = false;
        if (null != cell)
        {
            GameActivity gameActivity = CallCenter.getGameActivity();
            // Special case: a phantom wall decoration shows the view while wall items are not being placed.
            if (!gameActivity.isPlacingWallItems() && null != cell && null != cell.getItem() && cell.getItem().isWallDecoration() && cell.phantom)
            {
                show = true;
            }
            else if (!gameActivity.isPlacingWallItems() && !gameActivity.isPlacingGroundTile() || cell.phantom)
            {
                // Because && binds tighter than ||, a phantom cell reaches the base check even
                // during placement, while a non-phantom cell needs both placement modes off.
                show = super.detailsShouldShow();
            }
        }
        return show;
    }

    protected void sellCell()
    {
        if (null != cell)
        {
            Item item = cell.getItem();
            // A click on an item that cannot be sold does nothing; refresh also disables the
            // button in that case.
            if (item.isSellable())
            {
                // Check to see if this is a multi-step processing cell
                if (item.isStove() && cell.secondaryItemId > 0)
                {
                    // Stoves and counters that hold a secondary item go through a confirmation
                    // dialog instead of being sold at once.
                    new ConfirmSellDialogView(getContext(), cell).show();
                }
                else if (item.isCounter() && cell.secondaryItemId > 0)
                {
                    new ConfirmSellDialogView(getContext(), cell).show();
                }
                else
                {
                    CallCenter.getGameActivity().sellCell(cell);
                }
            }
        }
    }

    @Override
    protected void updatePosition()
    {
        // Set the margins.
        float scale = getResources().getDisplayMetrics().density;
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // At density 2 on a 1080 by 1920 screen the left margin is 1080 - 104 = 976 and the top is
        // 1920 - 500 = 1420, leaving a 2 dp gap beside the 50 dp wide panel.
        layoutParams.setMargins(ScreenMetrics.orientedWidth() - (int )(52.0f * scale), ScreenMetrics.orientedHeight() - (int )(250.0f * scale), 0, 0);
        setLayoutParams(layoutParams);
    }

    @Override
    public void refresh()
    {
        super.refresh();

        if (null != cell)
        {
            Item item = cell.getItem();

            if (item.isSellable()) {
                sellButton.setEnabled(true);
                // The integer alpha runs from 0 to 255, so 128 draws the disabled button at about
                // half opacity.
                sellButton.setAlpha(255);
            }
            else {
                sellButton.setEnabled(false);
                sellButton.setAlpha(128);
            }

            // Show/hide the rotate button
            if (item.isWallDecoration())
            {
                // GONE also removes the rotate button from the layout, not just from view.
                rotateButton.setVisibility(View.GONE);
            }
            else
            {
                rotateButton.setVisibility(View.VISIBLE);
            }
        }
    }
}
