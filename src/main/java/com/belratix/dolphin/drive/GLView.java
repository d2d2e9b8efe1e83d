/*
 * An OpenGL surface view that hosts a DemoRenderer in render-when-dirty mode and forwards each
 * touch action to RawInputHandler. stopRendering pauses the surface and releases scene and texture
 * resources; startRendering resumes it. isCurrentGLThread compares against the thread the renderer
 * recorded, and returns true before one has been recorded.
 */
package com.belratix.dolphin.drive;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.MotionEvent;

import com.belratix.app.AppConfig;
import com.belratix.dolphin.controllers.InputHandling.RawInputHandler;

public class GLView extends GLSurfaceView {
	public static final float NORMAL_FRAME_RATE = 30.0f;
	private DemoRenderer mRenderer;

	public GLView(Context context) {
		super(context);
		if (AppConfig.INFO_LOGGING)
			Log.d(AppConfig.LOG_TAG, "GLView(context)");

		// setRenderer must come before setRenderMode, because GLSurfaceView creates its render
		// thread in setRenderer.
		mRenderer = new DemoRenderer();
		setRenderer(mRenderer);
		mRenderer.setParent(this);
		mRenderer.setFrameRate(NORMAL_FRAME_RATE);
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
	}
	
	public void setViewSize(int width_, int height_)
	{
		mRenderer.setViewSize(width_, height_);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();

		// The mask strips the pointer-index bits. The cases are the standard actions: 0 down, 1
		// up, 2 move, 5 secondary pointer down, and 6 secondary pointer up, which is ignored.
		switch (action & 0x000000FF /* MotionEvent.ACTION_MASK */) {
		case 0:
			RawInputHandler.instance().touchesBegan(event);
			break;

		case 1:
			RawInputHandler.instance().touchesEnded(event);
			break;

		case 5:
			RawInputHandler.instance().multiTouchBegan(event);
			break;
			
		case 6:
			break;

		case 2:
			RawInputHandler.instance().touchesMoved(event);
			break;

		default: // ACTION_CANCEL, ACTION_OUTSIDE
			RawInputHandler.instance().touchesCancelled(event);
			break;
		}

		// Every event is consumed so that the whole gesture keeps arriving here.
		return true;
	}
	
	public void refreshResource() {
		DriveEngine.currentScene.refreshResource();
	}

	public void releaseResource() {
		DriveEngine.currentScene.releaseResource();
		TextureManager.instance.releaseResource();
	}

	public boolean isCurrentGLThread() {
		return (mRenderer.glThread == null || Thread.currentThread() == mRenderer.glThread);
	}

	public void setFrameRate(float frameRate) {
		mRenderer.setFrameRate(frameRate);
	}

	public float getCurrentFrameRate() {
		return mRenderer.currentFrameRate;
	}

	public void stopRendering() {
		if (AppConfig.INFO_LOGGING)
			Log.d(AppConfig.LOG_TAG, "GLView.stopRendering()");
		onPause();
		releaseResource();
	}

	public void startRendering() {
		if (AppConfig.INFO_LOGGING)
			Log.d(AppConfig.LOG_TAG, "GLView.startRendering()");
		onResume();
	}

}
