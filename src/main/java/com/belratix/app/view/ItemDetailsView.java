/*
 * Drives the floating details panel for the currently selected cell, using a fixed 146 by 46
 * layout size that the base class asks for through the two size getters. detailsShouldShow decides
 * from the tab mode, board ownership and the cell's item and secondary item whether the panel
 * appears. updatePosition projects the cell's position through the current scene into screen
 * pixels and places the panel above it, or above the confirm buttons when they are attached to the
 * same cell. refreshData picks the title and status text from the cell's progress state, and
 * instance() fetches the panel held by the game activity.
 */
package com.belratix.app.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.StringUtil;
import com.belratix.dolphin.controllers.InputHandling.ConfirmModel;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.ScreenMetrics;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.Quad;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.view.ItemDetailsViewBase;

public class ItemDetailsView extends ItemDetailsViewBase 
{
    protected static ItemDetailsView instance = null;

    protected static int WIDTH  = 146;
    protected static int HEIGHT = 46;

    public static ItemDetailsView instance()
    {
        return CallCenter.getGameActivity().getItemDetailsView();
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

    public ItemDetailsView(Context context)
    {
        super(context);
    }

    @Override
    protected boolean detailsShouldShow()
    {
        boolean should = false;

        // A cell whose itemId is 2 never shows details; every other path starts from false and
        // only a matching branch turns it on.
        if (2 != cell.itemId)
        {
            // In market tab mode details show for any item, before board ownership or item type is
            // checked.
            if (CallCenter.getGameActivity().isMarketTabMode())
            {
                should = true;
            }
            else
            {
                // Check for foreign board
                if (!GameContext.instance().isCurrentBoardForeign())
                {
                    // On the player's own board a cell with no item keeps the result false; on a
                    // foreign board the base class decides instead.
                    Item item = cell.getItem();
                    if (item != null)
                    {
                        if (item.isStove() && 0 == cell.secondaryItemId)
                        {
                            // Empty stove: no details
                        }
                        else if (item.isStove() && 0 != cell.secondaryItemId && cell.isPreprocessingCompleted() && cell.percentCompleted() != 1.0f)
                        {
                            // A stove with a secondary item shows only after preprocessing and
                            // while progress is not exactly 1.0; otherwise the later branches,
                            // ending in the base class check, decide.
                            should = true;
                        }
                        else if (item.isCounter() && 0 != cell.secondaryItemId)
                        {
                            should = true;
                        }
                        else if (item.isDjSet())
                        {
                            should = true;
                        }
                        else
                        {
                            // Items with no special case here defer to the base class rule.
                            should = super.detailsShouldShow();
                        }
                    }
                }
                else
                {
                    should = super.detailsShouldShow();
                }
            }
        }

        return should;
    }

    @Override
    protected void updatePosition()
    {
        // Figure out our center point.
        Vertex detailsPosition = Vertex.make(0, cell.getItem().getOffsetDetail(), 0);

        // Adjust for rotation if necessary
        Item item = cell.getItem();
        if (item != null)
        {
            // Integer division means a difference smaller than 120 in size gives no shift; for
            // example width 240 and height 120 give a difference of 120, an offset of 1 and a
            // shift of 0.5 along x.
            int widthHeightDiff = item.width - item.height;
            int directionOffset = widthHeightDiff / 120;
            detailsPosition.x += directionOffset / 2.0f;
        }

        // Convert to screen coordinates and center horizontally
        float scale = getResources().getDisplayMetrics().density;
        // The cell point, the detail offset and the item offset are summed in scene space before a
        // single projection to screen pixels.
        CGPoint shiftPoint = DriveEngine.currentScene.screenCoordinatesForVertex(cell.getPoint().add(detailsPosition).add(cell.getItem().getOffset()));
        // Layout sizes are in dp, so they are multiplied by the display density; at density 2 the
        // 146 dp width becomes 292 px and the point moves left by 146 px to centre the panel.
        shiftPoint.x -= (getLayoutWidth() * scale) / 2.0f;

        // Raise the view if the confirm buttons are showing for this cell
        if( (cell.getItem().isStove() || cell.getItem().isCounter() || cell.getItem().isDjSet()) && ConfirmModel.instance().getAttachedCell() == cell)
        {
            // launch the details view above the confirm buttons
            ConfirmDriveStar starView = (ConfirmDriveStar) ConfirmModel.instance().associatedView();
            Quad confirmViewQuad = starView.billboard().getQuad();
            CGPoint srcPos = DriveEngine.currentScene.screenCoordinatesForVertex(confirmViewQuad.vertex[0]);
            // The bottom edge ends 6 dp above the first vertex of the confirm billboard; at
            // density 2 with that vertex at y 500 the top becomes 500 - 12 - 92 = 396.
            shiftPoint.y = srcPos.y - 6 * scale - (getLayoutHeight() * scale);
        }
        else
        {
            // Otherwise the panel is raised by half its height plus a tenth of the oriented screen
            // height scaled by the zoom factor, so the gap follows the zoom level.
            shiftPoint.y -= (getLayoutHeight() * scale) / 2.0f + 0.1 * ScreenMetrics.orientedHeight() * DriveEngine.currentScene.zoomFactor();
        }

        // Place the view at the computed point
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The computed point is applied as left and top margins, truncated to whole pixels.
        layoutParams.setMargins((int )shiftPoint.x, (int )shiftPoint.y, 0, 0);
        setLayoutParams(layoutParams);
    }

    @Override
    protected void refreshData()
    {
        String titleName = cell.getItem().name;
        // The status text stays empty in market tab mode or when no branch below matches.
        String extraInfo = "";

        if (!CallCenter.getGameActivity().isMarketTabMode())
        {
            // Branch order matters: completion and spoiling win over everything, and the counter
            // and factory branches are reached only when the item's maturity is not positive.
            if (cell.percentCompleted() == 1.0f)
            {
                // Completed
                extraInfo = "Ready to Serve";
            }
            else if (cell.isDead() )
            {
                // Overcooked
                extraInfo = "Spoiled";
            }
            else if (cell.getItem().maturity > 0)
            {
                // Time remaining
                extraInfo = StringUtil.shortTimeRemainingString(cell.secondsToMaturity());
            }
            else if (cell.getItem().isCounter() && cell.secondaryItemId > 0)
            {
                // Got a drink
                titleName = cell.getSecondaryItem().name;
                // The cell state is shown as the drink count.
                extraInfo = String.format("%d drinks", cell.getState());
            }
            else if (cell.getItem().isFactory() && cell.secondaryItemId > 0)
            {
                // Factory with an item in progress
                titleName = cell.getSecondaryItem().name;
                // A factory shows its stage number until preprocessing completes, and only then
                // switches to a countdown.
                if ( cell.isPreprocessingCompleted())
                    extraInfo = StringUtil.shortTimeRemainingString(cell.secondsToMaturity());
                else
                    extraInfo = String.format("Stage %d", cell.getState());
            }
        }

        // Only visibility changes between the two modes, since both name labels receive the same
        // title text below.
        if (onlyDetails)
        {
            visitorNameLabel.setVisibility(View.VISIBLE);
            nameLabel.setVisibility(View.INVISIBLE);
            percentLabel.setVisibility(View.INVISIBLE);
        }
        else
        {
            visitorNameLabel.setVisibility(View.INVISIBLE);
            nameLabel.setVisibility(View.VISIBLE);
            percentLabel.setVisibility(View.VISIBLE);
        }

        nameLabel.setText(titleName);
        visitorNameLabel.setText(titleName);
        percentLabel.setText(extraInfo);
    }
}
