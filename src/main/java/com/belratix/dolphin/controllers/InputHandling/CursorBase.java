/*
 * Drags a board cell with the user's input. A cell is attached, moved in world grid units and
 * clamped to the board, then either committed through BoardManager.moveCell or returned to its
 * starting point. While a cell is attached its billboards are forced to layer 700 so they draw
 * above everything; detaching sets them back to 0. The expected order is setAttachedCell, any
 * number of moveCursorTo calls, then doneMovingCell or doneMovingCellAt, which detaches the cell.
 * The attached cell, its original position, the moving flag and allowedOutside are shared across
 * these steps.
 */
package com.belratix.dolphin.controllers.InputHandling;

import android.util.Log;

import com.belratix.app.AppConfig;
import com.belratix.app.controllers.GameController;
import com.belratix.app.model.Board;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.Cell;
import com.belratix.app.model.Item;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.drive.BillboardPrimitive;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.DriveModel;
import com.belratix.dolphin.drive.DriveStar;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.view.CursorDriveStar;

// 
// CursorBase is the parent class for the special cursors. Each cursor keeps its attachment state.
//
public class CursorBase extends DriveModel {
  
  protected Cell attachedCell;
  /**
   * Set true by moveCursorTo, and cleared when a cell is attached and when the move finishes.
   */
  public boolean currentlyMoving;
  /**
   * Grid point of the cell at attach time, used to put the cell back before the board is asked to
   * move it.
   */
  protected Vertex originalCellPosition;

  /**
   * When true, a cell may be attached or dragged outside the allowed board area without clamping;
   * the first drag that lands inside resets it to false.
   */
  protected boolean allowedOutside;
  
  public void setAttachedCell(Cell _cell) {
    if(AppConfig.ACTION_LOGGING) {
      Log.d(AppConfig.LOG_TAG,"Cursor.setAttachedCell("+_cell+")");
    }
    if (attachedCell!=_cell) {
      Cell oldAttachedCell=attachedCell;
      // Cleared first so that a rejected cell leaves the cursor empty rather than still holding
      // the old one.
      attachedCell=null;
      
      // Null is always accepted and means detach. A cell outside the allowed board is rejected
      // unless allowedOutside is set; even then the old cell is still detached and refreshed
      // below.
      if (_cell == null || allowedOutside || BoardManager.instance().insideAllowedBoard(_cell.getItem(), _cell.getPoint())) {
        GameController.instance().setSelectedCell(null);
        attachedCell=_cell;
        if (attachedCell!=null) {
          originalCellPosition=attachedCell.getPoint();
        }
                
        currentlyMoving=false;
      }
      // The old cell goes back to normal layering before its view is refreshed or cleared.
      setOverrideLayerForCell(oldAttachedCell,0);
      
      // do some refreshing
      associatedView().refresh();
      if (oldAttachedCell!=null) {
        if (oldAttachedCell.phantom) {
          oldAttachedCell.clearAssociatedView();
        } else {
          oldAttachedCell.refreshView();
        }
      }
      
      // Layer and attachment changes alter draw order, so the scene's billboard sort is marked
      // dirty.
      DriveEngine.currentScene.dirtyBillboardSort();
    }
    // draw the attached cell above everything else
    setOverrideLayerForCell(attachedCell, 700);
    refreshView();
  }
  
  
  
  public Cell getAttachedCell() {
    return attachedCell;
  }
  
  public void setOverrideLayerForCell(Cell _cell,int _override) {
    if (_cell!=null) {
      if (_cell.associatedView()!=null) {
        BillboardPrimitive[] billboardList=_cell.associatedView().billboardList();
        // A null list or null entries are skipped, and the cell is refreshed even when it has no
        // view.
        for (int i=0;billboardList!=null && i<billboardList.length;i++) {
          BillboardPrimitive b=billboardList[i];
          if (b!=null) {
            b.overrideLayer=_override;
          }
        }
      }
      _cell.refreshView();
    }
  }
  
  
  /*
   * cursorValidAtCurrentPoint
   * return a bool whether current cell can be placed, occupied or updated at its current point.
   */
  public boolean cursorValidAtCurrentPoint() {
    // True when any of three board checks passes for the cell's item at its current point: placing
    // on a wall, occupying the spot, or updating the exact cell already there. False when nothing
    // is attached.
    return attachedCell!=null && 
    (BoardManager.instance().canPlaceOnWall(attachedCell.getPoint(),attachedCell.itemId) ||
     BoardManager.instance().canOccupyCell(attachedCell.getPoint(),attachedCell.itemId, attachedCell) ||
     BoardManager.instance().canUpdateCell(Board.currentBoard().getExactCell(attachedCell.getPoint()),attachedCell.itemId));
  }
  
  public void moveCursorTo(CGPoint _screenPoint) {
    if(AppConfig.ACTION_LOGGING) {
      Log.d(AppConfig.LOG_TAG,"Cursor.moveCursorTo("+_screenPoint+")");
    }
    if (attachedCell!=null) {
      // The screen point is converted to a world point before delegating; the call is ignored when
      // nothing is attached.
      moveCursorTo(DriveEngine.currentScene.worldPointFromScreenPoint(_screenPoint));
    }
  }
  
  public void moveCursorTo(Vertex _destinationPoint) {
    if(AppConfig.ACTION_LOGGING) {
      Log.d(AppConfig.LOG_TAG,"Cursor.moveCursorTo("+_destinationPoint+")");
    }
    if (attachedCell!=null) {
      currentlyMoving=true;
      // snapToGrid changes the passed vertex itself, so the caller's object ends up snapped and
      // clamped too.
      _destinationPoint.snapToGrid();
      
      Item ite = attachedCell.getItem();
      boolean insideBoard = BoardManager.instance().insideAllowedBoard(ite,_destinationPoint);
      if (insideBoard)
      {
        allowedOutside = false;
      }
      
      // clamp the point to the board
      if (!allowedOutside && !insideBoard)
      {
        if (_destinationPoint.x < 0)
          _destinationPoint.x = 0;
        if (_destinationPoint.z < 0)
          _destinationPoint.z = 0;
        
        if ((_destinationPoint.x * 120.0f) >= Board.currentBoard().width)
          _destinationPoint.x = (Board.currentBoard().width - 120)/120.0f;
        if ((_destinationPoint.z * 120.0f) >= Board.currentBoard().height)
          _destinationPoint.z = (Board.currentBoard().height - 120)/120.0f;
      }
      
      attachedCell.setPoint(_destinationPoint);
      attachedCell.refreshView();
      associatedView().refresh();
      
      DriveEngine.currentScene.dirtyBillboardSort();
    } 
  }
  
  public void doneMovingCell() {
    if (attachedCell!=null) {
      doneMovingCellAt(attachedCell.getPoint());
    }
  }
  
  public void doneMovingCellAt(Vertex _point) {
    if (AppConfig.ACTION_LOGGING) {
      Log.d(AppConfig.LOG_TAG,"CursorBase.doneMovingCellAt("+_point+")");
    }
    
    if (attachedCell!=null) {
      currentlyMoving=false;
      // The cell is put back at its start before moveCell, so the board sees the move from the
      // original spot; on failure it simply stays there.
      attachedCell.setPoint(originalCellPosition);
      if (BoardManager.instance().moveCell(attachedCell,_point,0)) {
        Cell curCell=Board.currentBoard().getCell(_point);
        // the moved cell could be phantom, so refresh it
        if (attachedCell!=curCell) {
          attachedCell.refreshView();
        }
        if (curCell!=null) {
          // refresh the cell that attachedCell is moved to
          curCell.refreshView();
        }
        // play sound
        AppBase.instance().playSound("plant_decoration");
      }
      
      else {
        attachedCell.refreshView();
      }
      // Detaching also resets the layer override and refreshes the old cell.
      setAttachedCell(null);
      associatedView().refresh();
    }
  }
  
  public void setAllowedOutside(boolean _allowed) {
    allowedOutside = _allowed;
  }
  
  public boolean getAllowedOutside() {
    return allowedOutside;
  }

  @Override
  public DriveStar driveStarInstanceForThisModel() {
    return new CursorDriveStar(this);
  }
}
