/*
 * Holds one shared confirmation state for the drive layer: a suggested game mode and the cell it
 * applies to. The associated view is refreshed whenever either of them changes. A mode of 0 means
 * no suggestion, and setting it, or calling removeSuggestion or reset, also drops the attached
 * cell. While a tutorial runs, the tutorial parser is told of every mode request, even when the
 * mode is unchanged.
 */
package com.belratix.dolphin.controllers.InputHandling;

import android.util.Log;

import com.belratix.app.AppConfig;
import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.app.model.Cell;
import com.belratix.app.view.ConfirmDriveStar;
import com.belratix.dolphin.controllers.helpers.GameMode;
import com.belratix.dolphin.drive.DriveModel;
import com.belratix.dolphin.drive.DriveStar;

public class ConfirmModel extends DriveModel {
  /**
   * Created on the first call to instance() and reused after that.
   */
  private static ConfirmModel instance=null;
  public int suggestedMode;
  public Cell attachedCell=null;
  
  public static ConfirmModel instance() {
    if (instance==null) {
      instance=new ConfirmModel();
    }
    return instance;
  }
  
  public void removeSuggestion() {
    if(AppConfig.ACTION_LOGGING) {
      Log.d(AppConfig.LOG_TAG,"ConfirmModel.removeSuggestion()");
    }
    suggestedMode=0;
    attachedCell=null;
    associatedView().refresh();
  }
  
  public int getSuggestedMode() {
    return suggestedMode;
  }
  
  public void setSuggestedMode(int _mode) {
    
    // The tutorial is notified before the equality check, so repeating the current mode still
    // reaches it.
    if (TutorialParser.instance().isUserInTutorial()) {
      TutorialParser.instance().suggestedMode(_mode);
    }
    
    if(AppConfig.ACTION_LOGGING) {
      Log.d(AppConfig.LOG_TAG,"ConfirmModel.setSuggestedMode("+GameMode.modeToString(_mode)+")");
    }
    // The view is refreshed only on a real change, and a new mode of 0 also clears the cell so no
    // cell outlives its suggestion.
    if (suggestedMode!=_mode) {
      suggestedMode=_mode;
      if (suggestedMode==0) {
        attachedCell=null;
      }
      associatedView().refresh();
    }
  }
  
  public void setAttachedCell(Cell _cell) {
    if(AppConfig.ACTION_LOGGING) {
      Log.d(AppConfig.LOG_TAG,"ConfirmModel.setAttachedCell( "+_cell+")");
    }
    // Cells are compared by reference, so passing the same cell again causes no refresh.
    if (attachedCell!=_cell) {
      attachedCell=_cell;
      associatedView().refresh();
    }
  }
  
  public Cell getAttachedCell() {
    return attachedCell;
  }
  
  public void reset() {
    removeSuggestion();
  }
  
  // required override
  @Override
  public DriveStar driveStarInstanceForThisModel() {
    return new ConfirmDriveStar(this);
  }
}
