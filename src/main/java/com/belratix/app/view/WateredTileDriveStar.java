/*
 * Draws two billboards over a farm grid cell. One is a highlight shown while the cell is queued;
 * the other is a water marker shown while the cell is watered outside design mode. Both are
 * created lazily by their accessors and released in dealloc. Each selfRefresh advances a bounce
 * phase that bobs the water marker and then calls refresh. refresh re-checks cell state and
 * toggles visibility only on a change, tracked in showingQueued and showingWater.
 */
package com.belratix.app.view;

import android.util.Log;

import com.belratix.app.AppConfig;
import com.belratix.app.activity.GameActivity;
import com.belratix.app.model.Cell;
import com.belratix.app.model.GameContext;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.activity.GameActivityBase;
import com.belratix.dolphin.drive.BillboardPrimitive;
import com.belratix.dolphin.drive.DriveModel;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.drive.images.Color;
import com.belratix.dolphin.view.FarmBillboardPrimitive;
import com.belratix.dolphin.view.SelfRefreshDriveStar;

public class WateredTileDriveStar extends SelfRefreshDriveStar {

	/**
	 * The drive model seen as a Cell. The constructor cast requires the model to be one.
	 */
	protected Cell cell;
	protected FarmBillboardPrimitive billboard;
	protected FarmBillboardPrimitive waterBillboard;
	/**
	 * The last applied visibility states. Each refresh compares them with the cell, so billboards
	 * are touched only on a change; both start false, matching the hidden billboards.
	 */
	protected boolean showingWater;
	protected boolean showingQueued;
	/**
	 * Phase in radians for the water bob. It is seeded from cell.x + cell.z, so neighbouring tiles
	 * start at different phases.
	 */
	protected float bounceAnimation;
	
	public WateredTileDriveStar(DriveModel model) {
		super(model, 15);
		cell = (Cell)model;
	}
	
	@Override
	public void dealloc() {
		if (null != billboard) {
			billboard.dealloc();
			billboard = null;
		}
		if (null != waterBillboard) {
			waterBillboard.dealloc();
			waterBillboard = null;
		}
		super.dealloc();
	}
	
	/**
	 * Built on first use at the cell position scaled by 1/120, so a cell at x 240 sits at 2, and
	 * it starts hidden. Its offset and size come from the item's itemView map. Without an item or
	 * view it keeps the defaults and logs an error.
	 */
	public FarmBillboardPrimitive billboard() {
		if (null == billboard) {
			billboard = new FarmBillboardPrimitive(this);			
			billboard.setPosition(Vertex.make(cell.x/120, 0, cell.z/120));
			billboard.setTextureFile("select1x1.s8i");
			billboard.setScale(Vertex.make(1.08f, 1.08f, 0.0f));
			billboard.setLayer(100);
			billboard.priority = 2;
			billboard.color = new Color(150, 255, 150, 200);
			billboard.setHidden(true);
			if(cell.getItem() != null && cell.getItem().itemView != null) {
				StormHashMap bill = cell.getItem().itemView;
				float x = bill.getFloat("offsetX");
				float z = bill.getFloat("offsetZ");				
				billboard.setOffset(Vertex.make(x, 0, z));
				
				billboard.width = bill.getFloat("width");
				billboard.height = bill.getFloat("height");
			}
			else {
				Log.e(AppConfig.LOG_TAG, "Invalid model of wateredtiledrivestar");
			}
		}
		return billboard;
	}
	
	/**
	 * Does nothing here. refresh calls it first, so a subclass can adjust the billboard before
	 * color and water state are applied.
	 */
	protected void updateBillboard() {
	}
	
	/**
	 * Offset and texture come from the shared "watered" drive star entry when present. The size is
	 * fixed at 45 by 90 in the same 1/120 scale as the position.
	 */
	public FarmBillboardPrimitive waterBillboard() {
		if (null == waterBillboard) {
			waterBillboard = new FarmBillboardPrimitive(this);
			
			StormHashMap waterData = GameContext.instance().driveStarData.getDictionary("watered");
			if (null != waterData) {
				Vertex offset = Vertex.make(waterData.getFloat("offsetX"), 0, waterData.getFloat("offsetZ"));
				waterBillboard.setOffset(offset);
				waterBillboard.setTextureFile(waterData.getString("texture"));
			}

			waterBillboard.setPosition(Vertex.make(cell.x/120, 0, cell.z/120));
			waterBillboard.width = 0.375f;	// 45/120
			waterBillboard.height = 0.75f;	// 90/120
			waterBillboard.color = new Color(255, 255, 255, 230);
			waterBillboard.priority = 0;
			
			waterBillboard.setLayer(100);
			waterBillboard.setHidden(true);
			
			bounceAnimation = (float)(cell.x + cell.z);
		}
		return waterBillboard;
	}
	
	protected void updateWaterState() {
		GameActivity gameView = CallCenter.getGameActivity();
		
		// Design display mode overrides the watered flag, so the marker stays hidden while
		// designing.
		boolean show = cell.isWatered();
		if (gameView.displayState() == GameActivityBase.GameDisplayState.Design) {
			show = false;
		}
		
		if (show != showingWater) {
			waterBillboard().setHidden(!show);
			showingWater = show;
		}
	}
	
	protected void updateColor() {
		// A queued cell gets the green tint and the highlight becomes visible. When the queue flag
		// clears, the tint resets to white and the highlight is hidden.
		boolean show = cell.queued;
		if (showingQueued != show) {
			Color color;
			if (show) {
				color = new Color(150, 255, 150, 200);
			}
			else {
				color = new Color(255, 255, 255, 255);
			}
			showingQueued = show;
			billboard().color = color;
			billboard.setHidden(!show);
		}
	}
	
	@Override
	public void refresh() {
		updateBillboard();
		updateColor();
		updateWaterState();

		super.refresh();
	}

	/**
	 * Calling the accessors here forces both billboards to exist, so the list always has two
	 * entries.
	 */
	@Override
	public BillboardPrimitive[] billboardList() {
		BillboardPrimitive[] billboards = new BillboardPrimitive[] {
			billboard(),
			waterBillboard()
		};
		
		return billboards;
	}
	
	@Override
	protected void selfRefresh() {
		// Each tick adds 0.5 radians. The vertical offset cos(phase) × 0.1 swings between -0.1 and
		// 0.1, and the configured x/z offset is re-read so the bob is added on top of it.
		bounceAnimation += 0.5f;
		
		if (null != waterBillboard) {
			StormHashMap waterData = GameContext.instance().driveStarData.getDictionary("watered");
			float x = 0;
			float z = 0;
			if (null != waterData) {
				x = waterData.getFloat("offsetX");
				z = waterData.getFloat("offsetZ");
			}
			float bounce = (float)(Math.cos(bounceAnimation) * 0.1f);
			Vertex offset = Vertex.make(x, bounce, z);
			waterBillboard.setOffset(offset);
		}
		
		// refresh runs after the offset update, so queued and watered state are re-checked on
		// every tick as well.
		refresh();
	}
	
}
