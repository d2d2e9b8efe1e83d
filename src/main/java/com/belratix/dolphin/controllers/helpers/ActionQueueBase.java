/*
 * Runs queued board actions one at a time on a timer. enqueueWrapper marks the target cell as
 * queued, building a phantom cell when the point is empty, and starts the clock if the wrapper
 * lands on an empty queue. handleFrame performs the head wrapper once its duration has passed,
 * unmarks its cell, prunes actions the player can no longer pay for, and starts the next one. The
 * queue and startTime are shared by enqueueWrapper, handleFrame, currentProgress and
 * removeActions, and startTime is meant to track the wrapper at the head. instantlyCompleteQueue
 * drains everything at once without waiting.
 */
package com.belratix.dolphin.controllers.helpers;

import android.util.Log;

import com.belratix.app.AppConfig;
import com.belratix.app.controllers.helpers.ActionTransitions;
import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.app.model.Board;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.Cell;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.drive.DriveModel;
import com.belratix.dolphin.drive.DriveStar;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.ProfileInfo;
import com.belratix.dolphin.model.UserInfo;
import com.belratix.dolphin.view.ProgressDriveStar;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ActionQueueBase extends DriveModel
{

    /**
     * Concurrent queue so the frame loop can peek and remove while other callers enqueue or
     * iterate; its head is the action in progress.
     */
    private Queue<ActionWrapper> queue;
    /**
     * Wall-clock milliseconds at which the head wrapper started; 0 until the first wrapper is
     * enqueued.
     */
    private long startTime;
    /**
     * Static scratch list that removeActions uses to collect matches before removing them in one
     * call; it is emptied after each use.
     */
    private static ArrayList<ActionWrapper> wrappersToDelete;

    public ActionQueueBase() {
      initialize();
    }

    private void initialize() {
        queue = new ConcurrentLinkedQueue<ActionWrapper>();
        startTime = 0;
    }

    /**
     * Picks the item id an action at this point would involve. An empty point, a cleared cell or a
     * factory gives the selected item. Otherwise it is the cleared id if the board manager allows
     * clearing the cell, else the cell's own item.
     */
    public int getQueuedItemId(Vertex point) {
      Cell cell = Board.currentBoard().getCell(point);

      int itemId = Item.ITEM_ID_CLEARED;

            // an existing cell
            if (null != cell)
            {
                // choose the current item when the existing cell holds item 2 or a factory
                if((Item.ITEM_ID_CLEARED == cell.itemId) || cell.getItem().isFactory())
                {
                    itemId = CallCenter.getGameActivity().getCurrentItemId();
                }
                else if(BoardManager.instance().canUpdateCell(cell, Item.ITEM_ID_CLEARED))
                {
                    itemId = Item.ITEM_ID_CLEARED;
                }
                else
                {
                    itemId = cell.itemId;
                }
            }
            // an empty cell
            else
            {
                itemId = CallCenter.getGameActivity().getCurrentItemId();
            }
        
        return itemId;
      
    }

    // item id a queued action may leave at its target point, -1 for none
    public int getPotentialItemId(ActionWrapper wrapper) {
           // -1 means no item can be predicted; setQueued then falls back to a cleared phantom
           // cell.
           int itemId = -1;
            
            // clear
            if(wrapper.action == GameMode.GameActionClear)
            {
                // an non existing cell
                Cell cell = Board.currentBoard().getCell(wrapper.targetPoint);
                // Only a clear on a point with no cell yields the cleared id; a clear on an
                // existing cell leaves -1.
                if(null == cell)
                {
                    itemId = Item.ITEM_ID_CLEARED;
                }
            }
            // put in world or take from storage
            else if(wrapper.action == GameMode.GameActionPutInWorld ||
                    wrapper.action == GameMode.GameActionStorage)
            {
                itemId = wrapper.itemId;
            }

            return itemId;
    }

  /**
   * With true, it marks the wrapper's target cell as queued and stores it in wrapper.cell,
   * building a phantom cell when the board has none at that point. With false, it unmarks
   * wrapper.cell and drops the reference when it is not the instance the board lookup returned.
   */
  protected void setQueued(boolean value, ActionWrapper wrapper) {
    if (AppConfig.ACTION_LOGGING)
             Log.d(AppConfig.LOG_TAG, "ActionQueueBase.setQueued("+value+","+wrapper+") - start");
    Cell cell = Board.currentBoard().targetCellAtPoint(wrapper.targetPoint, wrapper.itemId);
    if (value) {
            if (cell != null) {
                cell.setQueued(value);
                wrapper.cell = cell;
            } else {
                // Example: a put-in-world of item 42 on an empty point gives 42 and a phantom cell
                // holding 42; a clear on an empty point, or any other action, gives a cleared
                // phantom.
                int itemId = getPotentialItemId(wrapper);
                
                if (itemId == Item.ITEM_ID_CLEARED) {
                    cell = new Cell(wrapper.targetPoint, Item.ITEM_ID_CLEARED);
                } else if (itemId != -1) {
                    cell = new Cell(wrapper.targetPoint, itemId);
                } else {
                    cell = new Cell(wrapper.targetPoint, Item.ITEM_ID_CLEARED);
                }

                // The flag tells other code that this cell was built here for display and not
                // taken from the board.
                cell.phantom = true;
                cell.setQueued(value);
                wrapper.cell = cell;
            }
        } else {
            wrapper.cell.setQueued(value);

              // we use a cell reference in a wrapper to keep track if the cell was phantom or not
              if (wrapper.cell != null && cell != wrapper.cell) {
                // remove phantom cell
                wrapper.cell = null;
              }
        }
        if (AppConfig.ACTION_LOGGING)
             Log.d(AppConfig.LOG_TAG, "ActionQueueBase.setQueued("+value+","+wrapper+") - end");

  }

    public void enqueueWrapper(ActionWrapper wrapper) {

        // A point can hold only one pending action, and GameActionNone wrappers are ignored, so
        // both kinds are dropped without notice.
        if((!isQueued(wrapper.targetPoint)) &&
           (wrapper.action != GameMode.GameActionNone)) {
          
            if (TutorialParser.instance().isUserInTutorial()) {
                TutorialParser.instance().wrapperEnqueued(wrapper);
            }
            
            // The cell is marked before the wrapper joins the queue, so wrapper.cell is already
            // set by the time the wrapper can reach the head.
            setQueued(true, wrapper);

            queue.add(wrapper);

            // Only a wrapper that lands on an empty queue starts at once; later ones get their
            // sound and start time when handleFrame advances to them.
            if (queue.size() == 1) {
                
                ActionTransitions.playActionSound(wrapper);
                startTime = System.currentTimeMillis();
            }
        }
    }

  /**
   * overridable
   */
  public float timeForWrapperCore(ActionWrapper wrapper) {
      // Default duration in seconds for every wrapper; subclasses override this hook, and
      // handleFrame and currentProgress read it through timeForWrapper.
      return 0.8f;
  }

    public float timeForWrapper(ActionWrapper wrapper) {

      float duration = timeForWrapperCore(wrapper);

        return duration;
    }

    /**
     * Called each frame to compare the time since startTime with the head wrapper's duration.
     * Example: startTime 10000 ms and now 10900 ms gives 0.9 s, which reaches the default 0.8 s,
     * so the head action runs.
     */
    public void handleFrame() {
      try {
        ActionWrapper wrapper = queue.peek();
        double delta = (System.currentTimeMillis() - startTime); // in
                                                                 // milliseconds

          if (wrapper != null && delta/1000.0 >= timeForWrapper(wrapper)) {
            ActionTransitions.performAction(wrapper);
            setQueued(false, wrapper);

                // potential concurrent queue modifications
                // remove this wrapper queue processing potentially
                if (queue.peek() == wrapper) {
                    // The check is by identity, so a different wrapper now at the head is never
                    // removed by mistake.
                    queue.remove();
                }
                // Pruning runs after every completed action because cash, favor, storage and water
                // may have changed.
                updateQueue();

                // The new head gets its sound and a fresh startTime, so its duration counts from
                // now and not from the previous action's start.
                ActionWrapper nextWrapper = queue.peek();
                if(nextWrapper != null) {

                    ActionTransitions.playActionSound(nextWrapper);
                    startTime = System.currentTimeMillis();
                }

          }
        // The view refreshes every frame, even when nothing fired, so the progress from
        // currentProgress keeps moving. Exceptions are logged and swallowed, so one failing action
        // does not break the frame loop.
        associatedView().refresh();
      }
      catch (Exception e) {
          Log.e(AppConfig.LOG_TAG, "Got an exception in handleFrame: " + e.toString(), e);
      }
    }

    /**
     * Each wrapper is checked again first; an invalid one is discarded without performing it or
     * calling setQueued(false).
     */
    public void instantlyCompleteQueue() {
        while (!queue.isEmpty()) {
            ActionWrapper wrapper = queue.poll();
            // only perform the action if everything is still valid
            if(ActionTransitions.isValidAction(wrapper)) {
                ActionTransitions.performAction(wrapper);
                setQueued(false, wrapper);
            }
        }
    }

  /**
   * snapToGrid is called on the wrapper's own targetPoint, not on a copy, and the result is
   * compared with equals, so the given vertex has to be a grid point to match.
   */
  public boolean isQueued(Vertex vertex) {
    for (ActionWrapper wrapper: queue) {
            Vertex roundedTargetPoint = wrapper.targetPoint;
            roundedTargetPoint.snapToGrid();
            if (roundedTargetPoint.equals(vertex)) {
                    return true;
            }
        }
        return false;
  }

  /**
   * Removes water actions when there is no foreign profile or it has no water left. Other actions
   * are removed when their item loads, none is in storage, and the user lacks either the cash or
   * the favor the action costs. Example: storage 0, cash 50 and a cost of 100 removes the wrapper;
   * an item id that loads nothing is kept.
   */
  protected void updateQueue() {

        UserInfo userInfo = GameContext.instance().userInfo;
    ProfileInfo foreignProfileInfo = GameContext.instance().foreignProfileInfo;

        Iterator<ActionWrapper> iter = queue.iterator();
        while (iter.hasNext()) {
            ActionWrapper wrapper = iter.next();

            if (wrapper.action == GameMode.GameActionWater) {
        if (foreignProfileInfo == null || foreignProfileInfo.water <= 0) {
          iter.remove();
          setQueued(false, wrapper);
        }
      }
      else {
                Item item = Item.loadById(wrapper.itemId);
                if (null != item) {
                    int numOfStoredItems = BoardManager.instance().numberOfItemsInStorage(item.id);
                    // only remove the action if no available in storage and if not enough cash or favor
                    if ((0 >= numOfStoredItems) && (userInfo.cash < item.getCostForAction(wrapper.action)
                            || userInfo.favorAmount < item.getFavorCostForAction(wrapper.action))) {
                        iter.remove();
                        setQueued(false, wrapper);
                    }
                }
            }
        }

    }

  /**
   * @return the current progress of the first action, -1 no progress is shown, 0 - 1 : percentage progress, > 1 progress : 1 (100%)
   */
  public float currentProgress() {
    // With the default 0.8 s, 400 ms after startTime gives 0.4 / 0.8 = 0.5, and 1200 ms gives 1.5,
    // which is clamped to 1. An empty queue or a non-positive duration returns -1.
    float progress = -1;
    ActionWrapper actionWrapper = queue.peek();
    if (actionWrapper != null) {
      float time = timeForWrapper(actionWrapper);
      if (time > 0) {
        double delta = (System.currentTimeMillis() - startTime); // in milliseconds
        double seconds = delta/1000.0;
        progress = (float)(seconds/time);
        if (progress > 1) {
          progress = 1;
        }
      }
    }
    return progress;
  }

    public ActionWrapper getCurrentWrapper() {
        return queue.peek();
    }

  @Override
  public DriveStar driveStarInstanceForThisModel() {
    return new ProgressDriveStar(this);
  }
    
    /**
     * Removes every queued wrapper with this action code and unmarks its cell. If the head is
     * among them, startTime is reset so that the wrapper that becomes head gets its full duration.
     * Matches are collected first and removed together with removeAll afterwards.
     */
    public synchronized void removeActions(int actionToRemove) {
        if(wrappersToDelete == null) {
           wrappersToDelete = new ArrayList<ActionWrapper>();
        }
            
        boolean firstActiveWrapper = true;
                     
             // for this action
             for(ActionWrapper wrapper: queue) {
                                
                 if(wrapper.action == actionToRemove) {

                     setQueued(false,wrapper);
                     wrappersToDelete.add(wrapper);
                     
                     if(firstActiveWrapper == true) {
                         
                         // active wrapper - set timer
                         startTime = System.currentTimeMillis();
                     }
                 }
                 
                 // The flag clears after the first element whether or not it matched, so only the
                 // head can reset the timer.
                 firstActiveWrapper = false;
        }
        
        queue.removeAll(wrappersToDelete);
        
        wrappersToDelete.clear();
    }

}
