/*
 * Draws a ground cell as one model primitive. The constructor picks the model and first texture
 * from the item view, falling back to the plain tile. refresh moves the model only when the cell's
 * position changes, and switches the tint only when the queued flag changes, then runs the base
 * refresh.
 */
package com.belratix.dolphin.view;

import com.belratix.base.StormHashMap;
import com.belratix.dolphin.drive.DriveStar;
import com.belratix.dolphin.drive.ModelPrimitive;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.drive.images.Color;
import com.belratix.dolphin.model.CellBase;

import java.util.Collections;
import java.util.List;

/**
 * Drive star for a bare ground cell (plowed or harvested): one flat ground model under the cell
 * with the item's texture, tinted while the cell is queued.
 */
public class GroundTileDriveStar extends DriveStar {

	private ModelPrimitive modelPrimitive;
	/**
	 * The queued state last applied to the tint, so setColor runs only on a change. It starts
	 * false, so an unqueued cell gets no color call on its first refresh.
	 */
	private boolean showingQueued;

	public GroundTileDriveStar(CellBase cell) {
		super(cell);

		StormHashMap itemView = cell.getItem().itemView;
		if (itemView == null) {
			// An item without a view still gets the plain ground tile and no texture.
			itemView = StormHashMap.EMPTY_MAP;
		}
		// Items that name no ground model use the plain ground tile.
		String groundModel = itemView.getString("groundModel");
		if (groundModel.length() == 0) {
			groundModel = "ground.obj";
		}
		modelPrimitive = new ModelPrimitive(groundModel);
		modelPrimitive.owner = this;
		// Owned by this star, which deallocates it in dealloc.
		modelPrimitive.setHidden(false);

		List<?> textures = itemView.getArray("textures", Collections.EMPTY_LIST);
		// With no textures listed, the model keeps whatever texture it loads with.
		if (!textures.isEmpty()) {
			modelPrimitive.setTextureFile(textures.get(0).toString());
		}
	}

	@Override
	public void dealloc() {
		// The null check makes a second dealloc harmless, but refresh uses the primitive unchecked
		// and must not run after dealloc.
		if (modelPrimitive != null) {
			modelPrimitive.dealloc();
			modelPrimitive = null;
		}
		super.dealloc();
	}

	@Override
	public void refresh() {
		CellBase cell = (CellBase)getModel();

		// Cell coordinates are in server units, 120 per tile.
		Vertex cellPosition = Vertex.serverPointToVertex(cell.x, cell.z);
		// Positions are set only when the cell has moved, so an unchanged cell costs no update.
		if (!cellPosition.equals(position)) {
			setPosition(cellPosition);
			modelPrimitive.setPosition(cellPosition);
		}

		// Queued cells are tinted pale green, as the crop and decoration stars do.
		if (showingQueued != cell.queued) {
			showingQueued = cell.queued;
			if (showingQueued) {
				modelPrimitive.setColor(new Color(150, 255, 150, 200));
			} else {
				modelPrimitive.setColor(new Color(255, 255, 255, 255));
			}
		}

		// The base refresh runs last, after the position and tint are current.
		super.refresh();
	}
}
