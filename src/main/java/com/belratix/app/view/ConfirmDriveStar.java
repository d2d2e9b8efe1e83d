/*
 * On each refresh, reads the confirm model's attached cell and suggested mode and picks that
 * mode's texture from the drive star data. It then either blanks the single, lazily built
 * billboard, or moves it over the cell, sizes it and marks the scene dirty.
 */
package com.belratix.app.view;

import com.belratix.app.model.Cell;
import com.belratix.app.model.GameContext;
import com.belratix.base.StormHashMap;
import com.belratix.dolphin.controllers.InputHandling.ConfirmModel;
import com.belratix.dolphin.drive.BillboardPrimitive;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.DriveStar;
import com.belratix.dolphin.drive.geometry.Vertex;

/**
 * Confirm marker floating over the cell that holds the current suggestion. The marker's look comes
 * from the "confirm" entry of the drive star data: width, height, offsetY (height above the
 * ground) and "textures", a dictionary from the suggested mode number to its texture file. A mode
 * without a texture shows no marker.
 */
public class ConfirmDriveStar extends DriveStar
{
	private BillboardPrimitive billboard;

	public ConfirmDriveStar(ConfirmModel model)
	{
		super(model);
	}

	@Override
	public void dealloc()
	{
		// The billboard is freed before the base dealloc and the field is cleared, so a later
		// billboard() call builds a fresh one.
		if (billboard != null) {
			billboard.dealloc();
			billboard = null;
		}
		super.dealloc();
	}

	/**
	 * Built on first use and kept, hidden behind the "empty" texture while nothing is suggested.
	 */
	public BillboardPrimitive billboard()
	{
		if (billboard == null) {
			billboard = new BillboardPrimitive(this);
			// The layer is set only here; refresh changes only the size, offset and texture.
			billboard.setLayer(BillboardPrimitive.CONFIRM_LAYER);
			billboard.setTextureFile("empty");
		}
		return billboard;
	}

	@Override
	public void refresh()
	{
		ConfirmModel confirmModel = (ConfirmModel)getModel();
		Cell cell = confirmModel.getAttachedCell();
		StormHashMap confirmData = GameContext.instance().driveStarData.getDictionary("confirm", StormHashMap.EMPTY_MAP);

		String texture = "";
		// With no cell or with mode 0, texture stays empty. For example, mode 2 looks up the key
		// "2" in textures.
		if (cell != null && confirmModel.getSuggestedMode() != 0) {
			texture = confirmData.getDictionary("textures", StormHashMap.EMPTY_MAP).getString(String.valueOf(confirmModel.getSuggestedMode()));
		}

		// The marker is hidden by swapping in the empty texture rather than freeing the billboard,
		// and without moving it or dirtying the scene.
		if (texture.length() == 0) {
			billboard().setTextureFile("empty");
			return;
		}

		// Centred over the item's footprint, raised by offsetY.
		setPosition(cell.getCenter());
		BillboardPrimitive b = billboard();
		b.width = confirmData.getFloat("width");
		b.height = confirmData.getFloat("height");
		b.setOffset(Vertex.make(0.0f, confirmData.getFloat("offsetY"), 0.0f));
		b.setTextureFile(texture);
		DriveEngine.currentScene.dirtyScene();
	}
}
