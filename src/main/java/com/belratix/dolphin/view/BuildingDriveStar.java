/*
 * Drives how a building cell looks on the board through up to three lazily created billboards: the
 * main sprite, a status icon and a water icon. refresh runs updateBillboard, updateStatus,
 * updateWaterState and updateColor in turn, then the parent refresh. Each step reads the cell's
 * current state and the item view or the shared drive-star data to pick textures, offsets,
 * visibility and tint. The isDead, canHarvest and inQueue flags hold the last state seen, so
 * styling is reapplied only when that state changes. selfRefresh bobs whichever icons are visible,
 * and billboardList exposes the main billboard plus only the visible icons.
 */
package com.belratix.dolphin.view;

import com.belratix.app.activity.GameActivity;
import com.belratix.app.controllers.InputHandling.Cursor;
import com.belratix.app.model.Cell;
import com.belratix.app.model.GameContext;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.activity.ScreenShotActivity;
import com.belratix.dolphin.drive.BillboardPrimitive;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.DriveModel;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.drive.images.Color;

import java.util.List;

public class BuildingDriveStar extends FarmDriveStar {
    private FarmBillboardPrimitive billboard;
    private FarmBillboardPrimitive statusBillboard;
    private FarmBillboardPrimitive waterBillboard;
    /**
     * Phase in radians fed to cos in selfRefresh, seeded from the cell's grid position when the
     * water icon is built.
     */
    private float waterBounceAnimation;
    /**
     * Phase for the status icon bounce, seeded randomly in [0, 6) and reset to 0 once it passes
     * 2π.
     */
    private float statusBounceAnimation;
    /**
     * isDead, canHarvest and inQueue remember the last state seen, so the matching texture or
     * color is set only on a change and not on every refresh.
     */
    protected boolean isDead = false;
    protected boolean canHarvest = false;
    protected boolean inQueue = false;

    public BuildingDriveStar(DriveModel model) {
        super(model);
        setRefreshFrequency(15);
    }

    /**
     * Releases each billboard that exists and nulls its field, so a later accessor call builds a
     * fresh one, then lets the parent release its own resources.
     */
    @Override
    public void dealloc() {
        if (billboard != null) {
            billboard.dealloc();
            billboard = null;
        }

        if (statusBillboard != null) {
            statusBillboard.dealloc();
            statusBillboard = null;
        }

        if (waterBillboard != null) {
            waterBillboard.dealloc();
            waterBillboard = null;
        }

        super.dealloc();
    }

    @Override
    public FarmBillboardPrimitive billboard() {
        // While the cell is under construction and the constructable stage is used, that stage
        // supplies the sprite, so there is no main billboard.
        if ((cell().isUnderConstruction()) && (useConstructableStage())) {
            return null;
        }

        // Built once from the item view's offset and size, then reused until dealloc.
        if (billboard == null) {
            Cell cell = cell();
            billboard = new FarmBillboardPrimitive(this);

            StormHashMap itemView = cell.getItem().itemView;

            float offsetX = itemView.getFloat("offsetX");
            float offsetZ = itemView.getFloat("offsetZ");

            billboard.setOffset(Vertex.make(offsetX, 0, offsetZ));
            float width = itemView.getFloat("width");
            // Only a positive width or height overrides the primitive's default size.
            if (width > 0)
                billboard.width = width;

            float height = itemView.getFloat("height");
            if (height > 0)
                billboard.height = height;

            // All three billboards share layer 100 and differ only in priority: 1 here, 9 for
            // water and 10 for status.
            billboard.setLayer(100);
            billboard.priority = 1;
        }

        return billboard;
    }

    /**
     * Creates the status icon hidden, using the offset from the item's "status" dictionary when it
     * has one; texture and size are applied later by checkIsDead or checkCanHarvest.
     */
    public FarmBillboardPrimitive statusBillboard() {

        if (statusBillboard == null) {
            StormHashMap itemView = cell().getItem().itemView.getDictionary("status");

            statusBillboard = new FarmBillboardPrimitive(this);
            if (itemView != null) {
                float offsetX = itemView.getFloat("offsetX");
                float offsetZ = itemView.getFloat("offsetZ");

                statusBillboard.setOffset(Vertex.make(offsetX, 0, offsetZ));
            }

            statusBillboard.setHidden(true);
            statusBillboard.setLayer(100);
            statusBillboard.priority = 10;
            // A random start phase keeps status icons on different buildings from bouncing in
            // step.
            statusBounceAnimation = (float)(Math.random()*6);
        }

        return statusBillboard;
    }

    /**
     * Builds the water icon entirely from the shared "watered" entry, so it looks the same on
     * every building; it starts hidden until updateWaterState shows it.
     */
    public FarmBillboardPrimitive waterBillboard() {
        if (waterBillboard == null) {
            StormHashMap watered = GameContext.instance().driveStarData.getDictionary("watered");
            waterBillboard = new FarmBillboardPrimitive(this);
            waterBillboard.setOffset(Vertex.make(watered.getFloat("offsetX"), 0, watered.getFloat("offsetZ")));
            waterBillboard.width = watered.getFloat("width");
            waterBillboard.height = watered.getFloat("height");
            waterBillboard.setTextureFile(watered.getString("texture"));

            waterBillboard.setHidden(true);
            waterBillboard.setLayer(100);
            waterBillboard.priority = 9;

            Cell cell = cell();
            // For example, a cell at x 3, z 4 starts its bob at 7 radians, so neighbouring cells
            // bob out of step.
            waterBounceAnimation = (float) (cell.x + cell.z);
        }

        return waterBillboard;
    }

    public void updateBillboard() {
        Cell cell = cell();

        // && binds tighter than ||, so this returns both when the cell is under construction with
        // a constructable stage and whenever an animation is playing.
        if (cell.isUnderConstruction() && useConstructableStage() || isInAnimation()) {
            return;    // use billboard from constructable stage
        } else {
            int currentFrameId = cell.frameId();

            if (currentFrameId != showingFrameId) {

                // Recorded before the texture lookup, so the lookup runs only once per frame
                // change, even when no textures array exists.
                showingFrameId = currentFrameId;

                List<?> textures = cell.getItem().itemView.getArray("textures");
                if (textures != null) {
                    int textureCount = textures.size();
                    // The frame id picks that entry of textures, clamped to the last one; for
                    // example, frame 5 with 3 textures uses textures[2].
                    if (showingFrameId < textureCount) {
                        billboard().setTextureFile(textures.get(showingFrameId).toString());
                    } else {
                        billboard().setTextureFile(textures.get(textureCount - 1).toString());
                    }
                }
            }
        }
    }

    /**
     * True only on the home board, outside game modes 10, 8 and 6, for a built cell, and while the
     * screenshot activity is not in front.
     */
    public boolean showStatus() {
        GameContext gc = GameContext.instance();
        if (gc.isCurrentBoardHome()) {
            GameActivity gvc = CallCenter.getGameActivity();

            if (gvc.mode != 10 && gvc.mode != 8
                    && gvc.mode != 6 && !cell().isUnderConstruction()
                    && !(AppBase.instance().currentActivity() instanceof ScreenShotActivity)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns false on any board but home. The first time death is seen, the status icon is
     * restyled from the shared "contractExpired" entry; every call while dead unhides it, and a
     * living cell clears the flag so the next death restyles again.
     */
    public boolean checkIsDead() {
        GameContext gc = GameContext.instance();
        if (gc.isCurrentBoardHome() == false) {
            return false;
        }

        if (cell().isDead()) {
            BillboardPrimitive statusBillboard = statusBillboard();

            if (isDead == false) {
                isDead = true;
                StormHashMap statusView = gc.driveStarData.getDictionary("contractExpired");
                if (statusView != null) {
                    String texture = statusView.getString("texture");
                    statusBillboard.width = statusView.getFloat("width");
                    statusBillboard.height = statusView.getFloat("height");
                    float offsetX = statusView.getFloat("offsetX");
                    float offsetZ = statusView.getFloat("offsetZ");

                    statusBillboard.setOffset(Vertex.make(offsetX, 0, offsetZ));

                    statusBillboard.setTextureFile(texture);
                }
            }

            statusBillboard.setHidden(false);
            return isDead;
        }

        isDead = false;
        return isDead;
    }

    /**
     * Works like checkIsDead but for cells ready to harvest, styling the status icon from the
     * shared "statusHarvest" entry.
     */
    public boolean checkCanHarvest() {
        GameContext gc = GameContext.instance();
        if (gc.isCurrentBoardHome() == false) {
            return false;
        }

        Cell cell = cell();

        if (cell.canHarvest()) {
            BillboardPrimitive statusBillboard = statusBillboard();

            if (canHarvest == false) {
                canHarvest = true;
                StormHashMap statusView = gc.driveStarData.getDictionary("statusHarvest");
                if (statusView != null) {
                    String texture = statusView.getString("texture");
                    statusBillboard.width = statusView.getFloat("width");
                    statusBillboard.height = statusView.getFloat("height");
                    // When ZOO_STORY is on, size and texture still come from the shared entry, but
                    // the offset comes from the item's own "status" dictionary.
                    if(AppBase.ZOO_STORY())
                        statusView = cell().getItem().itemView.getDictionary("status");

                    float offsetX = statusView.getFloat("offsetX");
                    float offsetZ = statusView.getFloat("offsetZ");

                    statusBillboard.setOffset(Vertex.make(offsetX, 0, offsetZ));

                    statusBillboard.setTextureFile(texture);
                }
            }

            statusBillboard.setHidden(false);
            return canHarvest;
        }

        canHarvest = false;
        return canHarvest;
    }

    public void updateStatus() {
        // update statusBillboard
        if (checkIsDead() || checkCanHarvest()) {
            statusBillboard().setHidden(!showStatus());
        } else {
            statusBillboard().setTextureFile("empty");
        }
    }

    /**
     * Creates and shows the water icon only when the cell is watered and showWater allows it;
     * otherwise it is hidden only if it already exists, so unwatered buildings never allocate one.
     */
    public void updateWaterState() {
        Cell cell = cell();

        if (cell.isWatered() && showWater()) {
            waterBillboard().setHidden(false);
        } else if (waterBillboard != null) {
            waterBillboard.setHidden(true);
        }
    }

    /**
     * Tints the main sprite translucent green (150, 255, 150, alpha 200) while queued and restores
     * opaque white afterwards. inQueue changes only when the billboard exists, so a change made
     * during construction is still applied once the billboard appears.
     */
    public void updateColor() {
        boolean queued = cell().queued;
        if (queued != inQueue && billboard() != null) {
            inQueue = queued;

            Color color;
            if (inQueue) {
                color = new Color(150, 255, 150, 200);
            } else {
                color = new Color(255, 255, 255, 255);
            }

            billboard().color = color;
        }
    }

    /**
     * Picks the halo texture in this order: none for the cell held by the cursor, the construction
     * halo while building, the parent's animation halo while animating or before any frame is
     * shown, and otherwise the frame-indexed entry of "haloTextures", clamped to the last one.
     */
    @Override
    public String haloTexture() {
        String texture;
        Cell cell = cell();
        if(Cursor.instance().getAttachedCell() == cell)
            texture = "empty";
        else if (cell.isUnderConstruction()) {
            if (useConstructableStage()) {
                halo().priority = 3;
                texture = constructableStageHaloTexture();
            } else {
                // Starts as "empty", so a missing scaffold entry or a missing cornerScaffold key
                // leaves no halo.
                texture = "empty";
                StormHashMap scaffoldItemView = GameContext.instance().driveStarData.getDictionary("constructableScaffolds");
                halo().priority = 3;
                if (scaffoldItemView != null) {
                    texture = scaffoldItemView.getString("cornerScaffold");
                    if (texture != null) {
                        texture = texture.replaceAll("s8i", "s8h");    // use highlighted halo
                    } else {
                        texture = "empty";
                    }
                }
            }
        } else if(isInAnimation() || showingFrameId < 0) {
            texture = super.animationHaloTexture();
        } else {
            List<?> textures = cell.getItem().itemView.getArray("haloTextures");
            if (textures == null || textures.size() == 0) {
                texture = "empty";
            } else {
                int textureCount = textures.size();
                if (showingFrameId < textureCount) {
                    texture = textures.get(showingFrameId).toString();
                } else {
                    texture = textures.get(textureCount - 1).toString();
                }
            }
        }

        return texture;
    }

    /**
     * False in game modes 10, 8, 6 and 9 and true in any other mode; unlike showStatus, it does
     * not check which board is shown.
     */
    public boolean showWater() {
        GameActivity gvc = CallCenter.getGameActivity();

        if (gvc.mode != 10 && gvc.mode != 8
                && gvc.mode != 6 && gvc.mode != 9) {
            return true;
        }

        return false;
    }

    @Override
    public void refresh() {
        // update the billboard
        updateBillboard();

        updateStatus();

        updateWaterState();

        updateColor();

        super.refresh();
    }

    @Override
    public BillboardPrimitive[] billboardList() {
        // A fixed array of three, with the billboards that are present packed at the front and any
        // unused slots left null; for example, the main billboard plus a visible water icon gives
        // [main, water, null].
        BillboardPrimitive[] l = new BillboardPrimitive[3];
        int index = 0;

        if (billboard != null)
            l[index++] = billboard;

        if (statusBillboard != null && !statusBillboard.isHidden())
            l[index++] = statusBillboard;

        if (waterBillboard != null && !waterBillboard.isHidden())
            l[index++] = waterBillboard;

        return l;
    }

    @Override
    public void selfRefresh() {
        // Each visible icon moves vertically from its original offset, and the scene is marked
        // dirty so the move gets drawn.
        if(waterBillboard != null && !waterBillboard.isHidden()) {
            Vertex temp = waterBillboard.originalOffset();
            // A steady step of 0.5 radians per call gives a smooth bob of ±0.1.
            waterBounceAnimation+=0.5f;
            temp.y = (float) (0.1 * Math.cos(waterBounceAnimation));
            waterBillboard.setOffset(temp);
            DriveEngine.currentScene.dirtyScene();
        }
        if(statusBillboard != null && !statusBillboard.isHidden()){
            Vertex temp = statusBillboard.originalOffset();
            // The step grows with the phase (0.15 × phase + 0.09), so the bounce speeds up; for
            // example, phase 1.0 becomes 1.24. Past π the phase is pulled back by 10%, and past 2π
            // it restarts at 0.
            statusBounceAnimation+=(statusBounceAnimation*0.15f+0.09f);
            if(statusBounceAnimation > Math.PI) {
                statusBounceAnimation -= (statusBounceAnimation*0.1f);
                if(statusBounceAnimation > (2*Math.PI))
                    statusBounceAnimation = 0;
            }
            // Amplitude ±0.03, smaller than the water icon's bob.
            temp.y = (float) (0.03 * Math.cos(statusBounceAnimation));
            statusBillboard.setOffset(temp);
            DriveEngine.currentScene.dirtyScene();
        }
    }
}
