/*
 * Draws the billboard, status icon and halo for a map cell whose item has preparation stages as
 * well as growth frames, extending BuildingDriveStar. updateBillboard picks a texture list from
 * the item's view data and indexes it by the cell's frame id, which it stores in showingFrameId.
 * haloTexture later reads and may clamp that same field to pick a matching halo. In this class
 * only checkIsInPreparation writes preparationStage, and updateBillboard compares against the
 * value it last recorded. updateStatus runs the dead, preparation and harvest checks in that order
 * and stops at the first that returns true.
 */
package com.belratix.dolphin.view;

import com.belratix.app.controllers.InputHandling.Cursor;
import com.belratix.app.model.Cell;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.base.StormHashMap;
import com.belratix.dolphin.drive.BillboardPrimitive;
import com.belratix.dolphin.drive.DriveModel;
import com.belratix.dolphin.drive.geometry.Vertex;

import java.util.List;

public class MultiPhaseItemDriveStar extends BuildingDriveStar {

    /**
     * Last preparation stage applied to the status billboard, or -1 when there is none.
     */
    protected int preparationStage = -1;

    public MultiPhaseItemDriveStar(DriveModel model) {
        super(model);
    }

    @Override
    public void updateBillboard() {
        Cell cell = cell();
        // As in BuildingDriveStar, the constructable stage draws a cell under construction.
        if (cell.isUnderConstruction() && useConstructableStage()) {
            return;
        }
        int currentPreparationStage = cell.currentPreparationStage();
        int currentGrowthStage = cell.frameId();
        // Redraws only when the stage or the frame changed. Because this method never records the
        // stage, a stage change keeps re-entering this branch until checkIsInPreparation records
        // it.
        if (currentPreparationStage != preparationStage || currentGrowthStage != showingFrameId) {
            showingFrameId = currentGrowthStage;
            List textures = null;
            Item item = cell.getItem();
            // A negative stage means the cell is not in preparation, so only the normal growth
            // textures apply.
            if (currentPreparationStage >= 0) {
                textures = item.itemView.getArray("preparationTextures");
            }
            // Falls back to the growth textures when the cell is not preparing or when the item
            // defines no preparation list.
            if (textures == null) {
                textures = item.itemView.getArray("textures");
            }
            if (textures != null) {
                int n = textures.size();
                // Frames past the end of the list reuse the last texture; for example, frame 5
                // with 3 textures shows index 2.
                if (showingFrameId < n) {
                    billboard().setTextureFile(textures.get(showingFrameId).toString());
                } else {
                    billboard().setTextureFile(textures.get(n - 1).toString());
                }
            }
        }
    }

    /**
     * Returns whether the cell is in a preparation stage. On entering a new stage it reconfigures
     * the status billboard from the shared statusPrepare dictionary. Width and height come from
     * that dictionary. The image comes from the stage's own entry unless that entry is missing or
     * "empty". The offsets can be overridden per item through prepareOffsetX and prepareOffsetZ in
     * the item's status view.
     */
    public boolean checkIsInPreparation() {
        Cell cell = cell();
        int currentPreparationStage = cell.currentPreparationStage();
        if (currentPreparationStage >= 0) {
            BillboardPrimitive b = statusBillboard();
            // Reconfigures only on a stage change, so the same stage does not reset size, offset
            // and texture on every call.
            if (preparationStage != currentPreparationStage) {
                preparationStage = currentPreparationStage;
                StormHashMap view = (StormHashMap)GameContext.instance().driveStarData.getDictionary("statusPrepare");
                if (view != null) {
                    // Indexes the item's stage list by the current stage, so stage 2 reads the
                    // image of the third entry.
                    String str = cell.getItem().preparationStages.get(currentPreparationStage).getString("image");
                    if (str == null || str.equals("empty")) {
                        str = view.getString("texture");
                    }
                    b.width = view.getFloat("width");
                    b.height = view.getFloat("height");
                    float ox = view.getFloat("offsetX");
                    float oz = view.getFloat("offsetZ");
                    StormHashMap itemView = cell.getItem().itemView.getDictionary("status");
                    if (itemView != null) {
                        if (itemView.get("prepareOffsetX") != null) {
                            ox = itemView.getFloat("prepareOffsetX");
                        }
                        if (itemView.get("prepareOffsetZ") != null) {
                            oz = itemView.getFloat("prepareOffsetZ");
                        }
                    }
                    // The Y offset stays 0; only X and Z come from the data.
                    b.setOffset(Vertex.make(ox, 0, oz));
                    b.setTextureFile(str);
                }
            }
            // Unhidden on every call while a stage is active, even when statusPrepare is absent
            // and nothing was configured.
            b.setHidden(false);
        } else {
            // Resetting to -1 means that re-entering any stage, even the same one, reconfigures
            // the billboard.
            preparationStage = -1;
        }
        return preparationStage >= 0;
    }

    public void updateStatus() {
        // Because of short-circuiting, once checkIsDead returns true checkIsInPreparation is not
        // called, and preparationStage keeps its previous value. If no check applies, the status
        // texture is cleared to "empty".
        if (checkIsDead() || checkIsInPreparation() || checkCanHarvest()) {
            statusBillboard().setHidden(!showStatus());
        } else {
            statusBillboard().setTextureFile("empty");
        }
    }

    /**
     * Returns "empty" while the cell is attached to the cursor. While it is under construction,
     * returns a corner scaffold at halo priority 3. Otherwise returns a halo frame matching
     * showingFrameId, preferring preparation halos during a stage. It defers to BuildingDriveStar
     * while showingFrameId is negative.
     */
    public String haloTexture() {
        String texture = null;
        Cell cell = cell();
        if (Cursor.instance().getAttachedCell() == cell) {
            texture = "empty";
        } else if (cell.isUnderConstruction()) {
            StormHashMap view = (StormHashMap)GameContext.instance().driveStarData.getDictionary("constructableScaffolds");
            halo().priority = 3;
            texture = null;
            if (view != null) {
                texture = view.getString("cornerScaffold");
            }
            if (texture != null) {
                // replaceAll treats its first argument as a regular expression; this one contains
                // no special characters, so every occurrence is replaced literally.
                texture = texture.replaceAll("s8i", "s8h");
            }
        } else {
            if (showingFrameId >= 0) {
                Item item = cell.getItem();
                List arr = null;
                // This local shadows the field and reads the cell's current stage directly, so the
                // halo follows the cell even before checkIsInPreparation has recorded the stage.
                int preparationStage = cell.currentPreparationStage();
                if (preparationStage >= 0) {
                    arr = item.itemView.getArray("preparationHaloTextures");
                }
                if (arr == null) {
                    arr = item.itemView.getArray("haloTextures");
                }
                if (arr != null && arr.size() != 0) {
                    // Clamps showingFrameId itself, not just the index; for example, frame 4 with
                    // 2 halos becomes 1. This changes what updateBillboard compares against on its
                    // next call.
                    if (showingFrameId >= arr.size()) {
                        showingFrameId = arr.size() - 1;
                    }
                    texture = arr.get(showingFrameId).toString();
                } else {
                    // A missing or empty halo list means no halo is drawn.
                    texture = "empty";
                }
            } else {
                texture = super.haloTexture();
            }
        }
        return texture;
    }

}
