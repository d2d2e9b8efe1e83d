/*
 * Builds and caches the renderable pieces of one wall for the 3D scene: a corner model, one model
 * per wall segment, and one billboard per decorated segment. The constructor fills all three
 * caches eagerly in corner, segment, decoration order, and the getters then return the cached
 * objects. After construction only the decoration billboards are rebuilt, when refresh runs and
 * the wall reports its doors toggled. Taps are resolved by casting a camera ray against the
 * segment models, so those models must exist before wallIntersectionAt is called.
 */
package com.belratix.dolphin.view;

import android.graphics.Point;

import com.belratix.app.model.Item;
import com.belratix.dolphin.drive.BillboardPrimitive;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.DriveStar;
import com.belratix.dolphin.drive.Model3D;
import com.belratix.dolphin.drive.ModelPrimitive;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.Line;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.Wall;

import java.util.List;

public class WallDriveStar extends DriveStar {
	protected Wall wall;
	protected ModelPrimitive cornerPrimitive;
	protected BillboardPrimitive[] decorationPrimitives;
	protected ModelPrimitive[] modelPrimitives;
	
	public WallDriveStar(Wall m) {
		super(m);
		
		wall = (Wall)m;
		
		cornerPrimitive();
		modelPrimitives();
		decorationPrimitives();
	}

	@Override
	public void dealloc() {
		cornerPrimitive.dealloc();
		
		for (ModelPrimitive mp : modelPrimitives) {
			mp.dealloc();
		}
		
		modelPrimitives = null;
		
		for (BillboardPrimitive bp : decorationPrimitives) {
			if (bp != null) {
				bp.dealloc();
			}
		}
		
		decorationPrimitives = null;
		
		super.dealloc();
	}
	
	public Wall wall() {
		return wall;
	}
	
	public ModelPrimitive cornerPrimitive() {
		if (cornerPrimitive == null) {
			// Wall type 2 keeps the star's position but shifts the corner on x; any other type
			// mirrors this and shifts it on z instead.
			if (wall.getWallType() == 2) {
				cornerPrimitive = new ModelPrimitive("corner.obj");
				cornerPrimitive.setOwner(this);
				Vertex position = Vertex.make(this.position);
				position.x = -0.57f;
				position.z = 0.0f;
				cornerPrimitive.setPosition(position);
			} else {
				cornerPrimitive = new ModelPrimitive("cornerx.obj");
				cornerPrimitive.setOwner(this);
				Vertex position = Vertex.make(this.position);
				position.x = 0.0f;
				position.z = -0.57f;
				cornerPrimitive.setPosition(position);
			}
			
			// The corner takes the first texture of the item on segment 0.
			Item item = Item.loadById(wall.getItemId(0));
			String textureFile = item.itemView.getArray("textures").get(0).toString();
			cornerPrimitive.setTextureFile(textureFile);
		}
		
		return cornerPrimitive;		
	}
	
	public ModelPrimitive[] modelPrimitives() {
		if (modelPrimitives == null) {
			modelPrimitives = new ModelPrimitive[wall.getWidth()];
			
			for (int i=0; i<wall.getWidth(); ++i) {
				ModelPrimitive modelPrimitive; 
				
				if (wall.getWallType() == 2) {
					// The last segment (index width - 1) gets the end-piece model and every
					// earlier one the inner model; for example, width 3 gives inner, inner, end.
					if (i == wall.getWidth() - 1) {
						modelPrimitive = new ModelPrimitive("wall.obj");
					} else {
						modelPrimitive = new ModelPrimitive("walli.obj");
					}
					
					modelPrimitive.setOwner(this);
					Vertex position = Vertex.make();
					position.x = -0.57f;
					// Segments sit one unit apart, so segment i is placed at z = i here and at x =
					// i in the other branch.
					position.z = i;
					modelPrimitive.setPosition(position);
				} else {
					if (i == wall.getWidth() - 1) {
						modelPrimitive = new ModelPrimitive("wallx.obj");
					} else {
						modelPrimitive = new ModelPrimitive("wallix.obj");
					}
					
					modelPrimitive.setOwner(this);					
					Vertex position = Vertex.make();
					position.x = i;
					position.z = -0.57f;						
					modelPrimitive.setPosition(position);
				}				
				
				// No texture file is set when the item, its view or its textures list is missing
				// or empty.
				Item item = Item.loadById(wall.getItemId(i));
				if (item != null && item.itemView != null) {
					@SuppressWarnings("unchecked")
					List textures = item.itemView.getArray("textures");
					if (textures != null && !textures.isEmpty()) {
						String textureFile = textures.get(0).toString();
						modelPrimitive.setTextureFile(textureFile);
					}
				}
				
				modelPrimitives[i] = modelPrimitive;
			}
		}
		
		return modelPrimitives;		
	}
	
	public BillboardPrimitive[] decorationPrimitives() {
		// Return the cached builboards
		if (decorationPrimitives != null && !wall.doorsToggled()) {
			return decorationPrimitives;
		}
		
		// Init billboard array
		if (decorationPrimitives == null) {
			decorationPrimitives = new BillboardPrimitive[wall.getWidth()];
		}
		
		// Existing billboard objects are updated in place. Slots with no positive decoration id,
		// or whose item cannot be loaded, keep what they had, which is null if nothing was ever
		// built there.
		for (int i=0; i<wall.getWidth(); ++i) {
			int decorationItemId = wall.getDecorationItemId(i);
			if (decorationItemId <= 0) {
				continue;
			}
			
			Item item = Item.loadById(decorationItemId);
			if (item == null) {
				continue;
			}

			BillboardPrimitive p = decorationPrimitives[i];
			if (p == null) {
				p = new BillboardPrimitive(this);
				decorationPrimitives[i] = p;				
			}

			// Door billboards are put on layer 100.
			if (item.isDoor()) {
				p.setLayer(100);
			}

			float offsetX = item.itemView.getFloat("offsetX");
			float offsetZ = item.itemView.getFloat("offsetZ");			
			// Tall items (height 2 or more) get a larger shift; for example, an offsetX of 1.0
			// becomes 0.32 when tall and 0.65 otherwise.
			if (item.itemView.getFloat("height") >= 2) {				
				offsetX -= 0.68f;
				offsetZ -= 0.80f;
			} else {
				offsetX -= 0.35f;
				offsetZ -= 0.35f;
			}
			
			String textureFile = null;
			
			if (wall.getWallType() == 1) {
				p.setPosition(Vertex.make(i, 0, 0));
				p.setOffset(Vertex.make(offsetX, 0, offsetZ));
				
				if (item.isDoor()) {
					// The door uses texture index 1 while the tile's door is open and index 0
					// while it is closed.
					textureFile = item.itemView.getArray("textures").get(wall.getWallTile(i).isOpenDoor()?1:0).toString();
				} else {
					textureFile = item.itemView.getArray("textures").get(0).toString();
				}
			} else {
				// Other wall types run the decoration along z, so the X and Z offsets swap places.
				// Doors read from the zTextures list, and non-door items use texture index 1.
				p.setPosition(Vertex.make(0, 0, i));
				p.setOffset(Vertex.make(offsetZ, 0, offsetX));
				
				if (item.isDoor()) {
					textureFile = item.itemView.getArray("zTextures").get(wall.getWallTile(i).isOpenDoor()?1:0).toString();
				} else {
					textureFile = item.itemView.getArray("textures").get(1).toString();
				}
			}

			p.width = item.itemView.getFloat("width");
			p.height = item.itemView.getFloat("height");
			p.setTextureFile(textureFile);
		}
		
		return decorationPrimitives;
	}
	
	@Override
	public void refresh() {
		// Decorations are rebuilt before the parent refresh, so a door toggle is applied first.
		decorationPrimitives();
		
		super.refresh();
	}
	
	public int wallIntersectionAt(CGPoint point) {
		float scale = 1;
		Point scaledPoint = new Point((int)(point.x * scale), (int)(point.y * scale));
		// Scale is fixed at 1, so the tap point is only truncated to whole pixels before the scene
		// turns it into a camera ray.
		Line l = DriveEngine.currentScene.getCameraRay(scaledPoint);

		int walltapped = -1;

		// Returns the first segment whose model, at its stored position, the ray intersects, or -1
		// if none does; on a width-3 wall with a hit on the middle segment, it returns 1.
		for (int i = 0; i < wall.getWidth(); i++) {
			ModelPrimitive m = modelPrimitives[i];
			Model3D m3d = m.model3D();
			Vertex pos = m.getPosition();

			if (m3d.intersectedLine(l, pos)) {
				walltapped = i;
				break;
			}
		}

		return walltapped;
	}
}
