/*
 * Draws a tutorial arrow in the drive scene that follows a TutorialArrowModel and pulses in
 * transparency. The inherited timer calls refresh 15 times a second. Each refresh syncs visibility
 * and x/z position from the model, animates the alpha while the arrow is shown, and then lets the
 * base star refresh.
 */
package com.belratix.dolphin.view;

import com.belratix.dolphin.drive.BillboardPrimitive;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.DriveModel;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.TutorialArrowModel;

public class TutorialArrowDriveStar extends SelfRefreshDriveStar
{
    
    private FarmBillboardPrimitive billboard;
    private float alphaCounter;
    private boolean showingArrow;
    
    public TutorialArrowDriveStar(DriveModel model_)
    {
        super(model_, 15); // set up animations
    }
    
    public void dealloc()
    {
        if (billboard() != null) {
            billboard.dealloc();
            billboard = null;
        }
        super.dealloc();
    }
    
    public TutorialArrowModel getArrow()
    {
        return (TutorialArrowModel) this.getModel();
    }
    
    /**
     * Created on first use with a fixed size, draw layer and offset.
     */
    public FarmBillboardPrimitive billboard()
    {
        if (billboard == null) {
            billboard = new FarmBillboardPrimitive(this);
            billboard.width = .8f;
            billboard.height = .8f;
            billboard.setLayer(1200);
            billboard.setOffset(Vertex.make(-1.0f, 0, -1.2f));
        }
        
        return billboard;
    }
    
    public void updateVisibility()
    {
        // Acts only when the local flag disagrees with the model, so the texture is swapped just
        // on a hide or show transition rather than on every tick.
        if (showingArrow == getArrow().isHidden()) {
            showingArrow = !getArrow().isHidden();
            billboard().setHidden(getArrow().isHidden());
            if (showingArrow) {
                billboard().setTextureFile("tutorialArrow.s8i");
            } else {
                billboard().setTextureFile("empty");
            }
        }
    }
    
    public void updatePosition()
    {
        Vertex modelPosition = getArrow().getPosition();
        
        // Only x and z follow the model; the star keeps its own height.
        if (modelPosition.x != getPosition().x || modelPosition.z != getPosition().z) {
            this.setPosition(Vertex.make(modelPosition.x, getPosition().y, modelPosition.z));
        }
        
    }
    
    /**
     * SelfRefreshDriveStar override
     */
    protected void selfRefresh()
    {
        refresh();
    }
    
    public void refresh()
    {
        updateVisibility();
        updatePosition();
        if (showingArrow) {
            animate();
        }
        
        super.refresh();
    }
    
    public BillboardPrimitive[] billboardList()
    {
        // Returns the field as it is, without lazy creation.
        BillboardPrimitive[] billboards = new BillboardPrimitive[] { billboard };
        return billboards;
    }
    
    protected void animate()
    {
        float speed = 1400.0f;
        // t maps each 1400 ms period onto 0 to 2π, and alpha = (cos t + 1) / 2 runs from 1 to 0
        // and back, so alpha is 255 at 0 ms and 0 at 700 ms.
        double t = ((double) (System.currentTimeMillis() % (long) speed) / (double) speed) * 2.0f * Math.PI;
        double alpha = (Math.cos(t) + 1.0f) / 2.0f;
        
        int alphaInt = (int) (255.0f * alpha);
        
        if (alphaInt > 255) {
            alphaInt = 255;
        }
        
        billboard().color.a = (short) alphaInt;
        
        // Marks the scene dirty so the new alpha is redrawn.
        DriveEngine.currentScene.dirtyScene();
    }
}
