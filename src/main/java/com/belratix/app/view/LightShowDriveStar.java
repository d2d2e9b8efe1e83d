/*
 * Runs a board light show on top of a drive star: swaying additive light wedges along two board
 * edges, plus a spinning textured disco quad on the ground. Sizes and positions come from the
 * current board's pixel size divided into 120-pixel grid cells. The enable methods always tear
 * down existing primitives before rebuilding them. updateLightShow is the per-frame entry point. A
 * shared timing value, advanced only by the moving-light update, drives both the colour and sway
 * of the wedges and the ground light's rotation.
 */
package com.belratix.app.view;

import com.belratix.app.model.Board;
import com.belratix.dolphin.drive.Billboard3DPrimitive;
import com.belratix.dolphin.drive.DriveModel;
import com.belratix.dolphin.drive.DriveStar;
import com.belratix.dolphin.drive.InterleavedVertex;
import com.belratix.dolphin.drive.Model3D;
import com.belratix.dolphin.drive.geometry.Vertex;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class LightShowDriveStar extends DriveStar {
	private List<Billboard3DPrimitive> movingLightsX;
	private List<Billboard3DPrimitive> movingLightsZ;
	private boolean movingLightsEnabled = false;
	private Billboard3DPrimitive groundLight;
	private boolean groundLightEnabled = false;
	private Random randomizer;
	private float timing;
	private double lastSwitchPositionTime;
	private double lastTime;
	
	public LightShowDriveStar(DriveModel model_) {
		super(model_);
		// Seeded from the clock, so each run picks different light positions.
		randomizer = new Random(System.currentTimeMillis());
		this.position.reset();
	}
	
	public void dealloc() {
		// Disabling both effects deallocates every owned primitive before the base class releases
		// the star itself.
		this.enableMovingLights(false);
		this.enableGroundLight(false);
		super.dealloc();
	}
	
	/**
	 * Uses a quarter of the grid count, but never fewer than 2 lights; e.g. a 1200-wide board
	 * gives 10 cells, 10/4 = 2, and a 2400-wide board gives 5.
	 */
	private int getSizeForLights(int size) {
		return Math.max(size / 4, 2);
	}

	/**
	 * Builds the edge lights once, and only while the list is null; enableMovingLights nulls the
	 * list so that a rebuild can happen. Each light is one triangle whose apex is grey and whose
	 * other corners are black, so under additive blending it fades from the apex outward.
	 */
	private void movingLightsX() {
		if (movingLightsX == null) {
			movingLightsX = new ArrayList<Billboard3DPrimitive>();
			int size = getSizeForLights(Board.currentBoard().width / 120);
			for (int i = 0; i < size; i++) {
				Model3D model = new Model3D(10);
				
				InterleavedVertex v1 = new InterleavedVertex();
				v1.x = 0; v1.y = 0; v1.z = 0; v1.u = 0; v1.v = 1;
				v1.r = 40; v1.g = 40; v1.b = 40; v1.a = 255;
				
				InterleavedVertex v2 = new InterleavedVertex();
				// Integer division sizes the wedge from board height; e.g. height 300 gives 2 and
				// 1.
				v2.x = Board.currentBoard().height/150; v2.y = 0; v2.z = Board.currentBoard().height/300; v2.u = 1; v2.v = 0;
				v2.r = 0; v2.g = 0; v2.b = 0; v2.a = 255;
				
				InterleavedVertex v3 = new InterleavedVertex();
				v3.x = Board.currentBoard().height/300; v3.y = 0; v3.z = Board.currentBoard().height/150; v3.u = 0; v3.v = 0;
				v3.r = 0; v3.g = 0; v3.b = 0; v3.a = 255;
				
				InterleavedVertex verts[] = {v1, v2, v3};
				model.addTriangle(verts);
				
				Billboard3DPrimitive p = new Billboard3DPrimitive(this);
				Vertex tmpVertex = Vertex.make(0, 0, 0);
				p.setOffset(tmpVertex);
				p.setLayer(110);
				p.frame = 0;
				p.zwrite = false;
				p.ztest = false;
				p.texturing = false;
				p.colorArray = true;
				p.setPosition(tmpVertex);
				tmpVertex.x = 0; tmpVertex.y = -45; tmpVertex.z = 0;
				p.setAngle(tmpVertex);
				p.blendMode = Billboard3DPrimitive.BLEND_MODE_ADDITIVE;
				p.addModel(model);
				movingLightsX.add(p);
			}
		}
	}
	
	/**
	 * Mirrors movingLightsX, but the count and wedge size come from the board height and width
	 * respectively, and no texture coordinates are set because texturing is off.
	 */
	private void movingLightsZ() {
		if (movingLightsZ == null) {
			movingLightsZ = new ArrayList<Billboard3DPrimitive>();
			int size = getSizeForLights(Board.currentBoard().height / 120);
			for (int i = 0; i < size; i++) {
				Model3D model = new Model3D(10);
	
				InterleavedVertex v1 = new InterleavedVertex();
				v1.x = 0; v1.y = 0; v1.z = 0;
				v1.r = 40; v1.g = 40; v1.b = 40; v1.a = 255;
	
				InterleavedVertex v2 = new InterleavedVertex();
				v2.x = Board.currentBoard().width/150; v2.y = 0; v2.z = Board.currentBoard().width/300;
				v2.r = 0; v2.g = 0; v2.b = 0; v2.a = 255;
	
				InterleavedVertex v3 = new InterleavedVertex();
				v3.x = Board.currentBoard().width/300; v3.y = 0; v3.z = Board.currentBoard().width/150;
				v3.r = 0; v3.g = 0; v3.b = 0; v3.a = 255;
	
				InterleavedVertex verts[] = {v1, v2, v3};
				model.addTriangle(verts);
				
				Billboard3DPrimitive p = new Billboard3DPrimitive(this);
				Vertex tmpVertex = Vertex.make(0, 0, 0);
				p.setOffset(tmpVertex);
				p.setLayer(110);
				p.frame = 0;
				p.zwrite = false;
				p.ztest = false;
				p.texturing = false;
				p.colorArray = true;
				p.setPosition(tmpVertex);
				tmpVertex.x = 0; tmpVertex.y = -45; tmpVertex.z = 0;
				p.setAngle(tmpVertex);
				p.blendMode = Billboard3DPrimitive.BLEND_MODE_ADDITIVE;
				p.addModel(model);
				movingLightsZ.add(p);
			}
		}
	}

	/**
	 * Splits 1..maximumPosition into slices equal parts and returns a random position in part
	 * number slice, so the lights of one edge spread out instead of clustering.
	 */
	private int getNewPosition(int maximumPosition, int slice, int slices) {
		int min = 1;
		int max = maximumPosition;
		int range = max - min;
		
		int sliceBeginning = Math.max((int)((float)slice / (float)slices * (float)range), min);
		int sliceEnd = Math.min((int)((float)(slice + 1) / (float)slices * (float)range), max);
		
		// nextInt needs a positive bound, so an empty slice yields its beginning; e.g.
		// maximumPosition 5, slices 2 gives range 4, slice 0 spans 1..2 and slice 1 spans 2..4,
		// each light staying inside its own slice.
		return randomizer .nextInt(Math.max(sliceEnd - sliceBeginning, 1)) + sliceBeginning;
	}
	
	private void changeLightPositions() {
		if (!movingLightsEnabled || movingLightsX == null || movingLightsZ == null || movingLightsX.size() == 0 || movingLightsZ.size() == 0)
			return;
		
		// Boards smaller than one 120-pixel cell would give a maximum of 0, so repositioning is
		// skipped.
		if (Board.currentBoard().width < 120 || Board.currentBoard().height < 120)
			return;
		
		int maxX = Board.currentBoard().width / 120;
		int maxZ = Board.currentBoard().height / 120;
		
		int i = 0;
		// X lights vary only x, with z held at 0 and a height of 3.
		Vertex newPos = Vertex.make(0, 3, 0);
		for (Billboard3DPrimitive p : movingLightsX) {
			newPos.x = getNewPosition(maxX, i, movingLightsX.size());
			p.setPosition(newPos);
			i++;
		}

		i = 0;
		// A fresh vertex puts x back to 0, so the Z lights sit along the x = 0 edge.
		newPos = Vertex.make(0, 3, 0);
		for (Billboard3DPrimitive p : movingLightsZ) {
			newPos.z = getNewPosition(maxZ, i, movingLightsZ.size());
			p.setPosition(newPos);
			i++;
		}
	}
	
	private void updateMovingLights(float secondsPassed) {
		if (!movingLightsEnabled || movingLightsX == null || movingLightsZ == null || movingLightsX.size() == 0 || movingLightsZ.size() == 0)
			return;
		
		// Elapsed time is measured from the wall clock, not from secondsPassed. The abs keeps
		// timing from moving backward if the clock jumps, and timing advances at twice real time.
		double currentTime = System.currentTimeMillis() / 1000.0;
		timing += Math.abs(currentTime - lastTime) * 2.0;
		lastTime = currentTime;

		// Each channel stays within 0..80; at timing 0 the colour is r 80, g 0, b 80.
		float r = Math.abs((float)Math.cos(timing * 0.1f)) * 80;
		float g = Math.abs((float)Math.sin(timing * 0.1f)) * 80;
		float b = Math.abs((float)Math.cos(timing * 0.2f)) * 80;
		
		int i = 0;
		for (Billboard3DPrimitive p : movingLightsX) {
			// Pitch sways 10 ± 8, so 2..18. Adding i shifts each light's phase so they don't move
			// in step.
			p.setAngle(Vertex.make((float)(10.0 + Math.cos((timing + i) * 1) * 8.0), -35.0f, 0));
			Model3D model = p.getModel(0);
			if (model != null) {
				// Only the apex vertex is recoloured; the two black corners keep the fade.
				model.vertices[0].r = (short)r;
				model.vertices[0].g = (short)g;
				model.vertices[0].b = (short)b;
			}
			i++;
		}

		i = 0;
		for (Billboard3DPrimitive p : movingLightsZ) {
			// Z lights swing their yaw 27..43 and use rotated colour channels, so the two edges
			// differ in colour.
			float y = (float)(35.0 + Math.cos((timing + i) * 1) * 8.0);
			p.setAngle(Vertex.make(0, y, 0));
			Model3D model = p.getModel(0);
			if (model != null) {
				model.vertices[0].r = (short)g;
				model.vertices[0].g = (short)b;
				model.vertices[0].b = (short)r;
			}
			i++;
		}

		// Lights jump to new random spots once more than 3 seconds have passed since the last
		// jump.
		if (Math.abs(currentTime - lastSwitchPositionTime) > 3.0) {
			this.changeLightPositions();
			lastSwitchPositionTime = currentTime;
		}
	}
	
	/**
	 * Existing lights are always freed first, so true rebuilds a fresh set and false only removes.
	 */
	public void enableMovingLights(boolean enabled) {
		if (movingLightsX != null)
		{
			for (Billboard3DPrimitive p : movingLightsX)
				p.dealloc();
			movingLightsX.clear();
			movingLightsX = null;
		}
		
		if (movingLightsZ != null) {
			for (Billboard3DPrimitive p : movingLightsZ)
				p.dealloc();
			movingLightsZ.clear();
			movingLightsZ = null;
		}
		
		movingLightsEnabled = enabled;
		if (movingLightsEnabled) {
			movingLightsX();
			movingLightsZ();
			// Must follow setting the flag and building both lists, since changeLightPositions
			// returns early otherwise.
			this.changeLightPositions();
			lastTime = System.currentTimeMillis() / 1000;
			lastSwitchPositionTime = lastTime;
		}
	}
	
	public void enableGroundLight (boolean enabled) {
		if (groundLight != null) {
			groundLight.dealloc();
			groundLight = null;
		}
		
		groundLightEnabled = enabled;
		if (groundLightEnabled) {
			// Half the smaller grid count; e.g. a 1200×720 board gives 10 and 6 cells, so the size
			// is 3.
			float size = Math.min(Board.currentBoard().width/120, Board.currentBoard().height/120) / 2.0f;
			float yPos = 1.1f;
			
		    Model3D model = new Model3D(20);
		    InterleavedVertex v1 = new InterleavedVertex();
		    v1.x = -size; v1.y = yPos; v1.z = -size; v1.u = 0; v1.v = 0;
		    v1.r = 255; v1.g = 255; v1.b = 255; v1.a = 255;
		    
		    InterleavedVertex v2 = new InterleavedVertex();
		    v2.x = size; v2.y = yPos; v2.z = -size; v2.u = 1; v2.v = 0;
		    v2.r = 255; v2.g = 255; v2.b = 255; v2.a = 255;
		    
		    InterleavedVertex v3 = new InterleavedVertex();
		    v3.x = size; v3.y = yPos; v3.z = size; v3.u = 1; v3.v = 1;
		    v3.r = 255; v3.g = 255; v3.b = 255; v3.a = 255;
		    
		    InterleavedVertex v4 = new InterleavedVertex();
		    v4.x = -size; v4.y = yPos; v4.z = size; v4.u = 0; v4.v = 1;
		    v4.r = 255; v4.g = 255; v4.b = 255; v4.a = 255;
			
		    // The two triangles share v1 and v3 and together cover the square of side 2·size.
		    InterleavedVertex verts[] = {v1, v2, v3};
		    InterleavedVertex verts2[] = {v1, v3, v4};
		    model.addTriangle(verts);
		    model.addTriangle(verts2);

		    groundLight = new Billboard3DPrimitive(this);
		    groundLight.addModel(model);
		    groundLight.addModelWithPath("ground.obj");
		    
			groundLight.setOffset(Vertex.make(0, 0, 0));
			groundLight.frame = 0;
			groundLight.colorArray = false;
			groundLight.setTextureFile("disco.s8i");
			groundLight.blendMode = Billboard3DPrimitive.BLEND_MODE_ADDITIVE;
		    groundLight.ztest = false;
		    groundLight.zwrite = false;
		    groundLight.texturing = true;
		    groundLight.setLayer(105);
	
		    // centered on the board grid
		    groundLight.setPosition(Vertex.make((float)(1.0f + size + ((double)(Board.currentBoard().width/120) - (size * 2.0)) / 2.0), 0.01f, (float)(1.0f + size + ((double)(Board.currentBoard().height/120) - (size * 2.0))/2.0)));
		}
	}
	
	private void updateGroundLight(float secondsPasssed) {
		if (groundLight != null) {
			// timing only advances while the moving lights are enabled and built, so without them
			// the ground light stays still.
			groundLight.angle = Vertex.make(0, timing * 10.0f, 0);
		}
	}
	
	public void updateLightShow(float secondsPassed) {
		// The ground light runs first, so it uses the timing from the previous frame.
		updateGroundLight(secondsPassed);
		updateMovingLights(secondsPassed);
	}
	
	public boolean movingLightsEnabled() {
		return movingLightsEnabled;
	}
	
	public boolean groundLightEnabled() {
		return groundLightEnabled;
	}
}
