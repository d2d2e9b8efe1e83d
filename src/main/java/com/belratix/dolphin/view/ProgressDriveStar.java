/*
 * Draws a progress bar in the scene over the item that the ActionQueue model is working on.
 * refresh runs updateOffset, updatePosition and updateProgress in that order, then the base
 * refresh. updateOffset copies the current item's offset to both bar quads when the item changes.
 * updatePosition moves the node to the action's target point, and updateProgress hides the bar or
 * sizes and shifts the foreground quad over the background. Both billboards are created lazily at
 * the same size, with the foreground one layer number above.
 */
package com.belratix.dolphin.view;

import com.belratix.app.controllers.helpers.ActionQueue;
import com.belratix.app.model.Item;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.controllers.helpers.ActionWrapper;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.DriveModel;
import com.belratix.dolphin.drive.DriveStar;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.Quad;
import com.belratix.dolphin.drive.geometry.Vertex;

public class ProgressDriveStar extends DriveStar {
    
    private int currentAttachedItemId = 0;
    private FarmBillboardPrimitive foreground = null;
    private FarmBillboardPrimitive background = null;

    public ProgressDriveStar(DriveModel model) {
        super(model);
        // Starting at -1 makes the first current item id differ, including id 0, so its offset is
        // applied.
        currentAttachedItemId = -1; // forces the first offset update
    }

    public ActionQueue queue() {
        // The model passed to the constructor has to be an ActionQueue, or this cast throws.
        return (ActionQueue)this.getModel();
    }

    public FarmBillboardPrimitive getBackground() {
        if (this.background == null) {
            this.background = new FarmBillboardPrimitive(this);
            this.background.setTextureFile("progressBg.s8i");
            this.background.width = 1.0f;
            this.background.height = 0.25f;
            // The foreground uses the next layer number, 1001.
            this.background.setLayer(1000);
        }
        return this.background;
    }

    public FarmBillboardPrimitive getForeground() {
        if (this.foreground == null) {
            foreground = new FarmBillboardPrimitive(this);
            foreground.setTextureFile("progressFg.s8i");
            
            // declare the width and height
            foreground.width = 1.0f;
            foreground.height = 0.25f;
            foreground.setLayer(1001);
        }
        return foreground;
    }
    
    public void updateOffset() {
        ActionWrapper wrapper = queue().getCurrentWrapper();
        // The offset is recomputed only when the current action moves to a different item.
        if (wrapper != null && this.currentAttachedItemId != wrapper.itemId) {
            Item item = Item.loadById(wrapper.itemId);
            Vertex offset = item.getOffset();
            // The offset is kept only if x and z are within 10 percent of the larger one. For
            // example, x 1.0 and z 0.8 give 0.2 and are zeroed, while x 1.0 and z 0.95 give 0.05
            // and are kept. The 0.01 floor avoids dividing by zero when both are 0.
            if (Math.abs(offset.x-offset.z) / Math.max(Math.max(Math.abs(offset.x), Math.abs(offset.z)), 0.01f) > 0.1f) {
                offset.set(0, 0, 0); // drop offsets whose x and z differ too much
            }
            this.getForeground().setOffset(offset);
            this.getBackground().setOffset(offset);
            this.currentAttachedItemId = wrapper.itemId;
        }
    }
    
    public void updatePosition() {
        ActionWrapper wrapper = queue().getCurrentWrapper();
        if (wrapper != null) {
            Vertex target = wrapper.getTargetPoint();
            Vertex newTarget = Vertex.make(target.x / 60.0f * 60.0f + 0.35355338f, target.y, target.z / 60.0f * 60.0f + 0.35355338f);

            if (AppBase.RPG_STORY()) {
            	// In RPG story mode the target is snapped to the grid.
            	newTarget.snapToGrid();
            }

            if (this.position.equals(newTarget) == false) {
                this.position = newTarget;
            }
            
            // shift slightly if the item's width and height differ
            Item item = wrapper.cell.getItem();
            // Integer division by 120 makes any width/height difference under 120 give 0. For
            // example, width 240 and height 120 give 1, which shifts x by 0.5. Width 120 and
            // height 360 give -2, which shifts z by 1.0.
            int sign = (item.width - item.height) / 120;
            if (sign != 0) {
                // newPos is the same object as position, so the shift changes position itself
                // before setPosition is called.
                Vertex newPos = position;
                if (sign > 0) {
                    newPos.x += sign / 2.0f;
                } else if (sign < 0) {
                    newPos.z -= sign / 2.0f;
                }
                this.setPosition(newPos);
            }
        }
    }
    
    public void updateProgress() {
        ActionQueue queue = queue();
        float progress = queue.currentProgress();
        
        // The queue returns -1 when nothing is in progress, and then both quads are hidden.
        if (progress == -1.0f) {
            // hide
            this.getBackground().setHidden(true);
            this.getForeground().setHidden(true);
        } else {
            // show
            this.getBackground().setHidden(false);
            this.getForeground().setHidden(false);
            
            // now figure out the corners of the rect in world space so we can find <0,0,0> and <1,0,0>
            Quad quad = Quad.sharedQuad;
            // The shared quad is filled with the camera-facing corners of the background at this
            // node's position. Vertex 3 acts as the origin, vertex 2 lies along the bar's x axis
            // and vertex 0 along its y axis.
            DriveEngine.currentScene.cameraFacingQuad(new CGPoint(this.getBackground().width, this.getBackground().height), this.position, 0, quad);
            
            Vertex worldX = quad.vertex[2].subtract(quad.vertex[3]);
            Vertex worldY = quad.vertex[0].subtract(quad.vertex[3]);
            
            Vertex offsetLeft = worldX.multiply((1.0f-progress) * 0.1f); // cut off
            // The foreground is centred on the filled part. For progress 0.5 the cut is 0.05 of
            // worldX, and the offset is the background offset minus 0.275 worldX plus 0.5 worldY.
            Vertex newOffset = getBackground().getOffset().add(worldX.multiply(progress).subtract(offsetLeft).multiply(0.5f)).subtract(worldX.multiply(0.5f)).add(worldY.multiply(0.5f));
            this.getForeground().setOffset(newOffset);
            
            // set the scale
            Vertex backScale = this.getBackground().getScale();
            // Only x is scaled by progress, and u1 below trims the texture to match, so the fill
            // is not stretched.
            this.getForeground().setScale(Vertex.make(backScale.x * progress, backScale.y, backScale.z));
            
            // set the UVs
            this.getForeground().u1 = progress;
            
            // The quad is shared, so it is reset after use.
            quad.reset();
            // The scene is marked dirty so the changed bar is drawn again.
            DriveEngine.currentScene.dirtyScene();
        } 
    }

    /* Refreshable */
    public void refresh() {
        this.updateOffset();
        this.updatePosition();
        this.updateProgress();
        super.refresh();
    }
}
