/*
 * Drives the game's OpenGL drawing as a GLSurfaceView renderer. When the surface is created, it
 * sets up textures, the shared GL state through GLWrapper and the quad buffers, and it may set a
 * custom background on DriveEngine.currentScene. Each frame, it sleeps to hold the frame rate,
 * resets the GL state, then steps and draws that shared scene. drawQuad reuses the direct buffers
 * made by initQuadDraw, so it can only run after onSurfaceCreated.
 */
package com.belratix.dolphin.drive;

import android.opengl.GLSurfaceView;
import android.util.Log;

import com.belratix.app.AppConfig;
import com.belratix.dolphin.AppBase;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * @class DemoRenderer
 *
 * Main OpenGL rendering logic for the game
 */
class DemoRenderer implements GLSurfaceView.Renderer
{
    /**
      Interval at which FPS results are logged.
    */
    private static final long REPORT_CYCLE = 60000L;
   
   /**
     Farm size.  CURRENTLY HARDCODED TO 20
   */
   final int farmSize = 20;
   
   public void setParent(GLView parent_) {
      parent = parent_;
   }
   
   GLView parent = null;
   
   /**
    * Only forwards the size to GLWrapper; this renderer keeps no size of its own.
    */
   public void setViewSize(int width_, int height_) {
      //TODO: modify model to reflect changed size
      GLWrapper.setViewSize(width_, height_);
   }
               
   public void handleTouches() {
   }
   
   /** Delay between redraw */
   public void setFrameRate(float frameRate_) {
      // The cast drops the fraction: 30 FPS gives 1000/30 = 33.3, stored as a 33 ms cycle. Until
      // this is called, frameCycle stays 0 and frames are not throttled.
      frameCycle = (long) ((1000.0f) / frameRate_);
   }

   DemoRenderer() {
   }
   /**
    * Last rendering time and minimum delay between frames,
    * used to limit the frame rate
    */
   long frameCycle = 0;
   /**
    * Starting at 0 puts the first nextRenderTime far in the past, so the first frame never sleeps.
    */
   private long lastRenderTime = 0;
   
   public void onSurfaceCreated(GL10 gl, EGLConfig config) {
      // Keeps the thread that runs the GL callbacks.
      glThread = Thread.currentThread();
      if (AppConfig.INFO_LOGGING) Log.d( AppConfig.LOG_TAG, "DemoRenderer.onSurfaceCreated() - glThread = " + glThread.getId() );
      
      TextureManager.instance.init();
      
      if ( AppBase.FARM_STORY() ) {
         DriveEngine.currentScene.setCustomExteriorBackground("grassloop.s8i");
      }
         
      // The cast requires the context to implement GL11; otherwise it throws ClassCastException.
      GLWrapper.initGLState((GL11) gl);
            
      initQuadDraw();      
      
      gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
      gl.glShadeModel(GL10.GL_FLAT);                  
   
      // Restarts the FPS window whenever the surface is recreated.
      frames = 0;
      reportTime = 0;
   }
   /** Thread.. */
   Thread glThread;
    
    /** Current frame rate.*/
    float currentFrameRate;
    
    private long frames = 0;
    private long reportTime = 0;
       public void onSurfaceChanged(GL10 gl, int w, int h) {
           gl.glViewport(0, 0, w, h);
        }
        
   public void initQuadDraw() {
      /** Quads */
      ByteBuffer vbb = ByteBuffer.allocateDirect(4 * 3 * 4);
      // OpenGL reads the raw bytes, so native byte order is needed. The buffer holds 4 vertices ×
      // 3 floats × 4 bytes = 48 bytes.
      vbb.order(ByteOrder.nativeOrder());
      verticesBuffer = vbb.asFloatBuffer();
      verticesBuffer.position(0);
      
      /** Max four texture coordinates */
      ByteBuffer tbb = ByteBuffer.allocateDirect(4 * 2 * 4);
      tbb.order(ByteOrder.nativeOrder());
      texCoordsBuffer = tbb.asFloatBuffer();
      texCoordsBuffer.position(0);
   }      
	FloatBuffer verticesBuffer;
	FloatBuffer texCoordsBuffer;
   
   /** Ugly non optimal - example utility below */
   public void drawQuad(GL10 gl, float x1, float y1, float z1, float x2, float y2, float z2, float tiles_x, float tiles_y) 
   {
      float[] verticies = new float[4 * 3];
      float[] texCoords = new float[4 * 2];
      //Tiled drawing.
      
      //Quad vertices.
      verticies[0] = x1;   verticies[1] = y1;   verticies[2] = z2;
      // All four vertices share y1, so the quad lies flat. The strip order (x1,z2), (x2,z2),
      // (x1,z1), (x2,z1) yields two triangles that cover the rectangle.
      verticies[3] = x2;   verticies[4] = y1;   verticies[5] = z2;
      verticies[6] = x1;   verticies[7] = y1;   verticies[8] = z1;
      verticies[9] = x2;   verticies[10] = y1;  verticies[11] = z1;
      
      verticesBuffer.position(0);
      verticesBuffer.put(verticies);
      // The position is rewound after put because glVertexPointer reads from the buffer's current
      // position.
      verticesBuffer.position(0);
      
      //Tex coordinates.
      texCoords[0] = 0;   texCoords[1] = 0;
      // With repeat wrapping, tiles_x of 4 repeats the texture four times across x.
      texCoords[2] = tiles_x;  texCoords[3] = 0;
      texCoords[4] = 0;   texCoords[5] = tiles_y;
      texCoords[6] = tiles_x;   texCoords[7] = tiles_y;
      
      texCoordsBuffer.position(0);
      texCoordsBuffer.put(texCoords);
      texCoordsBuffer.position(0);
      
      // Relies on the vertex and texture-coordinate client states that onDrawFrame enables.
      gl.glVertexPointer(3, GL10.GL_FLOAT, 0, verticesBuffer);
      gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoordsBuffer);
      gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
      
   }   
   
   public void onDrawFrame(GL10 gl) {
       if (AppConfig.IS_QA && AppConfig.INFO_LOGGING) {
           // FPS counter
           if (reportTime == 0) {
               reportTime = System.currentTimeMillis();
           }
           long currentTime = System.currentTimeMillis();
           long measureTime = currentTime - reportTime;
           frames++;
           if (measureTime >= REPORT_CYCLE) {
               // Example: 3600 frames over 60000 ms logs "60s: 60.0FPS".
               Log.d(AppConfig.LOG_TAG, "FPS for last " + (measureTime / 1000) + "s: " + ((float)frames * 1000.0f / measureTime) + "FPS");
               reportTime = currentTime;
               frames = 0;
           }
       }
       // This provides fixed framerate
       long nextRenderTime = this.lastRenderTime + frameCycle;
       // Example: last frame at 1000 ms, cycle 33, now 1020, so it sleeps 13 ms. An interrupt
       // simply ends the sleep early.
       long sleepTime = nextRenderTime - System.currentTimeMillis();
       if (sleepTime > 0) {
           try {
               Thread.sleep(sleepTime);
           } catch (InterruptedException e) {
           }
       }
       long currentTime = System.currentTimeMillis();
       long cycle = currentTime - lastRenderTime;
       // Two frames in the same millisecond give a cycle of 0. The guard skips the division, and
       // currentFrameRate keeps its previous value.
       if (cycle > 0) {
           currentFrameRate = 1000f / (float) cycle;
       } 
       lastRenderTime = currentTime;
      
       // Clears the screen and depth buffer.
       gl.glEnable(GL10.GL_DEPTH_TEST);   // Enables Depth Testing
       // Depth writes must be enabled for glClear to clear the depth buffer.
       gl.glDepthMask(true);
       gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
       gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
       //Setup vertex array
       gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
       gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
       gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);
       gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
       gl.glDisable(GL10.GL_BLEND);
       gl.glDisable(GL10.GL_LIGHTING);
       gl.glDisable(GL10.GL_CULL_FACE);
       // Depth testing stays off from here until the end of the frame.
       gl.glDisable(GL10.GL_DEPTH_TEST);
       gl.glDepthMask(true);   
       
      /** Display arena */
      gl.glEnable(GL10.GL_TEXTURE_2D); 
      gl.glDisable(GL10.GL_FOG);
      gl.glColor4f(0.5f, 0.1f, 0.5f, 1.0f);
      
      gl.glDisable(GL10.GL_TEXTURE_2D);   
      
      gl.glEnable(GL10.GL_TEXTURE_2D);

      /**
	   Here we do other drawing and model updating
		*/
      gl.glEnable(GL10.GL_BLEND);
      // Standard alpha blending is used for the scene's sprites.
      gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
      gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
      
      // Scene is advanced by a fixed 1/30 second step per frame
      float timePassed = 1.0f / 30.0f;
      
      // The step is always 1/30 s, whatever time really passed. At 20 FPS the scene moves only
      // 20/30 of a second per real second. setupNextFrame runs before drawFrame so the frame is
      // drawn with the updated state.
      DriveEngine.currentScene.setupNextFrame(timePassed);
      DriveEngine.currentScene.drawFrame(timePassed);
      
      // Leaves depth testing on and depth writes enabled when the frame ends.
      gl.glDepthMask(true);
      gl.glEnable(GL10.GL_DEPTH_TEST);
   }
   
   
}                                                      /** DemoRenderer   */
