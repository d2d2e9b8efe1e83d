/*
 * Draws six billboard arrows along the south and east edges of the board for an on-board expansion
 * model, visible only when the model asks for them. refresh is the entry point: it builds the
 * arrows lazily from the shared drive star data, syncs their visibility with shouldShowArrows, and
 * repositions them whenever the board's allowed size, divided by 120, changes. arrowsVisible,
 * currentWidth and currentHeight cache the last applied state, so billboards are touched only on
 * change.
 */
package com.belratix.dolphin.view;

import com.belratix.app.model.BoardManager;
import com.belratix.app.model.GameContext;
import com.belratix.base.StormHashMap;
import com.belratix.dolphin.drive.BillboardPrimitive;
import com.belratix.dolphin.drive.DriveModel;
import com.belratix.dolphin.drive.DriveStar;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.OnBoardExpansion;

import java.util.Iterator;
import java.util.Vector;

public class OnBoardExpansionDriveStar extends DriveStar {

    /**
     * Once built it holds six arrows: indexes 0 to 2 use the south texture and 3 to 5 the east
     * texture.
     */
    protected Vector<BillboardPrimitive> arrows = new Vector<BillboardPrimitive>(6);
    protected boolean arrowsVisible = false;
    /**
     * -1 differs from any size computed from a non-negative allowed width or height, so the first
     * refresh positions the arrows.
     */
    protected int currentWidth = -1;
    protected int currentHeight = -1;

    public OnBoardExpansionDriveStar(DriveModel aModel) {
        super(aModel);
    }

    public void dealloc() {
        for (BillboardPrimitive bbp : arrows) {
            if (bbp != null) {
                bbp.dealloc();
            }
        }
        arrows.clear();
        super.dealloc();
    }

    /**
     * If driveStarData is null the list stays empty, and the next refresh tries to build the
     * arrows again.
     */
    protected void setupArrows() {
        BillboardPrimitive bbp;

        // Release any that were previously created.
        for (BillboardPrimitive previousBBP : arrows) {
            previousBBP.dealloc();
        }
        arrows.clear();

        StormHashMap driveStarData = GameContext.instance().driveStarData;
        if (driveStarData != null) {
            driveStarData = (StormHashMap) driveStarData.getDictionary("onBoardExpansion");
            for (int i = 0; i < 6; i++) {
                bbp = new BillboardPrimitive(this);
                bbp.setTextureFile(driveStarData.getString((i < 3)? "southTexture" : "eastTexture"));
                bbp.width = driveStarData.getFloat("width");
                bbp.height = driveStarData.getFloat("height");
                // New arrows start hidden, which matches resetting arrowsVisible to false below.
                bbp.setHidden(true);
                bbp.setLayer(150);
                arrows.add(bbp);
            }
            arrowsVisible = false;
        }

        return;
    }

    protected void updatePosition() {
        // The cast applies before the division: an allowed width of 1440.0 becomes 1440 and then
        // 12.
        currentWidth = (int) BoardManager.instance().allowedWidth() / 120;
        currentHeight = (int) BoardManager.instance().allowedHeight() / 120;

        BillboardPrimitive bbp;
        int i = 0;
        for (Iterator<BillboardPrimitive> iterator = arrows.iterator(); iterator.hasNext(); i++) {
            bbp = (BillboardPrimitive) iterator.next();
            // With width 12 and height 10, the south arrows sit at x = 0, 6, 12 with z = 11.2 and
            // the east arrows at z = 0, 5, 10 with x = 13.2; the float divisor keeps halves, so
            // width 11 gives 5.5.
            if (i < (arrows.size() / 2)) {
                bbp.setPosition(Vertex.make((currentWidth * (i % 3)) / 2.0f, 0.0f, currentHeight + 1.2f));
            }
            else {
                bbp.setPosition(Vertex.make(currentWidth + 1.2f, 0.0f, (currentHeight * (i % 3)) / 2.0f));
            }
        }

        // Only un-hides the arrows; hiding is left to updateArrowsVisibility.
        if (arrowsVisible) {
            for (Iterator<BillboardPrimitive> iterator = arrows.iterator(); iterator.hasNext();) {
                iterator.next().setHidden(false);
            }
        }

        return;
    }

    public void refresh() {
        if ((arrows == null) || arrows.isEmpty()) {
            // Rebuilding resets arrowsVisible to false, so the comparison below re-applies the
            // model's wish to the new arrows.
            setupArrows();
        }

        // The model must be an OnBoardExpansion, or this cast throws.
        OnBoardExpansion dsm = (OnBoardExpansion) getModel();

        // Show or hide arrows.
        boolean nowShowingArrows = dsm.shouldShowArrows();
        if (nowShowingArrows != arrowsVisible) {
            arrowsVisible = nowShowingArrows;
            updateArrowsVisibility();
        }

        // Move the arrows?
        if ((((int) BoardManager.instance().allowedWidth() / 120) != currentWidth)
                || (((int) BoardManager.instance().allowedHeight() / 120) != currentHeight)) {
            updatePosition();
        }

        return;
    }

    protected void updateArrowsVisibility() {
        for (BillboardPrimitive bbp : arrows) {
            bbp.setHidden(!arrowsVisible);
        }
    }

    public BillboardPrimitive[] billboardList() {
        // Returns a fresh array, so callers see a snapshot of the arrows at this moment.
        return arrows.toArray(new BillboardPrimitive[] {});
    }

    public void billboardClearedByGLRefresh(BillboardPrimitive aPrimitive) {
        // Only the flag is reset, so the next refresh in which the model still wants arrows sees a
        // change and un-hides them again.
        arrowsVisible = false;
    }

}
