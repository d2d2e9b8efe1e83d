/*
 * Tweens one billboard: startWith snapshots the billboard and starts the clock, and repeated
 * update calls turn elapsed time into an interpolate value from 0 to 1. position, offset, alpha,
 * width and height blend start values toward their targets; a negative target makes them return
 * the billboard's current value instead. initAnimation needs DriveEngine.currentScene and runs
 * when interpolate first rises above 0, capturing the start screen point used for screen-space
 * motion.
 */
package com.belratix.dolphin.view;

import com.belratix.dolphin.drive.BillboardPrimitive;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.Vertex;

/*
 * Animation parameters for billboards. position, offset, alpha, width, height 
 * can be interpolated. A negative target means don't interpolate.
 */
public class BillboardAnimation
{
    /**
     * Sentinel for "not running": update then leaves interpolate at 0.
     */
    public static final long INVALID_START_TIME = Long.MAX_VALUE;

    // properties saved before the animation was started
    protected BillboardPrimitive billboard;
    protected Vertex startWorldPoint;
    protected CGPoint startScreenPoint;
    protected Vertex startOffset;
    protected short startAlpha;
    protected float startWidth;
    protected float startHeight;
    protected double interpolate;

    // fill in what needs to be interpolated
    public CGPoint targetScreenPoint = new CGPoint(-1, -1);
    /**
     * Only the y component is tested, so y = -1 marks the target as unused.
     */
    public Vertex targetWorldPoint = Vertex.make(0, -1, 0);
    public Vertex targetOffset = Vertex.make(0, -1, 0);
    public int targetAlpha = -1;
    public float targetWidth = -1;
    public float targetHeight = -1;
    public double delay = 0;
    public double duration = 0;

    protected long startTime = INVALID_START_TIME;
    public boolean repeat = false;

    public void startWith(BillboardPrimitive newBillboard)
    {
        startTime = System.currentTimeMillis();

        billboard = newBillboard;
        if (billboard != null)
        {
            startWorldPoint = billboard.getPosition();
            startOffset = billboard.getOffset();
            startAlpha = billboard.color.a;
            startWidth = billboard.width;
            startHeight = billboard.height;
            interpolate = 0.0;
        }
    }

    public void start()
    {
        if (startTime == INVALID_START_TIME)
        {
            startTime = System.currentTimeMillis();
        }
    }

    public void stop() {
        // Resetting the start time makes the next update report interpolate 0.
        if (startTime != INVALID_START_TIME) {
            startTime = INVALID_START_TIME;
        }
    }

    public boolean hasStarted() {
        return interpolate > 0;
    }

    public boolean hasEnded() {
        return interpolate >= 1;
    }

    protected void initAnimation() {
        startScreenPoint = DriveEngine.currentScene.screenCoordinatesForVertex(startWorldPoint);
    }

    public boolean shouldHaveRandomDelay() {
        return false;
    }

    public void update() {
        double oldInterpolate = interpolate;

        // Reset on every call, so a stopped or zero-duration animation reads as not started.
        interpolate = 0.0;
        if ((delay >= 0) && ((startTime != INVALID_START_TIME) && (duration > 0.0))) {
            long currentTime = System.currentTimeMillis();

            // delay is scaled by 1000 and subtracted from the elapsed milliseconds: started at
            // 1000, delay 0.5, now 2000 gives interval 500.
            long interval = currentTime - (startTime + (long)(delay * 1000.0));
            if (interval >= duration) {
                if (repeat) {
                    // A repeat restarts at now, optionally pushed back by 1 to 10 whole seconds,
                    // and clears delay so only the first cycle is delayed.
                    interpolate = 0.0;
                    startTime = currentTime;
                    if (shouldHaveRandomDelay())
                        startTime = startTime + 1000 * ((long)(Math.random() * 10) + 1);
                    delay = 0.0;
                } else {
                    interpolate = 1.0;
                }
            } else if (interval < 0) {
                interpolate = 0.0;
            } else {
                // For example, interval 250 with duration 1000 gives 0.25.
                interpolate = (double)interval / duration;
            }
        }

        // Fires only on the step from 0 to a positive value, so the start screen point is captured
        // once per cycle, including after each repeat reset.
        if ((oldInterpolate <= 0.0) && (interpolate > 0.0))
            initAnimation();
    }

    public Vertex position() {
        Vertex vertex;
        // Screen-space path: start (100,200), target (300,200) at interpolate 0.5 gives (200,200),
        // which is converted back to a world point.
        if ((interpolate > 0.0) && (targetScreenPoint.x >= 0) && (targetScreenPoint.y >= 0)) {
            CGPoint currentScreenPoint = new CGPoint();
            currentScreenPoint.x = (float)(startScreenPoint.x + (targetScreenPoint.x - startScreenPoint.x) * interpolate);
            currentScreenPoint.y = (float)(startScreenPoint.y + (targetScreenPoint.y - startScreenPoint.y) * interpolate);
            vertex = DriveEngine.currentScene.worldPointFromScreenPoint(currentScreenPoint, 0 ,0 ,0f);
        } else {
            // Without a screen target, world points are blended linearly when the target's y is
            // non-negative; otherwise the billboard's live position is used, or null with no
            // billboard.
            vertex = targetWorldPoint.y >= 0 ?
			    startWorldPoint.add(targetWorldPoint.subtract(startWorldPoint).multiply((float)interpolate)) :
			    ((billboard != null) ? billboard.getPosition() : null);
        }
        return vertex;
    }

    public Vertex offset() {
        return targetOffset.y >= 0 ?
		    startOffset.add(targetOffset.subtract(startOffset).multiply((float)interpolate)) :
		    ((billboard != null) ? billboard.getOffset() : null);
    }

    public short alpha() {
        // With a target set, alpha 255 to 0 at interpolate 0.25 gives 191 after truncation.
        return targetAlpha < 0 ? billboard.color.a : (short)(startAlpha + (targetAlpha - startAlpha) * interpolate);
    }

    public float width() {
        // Stays 0 when no target is set and there is no billboard.
        float result = 0;
        if (targetWidth < 0) {
        	  if (billboard != null)
        		    result = billboard.width;
        } else {
            result = (float)(startWidth + (targetWidth - startWidth) * interpolate);
        }
        
        return result;
    }

    public float height() {
		    float result = 0;
        if (targetHeight < 0) {
        	  if (billboard != null)
        	  	 result = billboard.height;
        } else {
            result = (float)(startHeight + (targetHeight - startHeight) * interpolate);
        }
        return result;
    }

    public String texture() {
        // No texture change is supplied, so null is returned.
        return null;
    }
}
