/*
 * Renders a decoration cell on the farm as billboards: a main billboard whose texture follows the
 * cell's frame, plus lazily built ready and watered billboards that are shown or hidden as the
 * cell's state changes. refresh drives each update in turn, comparing the cell against cached
 * showing flags so that textures, visibility and tint are touched only when something changed.
 * While the cell is watered and waterAnimationEnabled is set, a game-loop timer running 15 times a
 * second bobs the water billboard and calls refresh again. dealloc and clear remove that timer,
 * and dealloc also releases the extra billboards before the superclass runs.
 */
package com.belratix.dolphin.view;

import com.belratix.app.controllers.GameController;
import com.belratix.app.model.Cell;
import com.belratix.app.model.GameContext;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.activity.GameActivityBase;
import com.belratix.dolphin.controllers.helpers.GameLoopTimerSelector;
import com.belratix.dolphin.drive.BillboardPrimitive;
import com.belratix.dolphin.drive.DriveModel;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.drive.images.Color;

import java.util.Collections;
import java.util.List;

public class DecorationDriveStar extends FarmDriveStar {
	
	private FarmBillboardPrimitive readyBillboard;
	private FarmBillboardPrimitive waterBillboard;
	
	/**
	 * Last values pushed to the billboards; they are compared against the cell so that hide, show
	 * and tint calls run only on a change.
	 */
	private boolean showingReady;
	private boolean showingQueued;

	private boolean showingWater;

	/**
	 * Phase of the water bob, seeded from cell.x + cell.z when the water billboard is built and
	 * advanced by 0.5 on each timer tick.
	 */
	private float bounceAnimation;

	public boolean waterAnimationEnabled;
	private static final String WATER_ANIMATION_TIMER_NAME = "DecorationDriveStar.animateWater";
	GameLoopTimerSelector waterAnimationTimerSelector;
	
	public DecorationDriveStar(DriveModel world) {
		super(world);
	}
	
	public void dealloc() {
		if (readyBillboard != null) {
			readyBillboard.dealloc();
			readyBillboard = null;
		}
		if (waterBillboard != null) {
			waterBillboard.dealloc();
			waterBillboard = null;
		}
		clearWaterAnimationTimerSelector();
		super.dealloc();
	}
	
	public FarmBillboardPrimitive billboard() {
		Cell cell = cell();
		// Returns null while a constructable stage stands in for a cell under construction, so
		// callers must check. Otherwise the billboard is built once, with the "empty" texture when
		// the item has no view data and the item's offsets when it has.
		if (cell.isUnderConstruction() && useConstructableStage()) {
			return null;
		} else {
			if (billboard == null) {
				billboard = new FarmBillboardPrimitive(this);
				StormHashMap itemView = cell().getItem().itemView;
				if (itemView == null) {
					billboard.setTextureFile("empty");
				} else {
					float offsetX = itemView.getFloat("offsetX");
					float offsetZ = itemView.getFloat("offsetZ");
					billboard.setOffset(offsetX, 0.0f, offsetZ);
				}
				billboard.setLayer(100);
			}
			return billboard;
		}
	}
	public FarmBillboardPrimitive readyBillboard() {
		if (readyBillboard == null) {
			// Size and texture come from the shared "ready" entry of driveStarData, and the offset
			// from this item's view; a missing entry falls back to EMPTY_MAP.
			StormHashMap ready = GameContext.instance().driveStarData.getDictionary("ready", StormHashMap.EMPTY_MAP);
			readyBillboard = new FarmBillboardPrimitive(this);
			StormHashMap itemView = itemView();
			readyBillboard.setOffset(itemView.getFloat("readyOffsetX"), 0.0f, itemView.getFloat("readyOffsetZ"));
			readyBillboard.width = ready.getFloat("width");
			readyBillboard.height = ready.getFloat("height");
			readyBillboard.setTextureFile(ready.getString("texture"));
			readyBillboard.setLayer(150);
		}
		return readyBillboard;
	}
	
	public void updateBillboard() {
		FarmBillboardPrimitive billboard = billboard();
		if (billboard == null) return;
		if (cell().isUnderConstruction() && useConstructableStage()) return;
		
		StormHashMap itemView = itemView();
		
		List textures = itemView.getArray("textures", Collections.EMPTY_LIST);
		billboard.width = itemView.getFloat("width");
		billboard.height = itemView.getFloat("height");
		// items flagged 0x100 pick a random frame on each update
		if ((cell().getItem().flags & 0x100) != 0) {
			showingFrameId = (int) (Math.random()*textures.size());
		} else {
			// Outside an animation, the texture is reloaded only when the cell's frame changes.
			// For example, showingFrameId 1 and frameId 2 load textures[2], so frameId must be a
			// valid index into textures.
			if (!isInAnimation()) {
				int frameId = cell().frameId();
				if (showingFrameId != frameId) {
					showingFrameId = frameId;
					billboard.setTextureFile(textures.get(showingFrameId).toString());
				}
			}
		}
	}

	public FarmBillboardPrimitive waterBillboard() {
		if (waterBillboard == null) {
			StormHashMap watered = GameContext.instance().driveStarData.getDictionary("watered", StormHashMap.EMPTY_MAP);
			waterBillboard = new FarmBillboardPrimitive(this);
			waterBillboard.setOffset(Vertex.make(watered.getFloat("offsetX"), 0.0f, watered.getFloat("offsetZ")));
			waterBillboard.width = watered.getFloat("width");
			waterBillboard.height = watered.getFloat("height");
			waterBillboard.setTextureFile(watered.getString("texture"));
			waterBillboard.priority = 6;
			waterBillboard.setLayer(150);
			// Starts hidden; updateWaterState shows it once the cell is watered.
			waterBillboard.setHidden(true);
			Cell cell = cell();
			// Cells at x 3, z 4 and at x 5, z 5 start at phases 7 and 10, so they bob out of step.
			bounceAnimation = (float) (cell.x+cell.z);
		}

		return waterBillboard;
	}

	public void updateReadyState() {
		boolean cellIsReady = cell().canHarvest();
		if (showingReady != cellIsReady) {
			FarmBillboardPrimitive billboard = readyBillboard();
			if (billboard != null) {
				readyBillboard.setHidden(!cellIsReady);
				showingReady = cellIsReady;
			}
		}
	}

	private void updateWaterState() {
		boolean cellIsWatered = cell().isWatered();
		// In Design display state water counts as absent, which hides the billboard and removes
		// the timer.
		if (CallCenter.getGameActivity().displayState() == GameActivityBase.GameDisplayState.Design) {
			cellIsWatered = false;
		}
		if (showingWater != cellIsWatered) {
			FarmBillboardPrimitive billboard = waterBillboard();
			billboard.setHidden(!cellIsWatered);
			showingWater = cellIsWatered;
		}

		if (cellIsWatered && waterAnimationEnabled) {
			// The null check keeps repeated refreshes from registering a second timer under the
			// same name.
			if (waterAnimationTimerSelector == null) {
				waterAnimationTimerSelector = GameLoopTimerSelector.timerSelector(WATER_ANIMATION_TIMER_NAME, new Runnable() {
					public void run() {
						animateWater();
					}
				}, 1.0f/15, 1.0f/15, true);    // 15 FPS

				GameController.instance().addGameLoopTimerSelector(waterAnimationTimerSelector);
			}
		}

		else if (waterAnimationTimerSelector != null) {
			clearWaterAnimationTimerSelector();
		}
	}

	public void updateColor() {
		boolean cellQueued = cell().queued;
		// The tint is reassigned only when the queued flag flips: the first color while queued,
		// the all-0xff color otherwise.
		if (showingQueued != cellQueued) {
			Color c;
			if (cellQueued) {
				c = new Color(150,255,150,200);
			} else {
				c = new Color(0xff,0xff,0xff,0xff);
			}
			
			FarmBillboardPrimitive billboard = billboard();
			if (billboard != null) {
				billboard.color = c;
			}
			
			showingQueued = cellQueued;
		}
	}

    public String haloTexture() {
        String haloTexturePath = null;
        // A cell under construction uses the stage halo, or the corner scaffold texture with "s8i"
        // replaced by "s8h". Otherwise the halo at the current frame is used, with index 0 when
        // the frame is out of range (showingFrameId 5 with 3 halos gives 0); an empty list gives
        // null. During an animation the superclass chooses.
        if (cell().isUnderConstruction()) {
			if (useConstructableStage()) {
				haloTexturePath = constructableStageHaloTexture();
			} else {
				haloTexturePath = constructableScaffoldingItemView().getString("cornerScaffold").replaceAll("s8i", "s8h");
			}

		} else if (!isInAnimation()) {
            haloTexturePath = null;

            StormHashMap itemView = itemView();
            List textures = itemView.getArray("haloTextures", Collections.EMPTY_LIST);
            if (textures.size() != 0) {
                int textureIndex = (showingFrameId >= 0 && showingFrameId < textures.size() ? showingFrameId : 0);
                haloTexturePath = textures.get(textureIndex).toString();
            }
        } else {
            haloTexturePath  = super.animationHaloTexture();
        }

		return haloTexturePath;
	}
	
	
	public void refresh() {
		// The ready billboard is updated only when the item view sets usesReady; the other updates
		// run on every refresh before the superclass refresh.
		updateBillboard();
		if (itemView().getBoolean("usesReady")) {
			updateReadyState();
		}
		updateColor();
		updateWaterState();
		
		super.refresh();
	}
	
	public BillboardPrimitive[] billboardList() {
		return new BillboardPrimitive[] {this.billboard, this.constructableStageBillboard};
	}
	
	private void animateWater() {
		StormHashMap watered = GameContext.instance().driveStarData.getDictionary("watered", StormHashMap.EMPTY_MAP);
		float offsetX = watered.getFloat("offsetX");
		float offsetZ = watered.getFloat("offsetZ");
		// Adding 0.5 per tick makes cos complete a cycle in about 12.6 ticks, just under a second
		// at 15 ticks per second, with a vertical swing of 0.1 each way.
		bounceAnimation += .5f;
		waterBillboard().setOffset(offsetX, (float) Math.cos((float) bounceAnimation) * .1f, offsetZ);
		// refresh re-runs the water check, so the timer removes itself once the cell is no longer
		// watered.
		refresh();
	}

	public void clearWaterAnimationTimerSelector() {
		if (waterAnimationTimerSelector != null) {
			// Removal is by timer name, matching WATER_ANIMATION_TIMER_NAME used at registration.
			GameController.instance().removeGameLoopTimerSelector(WATER_ANIMATION_TIMER_NAME);
			waterAnimationTimerSelector = null;
		}
	}

	public void clear() {
		clearWaterAnimationTimerSelector();
		super.clear();
	}

}
