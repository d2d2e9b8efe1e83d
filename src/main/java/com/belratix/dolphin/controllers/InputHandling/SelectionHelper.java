package com.belratix.dolphin.controllers.InputHandling;

import com.belratix.app.activity.GameActivity;
import com.belratix.app.controllers.GameController;
import com.belratix.app.controllers.InputHandling.Cursor;
import com.belratix.app.controllers.InputHandling.GameInputHandler;
import com.belratix.app.controllers.helpers.ActionQueue;
import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.app.model.Board;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.Cell;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.controllers.helpers.ActionWrapper;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.AvatarBase;
import com.belratix.dolphin.model.OnBoardExpansion;
import com.belratix.dolphin.model.UserInfo;
import com.belratix.dolphin.utilities.DialogManager;

import java.lang.reflect.Method;

/**
 * Routes cell, avatar and replayed market taps to the current selection handler, after tutorial
 * checks. Single shared instance, created lazily.
 */
public class SelectionHelper {
    private static SelectionHelper instance = null;

    public SelectionManagerDelegate managerDelegate = null;

    public Cell cachedCellForMarket = null;
    protected Vertex cachedPointForMarket = null;
    protected Vertex lastExactPoint = null;

    public static SelectionHelper instance() {

        if (instance == null) {
            instance = new SelectionHelper();
        }

        return instance;
    }

    public void tappedCell(Cell cell, CGPoint pointInView) {
        // managerDelegate must be set before any tap arrives; only the handler it returns may be
        // null.
        SelectionHandlerDelegate handler = managerDelegate.selectionHandler();
        if (handler == null) {
            return;
        }
        GameActivity gvc = CallCenter.getGameActivity();

        // Keep track of the exact screen tapped in case it needs to be used as a base for popups
        setLastExactPoint(DriveEngine.currentScene.worldPointFromScreenPoint(pointInView));

        boolean isAConfirm = false;
        // Figure out what point to pass into the manager
        Vertex pointToPass;

        if (cell != null) {
            pointToPass = cell.getPoint();
        } else {
            pointToPass = DriveEngine.currentScene.worldPointFromScreenPoint(pointInView);
            // Off-cell taps are snapped so the tutorial check and the board bounds test see a grid
            // point.
            pointToPass.snapToGrid();
        }

        // Make sure the tutorial allows tapping this point
        if (TutorialParser.instance().clickAllowedForPoint(pointToPass)) {
            if (cell != null) {
                GameController.instance().playTapSoundIfNeeded(cell);
            }

            // Cell off board
            Vertex groundGridPoint = null;
            boolean isWallDecoration = false;

            if (cell == null) {
                // Board width and height are divided by 120 to compare against grid coordinates.
                if (pointToPass.x < 0 || pointToPass.z < 0 || pointToPass.x >= Board.currentBoard().width / 120 || pointToPass.z >= Board.currentBoard().height / 120) {
                    ConfirmModel.instance().removeSuggestion();

                    // Outside market mode an off-board tap only tries expansion or clears the
                    // selection; wall-adjacent placement applies only while the market tab is
                    // shown.
                    if (!gvc.isMarketTabMode()) {
                        if (!OnBoardExpansion.instance().expandIfNeeded(pointInView)) {
                            if (ConfirmModel.instance().getAttachedCell() == null) {
                                // Do not remove the selection if the user has an item attached
                                clearUserSelection();
                            }
                        }
                        return;
                    }
                    
                    // check for tapped outside the edge of the board:
                    CGPoint initialPoint = new CGPoint(pointInView);
                    CGPoint adjustedPoint = GameInputHandler.pointForGroundNextToWallAt(initialPoint);

                    // if we got an adjusted point, we're in a wall cell
                    if ((adjustedPoint.x != initialPoint.x) ||
                        (adjustedPoint.y != initialPoint.y)) {
                      Vertex newGridPoint = DriveEngine.currentScene.worldPointFromScreenPoint(adjustedPoint);
                      // Truncating rather than snapping keeps the wall point on the ground cell
                      // next to the wall.
                      newGridPoint.x = (int) newGridPoint.x;
                      newGridPoint.z = (int) newGridPoint.z;

                      groundGridPoint = newGridPoint;
                      isWallDecoration = true;
                    }

                    if (!isWallDecoration) {
                      if (ConfirmModel.instance().getAttachedCell() == null) {
                        // Do not remove the selection if the user has an item attached
                        clearUserSelection();
                      }
                      return;
                    }
                }
            }

            Vertex gridPoint = pointToPass;
            if (isWallDecoration) {
                gridPoint = groundGridPoint;
            } else if (cell == null) {
                // Snap to the grid of the current item
                Item currentItem = Item.loadById(gvc.getCurrentItemId());

                if (currentItem != null) {
                    int itemXDenominator = currentItem.getXWorldPointDenominator();
                    int itemZDenominator = currentItem.getZWorldPointDenominator();

                    // Off-cell points are snapped again to the current item's own grid step, which
                    // can differ from the default grid.
                    gridPoint.snapToGrid(itemXDenominator, itemZDenominator);
                }
            }

            if (cell != null && cell == ConfirmModel.instance().getAttachedCell()) {
                // Let the handler confirm the tap on the attached cell
                if (!handler.confirmTappedCell(cell, pointToPass, gridPoint)) {
                    return;
                }
                isAConfirm = true;
            }

            // Remove any suggestions
            ConfirmModel.instance().removeSuggestion();

            // Send the command and point to the tutorial if we need to
            if (TutorialParser.instance().isUserInTutorial()) {
                TutorialParser.instance().tapThatDidNotConfirm(gridPoint);

                if (cell != null) {
                    // Tutorial cell taps are not reported while suggestedMode is 5.
                    if (ConfirmModel.instance().suggestedMode != 5) {
                        TutorialParser.instance().tappedOnCell(cell);
                    }
                } else {
                    TutorialParser.instance().tappedOnEmptyLand(gridPoint);
                }
            }

            handler.tappedCell(cell, pointToPass, gridPoint, isAConfirm);

            if (CallCenter.getGameActivity().marketTabVisible() == true) {
                if (TutorialParser.instance().canMinimizeMarket() == true) {
                    CallCenter.getGameActivity().minimizeMarketTabs();
                }
            }
        }
    }

    public void tappedAvatar(AvatarBase avatar, CGPoint pointInView) {

        SelectionHandlerDelegate handler = managerDelegate.selectionHandler();

        if (handler == null) {
            return;
        }

        // The avatar branch runs only when the tutorial allows a click at this point,
        // as in the cell path.
        if (TutorialParser.instance().clickAllowedForPoint(pointInView)) {
            // Keep track of the exact screen tapped
            setLastExactPoint(DriveEngine.currentScene.worldPointFromScreenPoint(pointInView));

            // Let manager deal with these
            handler.tappedAvatar(avatar);
        }
    }

    public void cancelMarketReplay() {
        cachedCellForMarket = null;
    }

    public void marketReplayTouch() {
        if (cachedCellForMarket != null) {
            Cell cell;

            // Cells in their phantom state are not passed on
            if (cachedCellForMarket.phantom) {
                // Phantom cells are forwarded as null, so the handler treats the replay as a tap
                // on empty land.
                cell = null;
            } else {
                cell = cachedCellForMarket;
            }

            // The cache is cleared before forwarding so the replay runs at most once, even if the
            // handler caches again.
            cachedCellForMarket = null;

            SelectionHandlerDelegate handler = managerDelegate.selectionHandler();

            // Let manager deal with this
            if (handler != null) {
                // The same cached point is passed as both the tap point and grid point, each as a
                // separate copy.
                handler.tappedCell(cell, getCachedPointForMarket(), getCachedPointForMarket(), false);
            }
        }
    }

    // By default this will return the cursor 2 or the user's current item
    // depending
    // on the context.
    public int getSuggestedCursorId() {
        GameActivity gvc = CallCenter.getGameActivity();

        if (gvc.mode == 6 || gvc.mode == 9) {
            return gvc.getCurrentItemId();
        } else {
            return 2;
        }
    }

    // Build an action wrapper and add it to the queue
    public void addToQueueAction(int targetIndex, Vertex point, int queueItemId, String imagePath) {
        ActionQueue queue = ActionQueue.instance();

        ActionWrapper wrapper = new ActionWrapper(targetIndex, point, queueItemId, imagePath);

        // Take over the item orientation from the attached cell's view, if it has one
        Cell confirmCell = ConfirmModel.instance().getAttachedCell();

        // Orientation is read by reflection so this works whether or not the view class exists; a
        // null attached cell or missing class also lands in the catch and leaves the default
        // rotation.
        try {
            Class<?> groundAndWallDriveStarClass = Class.forName("com.belratix.dolphin.view.GroundAndWallDriveStar");
            if (groundAndWallDriveStarClass.isInstance(confirmCell.associatedView())) {
                Method getItemOrientationMethod = groundAndWallDriveStarClass.getMethod("getItemOrientation");
                wrapper.itemRotation = (Integer) getItemOrientationMethod.invoke(confirmCell.associatedView());
            }
        } catch (Exception e) {
            // No orientation available
        }

        Board board = Board.currentBoard();
        int itemId = queue.getPotentialItemId(wrapper);
        Item queueItem = Item.loadById(queueItemId);
        boolean validToAdd = false;

        // -1 from getPotentialItemId means nothing needs to be placed, so no occupancy check is
        // done.
        if (itemId == -1) {
            validToAdd = true;
        } else {

            boolean canPlace = BoardManager.instance().canOccupyCell(wrapper.getTargetPoint(), itemId, null);

            // If the board manager does not find an open space, check if maybe
            // we are trying to do a wall or floor placement
            if (AppBase.HAS_WALLS_AND_GROUND()) {
              // With walls and ground enabled, placement also succeeds for ground tiles on the
              // board or wall items at a valid wall point; queueItem must be non-null here.
              canPlace = canPlace ||
                         ((queueItem.isGroundTile() && board.isOnBoard(wrapper.getTargetPoint(), queueItem)) ||
                          ((queueItem.isWallTile() || queueItem.isWallDecoration()) && board.isValidWallPoint(wrapper.getTargetPoint())));
            }
            if (canPlace) {
                validToAdd = true;
            }
        }

        if (validToAdd) {
            UserInfo userInfo = GameContext.instance().userInfo;
            // Check if user has the item in storage
            int numberInStorage = BoardManager.instance().numberOfItemsInStorage(queueItemId);

            // Owning the item in storage skips both cost checks; cash is tested before favor, so
            // only one dialog appears.
            if (queueItem != null && userInfo.cash < queueItem.getCostForAction(targetIndex) && numberInStorage == 0) {
                DialogManager.instance()
                        .showDialog(CallCenter.getGameActivity(), "dialogInsufficientCash");
            } else if (queueItem != null && userInfo.favorAmount < queueItem.getFavorCostForAction(targetIndex) && numberInStorage == 0) {
                DialogManager.instance().showDialog(CallCenter.getGameActivity(),
                        "dialogInsufficientFP");
            } else {
                queue.enqueueWrapper(wrapper);
            }
        }
    }

    // Build an action wrapper and add it to the queue
    public void addToQueueAction(int targetIndex, Vertex point, int queueItemId) {
        addToQueueAction(targetIndex, point, queueItemId, "");
    }

    public void setCachedPointForMarket(Vertex cachedPointForMarket) {
        // Points are copied in and out so callers cannot change the cached value.
        this.cachedPointForMarket = Vertex.make(cachedPointForMarket);
    }

    public Vertex getCachedPointForMarket() {
        return Vertex.make(cachedPointForMarket);
    }

    public void clearUserSelection() {
        // Remove the suggestion
        ConfirmModel.instance().removeSuggestion();

        // Detach any item from the cursor
        Cursor.instance().setAttachedCell(null);
        // Deselect any currently selected cell
        GameController.instance().setSelectedCell(null);
    }

    protected void setLastExactPoint(Vertex _lastExactPoint) {
        lastExactPoint = _lastExactPoint;
    }

    public Vertex lastExactPoint() {
        return lastExactPoint;
    }

}
