/*
 * Draws the placement highlight for whatever cell is attached to the Cursor model. It uses one
 * billboard on layer 699. On each refresh it moves the highlight to the attached cell, shows or
 * blanks it when something is attached or detached, and rebuilds the shape when the item id
 * changes. It then tints the highlight to show where the item can be placed, and finally refreshes
 * the attached cell's own view. showingCursor and showingItemId cache the last state, so the
 * billboard is set up again only when that state changes.
 */
package com.belratix.dolphin.view;

import com.belratix.app.controllers.InputHandling.Cursor;
import com.belratix.app.model.Cell;
import com.belratix.app.model.Item;
import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.drive.BillboardPrimitive;
import com.belratix.dolphin.drive.DriveModel;
import com.belratix.dolphin.drive.DriveStar;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.drive.images.Color;

public class CursorDriveStar extends DriveStar {

	private FarmBillboardPrimitive billboard = null;
	private boolean showingCursor = false;
	private int showingItemId = 0;
	
	
	
	public CursorDriveStar(DriveModel model_) {
		super(model_);
	}

	/**
	 * Returns null when the model is not a Cursor. The update methods below call methods on the
	 * result without checking it.
	 */
	public Cursor cursor(){
		if(getModel() instanceof Cursor){
			return (Cursor)getModel();
		} else {
			return null;
		}
	}
	
	public FarmBillboardPrimitive billboard(){
		if(billboard==null){
			billboard = new FarmBillboardPrimitive(this);
			billboard.setLayer(699);
			billboard.setTextureFile("empty");
		}
		return billboard;
	}
	
	/**
	 * Each key picks a texture, a size and an offset. An unknown key leaves "empty", a size of 1.1
	 * and no offset, while "1x1" changes only the texture. The second offset value is stored as
	 * the vertex's z.
	 */
	public void setupBillboardWithCursorKey(String cursorKey){
		String texture = "empty";
		float width = 1.1f;
		float height = 1.1f;
		float xOffset = 0;
		float yOffset = 0;
		
		if(cursorKey.equals("1x1")){
			texture = "select1x1.s8i";
		} else if(cursorKey.equals("0_5x0_5")){
			texture = "select0_5x0_5.s8i";			
			xOffset = -0.12f;
			yOffset = -0.12f;
			width = 0.7f;
			height = 0.7f;
		} else if(cursorKey.equals("0_5x1")){
			texture = "select0_5x1.s8i";
			xOffset = -0.25f;
			yOffset = -0.3f;
		} else if(cursorKey.equals("1x0_5")){
			texture = "select1x0_5.s8i";
			xOffset = -0.3f;
			yOffset = -0.25f;
		} else if(cursorKey.equals("2x2")){
			texture = "select2x2.s8i";
			xOffset = 0.03f;
			yOffset = 0.03f;
			width = 2.2f;
			height = 2.2f;
		} else if(cursorKey.equals("1_5x0_5")){
			texture = "select1_5x0_5.s8i";
			xOffset = 0.24999997f;
			yOffset = -0.25f;
		} else if(cursorKey.equals("0_5x1_5")){
			texture = "select0_5x1_5.s8i";
			xOffset = -0.25f;
			yOffset = 0.24999997f;
		} else if(cursorKey.equals("2x4")){
			texture = "select2x4.s8i";
			xOffset = -0.63f;
			yOffset = -0.65f;
			width = 4.1f;
			height = 4.1f;
		} else if(cursorKey.equals("4x2")){
			texture = "select4x2.s8i";
			xOffset = -0.65f;
			yOffset = -0.63f;
			width = 4.1f;
			height = 4.1f;
		} else if(cursorKey.equals("4x4")){
			texture = "select4x4.s8i";
			width = 4.1f;
			height = 4.1f;
			xOffset = 0.35f;
			yOffset = 0.35f;
		} else if(cursorKey.equals("2x1")){
			texture = "select2x1.s8i";
			width = 2.2f;
			height = 2.2f;
			xOffset = -0.48999998f;
			yOffset = -0.39000002f;
		} else if(cursorKey.equals("1x2")){
			texture = "select1x2.s8i";
			width = 2.2f;
			height = 2.2f;
			xOffset = -0.39000002f;
			yOffset = -0.48999998f;
		} else if(cursorKey.equals("3x3")){
			texture = "select3x3.s8i";
			width = 4.1f;
			height = 4.1f;
			xOffset = -0.60f;
			yOffset = -0.60f;
		} else if(cursorKey.equals("1x3")) {
			texture = "select1x3.s8i";
			width = 4.4f;
			height = 4.4f;
			xOffset = -1.25f;
			yOffset = -2.4f;
		} else if(cursorKey.equals("3x1")) {
			texture = "select3x1.s8i";
			width = 4.3f;
			height = 4.3f;
			xOffset = -2.3f;
			yOffset = -1.2f;
		}
		
		// billboard() is called first so the field exists before the direct field accesses that
		// follow.
		this.billboard().setTextureFile(texture);
		this.billboard.setOffset(Vertex.make(xOffset, 0.0f, yOffset));
		this.billboard.width = width;
		this.billboard.height = height;
	}
	
	public void updateVisibility(){
		boolean found = (this.cursor().getAttachedCell()!=null);
		// Acts only when a cell becomes attached or detached. Item changes while a cell stays
		// attached are handled by updateTexture.
		if(showingCursor!=found){
			if(found){
				Item item = this.cursor().getAttachedCell().getItem();
				showingItemId = item.id;
				setupBillboardWithCursorKey(item.cursorKey());
			} else {
				billboard().setTextureFile("empty");
			}
			showingCursor = found;
		}
	}
	
	public void updateTexture(){
		Item item;
		if(this.cursor().getAttachedCell()==null){
			// With no attached cell, a new Item stands in so that its id and cursorKey can still
			// be compared and used.
			item = new Item();
		} else {
			item = this.cursor().getAttachedCell().getItem();
		}
		if(showingItemId!=item.id){
			setupBillboardWithCursorKey(item.cursorKey());
			showingItemId = item.id;
		}
	}
	
	public void updatePosition(){
		Cell cell = this.cursor().getAttachedCell();
		if(cell==null) return;
		
		// Cell coordinates are divided by 120 to give scene units. For example, x = 240 and z =
		// 360 give (2.0, 0, 3.0).
		Vertex position = Vertex.make(cell.x / 120.0f, 0.0f, cell.z / 120.0f);
		if(!this.position.equals(position)){
			this.position = position;
		}
		
		
	}
	
	@Override
	public void refresh() {
		this.updatePosition();
		this.updateVisibility();
		this.updateTexture();
		this.updateColor();

		// Refreshing the attached cell's view keeps that cell in step with the cursor's updated
		// state.
		if (this.cursor().getAttachedCell() != null) {
			this.cursor().getAttachedCell().refreshView();
		}
		
	}
	
	@Override
	public BillboardPrimitive[] billboardList() {
		BillboardPrimitive[] billboards = new BillboardPrimitive[] {
			this.billboard,
		};
		return billboards;
	}
	
	public void updateColor() {

		Item item;
		if (cursor().getAttachedCell() == null) {
			item = new Item();
		} else {
			item = cursor().getAttachedCell().getItem();
		}

		// White is used first, in three cases: mode 10 while the cursor is not moving, item id 2
		// at a valid point, or a wall decoration outside wall placement. Ground tiles in market
		// tab mode get alpha 0, which hides them. Otherwise the highlight is green where the
		// cursor is valid and red where it is not.
		if ((10 == CallCenter.getGameActivity().mode && !cursor().currentlyMoving)
				|| (2 == item.id && cursor().cursorValidAtCurrentPoint())
				|| (item.isWallDecoration() && !CallCenter.getGameActivity().isPlacingWallItems())) {
			this.billboard().color = new Color(255, 255, 255, 255);
		} else if (item.isGroundTile() && CallCenter.getGameActivity().isMarketTabMode()) {
			this.billboard().color = new Color(0, 0, 0, 0);
		} else if (cursor().cursorValidAtCurrentPoint()) {
			this.billboard().color = new Color(0, 255, 0, 255);
		} else {
			this.billboard().color = new Color(255, 0, 0, 255);
		}
		
	}

	
}
