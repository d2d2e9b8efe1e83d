package com.belratix.dolphin.drive;

import com.belratix.app.activity.GameActivity;
import com.belratix.app.controllers.InputHandling.Cursor;
import com.belratix.app.model.Cell;
import com.belratix.app.model.Item;
import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.GeoCollision;
import com.belratix.dolphin.drive.geometry.Line;
import com.belratix.dolphin.drive.geometry.Quad;
import com.belratix.dolphin.drive.geometry.Triangle;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.drive.images.Color;
import com.belratix.dolphin.drive.images.PixelBufferBitMask;
import com.belratix.dolphin.drive.images.Texture;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class BillboardPrimitive extends Primitive
{
	public final static int ZERO_LAYER = 0;
	public final static int GROUND_LAYER = 2;
	public final static int ITEM_LAYER = 100;
	public final static int STATUS_LAYER = 150;
	public final static int CURSOR_LAYER = 699;
	public final static int CURSOR_ITEM_LAYER = 700;
	public final static int PROGRESS_BACKGROUND_LAYER = 1000;
	public final static int PROGRESS_FOREGROUND_LAYER = 1001;
	public final static int CONFIRM_LAYER = 900;
	public final static int STATE_LAYER = 1150;
	public final static int REWARD_LAYER = 1100;
	public final static int TUTORIAL_ARROW_LAYER = 1200;

	private final static boolean FASHION_STORY = AppBase.FASHION_STORY();

	public int texKey = 0;
	protected Vertex offset=Vertex.make();
	protected boolean hidden = false;
	protected Vertex scale = Vertex.make();
	public boolean constantSize = false;
	public boolean horizontalFlip = false;
	public boolean pulsing = false;

	//game to use in order to set the texture file name -- generically for base App
	protected String textureFileName = null;

	public Color color = new Color(255,255,255,255);
	
	protected int layer=0;	//0 is default for general assignment
	public int priority=0;

	public int overrideLayer=0;

	private final static Vertex sharedBillboardCenter=Vertex.make();
	private final static CGPoint sharedBillboardPoint=new CGPoint();

	private final Vertex billboardCenter=Vertex.make();
	private final CGPoint billboardPoint=new CGPoint();

	private boolean lastHorizontalFlip=horizontalFlip;

	private Quad quad = new Quad();

	public float width, height, u0, u1, v0, v1;
	protected Vertex position;

	private boolean modelIsCell;

	protected Item cachedItem;

	private boolean modelIsAvatar;

	public BillboardPrimitive(DriveStar owner_){

		super(owner_);
		scale = Vertex.make(1.0f,1.0f,1.0f);
		width = 1.0f;
		height = 1.0f;
		u0 = 0.0f;
		u1 = 1.0f;
		v0 = 0.0f;
		v1 = 1.0f;
		position = Vertex.make(0.0f,0.0f,0.0f);
		color.set(255, 255, 255, 255);
		modelIsCell = owner.getModel() instanceof Cell;
		if(modelIsCell){
			cachedItem = ((Cell)owner.getModel()).getItem();
		}
		modelIsAvatar = false;
		DriveEngine.currentScene.registerBillboard(this);
	}

	public void setModelIsAvatar() {
		modelIsAvatar = true;		
	}

	public void dealloc(){
		DriveEngine.currentScene.unregisterBillboard(this);
		super.dealloc();
	}

	/**
	 * Only a real change touches scene registration, so repeated calls do not register or
	 * unregister the billboard twice.
	 */
	public void setHidden(boolean shouldBeHidden_){
		if ( hidden != shouldBeHidden_ ) {
			hidden = shouldBeHidden_;
			if ( hidden ) {
				DriveEngine.currentScene.unregisterBillboard(this);
			}
			else {
				DriveEngine.currentScene.registerBillboard(this);
			}
		}
	}

	public boolean isHidden(){
		return hidden;
	}

	public void setScale(Vertex scale_){
		scale = Vertex.make(scale_);
	}

	public Vertex getScale(){
		return Vertex.make(scale);
	}

	public void setOffset(Vertex offset_){
		offset = Vertex.make(offset_);
	}

	public Vertex getOffset(){
		return Vertex.make(offset);
	}

	protected boolean  hasCachedWH;
	protected float cachedH;
	protected float cachedW;

	/**
	 * Sort estimate of depth: x plus z of the item's far corner. Cell sizes are divided by 120, so
	 * a 240 by 120 item adds 1.0 and 0.5 before halving.
	 */
	public float getFarDistance(){
		// just an estimate, using item top left as the far point
		float w = 0.0f;
		float h = 0.0f;
		float ret = 0.0f;;
		if ( position != null && owner != null && owner.position != null ) {
			if ( modelIsCell ){
				// Cache the width and height for the most part (this is generally slow)
				if ( !hasCachedWH && owner != null){
					// Cached once and never refreshed, so a later item size change is not seen.
					cachedW = cachedItem.width/120.0f;
					cachedH = cachedItem.height/120.0f;
					hasCachedWH = true;
				}
				w = cachedW;
				h = cachedH;
			}
			else if ( modelIsAvatar ) {
				w = 1.5f;
				h = 1.5f;
			}
			ret = position.x + owner.position.x + 0.5f*w + (position.z+owner.position.z) + 0.5f*h;
		}
		return ret;
	}

	//update our basic quad to face camera -> save to cached quad
	protected void updateQuad(){

		updateQuad(0.0f);
	}

	/**
	 * Builds a camera-facing quad around position plus owner position plus offset; the height
	 * comes from offset.y alone. The quad is rebuilt only when centre or size changes; a new angle
	 * by itself reuses the old quad.
	 */
	protected void updateQuad(float angle){

		try{
			// The shared static scratch values are compared with this instance's last values to
			// decide whether to rebuild, so updates must stay on one thread.
			sharedBillboardCenter.set(position.x + owner.position.x + offset.x, offset.y, position.z + owner.position.z + offset.z);

			float w;
			float h;
			if(constantSize){
				Vertex cameraPosition = DriveEngine.currentScene.cameraPosition();
				// The distance is measured from the previous centre, which is refreshed only on a
				// rebuild, so a constant-size quad lags one change behind a move.
				float mult = ((billboardCenter.distance(cameraPosition)) / ScreenMetrics.largestDimension) *1.05f* 0.75f;
				// 2.828 is twice the square root of 2, double the sqrt-2 factor used for
				// fixed-size quads.
				w = 2.8284271247461903f*mult*width*scale.x;
				h = 2.8284271247461903f*mult*height*scale.y;;
			}
			else{
				w = scale.x*1.4142135f*width;
				h = scale.y*1.4142135f*height;
			}
			// Any exception above is swallowed, so the cache check then runs on whatever the
			// shared values last held.
			sharedBillboardPoint.x = w;
			sharedBillboardPoint.y = h;
		}
		catch(Exception e){
		}

		// use the cached quad as-is as long as neither the center point
		// nor the size of the quad has changed since last time.
		// a changed angle alone does not trigger a recalculation.
		if ((sharedBillboardCenter.equals(billboardCenter))
				&& (sharedBillboardPoint.equals(billboardPoint))) {
			// make sure to swap texture U coordinates if horizontal flipping
			if (lastHorizontalFlip != horizontalFlip) {
				// Flipping is its own inverse, 1 - (1 - u) = u, so toggling twice restores the
				// original coordinates.
				for (int i = 0; i < 4; i++) {
					quad.u[i] = 1.0f - quad.u[i];
				}
				lastHorizontalFlip = horizontalFlip;
				// Vertices are written in the order 0, 1, 3, 2 so a four-vertex triangle strip
				// covers the quad; the texture coordinates must follow the same order.
				cachedQuad.texBuffer.put(0, quad.u[0]);
				cachedQuad.texBuffer.put(2, quad.u[1]);
				cachedQuad.texBuffer.put(4, quad.u[3]);
				cachedQuad.texBuffer.put(6, quad.u[2]);
			}
		} else {
			// if at least either the center point or the size of the quad has changed since
			// last time then we need to recalculate it based on the angle
			billboardCenter.set(sharedBillboardCenter);
			billboardPoint.set(sharedBillboardPoint);
			DriveEngine.billboard(billboardPoint, billboardCenter, angle, quad);
			if (horizontalFlip) {
				for (int i = 0; i < 4; i++) {
					quad.u[i] = 1.0f - quad.u[i];
				}
			}
			lastHorizontalFlip = horizontalFlip;
			// update old cached quad
			cachedQuad.vertexBuffer.put(0, quad.vertex[0].x);
			cachedQuad.vertexBuffer.put(1, quad.vertex[0].y);
			cachedQuad.vertexBuffer.put(2, quad.vertex[0].z);
			cachedQuad.texBuffer.put(0, quad.u[0]);
			cachedQuad.texBuffer.put(1, quad.v[0]);
			cachedQuad.vertexBuffer.put(3, quad.vertex[1].x);
			cachedQuad.vertexBuffer.put(4, quad.vertex[1].y);
			cachedQuad.vertexBuffer.put(5, quad.vertex[1].z);
			cachedQuad.texBuffer.put(2, quad.u[1]);
			cachedQuad.texBuffer.put(3, quad.v[1]);
			cachedQuad.vertexBuffer.put(6, quad.vertex[3].x);
			cachedQuad.vertexBuffer.put(7, quad.vertex[3].y);
			cachedQuad.vertexBuffer.put(8, quad.vertex[3].z);
			cachedQuad.texBuffer.put(4, quad.u[3]);
			cachedQuad.texBuffer.put(5, quad.v[3]);
			cachedQuad.vertexBuffer.put(9, quad.vertex[2].x);
			cachedQuad.vertexBuffer.put(10, quad.vertex[2].y);
			cachedQuad.vertexBuffer.put(11, quad.vertex[2].z);
			cachedQuad.texBuffer.put(6, quad.u[2]);
			cachedQuad.texBuffer.put(7, quad.v[2]);
		}
	}

	protected void drawQuad(Color c){

		drawQuad(c, 0.0f);
	}

	protected void drawQuad(Color c, float angle){

		updateQuad(angle);
		GLWrapper.gl.glColor4f((float)c.r/255.0f,(float)c.g/255.0f,(float)c.b/255.0f,(float)c.a/255.0f);

		GLWrapper.gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		GLWrapper.gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

		GLWrapper.gl.glVertexPointer(3, GL10.GL_FLOAT, 0, cachedQuad.vertexBuffer);
		GLWrapper.gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, cachedQuad.texBuffer);

		GLWrapper.gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);

		GLWrapper.gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
	}

	public void draw(){
		if(!hidden && owner!=null) {
			// A zero texKey retries loading from the stored file name on every draw until a
			// texture key is obtained.
			if (texKey == 0) {
				setTextureFile(textureFileName);
			}

			TextureManager.instance.use(texKey);

			// while placing ground tiles or wall items, fade everything else out
			GameActivity gvc = CallCenter.getGameActivity();
			Cell cursorCell = Cursor.instance().getAttachedCell();
			// During ground tile or wall item placement, cell billboards other than ground, wall
			// tile or wall decoration items are drawn with alpha capped at 50.
			if(modelIsCell && (
					gvc.isPlacingGroundTile() || 
					gvc.isPlacingWallItems() ||	
					(!gvc.isPlacingWallItems() &&  cursorCell != null && cursorCell.getItem().isWallDecoration()))){
				if(cachedItem.isGroundTile() || cachedItem.isWallTile() || cachedItem.isWallDecoration()){
					drawQuad(color);
				}
				else {
					Color c = new Color(255,255,255,Math.min(color.a,50));
					drawQuad(c);
				}
			}
			else if ( pulsing ) {
				// Triangle wave over one second: alpha rises from 0 to 255 at 500 ms and falls
				// back to 0 at 1000 ms.
				float pct = (float)((System.currentTimeMillis()%1000)/1000.0f); // 0.0f-1.0f
				if ( pct > 0.5f) {
					pct = 1.0f-pct;
				}
				pct = pct*2.0f; // 0.0f to 1.0f
				int x = (int)(255.0f*pct);
				Color c = new Color(255,255,255,x);
				drawQuad(c);
			}
			else if(FASHION_STORY) {
				Color fadeColor = new Color(255,255,255,Math.min(color.a,50));
				if ( modelIsCell && gvc.fadeAllButDisplays) {
					// fading everything except displays, so determine if this is
					// a display or not
					Cell ownerCell = (Cell)owner.getModel();
					// A display or rack stays unfaded only when it has no secondary item or its
					// secondary item is the current order slot item.
					if ( cachedItem.isDisplay()
							&& (ownerCell.secondaryItemId <= 0 || ownerCell.secondaryItemIsCurrentOrderSlotItem())) {
						// if this is a display item, just draw it
						drawQuad(color);
					}
					else {
						// not a display, so make it faded
						drawQuad(fadeColor);
					}
				}
				else if (modelIsCell && gvc.fadeAllButRacks) {
					// fading everything except racks, so determine if this is
					// a rack or not
					Cell ownerCell = (Cell)owner.getModel();
					if ( cachedItem.isRack()
							&& (ownerCell.secondaryItemId <= 0 || ownerCell.secondaryItemIsCurrentOrderSlotItem())) {
						// if this is a rack item, just draw it
						drawQuad(color);
					}
					else {
						// not a rack, so make it faded
						drawQuad(fadeColor);
					}
				}
				else if ((gvc.fadeAllButRacks || gvc.fadeAllButDisplays) && owner != null && modelIsAvatar) {
					    drawQuad(fadeColor);
				    } else {
					    // when not fading everything, just draw this
					    drawQuad(color);
				    }
			} else {
				drawQuad(color);
			}
		}
	}

	/**
	 * The special name "empty" clears the key and hides the billboard; a null name changes nothing
	 * but the stored name. The scene is marked dirty only when the name actually changes.
	 */
	public void setTextureFile(String textureFileName_){

		boolean dirtyScene = false;

		if ( textureFileName_ == null && textureFileName != null
		   || textureFileName_ != null && !textureFileName_.equals(textureFileName) ) {
			dirtyScene = true;
		}

		textureFileName = textureFileName_;
		if(textureFileName_ != null){
			if(textureFileName_.equals("empty")){
				texKey = 0;
				setHidden(true);
			}
			else{
				texKey = TextureManager.instance.texKeyForTexFile(textureFileName_);
				setHidden(false);
			}
		}

		if ( dirtyScene ) {
			DriveEngine.currentScene.dirtyScene();
		}
	}

	/**
	 * Tests against the quad from the last update, which may be stale. A hit counts only on a
	 * solid pixel of the texture mask; with no texture or no mask a hit on the quad still returns
	 * false.
	 */
	public boolean intersectsWithRay(Line ray_, Vertex intersectionPoint_){
		GeoCollision gc = new GeoCollision();
		Triangle t = new Triangle();
		if(gc.lineIntersectsQuad(ray_, quad, t)){
			// need to determine if the triangle was a hit on a transparent
			// pixel or not
			// our structure is a bit awkward so just use the intersection triangle
			// to calculate our UV value
			Vertex uv = gc.getIntersectionTriangle().getUVFromVertex(gc.getIntersectionPoint());
			Texture texture = TextureManager.instance.textureForTexKey(texKey);
			if (texture != null) {
				PixelBufferBitMask bitMask = texture.getMask();
				if (bitMask != null) {
					// use texture coordinates to determine if the pixel at this position is a solid pixel
					// the Y-value seems to be upside down so have to invert the value to get the right value
					uv.y = 1.0f - uv.y;
					// need to multiply by the overall texture width/height since above the UV values are
					// normalized to between 0-1, but the pixel position wants the actual pixel values
					uv.x *= texture.getWidth();
					uv.y *= texture.getHeight();
					if (texture.getMask().getPixel((int)uv.x, (int)uv.y)) {
						intersectionPoint_.set(gc.getIntersectionPoint());
						return true;
					} else {
						// this was a triangle intersection on a transparent pixel, so discount it
						return false;
					}
				}
			}
		}
		return false;
	}

	/**
	 * A nonzero overrideLayer takes precedence; zero means the assigned layer is used.
	 */
	public int getLayer(){ // overload to return a predefined layer
		return (overrideLayer != 0) ? overrideLayer : layer;
	}

	public void setLayer(int layer_){
		layer = layer_;
	}

	public void setPosition(Vertex pos_){
		position = Vertex.make(pos_);
	}

	public Vertex getPosition(){
		try{
			// Any missing position or owner gives the origin rather than a partial sum.
			return (position != null && owner != null && owner.position != null) ? Vertex.make(position.x + owner.position.x, position.y + owner.position.y, position.z + owner.position.z) : Vertex.make();
		}
		catch(Exception e){
			return Vertex.make();
		}
	}

	// this allocation-free version should be used when possible.  It will
	// set the position vertex provided
	public void getPosition(Vertex vertex) {
		vertex.reset();
		try {
			if (position != null && owner != null && owner.position != null) {
				vertex.set(position.x + owner.position.x, position.y + owner.position.y,
						position.z + owner.position.z);
			}
		} catch(Exception e) {
		}
	}

	public Quad getQuad() {
		updateQuad();
		return quad;
	}

	/**
	 * Sets the flag directly without unregistering, unlike setHidden.
	 */
	public void billboardClearedByGLRefresh() {
		hidden = true;
	}

	//Low-overhead setter / getters
	public void setAlpha(short alpha_){
		color.a = alpha_;
	}

	static class CachedQuad{
		ByteBuffer vertexBytes;
		FloatBuffer vertexBuffer;

		ByteBuffer textureBytes;
		FloatBuffer texBuffer;

		public CachedQuad(){
			// allocate byte buffers to be filled from quad data
			vertexBytes = ByteBuffer.allocateDirect(4*3*4);
			vertexBytes.order(ByteOrder.nativeOrder());
			vertexBuffer = vertexBytes.asFloatBuffer();
			textureBytes = ByteBuffer.allocateDirect(4*2*4);
			textureBytes.order(ByteOrder.nativeOrder());
			texBuffer = textureBytes.asFloatBuffer();
		}
	}
	private CachedQuad cachedQuad = new CachedQuad();

}
