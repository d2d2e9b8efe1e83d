/*
 * Draws one farm crop cell in the scene. It uses a billboard for the plant, an optional ground
 * model under it, and an optional bobbing water icon. Each refresh runs three updates in a fixed
 * order: billboard texture, water visibility, then queued tint. Each update compares the cell's
 * state with cached values so textures and colours are set again only when something changed.
 * selfRefresh then animates the water icon between refreshes. The ground model and the water icon
 * are created lazily, and dealloc releases both before the superclass.
 */
package com.belratix.dolphin.view;

import com.belratix.app.controllers.InputHandling.Cursor;
import com.belratix.app.model.Cell;
import com.belratix.app.model.GameContext;
import com.belratix.base.StormHashMap;
import com.belratix.dolphin.drive.BillboardPrimitive;
import com.belratix.dolphin.drive.DriveModel;
import com.belratix.dolphin.drive.ModelPrimitive;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.drive.images.Color;

import java.util.Collections;
import java.util.List;

public class CropDriveStar extends FarmDriveStar {
	
	private boolean isDead = false;
	private boolean showingWater;
	private boolean showingQueued;
	private float bounceAnimation;
	
	private ModelPrimitive modelPrimitive;
	private FarmBillboardPrimitive waterBillboard;
		
	public CropDriveStar(DriveModel model_) {
		super(model_);
		// The ground model and billboard are created up front. Either may stay null: no ground
		// model without a groundModel entry, and no billboard while the constructable stage is in
		// use.
		this.modelPrimitive();
		this.billboard();
		this.setRefreshFrequency(15);
	}
	
	public void dealloc() {
		if (waterBillboard != null) {
			waterBillboard.dealloc();
			waterBillboard = null;
		}
		if (modelPrimitive != null) {
			modelPrimitive.dealloc();
			modelPrimitive = null;
		}
		super.dealloc();
	}
	
	public void setPosition(Vertex p) {
		// This skips the work when the vertex is the same object or an equal one. The ground model
		// is moved together with the star.
		if (p != this.position && ! p.equals(this.position)) {
			super.setPosition(p);
			if (this.modelPrimitive() != null) {
				this.modelPrimitive.setPosition(p);
			}
		}
	}
	
	public FarmBillboardPrimitive billboard() {
		Cell cell = this.cell();
		
		// no billboard while the constructable stage is shown for construction
		if (cell.isUnderConstruction() && this.useConstructableStage()) {
			return null;
		}
		
		if (this.billboard == null) {
			this.billboard = new FarmBillboardPrimitive(this);
			StormHashMap itemView = cell.getItem().itemView;
			if (itemView == null) {
				this.billboard.setTextureFile("empty");
			} else {
				float offsetX = itemView.getFloat("offsetX");
				float offsetZ = itemView.getFloat("offsetZ");
				this.billboard.setOffset(offsetX, 0, offsetZ);
			}
			// Layer 100 is shared with the water icon. Priority 1 against the water icon's 2 sets
			// their order within that layer.
			this.billboard.setLayer(100);
			this.billboard.priority = 1;
		}
		return this.billboard;
	}
	
	public FarmBillboardPrimitive waterBillboard() {
		if (this.waterBillboard == null && GameContext.instance().driveStarData != null) {
			// If no "watered" entry exists, the icon is built from an empty map.
			StormHashMap watered = GameContext.instance().driveStarData.getDictionary("watered", StormHashMap.EMPTY_MAP);
			
			this.waterBillboard = new FarmBillboardPrimitive(this);
			this.waterBillboard.setOffset(watered.getFloat("offsetX"), 0, watered.getFloat("offsetZ"));
			this.waterBillboard.width = watered.getFloat("width");
			this.waterBillboard.height = watered.getFloat("height");
			this.waterBillboard.setTextureFile(watered.getString("texture"));
			this.waterBillboard.setLayer(100);
			this.waterBillboard.priority = 2;
			
			Cell cell = this.cell();
			// Seeding the bob phase from the cell's coordinates makes crops on different cells bob
			// out of step.
			this.bounceAnimation = cell.x + cell.z;

		}
		return this.waterBillboard;
	}
	
	public ModelPrimitive modelPrimitive() {
		if (this.modelPrimitive == null) {
			String groundTile = this.itemView().getString("groundModel");
			// With no groundModel the field stays null, so every later call tries again and
			// callers must check for null.
			if (groundTile.length() > 0) {
				this.modelPrimitive = new ModelPrimitive(groundTile);
				this.modelPrimitive.setHidden(false);
				this.modelPrimitive.owner = this;
				this.modelPrimitive.setPosition(this.position);
			}
		}
		return this.modelPrimitive;
	}
	
	
	@SuppressWarnings("unchecked")
	private void updateBillboard() {
		Cell cell = this.cell();
		
		FarmBillboardPrimitive billboard = this.billboard();
		// && binds tighter than ||, so the method returns when there is no billboard, when the
		// cell is under construction and the stage is in use, or while animating.
		if (billboard == null || cell.isUnderConstruction() && this.useConstructableStage() || this.isInAnimation()) {
			return;
		}
		
		boolean cellIsDead = cell.isDead();
		
		int cellFrameId = -1;
		StormHashMap itemView = this.itemView();
		billboard.width = itemView.getFloat("width");
		billboard.height = itemView.getFloat("height");
		if (cellIsDead) {
			// dead state
			if (cellIsDead != this.isDead) {
				billboard.setTextureFile(itemView.getString("witheredTexture"));
				ModelPrimitive modelPrimitive = this.modelPrimitive();
				if (modelPrimitive != null) {
					modelPrimitive.setTextureFile(itemView.getString("groundTexture"));
				}
			}
		} else {
			// live state
			cellFrameId = cell.frameId();
			if (this.showingFrameId != cellFrameId) {
				ModelPrimitive modelPrimitive = this.modelPrimitive();
				if (modelPrimitive != null) {
					if (cellFrameId == 0) {
						modelPrimitive.setTextureFile(itemView.getString("seedGroupTexture"));
					} else {
						modelPrimitive.setTextureFile(itemView.getString("groundTexture"));
					}
				}
				
				// change the texture
				List<?> textures = itemView.getArray("textures", Collections.EMPTY_LIST);
				// A frame id outside the list shows "empty". For example, with three textures,
				// frame 3 falls back to "empty".
				if (cellFrameId >= 0 && cellFrameId < textures.size()){
					billboard.setTextureFile(textures.get(cellFrameId).toString());
				} else {
					billboard.setTextureFile("empty");
				}
			}
		}
		
		// While the crop is dead, showingFrameId is stored as -1. Any later live frame therefore
		// differs from it and reapplies the textures.
		this.isDead = cellIsDead;
		this.showingFrameId = cellFrameId;
		
	}
	
	protected void updateWaterState() {
		boolean cellIsWatered = this.cell().isWatered();
		FarmBillboardPrimitive waterBillboard = this.waterBillboard();
		if (waterBillboard != null) {
			// The icon is hidden rather than removed, so selfRefresh stops bobbing it until the
			// cell is watered again.
			waterBillboard.setHidden(! cellIsWatered);
		}
		this.showingWater = cellIsWatered;
	}
		
	protected void updateColor() {
		Cell cell = this.cell();

		boolean show = cell.queued;
		// The colour is set only when the queued flag flips. Queued cells get a green, partly
		// transparent tint, and all others return to opaque white. The same colour goes to the
		// billboard and the ground model.
		if (this.showingQueued != show) {
			Color color;
			if (show) {
				color = new Color(150, 255, 150, 200);
			} else {
				color = new Color(255, 255, 255, 255);
			}
			
			FarmBillboardPrimitive billboardPrimitive = this.billboard();
			if (billboardPrimitive != null) {
				billboardPrimitive.color = color;
			}

			if (modelPrimitive() != null) {
				modelPrimitive.setColor(color);
			}
			
			this.showingQueued = show;
		}

		
	}
	
	@Override
	public String haloTexture() {
		Cell cell = this.cell();
		String texture = null;
		
		if (Cursor.instance().getAttachedCell() == cell) {					// attached to cursor
			texture = "empty";
		} else if (cell.isUnderConstruction()) {							// under construction
			// constructable stage if used, otherwise the construction scaffold
			if (this.useConstructableStage()) {
				texture = this.constructableStageHaloTexture();
			} else {
				// This replaces each "s8i" in the scaffold corner texture name with "s8h".
				texture = this.constructableScaffoldingItemView().getString("cornerScaffold").replaceAll("s8i", "s8h");
			}
		} else if (! this.isInAnimation()) {								// default, no animation
			if (cell.isDead()) {
				texture = this.itemView().getString("witheredHaloTexture");
			} else {
				List<?> textures = this.itemView().getArray("haloTextures");
				// This indexes the halo list with the frame cached by updateBillboard, so it
				// depends on refresh having run.
				texture = textures.get(this.showingFrameId).toString();
			}
		} else {															// animating
			texture = super.animationHaloTexture();
		}
		
		return texture;
	}

	@Override
	public void refresh() {
		updateBillboard();
		updateWaterState();
		updateColor();
		super.refresh();
	}
	
	@Override
	public BillboardPrimitive[] billboardList() {
		BillboardPrimitive[] billboards = new BillboardPrimitive[] {
			this.billboard(),
			this.constructableStageBillboard
		};
		return billboards;
	}
	
	@Override
	public void selfRefresh() {
		
		// bob the water icon up and down
		if (this.waterBillboard != null && ! this.waterBillboard.isHidden()) {
			Vertex offset = this.waterBillboard.originalOffset();
			this.bounceAnimation += 0.5f;
			// The phase moves by 0.5 per call, so y swings between -0.1 and 0.1 around the
			// original offset. For example, a phase of 0 gives y = 0.1.
			offset.y = (float)(Math.cos(this.bounceAnimation) * 0.1);
			this.waterBillboard.setOffset(offset);
		}
	}
	
}
