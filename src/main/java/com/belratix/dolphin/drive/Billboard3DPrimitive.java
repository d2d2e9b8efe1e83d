/*
 * Draws a primitive as a list of 3D models used as animation frames, blending two neighbouring
 * frames by the fractional part of frame. Both draw and intersectsWithRay build a new interpolated
 * model through createModelFromInterpolation, with scale and texture scale already applied to its
 * vertices. drawModel3D sets GL depth, blend, texture and culling state. It then translates to
 * position plus offset, rotates by angle, issues triangles, and afterwards resets depth and
 * blending to fixed values.
 */
package com.belratix.dolphin.drive;

import com.belratix.dolphin.drive.geometry.Line;
import com.belratix.dolphin.drive.geometry.Vertex;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public class Billboard3DPrimitive extends BillboardPrimitive
{
	/**
	 * Values for blendMode; drawModel3D treats any value other than ALPHA or ADDITIVE as no
	 * blending.
	 */
	public static int BLEND_MODE_NONE = 0;
	public static int BLEND_MODE_ALPHA = 1;
	public static int BLEND_MODE_ADDITIVE = 2;
	
	protected List<Model3D> frames=new ArrayList<Model3D>();

	/**
	 * The integer part is the rest frame and the next index is the hover frame; the fractional
	 * part is the blend weight, so 2.25 blends frames 2 and 3 at 0.25.
	 */
	public float frame;
	
	public int blendMode = BLEND_MODE_NONE;
	public boolean ztest = false;
	public boolean zwrite = false;
	
	public boolean texturing = false;
	/**
	 * When false the whole model is tinted with color; when true per-vertex colors come from the
	 * model's colorBuffer.
	 */
	public boolean colorArray = false;
	
	/**
	 * Multiply the interpolated u and v of every vertex in createModelFromInterpolation.
	 */
	protected float textureScaleX = 1.0f, textureScaleY = 1.0f;
	
	/**
	 * Rotation in degrees, applied in drawModel3D around x, then y, then z.
	 */
	public Vertex angle = Vertex.make();

	public Billboard3DPrimitive(DriveStar owner_)
	{
		super(owner_);
	}
	
	public void dealloc()
	{
		frames.clear();
		super.dealloc();
	}
	
	public void addModelWithPath(String path_)
	{
		if(path_ != null)
		{
			Model3D model = new Model3D();
			model.loadWithFileName(path_);
			frames.add(model);
		}
	}

	public void addModel(Model3D model_)
	{
		if(model_ != null)
			frames.add(model_);
	}
	
	public void drawModel3D(Model3D model_)
	{
		if(model_ != null)
		{
			TextureManager.instance.use(texKey);
	    	
        	if(ztest)
        		GLWrapper.gl.glEnable(GL10.GL_DEPTH_TEST);

    		// The depth mask follows zwrite on every draw, but the depth test is only switched on
    		// when ztest is set; both are switched off again after drawing.
    		GLWrapper.gl.glDepthMask(zwrite);
        	
	    	// The alpha and additive branches only change the blend function, while the final
	    	// block re-enables blending with the alpha function for every mode except ALPHA.
	    	if(BLEND_MODE_ALPHA == blendMode)
	    	{
	    		GLWrapper.gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
	    	}
	    	else if(BLEND_MODE_ADDITIVE == blendMode)
	    	{
	    		GLWrapper.gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
	    	}
	    	else
	    	{
	    		GLWrapper.gl.glDisable(GL10.GL_BLEND);
	    	}
	    	
	    	if(!texturing)
	    		GLWrapper.gl.glDisable(GL10.GL_TEXTURE_2D);
	    	
	    	GLWrapper.gl.glDisable(GL10.GL_CULL_FACE);
			GLWrapper.gl.glPushMatrix();
			
			Vertex curPos = getPosition();
			
			GLWrapper.gl.glTranslatef(curPos.x+offset.x,curPos.y+offset.y,curPos.z+offset.z);
			GLWrapper.gl.glRotatef(angle.x, 1.0f, 0f, 0f);
			GLWrapper.gl.glRotatef(angle.y, 0f, 1.0f, 0f);
			GLWrapper.gl.glRotatef(angle.z, 0f, 0f, 1.0f);
			
			// This must run before the pointer calls below read vertexBuffer, texCoordBuffer and
			// colorBuffer; clearBuffers follows the draw call.
			model_.populateBuffers();
			
			if(!colorArray)
			{
				GLWrapper.gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
				// Channels in 0..255 map to 0..1, so an alpha of 128 gives about 0.502.
				GLWrapper.gl.glColor4f((float)color.r/255.0f,(float)color.g/255.0f,(float)color.b/255.0f,(float)color.a/255.0f);
			}
			else
			{
				GLWrapper.gl.glEnableClientState(GL10.GL_COLOR_ARRAY);						
				GLWrapper.gl.glColorPointer(4, GL10.GL_FLOAT, 0, model_.colorBuffer);	
			}
			
			GLWrapper.gl.glVertexPointer(3, GL10.GL_FLOAT, 0, model_.vertexBuffer);
			GLWrapper.gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, model_.texCoordBuffer);
			
			GLWrapper.gl.glDrawArrays(GL10.GL_TRIANGLES, 0 ,model_.vertexCount);

			model_.clearBuffers();
			
			if(colorArray)
				GLWrapper.gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
			
			// Resets the current color to white so the tint does not carry over into later draws.
			GLWrapper.gl.glColor4f(1.0f,1.0f,1.0f,1.0f);
			
			GLWrapper.gl.glPopMatrix();
	    	
	    	GLWrapper.gl.glDepthMask(false);
    		GLWrapper.gl.glDisable(GL10.GL_DEPTH_TEST);

	    	if(!texturing)
	    		GLWrapper.gl.glEnable(GL10.GL_TEXTURE_2D);
	    	
	    	if(blendMode != BLEND_MODE_ALPHA)
	    	{
	        	GLWrapper.gl.glEnable(GL10.GL_BLEND);
	    		GLWrapper.gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
	    	}
		}
	}
	
	/**
	 * Returns null when restFrame is out of range, either frame is null, or the two frames differ
	 * in vertex count, and blends the start frame with itself when hoverFrame is past the end.
	 * The returned model always has scale and texture scale applied.
	 */
	public Model3D createModelFromInterpolation(int restFrame, int hoverFrame, float percentageBetweenFrames)
	{
		Model3D returnModel = null;
		
		if(frames.size() <= restFrame)
			returnModel = null;
		else
		{
			Model3D startModel = frames.get(restFrame);
			Model3D endModel = null;
			
			if(hoverFrame < frames.size())
				endModel = frames.get(hoverFrame);
			else
				endModel = startModel;
			
			if(startModel == null || endModel == null || startModel.vertexCount != endModel.vertexCount)
				returnModel = null;
			else
			{
				returnModel = new Model3D(startModel.vertexCount);
				
				returnModel.vertexCount = startModel.vertexCount;
				
				for(int j = 0; j < returnModel.vertexCount; j++)
				{
					InterleavedVertex vertex = new InterleavedVertex();
					
					// Linear blend, then scale: start x 1, end x 3, weight 0.25 and scale.x 2 give
					// (1 + 2*0.25)*2 = 3.
					vertex.x = (startModel.vertices[j].x + (endModel.vertices[j].x - startModel.vertices[j].x)*percentageBetweenFrames)*scale.x;
					vertex.y = (startModel.vertices[j].y + (endModel.vertices[j].y - startModel.vertices[j].y)*percentageBetweenFrames)*scale.y;
					vertex.z = (startModel.vertices[j].z + (endModel.vertices[j].z - startModel.vertices[j].z)*percentageBetweenFrames)*scale.z;
					vertex.u = startModel.vertices[j].u + (endModel.vertices[j].u - startModel.vertices[j].u)*percentageBetweenFrames;
					vertex.v = startModel.vertices[j].v + (endModel.vertices[j].v - startModel.vertices[j].v)*percentageBetweenFrames;

					vertex.u *= textureScaleX;
					vertex.v *= textureScaleY;
					
					// The blended color channels are truncated toward zero by the short cast.
					vertex.r = (short) (startModel.vertices[j].r + (endModel.vertices[j].r - startModel.vertices[j].r)*percentageBetweenFrames);
					vertex.g = (short) (startModel.vertices[j].g + (endModel.vertices[j].g - startModel.vertices[j].g)*percentageBetweenFrames);
					vertex.b = (short) (startModel.vertices[j].b + (endModel.vertices[j].b - startModel.vertices[j].b)*percentageBetweenFrames);
					vertex.a = (short) (startModel.vertices[j].a + (endModel.vertices[j].a - startModel.vertices[j].a)*percentageBetweenFrames);
					
					returnModel.vertices[j] = vertex;
				}
			}
		}
		
		return returnModel;
	}
	
	public void drawBetweenFrames(int restFrame, int hoverFrame, float percentageBetweenFrames)
	{
		// A hoverFrame past the last frame is still accepted here, because
		// createModelFromInterpolation then blends the rest frame with itself.
		if(restFrame >= 0 && restFrame < frames.size() && hoverFrame >= 0)
		{
			Model3D model = createModelFromInterpolation(restFrame, hoverFrame, percentageBetweenFrames);
			
			if(model != null)
				drawModel3D(model);
		}
	}
	
	public void draw()
	{
	    if (!hidden)
	    {
	    	// With frame 4.7, this draws frames 4 and 5 blended at about 0.7.
	    	drawBetweenFrames((int)frame, (int)frame+1, frame-(int)frame);
	    }
	}
	
	public boolean intersectsWithRay(Line ray_, Vertex intersectionPoint_)
	{
		boolean intersects = false;
		
	    if (!hidden)
	    {	    	
	    	// Uses the same frame split as draw, so the hit test sees the pose being drawn; only
	    	// the boolean result is produced here.
	    	Model3D model = createModelFromInterpolation((int)frame, (int)frame+1, frame-(int)frame);
	    	
	    	if(model != null)
			{
	    		Vertex curPos = getPosition();
	    		curPos.x += offset.x;
	    		curPos.y += offset.y;
	    		curPos.z += offset.z;
	    		
	    		intersects = model.intersectedLine(ray_, curPos);
			}
		}
		
		return intersects;
	}	
	
	public void setAngle(Vertex angle_)
	{
		angle = Vertex.make(angle_);
	}

	public Vertex getAngle()
	{
		return angle;
	}
	
	public Model3D getModel(int idx)
	{
		// An index at or past the end of the list returns null.
		if(frames != null && idx < frames.size())
			return frames.get(idx);
		
		return null;
	}
}
