package com.belratix.dolphin.drive;

public class DriveModel {
    protected boolean associatedViewDirty = true;
    protected DriveStar associatedView = null;

    /**
     * @method driveStarInstanceForThisModel
     * 
     * Every model should implement this method so the architecture can
     * create a DriveStar with the correct type of icon
     */
    public DriveStar driveStarInstanceForThisModel() {
        return new DriveStar(this);
    }

    /**
     * @method associatedView
     * 
     *         All issued DriveStar Views are cached so that a Model always
     *         returns the same View until it is marked dirty.
     */
    public DriveStar associatedView() {
        // A new view is built only when there is none or the model is marked dirty; otherwise the
        // cached one is returned.
        if (associatedView == null || associatedViewDirty) {
            if (associatedView != null)
                associatedView.dealloc(); // Run the old view's dispose/clean
                                          // up code.

            associatedView = driveStarInstanceForThisModel();
            // Cleared before refresh, so a refresh that calls associatedView() gets the same view
            // back and does not rebuild it.
            associatedViewDirty = false;

            // So initial view is updated with model's state.
            if (associatedView != null)
                associatedView.refresh();
        }

        return associatedView;
    }

    /**
     * @method refreshView
     * 
     *         This is sent when the Model changes state in such a way that the
     *         View needs to know about the change.
     */
    public void refreshView() {
        // The call builds or rebuilds the view if needed, and that step already refreshes it; the
        // else branch runs only when the factory returns null.
        if (associatedView() != null) {
            associatedView.refresh();
        } else {
            associatedView();
        }
    }

    /**
     * @method clearAssociatedView
     * 
     *         To be used when the Model needs to be replaced in a scene
     */
    public void clearAssociatedView() {
        if (associatedView != null)
            associatedView.dealloc();
        // Dropping the reference makes the next associatedView() build a new view.
        associatedView = null;
    }
}
