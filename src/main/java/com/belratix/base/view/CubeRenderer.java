/*
 * Draws a 10 by 10 grid of textured diamonds with OpenGL ES 1.x fixed-function calls. The
 * constructor builds the sprite list and sizes two direct float buffers to fit it.
 * onSurfaceCreated sets culling and blending and uploads two bitmaps as textures, and
 * onSurfaceChanged sets a centred 2D orthographic projection. onDrawFrame then refills both
 * buffers from the sprite positions every frame and draws all sprites in one call. GLSurfaceView
 * calls these methods on its render thread, with onSurfaceCreated before the first frame.
 */
package com.belratix.base.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.opengl.GLUtils;

import com.belratix.app.R;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

	class CubeRenderer implements GLSurfaceView.Renderer {

		/**
		 * Texture names filled by glGenTextures in onSurfaceCreated; onDrawFrame binds only the
		 * first one.
		 */
		int[] textureIds = new int[2];

	    
		/**
		 * Direct buffers in native byte order are needed because GL reads client arrays outside
		 * the Java heap; each buffer holds 12 floats per sprite, two for each of six vertices.
		 */
		private FloatBuffer vertexBuffer;
		private FloatBuffer texcoordBuffer;

		
		private Context context;
		private List<Sprite> gameSprites;
		
		public CubeRenderer(Context context)
		{
		    this.context = context;
		
			gameSprites = new ArrayList<Sprite>();

		    for (int x = 0; x < 10; x++)
		    {
		    	for (int y = 0; y < 10; y++)
			    {	
					
		    		// Sprites sit 140 units apart, from -700 to 560 on each axis; for example x =
		    		// 0 gives (0 - 5) * 140 = -700.
		    		gameSprites.add(new Sprite((x - 5) * 140, (y - 5) * 140));		    	
			    }
		    }
		    
		    // 100 sprites × 12 floats × 4 bytes = 4800 bytes, which is exactly what one frame
		    // writes.
		    ByteBuffer byteBuffer = ByteBuffer.allocateDirect(gameSprites.size() * 12 * 4);
	        byteBuffer.order(ByteOrder.nativeOrder());
	        this.vertexBuffer = byteBuffer.asFloatBuffer();	
	        
	        byteBuffer = ByteBuffer.allocateDirect(gameSprites.size() * 12 * 4);
	        byteBuffer.order(ByteOrder.nativeOrder());
	        this.texcoordBuffer = byteBuffer.asFloatBuffer();
	        
		}

		
	    public void onDrawFrame(GL10 gl) {
	        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
	        gl.glLoadIdentity();

	        // The projection makes one unit half a pixel, so each offset below scaled by 2.0 comes
	        // out in pixels; for example 49 becomes 98 units, which is 49 pixels.
	        float unit = 2.0f;
	        
	        
	        vertexBuffer.position(0);
	        for (Sprite s : gameSprites)
	        { 	      	
		        // Two triangles form a diamond with the sprite position as its bottom point:
		        // bottom (0,0), right (98,50), top (0,100) and left (-98,50). Both triangles are
		        // wound counter-clockwise, so they survive the face culling enabled in
		        // onSurfaceCreated.
		        float[] v = new float[] {
		        		s.getPosition().x - unit * 0.0f, s.getPosition().y - unit * 0.0f, 
		        		s.getPosition().x + unit * 49.0f, s.getPosition().y + unit * 25.0f, 
		        		s.getPosition().x + unit * 0.0f, s.getPosition().y + unit * 50.0f, 

		        		s.getPosition().x + unit * 0.0f, s.getPosition().y + unit * 50.0f, 
		        		s.getPosition().x - unit * 49.0f, s.getPosition().y + unit * 25.0f, 
		        		
		        		s.getPosition().x - unit * 0.0f, s.getPosition().y - unit * 0.0f};
	
		        vertexBuffer.put(v);		
		        
		        // Maps the square texture's corners onto the diamond's four points, so the image
		        // appears turned 45 degrees and stretched to 196 by 100 units.
		        float [] tc = {
	        			0.0f, 1.0f,
	        			1.0f, 1.0f,
	        			1.0f, 0.0f,

	        			1.0f, 0.0f,
	        			0.0f, 0.0f,
	        			0.0f, 1.0f
		        	};
		        
		        texcoordBuffer.put(tc);
	        }
	        

	        // Rewinding is required because glVertexPointer and glTexCoordPointer read from each
	        // buffer's current position, which the puts left at the end; it also makes the next
	        // frame's puts start at zero.
	        vertexBuffer.position(0);
	        texcoordBuffer.position(0);
	        
	        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
	        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

	        gl.glActiveTexture(GL10.GL_TEXTURE0);
	        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[0]);

	        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexBuffer);  
	        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texcoordBuffer); 	        	      

	        // Six vertices per sprite, 600 for the whole grid, in a single draw call.
	        gl.glDrawArrays(GL10.GL_TRIANGLES, 0, gameSprites.size() * 6);

	        mAngle += 1.0f;
	    }

	    public int[] getConfigSpec() {
			// EGL attribute list asking for a 16-bit depth buffer, ended by EGL_NONE as EGL
			// requires.
			int[] configSpec = { EGL10.EGL_DEPTH_SIZE, 16, EGL10.EGL_NONE };
			return configSpec;
		}

		public void onSurfaceChanged(GL10 gl, int w, int h) {
	        gl.glViewport(0, 0, w, h);

	        gl.glMatrixMode(GL10.GL_PROJECTION);
	        gl.glLoadIdentity();
	        // Maps x from -w to w and y from -h to h onto a viewport of w by h pixels, so the
	        // origin is the screen centre and one unit is half a pixel.
	        GLU.gluOrtho2D(gl, -w, w, -h, h);
	        
	        
	        
	        gl.glMatrixMode(GL10.GL_MODELVIEW);
	    }

	    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			/*
			 * Some one-time OpenGL initialization can be made here probably
			 * based on features of this particular context
			 */
			 gl.glEnable(GL10.GL_CULL_FACE);

	        gl.glEnable(GL10.GL_TEXTURE_2D);

	        // color blending
	        gl.glEnable(GL10.GL_BLEND);
	     
	        gl.glDisable(GL10.GL_DITHER);

	        gl.glShadeModel(GL10.GL_SMOOTH);
	        // Alpha blending: the result is src*srcAlpha + dst*(1-srcAlpha), so transparent texels
	        // let sprites drawn earlier show through.
	        gl.glBlendFunc(GL10.GL_SRC_ALPHA,GL10.GL_ONE_MINUS_SRC_ALPHA);
	        
	        gl.glGenTextures(2, textureIds, 0);
	        
	        InputStream is = context.getResources().openRawResource(R.raw.item2);
	        
	        
	        Bitmap bitmap = BitmapFactory.decodeStream(is);
	        
	        Bitmap bitmap2 = BitmapFactory.decodeResource(context.getResources(), R.raw.item1001_3);

	        
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[0]);
			// texImage2D copies the bitmap's pixels into the bound texture, which is why both
			// bitmaps can be recycled at the end of this method.
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);						
	        // Linear filtering without mipmaps, and clamping so that border texels do not sample
	        // the opposite edge.
	        gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
	        gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
	        gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
	        gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
	        
	        // MODULATE multiplies each texel by the current vertex colour, which this class never
	        // sets.
	        gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
	        
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[1]);	     
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap2, 0);

	        
	        gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
	        gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
	        gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
	        gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
	        
	        gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
			
			bitmap.recycle();
			bitmap2.recycle();
	    }

	    private float mAngle;

	}
