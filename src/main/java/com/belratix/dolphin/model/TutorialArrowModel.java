/*
 * Shared drive model for the tutorial arrow, created on first getInstance call. It holds a
 * position and a hidden flag, and each setter calls refreshView so the view picks up the change.
 * The view comes from a TutorialArrowDriveStar built for this model.
 */
package com.belratix.dolphin.model;

import com.belratix.dolphin.drive.DriveModel;
import com.belratix.dolphin.drive.DriveStar;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.view.TutorialArrowDriveStar;

public class TutorialArrowModel extends DriveModel
{
    private static TutorialArrowModel  instance = null;
    private Vertex position;
    private boolean hidden;
    
    /**
     * Starts hidden until setHidden(false) is called.
     */
    public TutorialArrowModel()
    {
        hidden = true;
    }
    
    public static TutorialArrowModel getInstance() 
    {
        if (instance == null) {
            instance = new TutorialArrowModel();
        }
        
        return instance;
    }
    
    public void setPosition(Vertex pos)
    {
        // Stored as given, so getPosition returns this same object, possibly null.
        position = pos;
        refreshView();
    }
    
    public Vertex getPosition()
    {
        return position;
    }
    
    public void setHidden(boolean value)
    {
        hidden = value;
        refreshView();
    }
    
    public boolean isHidden()
    {
        return hidden;
    }

    public boolean updatesFrame()
    {
        return true;
    }
    
    @Override
    public DriveStar driveStarInstanceForThisModel()
    {
        return new TutorialArrowDriveStar(this);
    }
}
