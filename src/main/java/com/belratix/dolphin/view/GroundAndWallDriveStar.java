/*
 * Extends the decoration drive star for cells that may hold a wall decoration. Any other item goes
 * straight to the parent's billboard. For a wall decoration, updateBillboard reads the item view's
 * offsets and size. It shifts the offsets by height class, then chooses the texture and the order
 * of the offsets from getItemOrientation. Finally it writes offset, size and texture onto the
 * billboard.
 */
package com.belratix.dolphin.view;

import com.belratix.app.model.Cell;
import com.belratix.base.StormHashMap;
import com.belratix.dolphin.drive.DriveModel;

import java.util.Collections;
import java.util.List;

/**
 * Drive star for ground tiles, wall tiles and wall decorations held as cells (the cursor's cell
 * while one is being placed or moved). Ground and wall tiles draw like decorations; a wall
 * decoration faces the wall its cell stands on and is placed on it the way WallDriveStar places
 * decorations.
 */
public class GroundAndWallDriveStar extends DecorationDriveStar {

	public GroundAndWallDriveStar(DriveModel model) {
		super(model);
	}

	/**
	 * The item rotation that matches the wall under the cell: 0 for the x wall (cells with z = 0,
	 * wall type 1) and 1 for the z wall (cells with x = 0, wall type 2). The corner counts as the
	 * x wall, the wall the cursor tries first.
	 */
	public int getItemOrientation() {
		Cell cell = cell();
		// For example, x 0 and z 5 gives 1; x 4 and z 0 gives 0; the corner, x 0 and z 0, gives 0.
		return (cell.x == 0 && cell.z != 0) ? 1 : 0;
	}

	@Override
	public void updateBillboard() {
		if (!cell().getItem().isWallDecoration()) {
			// Any non-wall item keeps the parent's billboard unchanged.
			super.updateBillboard();
			return;
		}

		FarmBillboardPrimitive billboard = billboard();
		if (billboard == null) {
			// Nothing to update until the billboard exists.
			return;
		}

		StormHashMap itemView = itemView();
		float offsetX = itemView.getFloat("offsetX");
		float offsetZ = itemView.getFloat("offsetZ");
		// Same shift as WallDriveStar: tall items (two or more high) sit further into the corner.
		if (itemView.getFloat("height") >= 2) {
			// For example, an offsetX of 1.0 becomes 0.32 for a height of 2, or 0.65 for a height
			// of 1.
			offsetX -= 0.68f;
			offsetZ -= 0.80f;
		} else {
			offsetX -= 0.35f;
			offsetZ -= 0.35f;
		}

		// The empty default avoids a null, but a wall decoration still needs its first texture,
		// and a second when it faces z and is not a door.
		List<?> textures = itemView.getArray("textures", Collections.EMPTY_LIST);
		String textureFile;
		float billboardOffsetX;
		float billboardOffsetZ;
		if (getItemOrientation() == 0) {
			billboardOffsetX = offsetX;
			billboardOffsetZ = offsetZ;
			textureFile = textures.get(0).toString();
		} else {
			// Along z the offsets swap and the z-facing texture is used; a door shows closed.
			billboardOffsetX = offsetZ;
			billboardOffsetZ = offsetX;
			if (cell().getItem().isDoor()) {
				// A door facing z needs a zTextures array in its item view.
				textureFile = itemView.getArray("zTextures").get(0).toString();
			} else {
				textureFile = textures.get(1).toString();
			}
		}

		// The farm billboard adds (0.65, 0.5, 0.65) to every offset; it is taken off again so the
		// decoration lines up with the ones WallDriveStar draws.
		billboard.setOffset(billboardOffsetX - 0.65f, -0.5f, billboardOffsetZ - 0.65f);
		// Width and height are copied unscaled from the item view.
		billboard.width = itemView.getFloat("width");
		billboard.height = itemView.getFloat("height");
		billboard.setTextureFile(textureFile);
	}
}
