/*
 * A single shared scene that keeps the billboard primitives and the per-texture model groups and
 * draws them through its Camera. Billboards are added and removed only on the GL thread, and each
 * addition marks the sort order dirty. setupNextFrame sorts the billboards if needed and advances
 * the camera; drawFrame then draws the background, the texture groups with depth testing, an
 * optional border, and finally the billboards that pass frustum culling, in sorted order with
 * blending. Picking casts a camera ray against board cell, cursor and confirm-model views and
 * takes the last hit in comparator order. The scene stays dirty until the camera reaches its
 * animation targets.
 */
package com.belratix.dolphin.drive;

import android.graphics.Point;
import android.opengl.GLES10;
import android.util.Log;

import com.belratix.app.AppConfig;
import com.belratix.app.controllers.InputHandling.Cursor;
import com.belratix.app.model.Board;
import com.belratix.app.model.Cell;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.controllers.InputHandling.ConfirmModel;
import com.belratix.dolphin.controllers.InputHandling.RawInputHandler;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.Line;
import com.belratix.dolphin.drive.geometry.Plane;
import com.belratix.dolphin.drive.geometry.Quad;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.OnBoardExpansion;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import junit.framework.Assert;

public class DriveScene {
	/**
	 * Created lazily by the first instance() call and never reset in this class.
	 */
	private static DriveScene sceneInstance = null;

	/**
	 * Orders billboards by layer ascending, then by far distance when the two differ by more than
	 * 0.01, then by x, z, priority and finally hashCode. drawFrame draws in list order and
	 * selectAtScreenPoint takes the last element, so later entries are drawn on top and win picks.
	 */
	private static final Comparator<BillboardPrimitive> billBoardComparator = new Comparator<BillboardPrimitive>()
	{
		// Scratch vertices reused by every compare call to avoid allocating during sorts.
		private final Vertex p1Position = Vertex.make();
		private final Vertex p2Position = Vertex.make();

		@Override
		public int compare(BillboardPrimitive p1, BillboardPrimitive p2) {
			int p1Layer = p1.getLayer();
			int p2Layer = p2.getLayer();

			// Stays 1 when the overlap branch below returns early, which places p1 after p2.
			int result = 1;
			if (p1Layer != p2Layer)
				result = p1Layer - p2Layer;
			else {
				float p1Far = p1.getFarDistance();
				float p2Far = p2.getFarDistance();

				// Example: far distances 5.000 and 5.005 differ by only 0.005, so they count as
				// equal and the order falls through to position.
				if (Math.abs(p1Far - p2Far) > 0.01) {
					if (p1Far > p2Far)
						result = 1;
					else
						result = -1;
				} else {
					p1.getPosition(p1Position);
					p2.getPosition(p2Position);

					if (p1Position.x != p2Position.x) {
						// When both carry cached item sizes, a footprint overlap overrides plain x
						// order: the billboard whose x-extent and z-extent overlap the other's is
						// placed first (p1 returns -1) or after (returns 1).
						if (p1.cachedItem != null && p2.cachedItem != null) {
							if (p1Position.x > p2Position.x) {
								if (p2Position.z <= p1Position.z + p1.cachedH && p1Position.x < p2Position.x + p2.cachedW)
									return -1;
							} else {
								if (p1Position.z <= p2Position.z + p2.cachedH && p2Position.x < p1Position.x + p1.cachedW)
									return result;
							}
						}

						if (p1Position.x > p2Position.x)
							result = 1;
						else
							result = -1;
					} else if (p1Position.z != p2Position.z) {
						if (p1Position.z > p2Position.z)
							result = 1;
						else
							result = -1;
					} else if (p1.priority != p2.priority) {
						result = p1.priority - p2.priority;
					} else
						result = p1.hashCode() - p2.hashCode();
				}
			}

			return result;
		}
	};

	/**
	 * 4 vertices × 3 floats × 4 bytes = 48 bytes of positions for drawQuad's strip; shared by
	 * every call and overwritten each time.
	 */
	private static final ByteBuffer vbb = ByteBuffer.allocateDirect(3 * 4 * 4);
	private static FloatBuffer vertexBuffer;
	/**
	 * 4 vertices × 2 floats × 4 bytes = 32 bytes of texture coordinates for drawQuad.
	 */
	private static final ByteBuffer tbb = ByteBuffer.allocateDirect(2 * 4 * 4);
	private static FloatBuffer texBuffer;
	static {
		// a float has 4 bytes so we allocate for each coordinate 4 bytes
		vbb.order(ByteOrder.nativeOrder());
		// Native byte order is needed because GL reads this memory directly.
		vertexBuffer = vbb.asFloatBuffer();

		// a float has 4 bytes so we allocate for each coordinate 4 bytes
		tbb.order(ByteOrder.nativeOrder());
		texBuffer = tbb.asFloatBuffer();

	}

	public static DriveScene instance() {
		if (sceneInstance == null) {
			if (AppConfig.INFO_LOGGING)
				Log.d(AppConfig.LOG_TAG, "DriveScene.instance() - creating single instance");
			sceneInstance = new DriveScene();
		}

		return sceneInstance;
	}

	private int gridHeight;
	private int gridWidth;

	private List<BillboardPrimitive> billboardsToDraw = new ArrayList<BillboardPrimitive>();

	// a given texture will be associated with a TextureModelGroup
	private Map<Integer, TextureModelGroup> texKeyIdToModels = new HashMap<Integer, TextureModelGroup>();

	protected Camera camera = new Camera(); 

	private boolean billboardSortDirty = true;

	// has anything changed and do we need to refresh the scene
	private boolean sceneDirty = true;

	public boolean drawBorder = false;

	/**
	 * Sorts only when the flag is set and there are at least two billboards. If sorting throws,
	 * the flag is raised again so the next frame retries.
	 */
	protected void sortBillboards() {
		if (billboardsToDraw != null && billboardsToDraw.size() >= 2) {
			if (billboardSortDirty) {
				try {
					Collections.sort(billboardsToDraw, billBoardComparator);
					billboardSortDirty = false;
				} catch (final Exception e) {
					dirtyBillboardSort();
				}
			} 
		}
	}

	void setOrientation(int newOrientation, double duration) {
		camera.setOrientation(newOrientation, duration);
	}

	public CGPoint screenCoordinatesForVertex(Vertex worldPoint) {
		return camera.screenCoordinatesForVertex(worldPoint);
	}

	private int customExteriorBackground = 0;

	/**
	 * A key of 0 or less disables the background, since drawFrame draws it only when the key is
	 * positive.
	 */
	public void setCustomExteriorBackground(String textureFile) {
		customExteriorBackground = TextureManager.instance.texKeyForTexFile(textureFile);
	}

	/**
	 * Collects every billboard hit by the ray from all board cell views, the cell attached to the
	 * cursor, the cursor's own view and the confirm model's cell. It then sorts the hits and takes
	 * the top-most one. Returns null when nothing is hit or when the chosen billboard has no
	 * owner.
	 */
	Cell selectAtScreenPoint(CGPoint point) {
		// We're going to get the billboard and get the target
		float scale = 1.0f;
		Point scaledPoint = new Point();
		// A scale of 1.0 leaves the point unchanged.
		scaledPoint.set((int)(point.x*scale), (int)(point.y*scale));
		
		Line cameraRay = camera.getRay(scaledPoint);

		List<BillboardPrimitive> hitBillboards = new LinkedList<BillboardPrimitive>();
		
		Board board = Board.currentBoard();
		List<Cell> boardCells = board.getCells();
		for (Cell cell: boardCells) {
			if (cell.associatedView() != null)
				cell.associatedView().intersectsWithRay(cameraRay, hitBillboards);
		}

		//Add the cell attached to the cursor if it is not null
		Cell attachedCell = Cursor.instance().getAttachedCell();
		if(attachedCell != null && attachedCell.associatedView() != null){
			attachedCell.associatedView().intersectsWithRay(cameraRay, hitBillboards);
		}
		
		if(Cursor.instance().associatedView() != null)
		{
			Cursor.instance().associatedView().intersectsWithRay(cameraRay, hitBillboards);
		}
		
		//Add the confirm model if it is not null
		Cell confirmCell = ConfirmModel.instance().getAttachedCell();
		if(confirmCell != null && confirmCell.associatedView() != null){
			confirmCell.associatedView().intersectsWithRay(cameraRay, hitBillboards);
		}

		Cell hitTile = null;
		if (hitBillboards.size() == 0)
			hitTile = null;
		else {
			Collections.sort(hitBillboards, billBoardComparator);
			BillboardPrimitive selectedBillboard = hitBillboards.get(hitBillboards.size() - 1);

			// a hit on the cursor selects the cell attached to it
			DriveModel driveModel = null;
			if(selectedBillboard.owner != null)
				driveModel = selectedBillboard.owner.model;
			
			// A hit on the cursor resolves to the cell the cursor carries; every other owner model
			// is cast to Cell.
			if(driveModel == Cursor.instance()){
				hitTile = Cursor.instance().getAttachedCell();
			}else{
				hitTile = (Cell)driveModel;
			}
		}

		return hitTile;
	}

	void billboard(CGPoint size, Vertex point, float angle, Quad quad) {
		camera.cameraFacingQuad(size, point, angle, quad);

	}

	public void registerBillboard(final BillboardPrimitive billboard) {
		// Deferred to the GL thread because drawFrame and sortBillboards use the list there
		// without locking; init passes the parameter into the runnable's field.
		AppBase.runOnGLThread(new Runnable() {
			BillboardPrimitive bb;

			Runnable init(BillboardPrimitive _billboard) {
				bb = _billboard;
				return this;
			}

			@Override
			public void run() {
				if (AppConfig.IS_QA)
					Assert.assertTrue(AppBase.isCurrentGLThread());

				billboardsToDraw.add(bb);
				// A new entry can land anywhere in the order, so the next frame must re-sort.
				dirtyBillboardSort();
			}
		}.init(billboard));
	}

	public void unregisterBillboard(final BillboardPrimitive billboard) {
		AppBase.runOnGLThread(new Runnable() {
			BillboardPrimitive bb;

			Runnable init(BillboardPrimitive _billboard) {
				bb = _billboard;
				return this;
			}

			@Override
			public void run() {
				if (AppConfig.IS_QA)
					Assert.assertTrue(AppBase.isCurrentGLThread());

				billboardsToDraw.remove(bb);
				// Removing an entry keeps the remaining order sorted, so only a redraw is
				// requested.
				dirtyScene();
			}
		}.init(billboard));
	}

	/**
	 * Must run before drawFrame so that billboards are drawn in sorted order.
	 */
	void setupNextFrame(double secondsPassed) {
		sortBillboards();
		camera.setupNextFrame(secondsPassed);
	}

	void drawFrame(double secondsPassed) {

		GLWrapper.ResetClearColor();

		GLWrapper.gl.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);

		GLWrapper.gl.glEnable(GLES10.GL_DEPTH_TEST);
		GLWrapper.gl.glDepthMask(true);
		GLWrapper.gl.glShadeModel(GL11.GL_SMOOTH);

		if (customExteriorBackground > 0) {
			TextureManager.instance.use(customExteriorBackground);

			// The background spans −40 to 60 on x and z, 100 units, with the texture repeated 20
			// times, so each tile covers 5 units. It sits 0.03 below the ground so it stays behind
			// models drawn at y = 0.
			final float number_of_tiles = 20;
			final float displacement = -0.03f;
			drawQuad(-40.0f, displacement, -40.0f, 60.0f, displacement, 60.0f, number_of_tiles, number_of_tiles);
		}

		for (Map.Entry<Integer, TextureModelGroup> entry : texKeyIdToModels.entrySet()) {
			final TextureModelGroup group = entry.getValue();
			final int key = entry.getKey();
			// Groups with no points are skipped without binding their texture.
			if (group.pointCount > 0) {
				TextureManager.instance.use(key);
				group.draw();
			}
		}

		// Billboards are drawn with blending and without depth test or depth writes, so their
		// overlap depends entirely on the sorted list order.
		GLWrapper.gl.glEnable(GLES10.GL_BLEND);
		GLWrapper.gl.glDisable(GLES10.GL_DEPTH_TEST);
		GLWrapper.gl.glDepthMask(false);
		if (drawBorder) {
			GLWrapper.gl.glDisable(GLES10.GL_TEXTURE_2D);
			GLWrapper.gl.glColor4f(0.33f, 0.51f, 0.11f, 1);
			float border_margin = 0.1f;
			// Four green strips, 0.1 units wide and 0.02 below ground, frame the grid from 0 to
			// gridWidth and from 0 to gridHeight. Tiles of 0 skip the texture coordinates, with
			// texturing turned off for the duration.
			drawQuad(-border_margin, -0.02f, -border_margin, gridWidth + border_margin, -0.02f, 0, 0, 0);
			drawQuad(-border_margin, -0.02f, gridHeight - 0.01f, gridWidth + border_margin, -0.02f, gridHeight + border_margin, 0, 0);
			drawQuad(-border_margin, -0.02f, 0, 0, -0.02f, gridHeight, 0, 0);
			drawQuad(gridWidth - 0.01f, -0.02f, -border_margin, gridWidth + border_margin, -0.02f, gridHeight, 0, 0);
			GLWrapper.gl.glEnable(GLES10.GL_TEXTURE_2D);
			GLWrapper.gl.glColor4f(1, 1, 1, 1);
		}

		camera.calculateFrustum();

		// Iterates over a snapshot array rather than the list itself.
		final BillboardPrimitive[] billboards = new BillboardPrimitive[billboardsToDraw.size()];
		billboardsToDraw.toArray(billboards);

		final Vertex position = Vertex.make();

		for (int i = 0; i < billboards.length; ++i) {
			final BillboardPrimitive p = billboards[i];
			p.getPosition(position);
			
			// The culling sphere's radius is twice the larger billboard dimension, a generous
			// bound so that edges are not clipped early.
			final float maxSize = Math.max(p.width, p.height) * 2.0f;

			if (camera.sphereInFrustum(position, maxSize)) {
				p.draw();
			}
		}
		GLWrapper.gl.glDepthMask(true);
		GLWrapper.gl.glEnable(GLES10.GL_DEPTH_TEST);
		GLWrapper.gl.glDisable(GLES10.GL_BLEND);
		GLWrapper.gl.glColor4f(1, 1, 1, 1);

		// The scene stays dirty, and so keeps being redrawn, until the camera target and zoom
		// reach their animation goals.
		if (camera.target.equals(camera.animateToPosition) && camera.zoom == camera.animateToZoom )
			sceneDirty = false;

		TextureManager.instance.garbageCollect();
	}

	public void scrollFromScreenPoint(CGPoint scrollFrom, CGPoint scrollTo) {

		// Denominators of 0 turn off snapping, so the drag is measured on the unsnapped ground
		// plane.
		Vertex scrollFromWorld = worldPointFromScreenPoint(scrollFrom, 0, 0, 0);
		Vertex scrollToWorld = worldPointFromScreenPoint(scrollTo, 0, 0, 0);
		Vertex delta = Vertex.make();

		delta.x = scrollToWorld.x - scrollFromWorld.x;
		delta.y = scrollToWorld.y - scrollFromWorld.y;
		delta.z = scrollToWorld.z - scrollFromWorld.z;

		Vertex newWorld = Vertex.make();
		// Moving the focus by the opposite of the drag keeps the dragged ground under the finger.
		// Example: a drag from world x 3 to x 5 gives a delta of 2, so the focus moves to
		// animateTo.x − 2. The focus y is forced to 0.
		newWorld.x = camera.animateToPosition.x - delta.x;
		newWorld.y = camera.animateToPosition.y - delta.y;
		newWorld.z = camera.animateToPosition.z - delta.z;
		
		camera.setFocus(Vertex.make(newWorld.x, 0, newWorld.z), RawInputHandler.instance().getTouchDetected());
		dirtyScene();
	}

	// returns the ground-plane world point under the given screen point
	public Vertex worldPointFromScreenPoint(CGPoint screenPoint) {
		// Snaps to half-unit steps on x and z at ground height.
		return worldPointFromScreenPoint(screenPoint, 2, 2, 0.f);
	}

	// returns the world point at the given height under the given screen point,
	// snapped to 1/xDenominator and 1/zDenominator steps when both are positive
	public Vertex worldPointFromScreenPoint(CGPoint screenPoint, int xDenominator, int zDenominator, float height) {
		if (screenPoint == null) {
			return null;
		} else {
			// Converts view coordinates to pixels with GLWrapper.scale and truncates them to
			// integers for the ray.
			final Vertex mPos = Vertex.make((int) (screenPoint.x * GLWrapper.scale), (int) (screenPoint.y * GLWrapper.scale), 0f);
			final Line ray = camera.getRay(new Point((int) mPos.x, (int) mPos.y));

			Plane plane = new Plane();
			plane.origin.set(0.f, height, 0.f);
			plane.normal.set(0.f, 1.f, 0.f); //normal facing up
			Vertex intersectionPoint = Vertex.make(0.f, height, 0.f);
			// The intersection result is written into intersectionPoint, which starts at (0,
			// height, 0).
			ray.intersectsPlane(plane, intersectionPoint);
			
			if (xDenominator > 0 && zDenominator > 0) {
				// Truncation equals floor only for non-negative values, so negatives use
				// Math.floor. Example with denominator 2: −0.3 × 2 = −0.6, floor −1, giving −0.5,
				// whereas a cast would give 0.
				if (intersectionPoint.x >= 0)
					intersectionPoint.x = (float) (int) (intersectionPoint.x * xDenominator) / xDenominator;
				else
					intersectionPoint.x = (float) (Math.floor(intersectionPoint.x * xDenominator) / (float) xDenominator);
				if (intersectionPoint.z >= 0)
					intersectionPoint.z = (float) (int) (intersectionPoint.z * zDenominator) / zDenominator;
				else
					intersectionPoint.z = (float) Math.floor(intersectionPoint.z * zDenominator) / zDenominator;
				intersectionPoint.y = height;
			}
			return intersectionPoint;
		}
	}

	public void zoom(float zoomAmount, CGPoint convertPoint) {
		camera.setZoomDiff(convertPoint, zoomAmount);
		dirtyScene();
	}

	public void resize(int width /* GRID */, int height /* GRID */) {
		Vertex position = camera.position;

		// keep the camera centred on the resized grid
		position.x += (width - gridWidth)/2.0f;
		position.z += (height - gridHeight)/2.0f;
		camera.position = position;

		Vertex target = camera.target;
		// The target and the animation goal both reset to (1, 1) on the ground, whatever the grid
		// size.
		target.x = 1;
		target.z = 1;
		camera.target = target;

		//move the animateTo position  
		camera.animateToPosition = Vertex.make(1, 0, 1);

		gridWidth = width;
		gridHeight = height;
		camera.bounds = new Point(gridWidth, gridHeight);
	}

	public void updateZoom() {
		camera.updateTargetZoom();

		// clamp the animated zoom to the updated maximum
		if(camera.zoom > camera.zoomMax)
		{	
			// Only the animation goal is clamped; the current zoom then moves toward it.
			camera.setAnimateToZoom(camera.zoomMax);
		}
	}

	public void setZoomMinByRatio(float zoomMinRatio) {
		camera.setZoomMinByRatio(zoomMinRatio);
	}

	void focusCameraOnPoint(FarmPoint farmPoint) {
		camera.setFocus(FarmPointUtil.convertToVertex(farmPoint), false);
	}

	public void focusCameraOnPoint(Vertex focus) {
		camera.setFocus(focus, false);
	}

	public Vertex cameraPosition() {
		return camera.position;
	}

	// returns the model group for a texture key, creating it if needed
	TextureModelGroup modelGroupForTexKey(int texKey) {
		// Only valid on the GL thread, because texKeyIdToModels is not locked.
		if (AppConfig.IS_QA)
			Assert.assertTrue(AppBase.isCurrentGLThread());

		TextureModelGroup group = texKeyIdToModels.get(texKey);
		if (group == null) {
			// Groups are created lazily on first lookup and kept for the rest of the scene's life.
			group = new TextureModelGroup();
			texKeyIdToModels.put(texKey, group);
		}
		return group;
	}

	public void releaseResource() {
	}

	public void refreshResource() {
		// On the GL thread, compacts every texture group and then empties the billboard list.
		// Owners are notified on the UI thread from a snapshot, because the list is cleared right
		// after the notice is posted, and they are expected to register their billboards again.
		AppBase.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				if (AppConfig.IS_QA)
					Assert.assertTrue(AppBase.isCurrentGLThread());
				if (AppConfig.GL_LOGGING)
					Log.d(AppConfig.LOG_TAG, "DriveScene.refreshResource()");
				Iterator<Map.Entry<Integer, TextureModelGroup>> iterator = texKeyIdToModels.entrySet().iterator();

				while (iterator.hasNext()) {
					Map.Entry<Integer, TextureModelGroup> entry = iterator.next();
					TextureModelGroup group = entry.getValue();
					group.compact();
					if (AppConfig.GL_LOGGING) {
						String texFileWeDontNeed = TextureManager.instance.texFile(entry.getKey());
						Log.d(AppConfig.LOG_TAG, "  Texture[" + texFileWeDontNeed + "]->" + group);
					}
				}

				final BillboardPrimitive[] saved = new BillboardPrimitive[billboardsToDraw.size()];
				billboardsToDraw.toArray(saved);

				AppBase.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						for (BillboardPrimitive primitive : saved) {
							primitive.billboardClearedByGLRefresh();
							if(primitive.owner != null){
								primitive.owner.billboardClearedByGLRefresh(primitive);
							}
						}
						
						// Runs after every primitive and owner has been notified.
						OnBoardExpansion.instance().refreshView();
					}
				});
				billboardsToDraw.clear();

			}
		});
	}

	public void dirtyBillboardSort() {
		billboardSortDirty = true;
		// A new sort order also requires a redraw.
		dirtyScene();
	}

	public void dirtyScene() {
		sceneDirty = true;
	}

	public boolean isSceneDirty() {
		return (sceneDirty);
	}

	void setupCamera() {
		camera.fovD = 1.f;
		camera.position = Vertex.make(40.f, 50.0f, 40.f);
		camera.target = Vertex.make(0.f, 0.0f, 0.f);
		camera.screenAngle = 0.0f;
		// The zoom limits scale with the larger screen dimension: min 0.375× and start 0.42× of
		// it. The max is fixed at 800.
		camera.zoomMin = GLWrapper.largestDimension() * 0.3750f;
		camera.zoom = GLWrapper.largestDimension() * 0.4200f;
		camera.zoomMax = 800;
		camera.scrollBorder = 2.0f;
		// The starting orientation depends on the device idiom: 1 when it is 0, otherwise 3.
		if (UI.UI_USER_INTERFACE_IDIOM() == 0) {
			camera.orientation = 1;
		} else {
			camera.orientation= 3;
		}
	}

	// draws a flat quad at height y1 as a triangle strip, tiling the bound texture when tiles are given
	private void drawQuad(float x1, float y1, float z1, float x2, float y2, float z2, float tiles_x, float tiles_y) {
		// The strip vertices run in the order (x1, z2), (x2, z2), (x1, z1), (x2, z1), forming two
		// triangles. Every vertex uses y1, so y2 is ignored and the quad is always flat.
		vertexBuffer.put(0, x1);
		vertexBuffer.put(1, y1);
		vertexBuffer.put(2, z2);
		vertexBuffer.put(3, x2);
		vertexBuffer.put(4, y1);
		vertexBuffer.put(5, z2);
		vertexBuffer.put(6, x1);
		vertexBuffer.put(7, y1);
		vertexBuffer.put(8, z1);
		vertexBuffer.put(9, x2);
		vertexBuffer.put(10, y1);
		vertexBuffer.put(11, z1);

		// Texture coordinates run from 0 to tiles on each axis, so the bound texture repeats tiles
		// times. When both are 0 the texture buffer and pointer are left untouched.
		if (tiles_x > 0 || tiles_y > 0) {
			texBuffer.put(0, 0);
			texBuffer.put(1, 0);
			texBuffer.put(2, tiles_x);
			texBuffer.put(3, 0);
			texBuffer.put(4, 0);
			texBuffer.put(5, tiles_y);
			texBuffer.put(6, tiles_x);
			texBuffer.put(7, tiles_y);
		}

		GLWrapper.gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		GLWrapper.gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		GLWrapper.gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
		if (tiles_x > 0 || tiles_y > 0)
			GLWrapper.gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texBuffer);
		GLWrapper.gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);

		((Buffer) vertexBuffer).clear();
		((Buffer) texBuffer).clear();
	}

	public int getGridWidth() {
		return gridWidth;
	}

	public int getGridHeight() {
		return gridHeight;
	}

	public void setMaxBoundsModifier(float value) {
		camera.maxBoundsModifier = value;
	}

	public void setMinBoundsModifier(float value) {
		camera.minBoundsModifier = value;
	}

	public void cameraFacingQuad(CGPoint size, Vertex point, float angle, Quad quad) {
		camera.cameraFacingQuad(size, point, angle, quad);
	}

	public Camera getCamera() {
		return camera;
	}

	public Line getCameraRay(Point p) {
		return camera.getRay(p);
	}

	public void setFovD(float fov) {
		camera.setFovD(fov);
		
	}

	public void setZoom(float z) {
		camera.setZoom(z);
	}

	public void setAnimateToZoom(float z) {
		camera.setAnimateToZoom(z);
		
	}

	public float zoomFactor() {
		return camera.zoomFactor();
	}

}
