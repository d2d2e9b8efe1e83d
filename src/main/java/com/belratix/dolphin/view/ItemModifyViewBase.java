/*
 * Provides a small floating panel anchored over a selected cell, with rotate and store buttons and
 * optional name, percent and visitor labels. Callers pass a cell through update, which records it
 * and the details-only flag and calls refresh. Refresh sets button states, picks which labels to
 * show, stamps lastUpdated and moves the panel onto the cell's screen position. Show and hide
 * toggle visibility, with canSeeMe tracking the current state. The label fields are not assigned
 * here, so each is checked for null before use.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.model.Cell;
import com.belratix.app.model.Item;
import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.Vertex;

public class ItemModifyViewBase extends FrameLayout
{
    static protected int WIDTH = 146;
    static protected int HEIGHT = 45;
    
    protected Cell cell;
    protected ImageView rotateButton;
    protected ImageView storeButton;
    protected TextView percentLabel;
    protected TextView nameLabel;
    protected TextView visitorNameLabel;
    protected boolean canSeeMe;
    protected int lastUpdated;
    protected boolean onlyDetails;
    
    /**
     * Only the two buttons are bound here; their clicks go to rotateCell and storeCell, which pass
     * the cell to the game activity.
     */
    public ItemModifyViewBase(Context context)
    {
        super(context);
        
        LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.item_modify_view, this, true);
        rotateButton = (ImageView) findViewById(R.id.rotate_button);
        rotateButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                rotateCell();
            }
        });

        storeButton = (ImageView) findViewById(R.id.storage_button);
        storeButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                storeCell();
            }
        });
    }

    public boolean canRotateCell()
    {
        return cell.isRotatable();
    }

    public void rotateCell()
    {
        if (cell != null)
        {
            CallCenter.getGameActivity().rotateCell(cell);
        }
    }

    /**
     * A cell can be stored only when it holds an item that reports itself storable and the cell is
     * neither in preparation nor under construction.
     */
    public boolean canStoreCell()
    {
        Item item = cell.getItem();
        return (item != null && item.isStorable() && !cell.isInPreparation() && !cell.isUnderConstruction());
    }

    public void storeCell()
    {
        // The condition is checked again here because the click handler calls this method whatever
        // the button state.
        if (cell != null && canStoreCell())
        {
            CallCenter.getGameActivity().storeCell(cell);
        }
    }

    /**
     * Width and height are in dp; updatePosition multiplies them by the display density and uses
     * half of each to center the panel.
     */
    protected int getLayoutWidth()
    {
        return 146;
    }
    
    protected int getLayoutHeight()
    {
        return 45;
    }

    /**
     * Projects the cell's point into screen coordinates with the current DriveEngine scene. The
     * point is first raised by the item's detail offset in the second vertex component and shifted
     * by the item's own offset. The panel is then centered on that point. For example, at density
     * 2 the x coordinate moves left by 146 * 2 / 2 = 146 pixels. The result is applied as top and
     * left margins of RelativeLayout params.
     */
    protected void updatePosition()
    {
        Vertex offest = Vertex.make(0, cell.getItem().getOffsetDetail(), 0);
        float density = getResources().getDisplayMetrics().density;
        CGPoint pos = DriveEngine.currentScene.screenCoordinatesForVertex(cell.getPoint().add(offest).add(cell.getItem().getOffset()));

        pos.x -= (getLayoutWidth()) * density / 2;
        pos.y -= (getLayoutHeight()) * density / 2;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins((int) pos.x, (int) pos.y, 0, 0);
        setLayoutParams(params);
    }

    public void update(Cell cell)
    {
        update(cell, false);
    }

    /**
     * onlyDetails selects visitor mode: the visitor name is shown and the name and percent labels
     * are hidden.
     */
    public void update(Cell cell, boolean onlyDetails)
    {
        this.cell = cell;
        this.onlyDetails = onlyDetails;
        refresh();
    }

    protected boolean detailsShouldShow()
    {
        return cell != null && !cell.phantom;
    }

    /**
     * A null cell, or a phantom one according to detailsShouldShow, hides the panel. Any other
     * cell updates the buttons and labels and repositions the panel. It does not make the panel
     * visible; that is left to show.
     */
    public void refresh()
    {
        if (cell != null)
        {
            if (canRotateCell())
            {
                rotateButton.setEnabled(true);
                // ImageView alpha runs from 0 to 255, so 127 draws the button at about half
                // opacity to mark it unavailable.
                rotateButton.setAlpha(255);
            } else
            {
                rotateButton.setEnabled(false);
                rotateButton.setAlpha(127);
            }
            if (canStoreCell())
            {
                storeButton.setEnabled(true);
                storeButton.setAlpha(255);
            } else
            {
                storeButton.setEnabled(true);
                storeButton.setAlpha(127);
            }

            if (detailsShouldShow())
            {
                if (onlyDetails)
                {
                    if (visitorNameLabel != null)
                    {
                        visitorNameLabel.setVisibility(View.VISIBLE);
                    }
                    if (nameLabel != null)
                    {
                        nameLabel.setVisibility(View.INVISIBLE);
                    }
                    if (percentLabel != null)
                    {
                        percentLabel.setVisibility(View.INVISIBLE);
                    }
                } else
                {
                    if (visitorNameLabel != null)
                    {
                        visitorNameLabel.setVisibility(View.INVISIBLE);
                    }
                    if (nameLabel != null)
                    {
                        nameLabel.setVisibility(View.VISIBLE);
                    }
                    if (percentLabel != null)
                    {
                        percentLabel.setVisibility(View.VISIBLE);
                    }
                }
                // Seconds since the epoch, read back by timeSinceLastUpdate; only refreshes that
                // reach this branch update it.
                lastUpdated = (int) (System.currentTimeMillis() / 1000);
                updatePosition();
            } else
            {
                hide();
            }
        } else
        {
            hide();
        }
    }

    /**
     * Since lastUpdated starts at 0, this returns the whole current epoch seconds count until the
     * first refresh that shows details.
     */
    public int timeSinceLastUpdate()
    {
        return (int) ((System.currentTimeMillis() / 1000) - lastUpdated);
    }

    /**
     * Does nothing if the panel is already visible or no displayable cell is set. Because hide
     * clears the cell, a call to show after hide does nothing until update supplies a new cell.
     */
    public void show()
    {
        if (!canSeeMe)
        {
            if (detailsShouldShow())
            {
                if (cell != null)
                {
                    setVisibility(VISIBLE);
                    canSeeMe = true;
                }
            }
        }
    }

    public boolean showing()
    {
        return canSeeMe;
    }

    /**
     * The cell is cleared even when the panel is already hidden. Visibility changes only if the
     * panel was marked as showing.
     */
    public void hide()
    {
        cell = null;
        if (canSeeMe)
        {
            setVisibility(GONE);
            canSeeMe = false;
        }
    }
}
