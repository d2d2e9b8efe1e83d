/*
 * Stores the device's native pixel size and derives from it the largest and smallest dimensions,
 * their ratio, and a scale factor; the static defaults describe a 480 by 320 screen until
 * setNativeDimensions runs.
 */
package com.belratix.dolphin.drive;

import com.belratix.dolphin.drive.geometry.Rect;

public class ScreenMetrics
{
	public static int largestDimension = 480;
	public static int smallestDimension = 320;
	public static float landscapeAspect = .75f;
	public static float screenSizeRatio = largestDimension / 480.0f;
	
    public static final float scale = 1.f;
	public static float density = 1.f;
	
	public static int nativeWidth = 0;
	public static int nativeHeight = 0;
	
    public static void setNativeDimensions(int width, int height)
    {
    	nativeWidth = width;
    	nativeHeight = height;
    	
    	largestDimension = Math.max(nativeWidth, nativeHeight);
    	smallestDimension = Math.min(nativeWidth, nativeHeight);
    	
    	landscapeAspect = (float)smallestDimension/(float)largestDimension;
    	// Screens narrower than 4:3 scale by the short side over 320, others by the long side over
    	// 480; e.g. 1920x1080 has aspect 0.5625, giving 3.375, while 1024x768 has 0.75, giving
    	// about 2.13.
    	screenSizeRatio = landscapeAspect < 0.75f ? (smallestDimension / (float)320.f) : (largestDimension / (float)480.0f);
    }
    
    /**
     * Returns the native sizes unchanged, whatever the orientation.
     */
    public static int orientedWidth() { return nativeWidth; }
    
    public static int orientedHeight() { return nativeHeight; }
    
    public static float screenSizeRatio() { return screenSizeRatio; }
    
    public static Rect orientedRect() { return new Rect(0,0,nativeWidth,nativeHeight); }
}
