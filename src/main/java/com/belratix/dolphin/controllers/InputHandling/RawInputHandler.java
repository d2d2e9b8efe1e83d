/*
 * Turns raw touch coordinates or Android MotionEvents into numbered input events queued on
 * GameInputHandler. One lazily created instance keeps state across calls: the last reported touch
 * point, whether the current touch has passed the move threshold, the primary pointer id, and the
 * last two-finger positions. A touch must begin before its moves and end are handled. Once the
 * threshold is passed, later moves are all reported. Two-finger moves are measured against the
 * positions stored by multiTouchBegan or by the previous move.
 */
package com.belratix.dolphin.controllers.InputHandling;

import android.view.MotionEvent;

import com.belratix.app.controllers.InputHandling.GameInputHandler;
import com.belratix.dolphin.drive.geometry.CGPoint;

public class RawInputHandler
{
  /**
   * The test is strictly greater, so a drag from (0,0) to (9,12) is exactly 15 and is still not
   * reported as a move.
   */
  private static final float MIN_MOVE_DISTANCE = 15.0f;
  private static RawInputHandler instance = null;

  /**
   * Holds the touch start, then the last point sent in a move, so each move is measured from here.
   */
  private CGPoint firstTouchInView;
  public int orientation;
  private CGPoint previousTouch1;
  private CGPoint previousTouch2;
  private boolean touchDetected = false;
  /**
   * Stays true until the next touchesBegan, so later small moves are also sent and the end is sent
   * as a move end.
   */
  private boolean hasInputMoved = false;
  
  /**
   * Stays -1 until a MotionEvent touch begins; findPointerIndex then gives -1, so the MotionEvent
   * move and end handlers return early.
   */
  private int mainPointerId = -1;
  
  public static RawInputHandler instance()
  {
    if (instance == null)
    {
      instance = new RawInputHandler();
    }
    
    return instance;
  }
  
  public boolean getTouchDetected()
  {
    return touchDetected;
  }
  
  public void touchesBegan(float x, float y)
  {
    touchDetected = true;
    
    firstTouchInView = new CGPoint(x, y);
    hasInputMoved = false;

    // press began
    GameInputHandler.instance().enqueueInput(0, firstTouchInView, null, 0f);
  }
  
  public void touchesMoved(float x, float y)
  {
    touchDetected = true;
    CGPoint movedTouch = new CGPoint(x, y);
    
    // If no touch began, firstTouchInView is null and the distance is 0, so nothing is sent unless
    // the touch has already moved.
    if ((distanceBetweenPoints(firstTouchInView, movedTouch) > MIN_MOVE_DISTANCE) || hasInputMoved)
    {
      // move
      GameInputHandler.instance().enqueueInput(3, firstTouchInView, movedTouch, 0f);
      hasInputMoved = true;
      // Moving the anchor makes each move event carry only the step since the last report, not the
      // whole drag.
      firstTouchInView = movedTouch;
    }
    
  }
  
  public void touchesEnded(float x, float y)
  {
    touchDetected = false;
    
    CGPoint upTouch = new CGPoint(x, y);
    
    // Unlike the MotionEvent version, a touch that never moved sends nothing here.
    if (hasInputMoved)
    {
      // move ended
      GameInputHandler.instance().enqueueInput(4, upTouch, null, 0f);      
    }
  }
  
  public void touchesBegan(MotionEvent event)
  {
    touchDetected = true;

    firstTouchInView = new CGPoint(event.getX(), event.getY());
    
    // primary touch 
    mainPointerId = event.getPointerId(0);
    
    hasInputMoved = false;

    // press began
    GameInputHandler.instance().enqueueInput(0, firstTouchInView, null, 0f);
  }
  
  public void multiTouchBegan(MotionEvent event)
  {    
    // If a second finger arrives without a seen start, the touch is begun first so mainPointerId
    // and the anchor exist.
    if ((!touchDetected || firstTouchInView == null) && event.getPointerCount() > 1) {
      touchesBegan(event);
    }
    
    int mainIndex = event.findPointerIndex(mainPointerId);

    int secondaryMask = event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK;
    // Reads the id of the pointer that just went down from the action's pointer-id bits, then
    // finds its index.
    int mSecondaryId = (secondaryMask & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
    int secondaryIndex = event.findPointerIndex(mSecondaryId);

    // The pinch baseline is stored only when both pointers are found; otherwise the older baseline
    // remains.
    if (mainIndex >= 0 && mainIndex < event.getPointerCount() && secondaryIndex >=0 && secondaryIndex < event.getPointerCount()) {
      previousTouch1 = new CGPoint(event.getX(mainIndex), event.getY(mainIndex));
      previousTouch2 = new CGPoint(event.getX(secondaryIndex), event.getY(secondaryIndex));   
    }
  }
  
  public void touchesMoved(MotionEvent event)
  {
    touchDetected = true;
    int mainIndex = event.findPointerIndex(mainPointerId);
    if (mainIndex < 0 || mainIndex >= event.getPointerCount()) {
      return;
    }
    
    if (event.getPointerCount() == 1) {      
      CGPoint movedTouch = new CGPoint(event.getX(mainIndex), event.getY(mainIndex));
      if ((distanceBetweenPoints(firstTouchInView, movedTouch) > MIN_MOVE_DISTANCE) || hasInputMoved)
      {
        // move
        GameInputHandler.instance().enqueueInput(3,
                                                 firstTouchInView,
                                                 movedTouch,
                                                 0f);

        hasInputMoved = true;
        firstTouchInView = movedTouch;
      }
    } else {
      if (event.getPointerCount() != 2) {
        return; // Eat 3-finger or more gestures
      }
      // work out which touch event the finger is not on...
      int index2 = 1 - mainIndex;
     
      if (index2 < 0 || index2 >= event.getPointerCount()) { 
        return;
      }
      
      
      CGPoint nowTouch1 = new CGPoint(event.getX(mainIndex), event.getY(mainIndex));
      CGPoint nowTouch2 = new CGPoint(event.getX(index2), event.getY(index2));
        
      CGPoint lastTouch1 = previousTouch1;
      CGPoint lastTouch2 = previousTouch2; 
      
      // The baseline moves on every two-finger move, so each ratio compares two consecutive moves.
      previousTouch1 = nowTouch1;
      previousTouch2 = nowTouch2; 
      
      float newLength = distanceBetweenPoints(nowTouch1, nowTouch2);
      float oldLength = distanceBetweenPoints(lastTouch1, lastTouch2);
      
      // For example, old 200 and new 250 give 1.25, so a pinch is sent with sqrt(200/250), about
      // 0.894.
      if (newLength / oldLength > 1.01f || newLength / oldLength < 0.99f) {
        // Find midpoint
        CGPoint midPoint = new CGPoint((int)((nowTouch1.x + nowTouch2.x) / 2), (int)((nowTouch1.y + nowTouch2.y) / 2));

        // Pinch, passing the square root of the inverse length ratio
        GameInputHandler.instance().enqueueInput(5, midPoint, null, (float) Math.sqrt(oldLength/newLength));        
      }      
    }    
  }
  
  public void touchesEnded(MotionEvent event)
  {
    // Cleared before the pointer check, so it is false even when the end is not reported.
    touchDetected = false;
    
    int mainIndex = event.findPointerIndex(mainPointerId);
    if (mainIndex < 0 || mainIndex >= event.getPointerCount()) {
      return;
    }    
    
    CGPoint upTouch = new CGPoint(event.getX(mainIndex), event.getY(mainIndex));
    
    if (hasInputMoved)
    {
      // move ended
      GameInputHandler.instance().enqueueInput(4, upTouch, null, 0f);
    }
    else
    {
      // press ended
      GameInputHandler.instance().enqueueInput(1, upTouch, null, 0f);
    }
  }
  

  public void touchesCancelled(MotionEvent event)
  {
    // A cancel is sent as a press end or move end, just like a lift.
    touchesEnded(event);
  }
  
  private float distanceBetweenPoints(CGPoint point1, CGPoint point2)
  {
	// A missing point gives 0, which never passes the move or threshold tests.
	if (point1 == null || point2 == null) {
		return 0;
	}
    return (float)Math.sqrt((point2.x - point1.x)*(point2.x - point1.x) + (point2.y - point1.y)*(point2.y - point1.y));
  }
  
  
}
