/*
 * Draws a restaurant floor as one ground model per tile, each textured from the item stored at
 * that tile, and animates the dance tiles by cycling their texture index. The constructor builds
 * the grid at once, filling x in the outer loop and z in the inner one, so tile (x, z) sits at
 * index x * height + z. refresh posts updateFrame to the GL thread. updateFrame and dealloc are
 * both synchronized, so a frame update cannot run while the list is being torn down, and after
 * dealloc it finds the list null and skips the update.
 */
package com.belratix.app.view;

import com.belratix.app.controllers.GameController;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Ground;
import com.belratix.app.model.Item;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.drive.DriveModel;
import com.belratix.dolphin.drive.ModelPrimitive;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.view.SelfRefreshDriveStar;

import java.util.ArrayList;
import java.util.List;

public class RestaurantGroundDriveStar extends SelfRefreshDriveStar {

	private Ground ground;
	private List<ModelPrimitive> modelPrimitives = null;
	private int frameCounter;
	
	
	public RestaurantGroundDriveStar(DriveModel drive) {
		super(drive, GameContext.instance().appConstants.danceTileAnimationFrequency);
		ground = (Ground)drive;
		modelPrimitives();
	}
	
	public synchronized void dealloc() {
		if(modelPrimitives != null) {
			for(ModelPrimitive mp : modelPrimitives) {
				mp.dealloc();
			}
			modelPrimitives.clear();
			modelPrimitives = null;
		}

		super.dealloc();
	}
	
	public List<ModelPrimitive> modelPrimitives()
    {
        if(modelPrimitives == null) {
            int groundWidth = ground.width();
            int groundHeight = ground.height();

            // Built only once. A tile whose item cannot be loaded, or that has no "textures",
            // keeps the model's default texture.
            modelPrimitives = new ArrayList<ModelPrimitive>(groundWidth * groundHeight);
            
            for(int x = 0 ; x < groundWidth ; ++x) {
                for(int z = 0 ; z < groundHeight ; ++z ) {

                    ModelPrimitive modelPrimitive = new ModelPrimitive("ground.obj");
                    modelPrimitive.setOwner(this);
                    modelPrimitive.setPosition(Vertex.make(x, 0, z));

                    Item item = Item.loadById(ground.itemId(x,z));
                    List<String> textures = item != null ? (List<String>) item.itemView.getArray("textures") : null;
                    if (textures != null) {
                        String textureFile = textures.get(0);
                        modelPrimitive.setTextureFile(textureFile);
                    }
                    modelPrimitives.add(modelPrimitive);
                }
            }
        }
        return modelPrimitives;
    }

	public void updateItemId(int x, int z) {
	}

	/**
	 * Called on the GL thread through refresh. Each call advances frameCounter, and the pattern
	 * changes every 20 calls. With frameCounter 61, the pattern is (61/20)%4 = 3, so tile x 2, z 5
	 * gets (2 + 5/2 + 61) % 3 = 65 % 3 = 2. When floor animation is off, every dance tile shows
	 * texture 0.
	 */
	private synchronized void updateFrame() {
		if(modelPrimitives != null) {
			GameController gc = GameController.instance();
            int groundHeight = ground.height();
            
            frameCounter++;
            // animation pattern switches every 20 frames, cycling through 4 patterns
            int randomPoint = (frameCounter/20) % 4;
            
			List<Ground.DanceGroundTile> tiles = ground.danceTiles();
            
			for(Ground.DanceGroundTile tile : tiles) {
                int x = tile.x;
                int z = tile.z;
                                
                ModelPrimitive modelPrimitive = modelPrimitives.get(x * groundHeight + z);                
                Item item = Item.loadById(ground.itemId(x,z));
                int textureId = 0;
                
                switch(randomPoint)
                {
                case 1:
                    // x - z can be negative, so the result is shifted back into 0..2 to keep the
                    // modulo on texture count below non-negative.
                    textureId = ((x - z + frameCounter) % 3 + 3) % 3;
                    break;
                case 3:
                    textureId = (x + z/2 + frameCounter) % 3;
                    break;
                case 0:
                    textureId = (x + z + frameCounter) % 3;
                    break;
                case 2:
                    textureId = frameCounter;
                    break;
                }
                if (!gc.animateFloor())
                {
                    textureId = 0;
                }
                
                if(item != null) {
                    List<? extends Object> textures = item.itemView.getArray("textures");
                    if (textures != null) {
                        // The modulo keeps the index inside the list even for pattern 2, where the
                        // raw index is frameCounter itself.
                        String textureFile = (String) textures.get(textureId % textures.size());
                        modelPrimitive.setTextureFile(textureFile);
                    }
                }
            }
		}
	}
	
	public void refresh() {
		super.refresh();

		AppBase.runOnGLThread(new Runnable() {
			public void run() {
				updateFrame();
			}
		});
	}

	/**
	 * Takes the same path as an external refresh, so each self refresh advances the animation by
	 * one frame.
	 */
	protected void selfRefresh() {
		refresh();
	}
    
}
