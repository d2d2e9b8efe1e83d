/*
 * Singleton drive model for the tap target that offers to expand the home board. nextExpansion
 * scans every item whose reward is board expansion and picks the smallest one that is still larger
 * than the allowed board, keeping one cash-priced candidate and one candidate that costs nothing
 * in cash. It reports the pair only when it finds both and the user's level meets the second one's
 * minLevel. shouldShowArrows combines that result with tutorial, feature, board, screen and
 * game-mode checks. expandIfNeeded casts a camera ray through a tap and, if the ray hits this
 * model's view while the arrows should show, opens the expansion dialog with the two item ids.
 */
package com.belratix.dolphin.model;

import android.graphics.Point;

import com.belratix.app.activity.GameActivity;
import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.activity.ScreenShotActivity;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.DriveModel;
import com.belratix.dolphin.drive.DriveStar;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.Line;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.view.OnBoardExpansionDialogView;
import com.belratix.dolphin.view.OnBoardExpansionDriveStar;

import java.util.HashMap;
import java.util.Iterator;

public class OnBoardExpansion extends DriveModel {
    private static OnBoardExpansion instance = null;
    
    /**
     * Created lazily on first use and then shared; the check is not synchronized.
     */
    public static OnBoardExpansion instance() {
        if (instance == null) {
            instance = new OnBoardExpansion();
        }
        return instance;
    }
    
    /**
     * Both candidate kinds share one running size bound, and an item must be larger than the
     * allowed board in at least one dimension to qualify. Example: on a 20x20 board, a cash item
     * at 30x30 and a no-cash item at 30x30 both qualify, and a 40x40 item cannot replace them, so
     * the result is the pair of 30x30 ids.
     */
    public int[] nextExpansion() {
        Item bestItem = null;
        Item bestGemsItem = null;
        int currentWidth = Integer.MAX_VALUE;
        int currentHeight = Integer.MAX_VALUE;
        
        Item item;
        HashMap<String, Item> items = GameContext.instance().items;
        Iterator<String> iter = items.keySet().iterator();
        while (iter.hasNext()) {
            String key = (String)iter.next();
            item = (Item)items.get(key);
            if (item.rewardType == ItemBase.ITEM_REWARD_TYPE_EXPAND_BOARD) {
                int nextWidth = item.rewardValue;
                int nextHeight = item.rewardValue2;

                // smallest expansion that is still larger than the current board
                if (nextWidth > BoardManager.instance().allowedWidth() || nextHeight > BoardManager.instance().allowedHeight()) {
                    // Using <= lets an item of equal size replace the current candidate, so a cash
                    // item and a no-cash item of the same size can both be kept.
                    if (nextWidth <= currentWidth && nextHeight <= currentHeight) {
                        if (item.cost > 0) {
                            bestItem = item;
                        } else {
                            bestGemsItem = item;
                        }
                        currentWidth = nextWidth;
                        currentHeight = nextHeight;
                    }
                }
            }
        }

        // A non-null result always holds two ids, the cash-priced item first.
        if (bestItem != null && bestGemsItem != null) {
            // Check that the Level is okay
            if (bestGemsItem.minLevel > GameContext.instance().userInfo.getLevel()) {
                return null;
            }
            return new int[]{bestItem.id, bestGemsItem.id};
        }
        return null;
    }
    
	/**
	 * Calls nextExpansion, which scans the whole item map, every time it is evaluated. Arrows are
	 * hidden during the tutorial, away from the home board, in market tab mode, on the screenshot
	 * activity, and in game modes 6, 8, 9 and 10.
	 */
	public boolean shouldShowArrows() {
	    GameActivity gvc = CallCenter.getGameActivity();
                
                return	!TutorialParser.instance().isUserInTutorial() &&
	        			AppBase.HAS_ON_BOARD_EXPANSION() &&
	        			GameContext.instance().isCurrentBoardHome() &&
	        			nextExpansion() != null &&
	        			!gvc.isMarketTabMode() &&
	        			(!(AppBase.instance().currentActivity() instanceof ScreenShotActivity)) &&
	        			gvc.mode != 10 &&
	        			gvc.mode != 8 &&
	                    gvc.mode != 6 &&
	                    gvc.mode != 9;
	}
	
    @Override
    public DriveStar driveStarInstanceForThisModel () {
        return new OnBoardExpansionDriveStar(this);
    }
    
    /**
     * Returns true only when the dialog was opened.
     */
    public boolean expandIfNeeded(CGPoint tappedScreenPoint) {
        boolean shown = false;

        // A scale of 1 leaves the tapped point unchanged; it is only converted to an integer Point
        // for getCameraRay.
        float zoomScale = (float)1;
        Point scaledTappedScreenPointInt = new Point((int)(tappedScreenPoint.x * zoomScale), (int)(tappedScreenPoint.y * zoomScale));
        Line rayToTappedPoint = DriveEngine.currentScene.getCameraRay(scaledTappedScreenPointInt);
        Vertex intersectPt = Vertex.make();

        if (this.shouldShowArrows() && associatedView().intersectsWithRay(rayToTappedPoint, intersectPt)) {
            
            // before opening the dialog, make sure there is an expansion to offer
            int[] expanders = nextExpansion();

            if(expanders != null)
            { 
                OnBoardExpansionDialogView view = new OnBoardExpansionDialogView(AppBase.instance().currentActivity(), expanders);
                view.show();
                shown = true;
            }
        }
        return shown;
    }
}
