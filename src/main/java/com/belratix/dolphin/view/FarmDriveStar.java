/*
 * Drive star tied to a Cell model that manages the extra billboards drawn for a map item: a
 * selection halo, construction scaffolding or a construction stage, and frame animation. refresh
 * updates position, then halo, then construction state, and only then calls the superclass
 * refresh. selfRefresh posts animation frame changes to the GL thread. The halo and stage
 * billboards are created lazily and kept until dealloc, while the scaffolding is rebuilt each time
 * construction starts. animationFrameId both reads and changes the shared animation clock and the
 * showingAnimFrameId field, so every caller moves the animation forward.
 */
package com.belratix.dolphin.view;

import android.util.Log;

import com.belratix.app.AppConfig;
import com.belratix.app.controllers.GameController;
import com.belratix.app.controllers.InputHandling.Cursor;
import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.app.model.Cell;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.activity.GameActivityBase;
import com.belratix.dolphin.drive.BillboardPrimitive;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.DriveModel;
import com.belratix.dolphin.drive.geometry.Vertex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Drive star with added stuff for handling halo display for my items. 
 * Also adding here any desired functionality that is used for rendering my items. 
 */
public class FarmDriveStar extends SelfRefreshDriveStar {
	
	public FarmDriveStar(DriveModel model) {
		super(model);
		// The cached cell is set only for Cell models. updatePosition, updateHaloState and the
		// construction helpers dereference cell() directly, so they assume a Cell model.
		if (model instanceof Cell) {
			cell = (Cell)model;
			
			ArrayList<Number> animationTimings = cell.getItem().animationTimings;
			// The self-refresh frequency is set only when the item has at least one animation
			// timing.
			if (animationTimings != null && animationTimings.size() > 0) {
				// Animation is enabled.
				this.setRefreshFrequency(15);
			}
		}
		
	}

	@Override
	public void setModel(DriveModel m)
	{
		// Assigns the model field directly and keeps the cached cell in step, clearing it when the
		// new model is not a Cell.
		model = m;
		if (model instanceof Cell) {
			cell = (Cell)model;
		} else{
			cell = null;
		}
	}
	
	/**
	 * Each owned billboard is released and its field set to null before the superclass cleanup. A
	 * later call to halo() or constructableStageBillboard() would therefore build a new one.
	 */
	@Override
	public void dealloc() {
		if (this.billboard != null) {
			this.billboard.dealloc();
			billboard = null;
		}
		
		if (this.halo != null) {
			this.halo.dealloc();
			halo = null;
		}
		
		if (this.constructableScaffolding != null) {
			for (BillboardPrimitive billboard : constructableScaffolding) {
				billboard.dealloc();
			}
			constructableScaffolding = null;
		}
		
		if (this.constructableStageBillboard != null) {
			this.constructableStageBillboard.dealloc();
			constructableStageBillboard = null;
		}
		
		super.dealloc();
	}

	public final Cell cell() {
		return cell;
	}
		    
	/**
	 * The base version has no billboard and returns null. QA builds log a stack trace so a
	 * subclass that forgot to override this shows up.
	 */
	public FarmBillboardPrimitive billboard() {
		// Subclass responsibility
		if (AppConfig.IS_QA) {
			Log.e( AppConfig.LOG_TAG, "[FarmDriveStar billboard] should be implemented in subclass!", new IllegalStateException("Subclass should override this method."));
		}
		return null;
	}
	
	/**
	 * Built once and then cached. Its size and offset come from the construction state at creation
	 * time: the stage dictionary, the scaffolding dictionary (with zero offset), or the item's
	 * itemView. Later changes in construction state do not resize an existing halo.
	 */
	public FarmBillboardPrimitive halo() {
		if (halo == null) {
			halo = new FarmBillboardPrimitive(this);
			
			Cell cell = cell();
			if (cell != null && cell.isUnderConstruction()) {
				if (useConstructableStage()) {
					StormHashMap constructStageView = constructableStageItemView();
					halo.width = constructStageView.getFloat("width");
					halo.height = constructStageView.getFloat("height");
					final float fOffsetX = constructStageView.getFloat("offsetX");
					final float fOffsetZ = constructStageView.getFloat("offsetZ");
					halo.setOffset(fOffsetX, 0, fOffsetZ);
				} else {
					StormHashMap scaffoldingView = constructableScaffoldingItemView();
					halo.width = scaffoldingView.getFloat("width");
					halo.height = scaffoldingView.getFloat("height");
					halo.setOffset(0, 0, 0);
				}
					
			} else {
				// When the item has no itemView, the halo keeps the default width, height and
				// offset of a new FarmBillboardPrimitive.
				StormHashMap itemView = cell().getItem().itemView;
				if (itemView != null) {
					final float fOffsetX = itemView.getFloat("offsetX");
					final float fOffsetZ = itemView.getFloat("offsetZ");
					
					halo.width = itemView.getFloat("width");
					halo.height = itemView.getFloat("height");
					
					halo.setOffset(fOffsetX, 0, fOffsetZ);
				}
			}
			

			// Gold tint, scaled 8% larger in x and y so it rims the item, on layer 100 with
			// priority 2, the same as the stage and corner scaffold billboards.
			halo.color.set(255, 215, 0, 255);
			halo.setScale(Vertex.make(1.08f, 1.08f, 0.0f));
			halo.setLayer(100);
			halo.priority = 2;
						
		}
		return halo;
	}
	public String haloTexture() {
		// subclass responsibility
		return "empty";
	}

	/**
	 * The stage is used only when driveStarData holds a non-empty dictionary under the item's
	 * footprint key; otherwise scaffolding is used.
	 */
	public boolean useConstructableStage()
	{
		StormHashMap constructStageView = constructableStageItemView();
		return constructStageView != null && !constructStageView.isEmpty();
	}
	
	public String constructableStageHaloTexture(){
		StormHashMap constructStageView = constructableStageItemView();

		String haloFile = constructStageView.getString("texture");
		// Every "s8i" in the stage texture name is replaced with "s8h", so "a_s8i.png" becomes
		// "a_s8h.png".
		haloFile = haloFile.replaceAll("s8i", "s8h");
		return haloFile;
	}
	
	/**
	 * Returns "empty" when no animation is running. It returns null when an animation is running
	 * but itemView has no "animationHaloTextures" list. Otherwise it returns the entry at the
	 * current animation frame.
	 */
	public String animationHaloTexture() {
		int frameId = animationFrameId();
		String result = "empty";
		if (frameId >= 0) {
			List<?> textures = itemView().getArray("animationHaloTextures");
			if (textures != null) {
				result = textures.get(frameId).toString();
			} else {
				result = null;
			}
		}
		return result;
	}
	
	protected boolean showingHalo = false;
	protected FarmBillboardPrimitive billboard;
	protected FarmBillboardPrimitive halo;
	private Cell cell;
	protected int showingFrameId = -1;
	protected int showingAnimFrameId = -1;
	private boolean underConstruction;
	private List<BillboardPrimitive> constructableScaffolding;
	protected FarmBillboardPrimitive constructableStageBillboard;
	private long animationStartTime = 0;
	private long animationDelay;

	/**
	 * The halo is wanted when the cell is selected, attached to the cursor, or highlighted by the
	 * tutorial. The texture is set again when visibility changes, or when the relevant frame
	 * changes: the static frame when not animating, the animation frame when animating.
	 */
	public void updateHaloState() {
		Cell cell = cell();
		boolean shouldShowHalo = false;
		if (GameController.instance().selectedCell == cell ||
			Cursor.instance().getAttachedCell() == cell || 
			TutorialParser.instance().shouldBeHighlighted(cell)) {
			shouldShowHalo = true;
		}
		int newFrameId = cell.frameId();
		// Calling animationFrameId here also moves the animation clock forward, or resets it when
		// animation cannot start.
		int newAnimFrameId = animationFrameId();
		if ((showingHalo != shouldShowHalo) 
			  ||
			  (!isInAnimation() && showingFrameId != newFrameId)
			  ||
			  (isInAnimation() && showingAnimFrameId != newAnimFrameId)) {
			
			if (shouldShowHalo) {
				halo().setTextureFile(haloTexture());
			} else {
				halo().setTextureFile("empty");
			}
			showingHalo = shouldShowHalo;
		}		
	}
	
	/**
	 * Cell coordinates are divided by 120 to get grid units, so x = 360 becomes 3.0. y is left as
	 * it is. An unchanged position returns early, which avoids re-sorting the scene.
	 */
	public void updatePosition() {
		Cell cell = cell();

		// get the new position values
		float x = cell.x / 120f;
		float z = cell.z / 120f;
		
		if (x == position.x && z == position.z) {
			return;
		}
		
		Vertex newPosition = Vertex.make(position);
		newPosition.x = x;
		newPosition.z = z;
		setPosition(newPosition);
		
		// One dirty flag is enough, so the loop stops at the first visible billboard.
		BillboardPrimitive[] ary = billboardList();
		if (ary != null && ary.length > 0) {
			// if any of the billboards are showing then rearrange the scene so things will redraw in the right order
			for (BillboardPrimitive billboard : ary) {
				if (billboard != null && !billboard.isHidden()) {
					DriveEngine.currentScene.dirtyBillboardSort();
					break;
				}
			}
		}
	}
	
	/**
	 * Returns EMPTY_MAP instead of null, so callers can chain lookups without a null check.
	 */
	public StormHashMap itemView() {
		Cell cell = cell();
		if (cell != null && cell.getItem().itemView != null) {
			return cell.getItem().itemView;			
		} else {
			return StormHashMap.EMPTY_MAP;
		}
	}
	
	/**
	 * Acts only when construction state changes. Starting construction builds either the stage
	 * billboard or a new scaffolding list. Ending construction tears down whichever kind
	 * useConstructableStage reports at that moment.
	 */
	private void updateConstructableState() {
		boolean shouldShowConstruction = cell().isUnderConstruction();
		if (shouldShowConstruction != underConstruction) {
			underConstruction = shouldShowConstruction;

			if (underConstruction) {
				if (useConstructableStage()) {
					constructableStageBillboard();
				} else {
					constructableScaffolding = new ArrayList<BillboardPrimitive>();
					buildScaffolding();
				}
			} else {
				if (useConstructableStage() == false) {
					// destroy scaffolding
					for (BillboardPrimitive billboard : constructableScaffolding) {
						billboard.dealloc();
					}
					constructableScaffolding = null;
				} else {
					if (constructableStageBillboard != null) {
						constructableStageBillboard.dealloc();
						constructableStageBillboard = null;
					}
				}
			}
		}
	}
	
	/**
	 * For the city, zoo and RPG games, items bigger than one cell add a footprint suffix. For
	 * example, a 240×360 item looks up "constructableScaffolds2x3". A missing key yields
	 * EMPTY_MAP.
	 */
	public StormHashMap constructableScaffoldingItemView() {
		String key = "constructableScaffolds";
		
		if (AppBase.CITY_STORY() || AppBase.ZOO_STORY() || AppBase.RPG_STORY()) {
			Item item = cell().getItem();
			int gridWidth = item.width / 120;
			int gridHeight = item.height / 120;
			
			if (gridWidth > 1 || gridHeight > 1)
				key = key + String.format("%dx%d", gridWidth, gridHeight);
		}
		
		
		return GameContext.instance().driveStarData.getDictionary(key, StormHashMap.EMPTY_MAP);
	}
	
	/**
	 * The corner scaffold sits at the far corner (gridWidth-1, gridHeight-1). For the three games
	 * named below, a width-2 item moves that corner in by one cell in both directions. Only the
	 * farm game adds edge scaffolds. For a 3×2 item, these are x scaffolds at x offsets 1 and 0 on
	 * z row 1, and one z scaffold at (2, 0), next to a corner at (2, 1).
	 */
	private void buildScaffolding() {
		Item item = cell().getItem();
		
		int gridWidth = item.width / 120;
		int gridHeight = item.height / 120;
		int regularWidth = gridWidth;
		int regularHeight = gridHeight;
		
		if ((AppBase.CITY_STORY() || AppBase.ZOO_STORY() || AppBase.RPG_STORY()) && gridWidth == 2) {
			gridWidth -= 1;
			gridHeight -=1;
		}
		
		StormHashMap scaffoldView = constructableScaffoldingItemView();
		if (scaffoldView == null)
			return;
			
		// Create the corner scaffold
		FarmBillboardPrimitive scafoldBillboard = new FarmBillboardPrimitive(this);
		scafoldBillboard.setOffset(gridWidth - 1, 0, gridHeight - 1);
		scafoldBillboard.setLayer(100);
		scafoldBillboard.priority = 2;
				
		scafoldBillboard.setTextureFile(scaffoldView.getString("cornerScaffold"));
		// Only the corner billboard takes its width and height from the dictionary; the edge
		// scaffolds keep the defaults.
		scafoldBillboard.width = scaffoldView.getInt("width");
		scafoldBillboard.height = scaffoldView.getInt("height");
		constructableScaffolding.add(scafoldBillboard);			
		
		if (!AppBase.FARM_STORY())
			return;
		
		// Now create all other scaffolds that run the x direction
		for (int j = gridWidth - 1; j > 0; j--) {
			scafoldBillboard = new FarmBillboardPrimitive(this);			
			scafoldBillboard.setOffset(j-1,  0, regularHeight-1);
			scafoldBillboard.setTextureFile(scaffoldView.getString("xScaffold"));
			scafoldBillboard.setLayer(100);
			scafoldBillboard.priority = 3;
			
			constructableScaffolding.add(scafoldBillboard);
		}
		
		// Now create all other scaffolds that run the z direction
		for (int j = gridHeight - 1; j > 0; j--) {
			scafoldBillboard = new FarmBillboardPrimitive(this);
			scafoldBillboard.setOffset(regularWidth-1, 0, j-1);
			scafoldBillboard.setLayer(100);
			scafoldBillboard.priority = 3;
			
			scafoldBillboard.setTextureFile(scaffoldView.getString("zScaffold"));
			constructableScaffolding.add(scafoldBillboard);
		}					
	}
	
	/**
	 * The footprint suffix applies in every game here. A 120×120 item uses the plain
	 * "constructableStages" key, and a 240×240 item uses "constructableStages2x2".
	 */
	public StormHashMap constructableStageItemView() {
		String key = "constructableStages";
		
		Item item = cell().getItem();
		
		int gridWidth = item.width / 120;
		int gridHeight = item.height / 120;
		if (gridWidth > 1 || gridHeight > 1)
			key = key + String.format("%dx%d", gridWidth, gridHeight);
		
		return GameContext.instance().driveStarData.getDictionary(key, StormHashMap.EMPTY_MAP);
	}

	/**
	 * Created once with the stage dictionary's offsets, texture and size; it is then cached until
	 * construction ends or dealloc runs.
	 */
	public FarmBillboardPrimitive constructableStageBillboard() {
		if (constructableStageBillboard == null) {	
			StormHashMap constructStageView = constructableStageItemView();
			
			constructableStageBillboard = new FarmBillboardPrimitive(this);
			
			final float fOffsetX = constructStageView.getFloat("offsetX");
			final float fOffsetZ = constructStageView.getFloat("offsetZ");
			constructableStageBillboard.setOffset(fOffsetX, 0, fOffsetZ);
			constructableStageBillboard.setLayer(100);
			constructableStageBillboard.priority = 2;
			
			constructableStageBillboard.setTextureFile(constructStageView.getString("texture"));
			constructableStageBillboard.width = constructStageView.getInt("width");
			constructableStageBillboard.height = constructStageView.getInt("height");			
		}
		return constructableStageBillboard;
	}
    
	/**
	 * Animation may start only when the item has timings, the cell is neither a phantom nor in
	 * preparation, and the static frame shown is the last entry of "textures". With no textures,
	 * that last index is -1.
	 */
	private boolean canStartAnimiation() {
		Cell cell = cell();
		  StormHashMap itemView = itemView();
		  
		  List<?> imageList = itemView.getArray("textures", Collections.EMPTY_LIST);		  
		  ArrayList<Number> animTks = cell.getItem().animationTimings;
	
		  return ((animTks != null && animTks.size() > 0) && (cell.phantom == false && cell.isInPreparation() == false && showingFrameId == imageList.size()-1));
	}
	/**
	 * An animation frame of -1 means no animation is running.
	 */
	public boolean isInAnimation() {
		return showingAnimFrameId >= 0;
	}
	
	/**
	 * Position goes first so the later steps work on the current placement.
	 */
	@Override
    public void refresh() {
		updatePosition();
		updateHaloState();
		updateConstructableState();
		super.refresh();
	}
	
	
	
	  private boolean shouldHaveRandomDelay() {
		  return false;
	  }
	  
	  /**
	   * Timings are cumulative seconds at which each frame ends. The scan starts at the frame now
	   * shown, so frames only move forward within a cycle. For timings [0.5, 1.0, 1.5], 700 ms
	   * gives frame 1. At 1600 ms every timing is passed, so the index reaches count, wraps to 0
	   * and restarts the clock. When animation cannot start, the start time is set to 0, so the
	   * next start begins again at frame 0.
	   */
	  private int animationFrameId() {
		  int newAnimFrameId;
		  if (canStartAnimiation() == false) {
			  newAnimFrameId = -1; // Returning -1 will indicate that no animUpdate should happen.
			  animationStartTime = 0;
		  } else {
			  // If start time is zero, then we should restart animation sequence. 
			  if (animationStartTime == 0) {
				  animationStartTime = System.currentTimeMillis();
				  showingAnimFrameId = 0;
			  }

			  long now = System.currentTimeMillis();
			  // Elapsed time is measured from the start time plus animationDelay.
			  long offsetInMillis = (now - (animationStartTime + animationDelay));
			  int i = showingAnimFrameId;
			  List animTimings = cell().getItem().animationTimings;
			  
			  int count = (animTimings != null) ? animTimings.size() : 0;
			  while((i < count) && offsetInMillis > (((Number)animTimings.get(i)).doubleValue() * 1000.0)) {
				  i++;
			  }
			  
			  if (i == count) {
				  i = 0;
				  animationStartTime = now;
				  if (shouldHaveRandomDelay()) {
					  animationStartTime += (1 + (long)(Math.random() * 4.0));
				  }
			  }	  
			  newAnimFrameId = i;
		  }
		  return newAnimFrameId;
	  }
	  
	  /**
	   * Only a changed, non-negative frame swaps the billboard texture. showingAnimFrameId is
	   * updated even when the billboard is null, so a -1 result still ends the animating state. A
	   * missing "animationTextures" list sets a null texture.
	   */
	  private void updateAnimation() {
		  // The frame is computed and applied on the GL thread.
		  AppBase.runOnGLThread(new Runnable() {
			  @Override
			  public void run() {
			        int newAnimFrameId = animationFrameId();
					if (billboard != null && newAnimFrameId >= 0 && newAnimFrameId != showingAnimFrameId) {
						  String texture = null;
						  List animationTextures = itemView().getArray("animationTextures");
						  if (animationTextures != null) {
							  texture = animationTextures.get(newAnimFrameId).toString();
						  }
						  billboard.setTextureFile(texture);
			  		}
			        showingAnimFrameId = newAnimFrameId;						  
			  }
		  });
	  }

	/**
	 * In Design display state no update is posted, so animation frames hold still.
	 */
	@Override
	public void selfRefresh() {
		// Handle Animation adjustments here. 
		// A subclass that may need to refresh at a different rate may need to override this. 
		if (CallCenter.getGameActivity().displayState() != GameActivityBase.GameDisplayState.Design){
			updateAnimation();
		}
	}
	
}
