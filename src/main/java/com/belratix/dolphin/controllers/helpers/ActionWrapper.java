/*
 * Holds one pending action: its action code, its target point, the item it involves, optional info
 * text, and the cell the queue marked for it. Wrappers come from the constructors or the static
 * factories and are passed to ActionQueueBase and ActionTransitionsBase.
 */
package com.belratix.dolphin.controllers.helpers;

import com.belratix.app.model.Cell;
import com.belratix.dolphin.drive.geometry.Vertex;

public class ActionWrapper
{
  public int action = GameMode.GameActionNone;
	protected Vertex targetPoint;
  public int itemId;
  /**
   * Set by ActionQueueBase.setQueued to the real or phantom cell it marked, and cleared again when
   * a phantom is let go.
   */
  public Cell cell; // used to set the phantom behavior of the cell
  /**
   * No constructor sets this, so it stays 0 unless assigned directly.
   */
  public int itemRotation;
  public String info;

  public ActionWrapper(int inputAction, Vertex inputTargetPoint, int inputItemId)
  {
      this(inputAction, inputTargetPoint, inputItemId, null);
  }

  public ActionWrapper(int inputAction, Vertex inputTargetPoint, int inputItemId, String inputInfo)
  {
  	action = inputAction;
  	// Both the constructor and getTargetPoint pass the point through Vertex.make, not the caller's
  	// reference directly.
  	targetPoint = Vertex.make(inputTargetPoint);
    itemId = inputItemId;
    info = inputInfo;
  }

  public static ActionWrapper wrapperWithAction(int action, Vertex targetPoint, int itemId)
  {
    return new ActionWrapper(action, targetPoint, itemId);
  }

  public static ActionWrapper wrapperWithAction(int action, Vertex targetPoint, int itemId, String info)
  {
    return new ActionWrapper(action, targetPoint, itemId, info);
  }

  @Override
  public String toString() {
  	String str = "["+
      "action="+GameMode.actionToString(action)+","+
    	"targetPoint="+targetPoint+","+
    "itemId="+itemId+","+
        "cell="+cell+","+
        "itemRotation="+itemRotation+","+
        "info="+info+
            "]";
    return str;
  }
  
  public Vertex getTargetPoint() {
      return Vertex.make(targetPoint);
  }
}
