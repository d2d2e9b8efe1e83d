/*
 * Drives an OpenGL ES 1.x context through static methods. initGLState wraps the given GL11 in a
 * MatrixTrackingGL and stores it in the shared static gl field, so it must run before the matrix,
 * clear, state and texture methods, which all call through gl. SetState maps this class's own
 * integer state codes to GL enable, disable, cull, blend, alpha-test and client-array calls, and
 * records each choice in a private GLState mirror. View size and clear color are kept in statics,
 * and alert shows a dialog on the app's current activity.
 */
package com.belratix.dolphin.drive;

import android.app.AlertDialog;

import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.drive.images.Color;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class GLWrapper {
	/**
	 * These codes are keys for SetState, not GL enums; numbers with no case in its switch, such as
	 * 4 or 6, are silently ignored there.
	 */
	public static final int BLENDING = 0;
	public static final int ALPHA_BLENDING = 1;
	public static final int ADDITIVE_BLENDING = 2;
	public static final int ALPHA_CLIPPING = 3;
	public static final int ENVIRONMENT_MAPPING = 5;
	public static final int BACKFACE_CULLING = 10;
	public static final int FRONT_CULLING = 11;
	public static final int BACK_CULLING = 12;
	public static final int DEPTH_TESTING = 20;
	public static final int DEPTH_WRITING = 21;
	public static final int FOG = 40;
	public static final int TEXTURING = 50;
	public static final int LIGHTING = 30;
	/**
	 * LIGHT1 to LIGHT8 count from one, while SetState maps them to GL_LIGHT0 to GL_LIGHT7 and to
	 * light[0] to light[7].
	 */
	public static final int LIGHT1 = 31;
	public static final int LIGHT2 = 32;
	public static final int LIGHT3 = 33;
	public static final int LIGHT4 = 34;
	public static final int LIGHT5 = 35;
	public static final int LIGHT6 = 36;
	public static final int LIGHT7 = 37;
	public static final int LIGHT8 = 38;
	public static final int VERTEX_ARRAY = 100;
	public static final int COLOR_ARRAY = 101;
	public static final int TEXCOORD_ARRAY = 102;
	public static final int NORMAL_ARRAY = 103;
	
	public static float x = 0;
	public static float y = 0;
	public static float z = 0;
	public static float scale = 1;


	/**
	 * Set by setViewSize and compared by largestDimension.
	 */
	public static int width;
	public static int height;
	public static MatrixTrackingGL gl;
	private static GLState glState = new GLState();
	/**
	 * Set by initGLState from the GL_VERSION string, e.g. "OpenGL ES-CM 1.0" gives true and
	 * "OpenGL ES-CM 1.1" gives false.
	 */
	public static boolean isOpenGL10 = false;

	/**
	 * Held as 0-255 channels, opaque black by default; SetClearColor only replaces this value, and
	 * GL sees it only when ResetClearColor runs.
	 */
	private static Color glClearColor =new Color(0,0,0,255); 
	public static void setViewSize(int width,int height){
		GLWrapper.width=width;
		GLWrapper.height=height;
	}

	/**
	 * Sets the default pipeline: texturing and the vertex and texcoord arrays on, everything else
	 * off. GL_LEQUAL lets a fragment at exactly the stored depth still pass once depth testing is
	 * turned on.
	 */
	public static void initGLState(GL11 gl){
		GLWrapper.gl=new MatrixTrackingGL(gl);

		String version = GLWrapper.gl.glGetString(GL10.GL_VERSION);
		isOpenGL10 = version.contains(" 1.0");			

		GLWrapper.SetState(GLWrapper.BLENDING, false);
		GLWrapper.SetState(GLWrapper.ALPHA_CLIPPING, false);
		GLWrapper.SetState(GLWrapper.ENVIRONMENT_MAPPING, false);

		GLWrapper.SetState(GLWrapper.BACKFACE_CULLING, false);

		GLWrapper.SetState(GLWrapper.DEPTH_TESTING, false);
		GLWrapper.SetState(GLWrapper.DEPTH_WRITING, false);
		GLWrapper.SetState(GLWrapper.FOG, false);	
		GLWrapper.SetState(GLWrapper.TEXTURING, true);
		GLWrapper.SetState(GLWrapper.LIGHTING, false);
		GLWrapper.SetState(GLWrapper.LIGHT1, false);
		GLWrapper.SetState(GLWrapper.LIGHT2, false);
		GLWrapper.SetState(GLWrapper.LIGHT3, false);
		GLWrapper.SetState(GLWrapper.LIGHT4, false);
		GLWrapper.SetState(GLWrapper.LIGHT5, false);
		GLWrapper.SetState(GLWrapper.LIGHT6, false);
		GLWrapper.SetState(GLWrapper.LIGHT7, false);
		GLWrapper.SetState(GLWrapper.LIGHT8, false);

		GLWrapper.SetState(GLWrapper.VERTEX_ARRAY, true);
		GLWrapper.SetState(GLWrapper.TEXCOORD_ARRAY, true);
		GLWrapper.SetState(GLWrapper.COLOR_ARRAY, false);
		GLWrapper.SetState(GLWrapper.NORMAL_ARRAY, false);

		GLWrapper.gl.glDepthFunc(GL10.GL_LEQUAL);
		
	}

	/**
	 * Like the scale and rotate helpers below, this multiplies onto the current matrix, so
	 * successive calls accumulate rather than replace.
	 */
	public static void Move(float newX, float newY,float newZ){
		gl.glTranslatef(newX,newY,newZ);
	}

	public static void Scale(float newX, float newY,float newZ){
		gl.glScalef(newX,newY,newZ);
	}

	/**
	 * Angle is in degrees about the unit X axis; RotateY and RotateZ use the Y and Z axes.
	 */
	public static void RotateX(float degrees){
		gl.glRotatef(degrees, 1, 0, 0);
	}	
	public static void RotateY(float degrees){
		gl.glRotatef(degrees, 0, 1, 0);
	}	
	public static void RotateZ(float degrees){
		gl.glRotatef(degrees, 0, 0, 1);
	}

	public static void ClearColorBuffer(){
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
	}

	public static void ClearDepthBuffer(){
		gl.glClear(GL10.GL_DEPTH_BUFFER_BIT);

	}	

	public static void SetClearColor(int red, int green, int blue){
		glClearColor = new Color(red,green,blue,255);
	}
	public static void ResetClearColor(){
		// Divides each 0-255 channel by 255f into GL's 0..1 range, e.g. 128 becomes about 0.502;
		// alpha is always 1 because SetClearColor fixes it at 255.
		gl.glClearColor(glClearColor.r / 255f, glClearColor.g / 255f, glClearColor.b / 255f, glClearColor.a / 255f);
	}

	public static void SetLineWidth(float width){
		gl.glLineWidth(width);
	}




	/**
	 * Issues the GL call for the given code and then stores value in glState. FRONT_CULLING and
	 * BACK_CULLING only choose the culled face, the two blend-mode codes only set the blend
	 * function, and ENVIRONMENT_MAPPING only records the flag.
	 */
	public static void SetState(int state, boolean value){
		switch (state) {
		case LIGHTING:			
			if (value)
				gl.glEnable(GL10.GL_LIGHTING);
			else
				gl.glDisable(GL10.GL_LIGHTING);
			glState.lighting = value;
			break;			
		case LIGHT1:			
			if (value)
				gl.glEnable(GL10.GL_LIGHT0);
			else
				gl.glDisable(GL10.GL_LIGHT0);
			glState.light[0] = value;
			break;			
		case LIGHT2:			
			if (value)
				gl.glEnable(GL10.GL_LIGHT1);
			else
				gl.glDisable(GL10.GL_LIGHT1);
			glState.light[1] = value;
			break;			
		case LIGHT3:			
			if (value)
				gl.glEnable(GL10.GL_LIGHT2);
			else
				gl.glDisable(GL10.GL_LIGHT2);
			glState.light[2] = value;
			break;			
		case LIGHT4:			
			if (value)
				gl.glEnable(GL10.GL_LIGHT3);
			else
				gl.glDisable(GL10.GL_LIGHT3);
			glState.light[3] = value;
			break;			
		case LIGHT5:			
			if (value)
				gl.glEnable(GL10.GL_LIGHT4);
			else
				gl.glDisable(GL10.GL_LIGHT4);
			glState.light[4] = value;
			break;			
		case LIGHT6:			
			if (value)
				gl.glEnable(GL10.GL_LIGHT5);
			else
				gl.glDisable(GL10.GL_LIGHT5);
			glState.light[5] = value;
			break;			
		case LIGHT7:			
			if (value)
				gl.glEnable(GL10.GL_LIGHT6);
			else
				gl.glDisable(GL10.GL_LIGHT6);
			glState.light[6] = value;
			break;			
		case LIGHT8:			
			if (value)
				gl.glEnable(GL10.GL_LIGHT7);
			else
				gl.glDisable(GL10.GL_LIGHT7);
			glState.light[7] = value;
			break;			
		case BACKFACE_CULLING:			
			if (value)
				gl.glEnable(GL10.GL_CULL_FACE);
			else
				gl.glDisable(GL10.GL_CULL_FACE);
			glState.backface_culling = value;
			break;
		// glCullFace has effect only while BACKFACE_CULLING has enabled GL_CULL_FACE; passing
		// false turns culling off entirely through the recursive call.
		case FRONT_CULLING:			
			if (value)
				gl.glCullFace(GL10.GL_FRONT);
			else
				SetState(BACKFACE_CULLING, false);
			break;
		case BACK_CULLING:			
			if (value)
				gl.glCullFace(GL10.GL_BACK);
			else
				SetState(BACKFACE_CULLING, false);
			break;

		case FOG:
			if (value) {
				gl.glEnable(GL10.GL_FOG);
			}
			else {
				gl.glDisable(GL10.GL_FOG);
			}	
			glState.fog = value;
			break;
		case BLENDING:			
			if (value){
				gl.glEnable(GL10.GL_BLEND);
			}
			else{
				gl.glDisable(GL10.GL_BLEND);
			}
			glState.blending = value;
			break;
		// Depth writes are controlled by glDepthMask, independently of DEPTH_TESTING, so depth can
		// be tested without being written.
		case DEPTH_WRITING:			
			if (value)
				gl.glDepthMask(true);
			else
				gl.glDepthMask(false);
			glState.depth_writing = value;
			break;			
		case DEPTH_TESTING:			
			if (value){
				gl.glEnable(GL10.GL_DEPTH_TEST);
			}
			else{
				gl.glDisable(GL10.GL_DEPTH_TEST);
			}
			glState.depth_testing = value;
			break;
		case TEXTURING:			
			if (value){
				gl.glEnable(GL10.GL_TEXTURE_2D);	
			}
			else{
				gl.glDisable(GL10.GL_TEXTURE_2D);	
			}
			glState.texturing = value;
			break;
		case ALPHA_CLIPPING:
			if (value){
				// Fragments with alpha at or below 0.9 are discarded, e.g. 0.95 is drawn and 0.9
				// is dropped.
				gl.glAlphaFunc(GL10.GL_GREATER, 0.9f);
				gl.glEnable(GL10.GL_ALPHA_TEST);
			}
			else{
				gl.glDisable(GL10.GL_ALPHA_TEST);	
			}
			glState.alpha_clipping = value;
			break;
		// Standard "over" blending by source alpha; it shows only while BLENDING has enabled
		// GL_BLEND.
		case ALPHA_BLENDING:			
			gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
			glState.alpha_blending = true; 
			break;			
		case ADDITIVE_BLENDING:			
			// Adds source and destination colors, so overlapping draws brighten toward white.
			gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE);
			glState.additive_blending = true; 
			break;			

		case ENVIRONMENT_MAPPING:			
			glState.environment_mapping = value;
			break;	

		// These client-state toggles decide which pointer arrays the GL draw calls read from.
		case VERTEX_ARRAY:			
			if (value)
				gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
			else
				gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
			glState.vertex_array = value;
			break;			
		case COLOR_ARRAY:			
			if (value)
				gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
			else
				gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
			glState.color_array = value;
			break;			
		case TEXCOORD_ARRAY:			
			if (value)
				gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			else
				gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			glState.texcoord_array = value;
			break;			
		case NORMAL_ARRAY:			
			if (value)
				gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);
			else
				gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);
			glState.normal_array = value;
			break;



		}
	}

	/**
	 * Holds the last value SetState applied for each code.
	 */
	static class GLState{
		boolean blending;
		boolean fog;
		boolean alpha_blending;
		boolean additive_blending;
		boolean alpha_clipping;
		boolean environment_mapping;
		boolean texturing;
		boolean depth_testing;
		boolean depth_writing;
		boolean texcoord_array;
		boolean normal_array;
		boolean vertex_array;
		boolean color_array;
		boolean backface_culling;
		boolean force_state_changes;
		boolean lighting;
		/**
		 * Index i corresponds to LIGHT(i+1), that is GL_LIGHTi.
		 */
		boolean[] light = new boolean[8];
	}
	/**
	 * Binds on the 2D target, which is sampled only while TEXTURING is enabled.
	 */
	public static void Bind2DTexture(int texId){
		gl.glBindTexture(GL10.GL_TEXTURE_2D, texId);
	} 

	/**
	 * For example, 800 by 480 returns 800; equal sides return that shared value.
	 */
	public static int largestDimension(){
		return width > height ? width : height;
	} 
	
	/**
	 * Builds the dialog on AppBase's current activity; as Android requires for UI, it must be
	 * called on the UI thread.
	 */
	public static void alert(String strAlertMessage)
	{
		AlertDialog alertDialog;
		alertDialog = new AlertDialog.Builder(AppBase.instance().currentActivity()).create();
		alertDialog.setTitle("Alert");
		alertDialog.setMessage(strAlertMessage);

		alertDialog.show();
	}		    	

}
