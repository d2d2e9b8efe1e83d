/*
 * Turns queued touch, drag, zoom and key input into game actions: UI code enqueues InputWrapper
 * records, and processInputQueue drains them in order and dispatches each to touchDown, touchUp,
 * dragged, dragEnd, zoom or handleKeyEvent. These handlers share lastTouchDownCell,
 * lastTouchDownReward, lastTouchDownAvatar and inputMode, so a touchDown must come before its
 * touchUp or dragEnd for the recorded target to be used. Taps are delayed through a named
 * game-loop timer that a drag cancels and a touch-up fires early, and edge drags schedule
 * scrolling through a second named timer. D-pad keys are mapped onto the same touchDown/touchUp
 * pair, using lastTouchUpPoint and board geometry to choose which cell to tap.
 */
package com.belratix.dolphin.controllers.InputHandling;

import android.graphics.RectF;
import android.util.Log;
import android.view.KeyEvent;

import com.belratix.app.AppConfig;
import com.belratix.app.activity.GameActivity;
import com.belratix.app.controllers.GameController;
import com.belratix.app.controllers.InputHandling.Cursor;
import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.app.model.Board;
import com.belratix.app.model.Cell;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.app.view.ItemModifyView;
import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.controllers.helpers.GameLoopTimerSelector;
import com.belratix.dolphin.controllers.helpers.GameMode;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.ScreenMetrics;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.AvatarBase;
import com.belratix.dolphin.view.RewardBillboardPrimitive;

import java.lang.reflect.Field;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class GameInputHandlerBase {
	
	/**
	 * One queued input, where action decides which fields matter: point1 for every touch action,
	 * point2 only for drags, zoom only for zoom, keyEvent only for keys. The constants are looked
	 * up by name prefix for logging, so a new constant needs the InputAction or InputMode prefix
	 * to print by name.
	 */
	public static class InputWrapper {
		public static final int InputActionTouchDown =          0;
		public static final int InputActionTouchUp =            1;
		public static final int InputActionDoubleTouchDown =    2;
		public static final int InputActionDraggedFromTo =      3;
		public static final int InputActionDragEnd =            4;
		public static final int InputActionZoom =               5;
		public static final int InputActionDraggedFromToNoScroll = 6;
		public static final int InputActionKeyEvent =           7;

		public static final int InputModeNone =                 0;
		public static final int InputModeDragCursor =           1;

		public int action;
		public CGPoint point1;
		public CGPoint point2;
		public float zoom;
		public KeyEvent keyEvent;

		/**
		 * Scans the public fields by reflection for one whose name starts with InputAction and
		 * whose static int equals the value, so 3 gives InputActionDraggedFromTo. A reflection
		 * failure, or a value with no match such as 42, falls back to the decimal number.
		 */
		public static String actionToString(int action) {
			try {
				Field[] fields = InputWrapper.class.getFields();
				for( int i = 0; i < fields.length; ++i ) {
					Field field = fields[i];
					String name = field.getName();
					if( name.startsWith("InputAction") == false )
						continue;
					if( field.getInt(null) == action ) 
						return name;
				}
			}
			catch( Exception ex ) { }
			return String.valueOf(action);
		}
		/**
		 * Same lookup as actionToString over the InputMode prefix, so 1 gives InputModeDragCursor
		 * and unknown values print as numbers.
		 */
		public static String modeToString(int mode) {
			try {
				Field[] fields = InputWrapper.class.getFields();
				for( int i = 0; i < fields.length; ++i ) {
					Field field = fields[i];
					String name = field.getName();
					if( name.startsWith("InputMode") == false )
						continue;
					if( field.getInt(null) == mode ) 
						return name;
				}
			}
			catch( Exception ex ) { }
			return String.valueOf(mode);
		}

		public String toString() {
			return "[action=" + actionToString(action) + 
					",point1=" + point1 + 
					",point2=" + point2 +
					",zoom=" + zoom +
					"]";
		}
	};

	/**
	 * Starts as a LinkedList and is swapped for a ConcurrentLinkedQueue by
	 * removePendingDragEvents; it holds inputs in arrival order until processInputQueue drains it.
	 */
	protected Queue<InputWrapper> inputQueue = null;

	/**
	 * Targets recorded by the last touchDown and read by touchUp, touchDownDelayed and dragEnd; on
	 * touch-up a reward is handled before an avatar, and an avatar before the cell.
	 */
	protected Cell lastTouchDownCell = null;
	protected RewardBillboardPrimitive lastTouchDownReward;
	/**
	 * InputModeDragCursor while the cursor's attached cell is being dragged, otherwise
	 * InputModeNone; reset() restores None after a drag ends or when a press lands elsewhere.
	 */
	public int inputMode;

	/**
	 * Public and overwritten before every dispatched input, so it always reflects the input
	 * currently being handled.
	 */
	public CGPoint currentlyProcessingScreenTouchPoint = null;

	// state information for supporting the dpad - this point is used to pick the cell
	// to select when keys are pressed on the dpad
	protected Vertex lastTouchUpPoint = Vertex.make(0, 0, 0);

	protected AvatarBase lastTouchDownAvatar = null;


	public GameInputHandlerBase() {
		// The queue must exist before reset() and before any enqueue call.
		inputQueue = new LinkedList<InputWrapper>();
		reset();
	}

	public String toString() {		
		return "[lastTouchDownCell=" + lastTouchDownCell + 
				",inputMode=" + InputWrapper.modeToString(inputMode) + 
				",currentlyProcessingScreenTouchPoint=" + currentlyProcessingScreenTouchPoint + 
				"]";
	}

	/*== Public Input Queueing Interface ==*/	
	public void reset() {		
		inputMode = InputWrapper.InputModeNone;
	}

	/**
	 * Only appends to the tail; nothing is handled until processInputQueue runs, and the points
	 * are held by reference until then.
	 */
	public void enqueueInput(int action, CGPoint point1, CGPoint point2, float zoom) {		
		InputWrapper wrapper = new InputWrapper();
		wrapper.action = action;
		wrapper.point1 = point1;
		wrapper.point2 = point2;
		wrapper.zoom = zoom;
		inputQueue.offer(wrapper);
	}

	/**
	 * Key inputs carry no points, so point1 stays null.
	 */
	public void enqueueInput(KeyEvent event) {		
		InputWrapper wrapper = new InputWrapper();
		wrapper.action = InputWrapper.InputActionKeyEvent ;
		wrapper.keyEvent = event;
		inputQueue.offer(wrapper);
	}

	/*== Public Process Queue Interface ==*/
	public void processInputQueue() {
		// The try wraps the whole loop, so an exception in one handler is logged and ends this
		// pass; the failing input is dropped and later ones stay queued for the next call.
		try {
			while( inputQueue.size() > 0 ) {
				InputWrapper input = inputQueue.poll(); // pop input off top

				// This is copied before dispatch; a key event built by enqueueInput(KeyEvent) has
				// no point1, and its copy is the origin.
				currentlyProcessingScreenTouchPoint = new CGPoint(input.point1);

				// Action values outside the eight constants match no case and are dropped.
				switch( input.action ) {
				case InputWrapper.InputActionTouchDown:
					touchDown(input.point1);
					break;
				case InputWrapper.InputActionTouchUp:
					touchUp(input.point1);
					break;
				case InputWrapper.InputActionDoubleTouchDown:
					doubleTouchDown(input.point1);
					break;
				case InputWrapper.InputActionDraggedFromTo:
					dragged(input.point1,input.point2,true);
					break;
				case InputWrapper.InputActionDragEnd:
					dragEnd(input.point1);
					break;
				case InputWrapper.InputActionZoom:
					zoom(input.zoom,input.point1);
					break;
				case InputWrapper.InputActionDraggedFromToNoScroll:
					dragged(input.point1,input.point2,false);
					break;
				case InputWrapper.InputActionKeyEvent:
					handleKeyEvent(input.keyEvent);
					break;
				}
				inputQueue.remove(0);
			}
		}
		catch( Exception ex ) {
			Log.e(AppConfig.LOG_TAG,"",ex);
		}
	}

	/*== Protected Process Queue Interface ==*/
	protected void dragged(CGPoint fromPoint, CGPoint toPoint, boolean scroll ) {
		// Handles one drag segment. Any drag cancels the pending delayed tap, so a press that
		// turns into a drag never selects, and it clears the selection and suggestion. With no
		// cell in hand the camera pans; with a cell in hand the cursor follows the finger, and a
		// segment ending inside an edge band queues scrollingSpriteFrom on the game loop under the
		// name dragEnd later removes.
		if( AppConfig.INPUT_LOGGING ) Log.d(AppConfig.LOG_TAG,"GameInputHandler.dragged(" + fromPoint + "," + toPoint + "," + scroll + ") @ " + this);
		if( TutorialParser.instance().isUserInTutorial() ) return;
		GameController gc = GameController.instance();
		// The name must match the one touchDown registers, or the tap would still fire after the
		// drag.
		gc.removeGameLoopTimerSelector("GameInputHandler.touchDownDelayed(CGPoint)");		
		gc.setSelectedCell(null);		
		ConfirmModel.instance().removeSuggestion();
		if( inputMode == InputWrapper.InputModeNone ) {
			Cursor.instance().setAttachedCell(null);
			// Copies are taken because the scroll runs later on the GL thread, after this call has
			// returned.
			final CGPoint fromPoint_ = new CGPoint(fromPoint);
			final CGPoint toPoint_ = new CGPoint(toPoint);
			AppBase.runOnGLThread(new Runnable() { 
				public void run() {
					DriveEngine.currentScene.scrollFromScreenPoint(fromPoint_,toPoint_);
				}
			});
		}
		else if( inputMode == InputWrapper.InputModeDragCursor ) {
			Cursor.instance().moveCursorTo(toPoint);
			ConfirmModel.instance().removeSuggestion();
			// scroll is false for DraggedFromToNoScroll, which moves the cursor without edge
			// scrolling.
			if( scroll && needToScrollScreenAtPoint(toPoint) ) {
				final GameLoopTimerSelector scrollingSpriteSelector = GameLoopTimerSelector.timerSelector(
						"GameInputHandler.scrollingSpriteFrom(float,float,boolean)",
						new Runnable() {
							float x,y;							
							public void run() { 
								GameInputHandlerBase.this.scrollingSpriteFrom(x,y,true); 
							}							
							{ 
								// The instance initializer captures the drop point when the timer
								// is built, so the queued scroll starts from this segment's end
								// point.
								x = toPoint.x; 
								y = toPoint.y; 
							}
						},
						0,
						0,
						true
				);
				gc.addGameLoopTimerSelector(scrollingSpriteSelector);
			}
		}		
	}

	protected void dragEnd(CGPoint point) {
		// Finishes a drag: stops edge scrolling, then taps the cell under the cursor when it held
		// no real cell (none or phantom) and the cursor is valid in drag mode, or commits a real
		// held cell via doneMovingCell. Outside the tutorial it then returns to InputModeNone and
		// records the D-pad anchor.
		if( AppConfig.INPUT_LOGGING ) Log.d(AppConfig.LOG_TAG,"GameInputHandler.dragEnd(" + point + ") @ " + this);
		if( TutorialParser.instance().isUserInTutorial() ) return;
		GameController.instance().removeGameLoopTimerSelector("GameInputHandler.scrollingSpriteFrom(float,float,boolean)");		
		if( Cursor.instance().getAttachedCell() == null || Cursor.instance().getAttachedCell().phantom ) {
			if( inputMode == InputWrapper.InputModeDragCursor && Cursor.instance().cursorValidAtCurrentPoint() ) {
				SelectionHelper.instance().tappedCell(Cursor.instance().getAttachedCell(),point);
				lastTouchDownCell = null;
			}
		}
		else {
			Cursor.instance().doneMovingCell();
		}
		reset();
		saveStateForDPad(point);
	}

	protected void zoom(float zoom, CGPoint atPoint) {
		// Drops a phantom cursor cell, commits a real one, clears the selection, and applies the
		// zoom on the GL thread with a copied point; like drags, zooms are ignored during the
		// tutorial.
		if( AppConfig.INPUT_LOGGING ) Log.d(AppConfig.LOG_TAG,"GameInputHandler.zoom(" + zoom + "," + atPoint + ") @ " + this);
		if( TutorialParser.instance().isUserInTutorial() ) return;
		ConfirmModel.instance().removeSuggestion();
		Cursor cursor = Cursor.instance();
		Cell attachedCell = cursor.getAttachedCell();
		if( attachedCell == null || attachedCell.phantom ) {
			cursor.setAttachedCell(null);
		}
		else {
			cursor.doneMovingCell();
		}
		GameController.instance().setSelectedCell(null);
		final float zoom_ = zoom;
		final CGPoint atPoint_ = new CGPoint(atPoint);
		AppBase.runOnGLThread(new Runnable() { 
			public void run() {
				DriveEngine.currentScene.zoom(zoom_,atPoint_);
			}
		});
	}

	protected void doubleTouchDown(CGPoint point) {
		// A second tap is handled as a plain touch-up on the target recorded by the earlier
		// touchDown, with no new hit test.
		if( AppConfig.INPUT_LOGGING ) Log.d(AppConfig.LOG_TAG,"GameInputHanlder.doubleTouchDown(" + point + ") @ " + this);
		touchUp(point);
	}	

	protected boolean needToScrollScreenAtPoint(CGPoint point) {
		// True when the point lies in any of the four edge bands, where either offset is non-zero.
		int xOffset = getXScreenScrollingOffsetAtPoint(point);
		return xOffset != 0 || getYScreenScrollingOffsetAtPoint(point) != 0;
	}

	protected int getXScreenScrollingOffsetAtPoint(CGPoint point) {
		// Edge bands are 20% of the oriented width. The offset is positive in the left band and
		// negative in the right band, roughly equal to the depth into the band and capped at 15.
		// With width 1000: x=190 gives amt2 = 1 + 10/0.2 = 51, 51/5 = 10.2, returned as 10; x=0
		// caps at 15; x=810 gives amt1 = 50 and -10. The int cast truncates toward zero, so x=200
		// (0.2) and x=800 (0) both return 0.
		final float xScrollRatio = 0.2f;
		int xScreenSize = ScreenMetrics.orientedWidth();
		float amt1 = (point.x - (xScreenSize*(1.0f - xScrollRatio))) / xScrollRatio;
		amt1 = Math.max(amt1, 0);
		float amt2 = 1.0f - (point.x - (xScreenSize*xScrollRatio)) / xScrollRatio;
		amt2 = Math.max(amt2, 0);
		float xOffset = 0;
		if (point.x <= (xScreenSize*xScrollRatio) ) {
			xOffset = Math.min(amt2 / 5, 15);
		}
		else if (point.x >= (xScreenSize*(1.0f - xScrollRatio)) ) {
			xOffset = Math.max(-amt1 / 5, -15);
		}
		return (int)(xOffset);
	}

	protected int getYScreenScrollingOffsetAtPoint(CGPoint point) {
		// Same rule on the oriented height: positive for small y, negative near the large-y edge,
		// capped at 15.
		final float yScrollRatio = 0.2f;
		int yScreenSize = ScreenMetrics.orientedHeight();
		float amt1 = (point.y - (yScreenSize*(1.0f - yScrollRatio))) / yScrollRatio;
		amt1 = Math.max(amt1, 0);
		float amt2 = 1.0f - (point.y - (yScreenSize*yScrollRatio)) / yScrollRatio;
		amt2 = Math.max(amt2, 0);
		float yOffset = 0;
		if (point.y <= (yScreenSize*yScrollRatio) ) {
			yOffset = Math.min(amt2 / 5, 15);
		}
		else if (point.y >= (yScreenSize*(1.0f - yScrollRatio)) ) {
			yOffset = Math.max(-amt1 / 5, -15);
		}
		return (int)(yOffset);
	}

	protected void touchDown( CGPoint point ) {
		// Screen touch with no preselected cell; the target is found by hit-testing.
		touchDown(null,point);
	}

	protected void touchDown( Cell cell, CGPoint point )
	{
		// Decides what a press targets and sets inputMode. A passed cell, as the D-pad code
		// supplies, is used as is; during ground-tile or wall-item placement with nothing on the
		// cursor no cell is picked; otherwise a reward, then an avatar, then a cell is hit-tested
		// and the first hit wins. A tappable cell then gets a delayed touchDownDelayed, which
		// touchUp fires early and a drag cancels.
		if (AppConfig.INPUT_LOGGING ) {
			final Vertex temp = DriveEngine.currentScene.worldPointFromScreenPoint(point);
			Log.d(AppConfig.LOG_TAG,"GameInputHandler.touchDown(" + point + ") @ " + temp);
		}		
		final GameActivity gvc = CallCenter.getGameActivity();
		if( cell != null ) {
			lastTouchDownCell = cell;
		}
		else if( (gvc.isPlacingGroundTile() || gvc.isPlacingWallItems()) && Cursor.instance().getAttachedCell() == null ) {
			lastTouchDownCell = null;
		}
		else {
			lastTouchDownReward = InteractiveReward.instance().interactiveRewardDriveStar().selectRewardAtScreenPoint(point);
			if(lastTouchDownReward!=null) {
				lastTouchDownCell=null;
				return;
			}
			// A point the tutorial blocks skips the avatar and cell tests and all the mode logic
			// below.
			if( !TutorialParser.instance().clickAllowedForPoint(point) ) return;
			lastTouchDownAvatar = GameController.instance().avatarAtPoint(point);
			if( lastTouchDownAvatar != null ) {
				GameController.instance().setSelectedCell(null);
				lastTouchDownCell = null;
				return;

			}
			lastTouchDownCell = DriveEngine.selectAtScreenPoint(point);
			// While placing ground tiles, a touch on any other kind of item counts as touching
			// nothing.
			if( lastTouchDownCell != null && CallCenter.getGameActivity().isPlacingGroundTile() && !lastTouchDownCell.getItem().isGroundTile() ) {
				lastTouchDownCell = null;
			}
		}
		
		// Pressing the cell already on the cursor starts dragging it, except in the tutorial; when
		// both are null this only resets.
		if( lastTouchDownCell == Cursor.instance().getAttachedCell() ) {
			if( Cursor.instance().getAttachedCell() != null && !TutorialParser.instance().isUserInTutorial() )
				inputMode = InputWrapper.InputModeDragCursor;
			else
				reset();
		}
		else {
			if( lastTouchDownCell != ConfirmModel.instance().getAttachedCell() ) {
				ConfirmModel.instance().removeSuggestion();
			}
			// In modes 10 and 9 a press elsewhere commits a real cell held on the cursor; a
			// phantom one stays attached.
			if( (gvc.mode == 10 || gvc.mode == 9) && ( Cursor.instance().getAttachedCell() == null || !Cursor.instance().getAttachedCell().phantom) ) {
				Cursor.instance().doneMovingCell();
			}
			reset();
		}
		if( lastTouchDownCell != null && lastTouchDownCell.isTappable() ) {
			CGPoint point_;
			point_ = point;
			// Registered by name so dragged and handleDPadEvent can cancel it and touchUp can fire
			// it; the initializer stores the press point for the delayed call.
			GameLoopTimerSelector tapDelayTimer = GameLoopTimerSelector.timerSelector(
					"GameInputHandler.touchDownDelayed(CGPoint)",
					new Runnable() {
						CGPoint tdPoint;
						public void run() { 
							GameInputHandlerBase.this.touchDownDelayed(tdPoint); 
						}
						{ 
							tdPoint = point_; 
						}
					},
					0.15,
					0,
					true
					);
			GameController.instance().addGameLoopTimerSelector(tapDelayTimer);	
		}
	}

	public void touchDownDelayed( CGPoint point )
	{
		// Applies a press once it is known not to be a drag. Outside drag mode and modes 10 and 9
		// the pressed cell becomes selected, otherwise selection clears; in modes 10 and 9,
		// outside the tutorial and placement, a different cell is put on the cursor and dragging
		// starts. Nothing happens when the tutorial blocks the point or there is no selection
		// handler.
		if( AppConfig.INPUT_LOGGING ) Log.d(AppConfig.LOG_TAG,"GameInputHandler.touchDownDelayed(" + point + ") @ " + this);
		if( !TutorialParser.instance().clickAllowedForPoint(point) ) return;
		SelectionHandlerDelegate handler = SelectionHelper.instance().managerDelegate.selectionHandler();
		if( handler != null ) {
			GameActivity gvc = CallCenter.getGameActivity();
			if( lastTouchDownCell != null && inputMode != InputWrapper.InputModeDragCursor && gvc.mode != 10 && gvc.mode != 9 ) {
				GameController.instance().setSelectedCell(lastTouchDownCell);
			}
			else {
				GameController.instance().setSelectedCell(null);
			}
			if( lastTouchDownCell != Cursor.instance().getAttachedCell() ) {
				if((gvc.mode == 10 || gvc.mode == 9 ) && !TutorialParser.instance().isUserInTutorial() && !gvc.isPlacingWallItems() && !gvc.isPlacingGroundTile()) {
					Cursor.instance().setAttachedCell(lastTouchDownCell);
					inputMode = InputWrapper.InputModeDragCursor;
				}
				else {
					Cursor.instance().setAttachedCell(null);
				}
			}
		}
	}

	protected void touchUp( CGPoint point ) 
	{
		// Completes a press. The pending delayed tap is fired first, so selection and cursor state
		// are settled before the branches below read them. One branch acts: a pending reward is
		// collected, a tutorial-blocked point does nothing, a pressed avatar is tapped, or else
		// the cell path runs and saves the D-pad anchor.
		if( AppConfig.INPUT_LOGGING ) Log.d(AppConfig.LOG_TAG,"GameInputHandler.touchUp(" + point + ") @ " + this);
		GameActivity gvc = CallCenter.getGameActivity();
		GameController gc = GameController.instance();
		gc.fireGameLoopTimedSelector("GameInputHandler.touchDownDelayed(CGPoint)");
		if( lastTouchDownReward != null ) {
			lastTouchDownReward.collect();
			lastTouchDownReward = null;
		}
		else if( !TutorialParser.instance().clickAllowedForPoint(point) ) {

		}
		else if( lastTouchDownAvatar != null ) {
			SelectionHelper.instance().tappedAvatar(lastTouchDownAvatar,point);
			lastTouchDownAvatar = null;
		}
		else {
			// In modes 10 and 9 or with the market tab open, a rotatable or storable item gets the
			// modify view, touching off the cursor cell commits it and resets, and mode 9 or the
			// market also passes the tap on when nothing or the cursor cell was touched.
			if( gvc.mode == 10 || gvc.mode == 9 || gvc.marketTabVisible() ) {
				if( lastTouchDownCell != null ) {
					Item itm = lastTouchDownCell.getItem();
					if( itm != null && (itm.isRotatable() || itm.isStorable()) ) {
						ItemModifyView.instance().update(lastTouchDownCell);
						ItemModifyView.instance().show();
					}
				}
				if( lastTouchDownCell != Cursor.instance().getAttachedCell() ) {
					Cursor.instance().doneMovingCell();
					reset();
				}
				if( (gvc.mode == 9 || gvc.marketTabVisible()) && (lastTouchDownCell == null || (lastTouchDownCell == Cursor.instance().getAttachedCell()))) {
					SelectionHelper.instance().tappedCell(lastTouchDownCell,point);
				}
			}
			else {
				// Ordinary play: the tap goes to SelectionHelper and the recorded cell is cleared
				// after use; in the tutorial the selection is dropped as well.
				SelectionHelper.instance().tappedCell(lastTouchDownCell,point);
				lastTouchDownCell = null;
				if( TutorialParser.instance().isUserInTutorial() ) {
					gc.setSelectedCell(null);
				}
			}
			saveStateForDPad(point);
					
		}
	}

	/**
	 * Pans the scene on the GL thread from (x, y) to that point shifted by the edge offsets there,
	 * and with moveCursor set moves the cursor to the shifted point too. Outside the bands both
	 * offsets are 0, so the scroll is from a point to itself. The runnable keeps its own copies,
	 * set in its initializer, because it runs after this method returns.
	 */
	public void scrollingSpriteFrom(float x, float y, boolean moveCursor) {
		final CGPoint lastPoint = new CGPoint(x,y);
		final int xOffset = getXScreenScrollingOffsetAtPoint(lastPoint);
		final int yOffset = getYScreenScrollingOffsetAtPoint(lastPoint);
		AppBase.runOnGLThread(new Runnable() { 
			public void run() {
				DriveEngine.currentScene.scrollFromScreenPoint(lastPoint_,new CGPoint(lastPoint_.x+xOffset_,lastPoint_.y+yOffset_));
			}
			{ lastPoint_ = new CGPoint(lastPoint); xOffset_ = xOffset; yOffset_ = yOffset; }
			CGPoint lastPoint_;
			int xOffset_, yOffset_;
		});
		
		if( moveCursor ) {
			Cursor.instance().moveCursorTo(new CGPoint( lastPoint.x + xOffset, lastPoint.y + yOffset));
		}
	}

	/**
	 * Rebuilds the queue without either kind of drag segment, keeping every other input in order,
	 * so touches, drag ends, zooms and keys still reach processInputQueue.
	 */
	public void removePendingDragEvents() {
		Queue<InputWrapper> newQueue = new ConcurrentLinkedQueue<InputWrapper>();
		for( InputWrapper wrapper : inputQueue ) {
			if( wrapper.action != InputWrapper.InputActionDraggedFromTo && wrapper.action != InputWrapper.InputActionDraggedFromToNoScroll )
				newQueue.add(wrapper);
		}
		inputQueue = newQueue;
	}	

	public static CGPoint pointForGroundNextToWallAt( CGPoint point ) {
		return new CGPoint(); 
		}
	
	/**
	 * Board units moved per arrow press; subclasses can override it, and findNextDPadCell and the
	 * cursor move both scale by it.
	 */
	protected float getDPadStep() { return 1f; }	

	/**
	 * Maps an arrow key to an (x, z) board step: down is +z, up -z, left -x, right +x. Any other
	 * key, DPAD_CENTER included, gives {0, 0}.
	 */
	private static int[] getDPadDirection(int keyCode) {
		switch( keyCode ) {
		case KeyEvent.KEYCODE_DPAD_DOWN:  return new int[] { 0, +1 };
		case KeyEvent.KEYCODE_DPAD_UP:	  return new int[] { 0, -1 };
		case KeyEvent.KEYCODE_DPAD_LEFT:  return new int[] { -1, 0 };
		case KeyEvent.KEYCODE_DPAD_RIGHT: return new int[] { +1, 0 };
		}
		return new int[2];
	}

	/**
	 * Anchors later D-pad moves on the centre of the confirm cell, else the cursor cell, else the
	 * selected cell; with none of them the previous anchor is kept, and the point argument itself
	 * is not used.
	 */
	protected void saveStateForDPad(CGPoint point) {
		Cell attachedCell = null;
		if( ConfirmModel.instance().getAttachedCell() != null )
			attachedCell = ConfirmModel.instance().getAttachedCell();
		else if (  Cursor.instance().getAttachedCell() != null )
			attachedCell = Cursor.instance().getAttachedCell();
		else if( GameController.instance().selectedCell != null )
			attachedCell = GameController.instance().selectedCell;
		if( attachedCell != null  ) 
			lastTouchUpPoint = attachedCell.getCenter();
	}
	
	public void resetStateForDPad() {
		// Puts the anchor next to the board origin, so the next findClosestCell picks the cell
		// nearest that corner.
		lastTouchUpPoint = Vertex.make(0.1f, 0.0f, 0.1f);
	}

	public boolean canConsume(KeyEvent event) {
		// Only key releases are claimed. Back is claimed only when a cursor, confirm or selected
		// cell exists, the five D-pad keys are always claimed, and every other key returns false.
		boolean rval = false;
		// tells whether a key event is one this handler will process
		if( event.getAction() == KeyEvent.ACTION_UP ) {
			switch( event.getKeyCode() ) {
			case KeyEvent.KEYCODE_BACK:
				// yes if a cell is attached or selected
				Cell	attachedCell = Cursor.instance().getAttachedCell();
				Cell	attachedConfirmCell = ConfirmModel.instance().getAttachedCell();
				Cell	selectedCell = GameController.instance().selectedCell;
				if( attachedCell != null || attachedConfirmCell != null || selectedCell != null )
				{
					rval = true;
				}
				break;
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_DPAD_DOWN:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
			case KeyEvent.KEYCODE_DPAD_LEFT:
				rval = true;
				break;
			}
		}
		return rval;
	}

	protected Cell findNextDPadCell(int keyCode, Cell fromCell) {
		// Finds the cell reached by one arrow press from fromCell. A probe starts half a step past
		// the cell's edge in the pressed direction, centred on the other axis, and walks one step
		// at a time until it leaves the board, testing a quarter step to either side at each stop.
		// If the walk finds nothing, the nearest non-virtual cell on the pressed side is returned,
		// or null. Callers must pass an arrow key, since with a zero step the probe never moves.
		int[] dirs = getDPadDirection(keyCode);
		float step = getDPadStep();
		float stepX = (dirs[0] * step);
		float stepZ = (dirs[1] * step);
		final Vertex  pt1 = fromCell.getPoint();
		// Item sizes divided by 120 give the footprint in board units; for example a 240 by 120
		// item at point (3, 5) spans x 3 to 5 and z 5 to 6, so pressing right with step 1 starts
		// the probe at (5.5, 5.5).
		final float	cellWidth = (float)fromCell.getItem().width / 120.0f;
		final float	cellHeight = (float)fromCell.getItem().height / 120.0f;
		// now create a rectangle for the cell
		RectF fromRect = new RectF(pt1.x, pt1.z, pt1.x + cellWidth, pt1.z + cellHeight);
		Vertex test = Vertex.make();
			
		// This code has been written to make some assumptions
		// It's based on a clear direction, as opposed to an angled direction, as-in the normal screen with the image turned 45 degrees
		// So, let's prep the direction and get the cells from the board
		if( stepX > 0f)
			test.x = fromRect.right + stepX / 2.0f;
		else if( stepX < 0f)
			test.x = fromRect.left + stepX / 2.0f;
		else
			test.x = (fromRect.left + fromRect.right) / 2.0f;
				
		if( stepZ > 0f)
			test.z = fromRect.bottom + stepZ / 2.0f;
		else if( stepZ < 0f)
			test.z = fromRect.top + stepZ / 2.0f;
		else
			test.z = (fromRect.top + fromRect.bottom) / 2.0f;

		Board board = Board.currentBoard();
		Cell testCell;
		// At each stop only the two side probes across the movement are tried, in a
		// direction-dependent order, and the first hit is returned; pressing right from (5.5, 5.5)
		// tries z 5.75 and then z 5.25.
		while(board.isOnBoard(test)) {
			testCell = null;
			// do x direction first
			if( stepX < 0f) {
				testCell = board.getCell(Vertex.make(test.x,0,test.z - (step / 4)));
				if( testCell == null )
					testCell = board.getCell(Vertex.make(test.x,0,test.z + (step / 4)));
			}
			else if( stepX > 0f) {
				testCell = board.getCell(Vertex.make(test.x,0,test.z + (step / 4)));
				if( testCell == null )
					testCell = board.getCell(Vertex.make(test.x,0,test.z - (step / 4)));
			}
			// do z direction second
			if(stepZ < 0f) {
				testCell = board.getCell(Vertex.make(test.x + (step / 4),0,test.z));
				if( testCell == null )
					testCell = board.getCell(Vertex.make(test.x- (step / 4),0,test.z));
			}
			else if(stepZ > 0f) {
				testCell = board.getCell(Vertex.make(test.x- (step / 4),0,test.z));
				if( testCell == null )
					testCell = board.getCell(Vertex.make(test.x + (step / 4),0,test.z));
			}
			if( testCell != null) {
				return testCell;
			}
			test.x += stepX;
			test.z += stepZ;
		}
		// nothing found along the line, fall back to the nearest cell in the pressed direction
		float minDistDir = Float.MAX_VALUE;
		float minDist = Float.MAX_VALUE;
		Cell nextCell = null;
		Vertex pt2;
		// The fallback measures Manhattan distance from the centre of the start rectangle; a
		// candidate must lie strictly on the pressed side, have an along-axis gap no larger than
		// the best so far and a smaller total. Cells at distance 0, including one centred exactly
		// like the start cell, are skipped.
		final Vertex compPt = Vertex.make((fromRect.left + fromRect.right) / 2.0f,0,(fromRect.top + fromRect.bottom) / 2.0f);

		for( Cell cell : board.getCells() ) {
			if( !cell.getItem().isVirtual() ) {
				pt2 = cell.getCenter();
				// check the position relative to the x axis and the z axis
				float deltaX = Math.abs(pt2.x-compPt.x);
				float deltaZ = Math.abs(pt2.z-compPt.z);
				float testDistance = deltaX + deltaZ;

				if( testDistance != 0 ) {
					// the cell must also lie in the pressed direction
					if( deltaX <= minDistDir && testDistance < minDist
							&& ((stepX > 0 && pt2.x > compPt.x) || (stepX < 0 && pt2.x < compPt.x)) ) {
						minDistDir = deltaX;
						minDist = testDistance;
						nextCell = cell;
					}
					else if( deltaZ <= minDistDir && testDistance < minDist
							&& ((stepZ > 0 && pt2.z > compPt.z) || (stepZ < 0 && pt2.z < compPt.z)) ) {
						minDistDir = deltaZ;
						minDist = testDistance;
						nextCell = cell;
					}
				}
			}
		}
		return nextCell;
	}

	protected Cell findClosestCell(Vertex bestPoint) {
		// Returns the non-virtual cell whose centre is nearest bestPoint by Manhattan distance in
		// x and z; ties keep the cell met first, and null comes back when the board has no
		// non-virtual cell.
		float compDist = Float.MAX_VALUE;
		Cell returnVal = null;
		Vertex compPt;
		Vertex pt2;
		float dist, deltaX, deltaZ;
			for( Cell cell : Board.currentBoard().getCells() ) {
				if( !cell.getItem().isVirtual() ) {
				compPt = bestPoint;
				pt2 = cell.getCenter();
				deltaX = Math.abs(pt2.x - compPt.x);
				deltaZ = Math.abs(pt2.z - compPt.z);
				dist = deltaX + deltaZ;
				if( dist < compDist ) {
					returnVal = cell;
					compDist = dist;
				}
			}
		}
		return returnVal;
	}

	protected void handleDPadEvent(KeyEvent event) {
		// Turns a D-pad key into simulated touches. Centre commits a cell being moved, taps the
		// confirm cell, or taps near the saved anchor. Arrows move a cursor cell one step, step
		// the selection to the next cell, or, with nothing held, tap near the anchor as centre
		// does. Each simulated tap is a touchDown at the cell's screen position followed at once
		// by touchUp, which fires the delayed tap immediately.
		int mode = CallCenter.getGameActivity().mode;
		Cell	attachedCell = Cursor.instance().getAttachedCell() ;
		Cell	attachedConfirmCell = ConfirmModel.instance().getAttachedCell();
		Cell	selectedCell = GameController.instance().selectedCell;

		if( AppConfig.INPUT_LOGGING ) {
			Log.d(AppConfig.LOG_TAG,"GameInputHandler.handleDPadEvent(" + event + ")");
			Log.d(AppConfig.LOG_TAG,"    Mode: " + GameMode.modeToString(mode));			
			Log.d(AppConfig.LOG_TAG,"    Cursor: " + attachedCell);
			Log.d(AppConfig.LOG_TAG,"    Confirm: " + attachedConfirmCell);
			Log.d(AppConfig.LOG_TAG,"    Selected: " + selectedCell);
			Log.d(AppConfig.LOG_TAG,"    lastTouchUpPoint: " + lastTouchUpPoint);
		}
		
		if( event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER ) {
			if( attachedCell != null && Cursor.instance().currentlyMoving ) {
				Cursor.instance().doneMovingCell();
			} else if( attachedConfirmCell != null ) {
				CGPoint point = DriveEngine.currentScene.screenCoordinatesForVertex(attachedConfirmCell.getCenter());
				touchDown(attachedConfirmCell,point);
				touchUp(point);
			} else if ( GameContext.instance().isCurrentBoardForeign() || !AppBase.FARM_STORY() ) {
				Cell nextCell = findClosestCell(lastTouchUpPoint);
				if( nextCell != null ) {
					if( AppConfig.INPUT_LOGGING ) {
						Log.d(AppConfig.LOG_TAG,"GameInputHandler.handleDPadEvent(" + event + ") @ findClosestCell");
						Log.d(AppConfig.LOG_TAG,"    nextCell: " + nextCell);
						Log.d(AppConfig.LOG_TAG,"    point: " + nextCell.getPoint());
						Log.d(AppConfig.LOG_TAG,"    center: " + nextCell.getCenter());
					}
					CGPoint point = DriveEngine.currentScene.screenCoordinatesForVertex(nextCell.getCenter());
					if( needToScrollScreenAtPoint(point) ) {
						scrollingSpriteFrom(point.x,point.y,false);
					}
					touchDown(nextCell,point);
					touchUp(point);
				}
			} else {
				CGPoint point = DriveEngine.currentScene.screenCoordinatesForVertex(lastTouchUpPoint);
				touchDown(point);
				touchUp(point);
			}
		} else if( attachedCell != null ) {
			GameController gc = GameController.instance();
			// Cancelling both timers first means no leftover delayed tap or edge scroll runs after
			// the key move.
			gc.removeGameLoopTimerSelector("GameInputHandler.touchDownDelayed(CGPoint)");
			gc.removeGameLoopTimerSelector("GameInputHandler.scrollingSpriteFrom(float,float,boolean)");
			gc.setSelectedCell(null);		
			ConfirmModel.instance().removeSuggestion();

			// The cursor moves one step from the cell's point; with step 1, DPAD_UP takes (4, 0,
			// 7) to (4, 0, 6).
			Vertex pt = attachedCell.getPoint();
			int[] dirs = getDPadDirection(event.getKeyCode());
			pt.x += dirs[0]*getDPadStep();
			pt.z += dirs[1]*getDPadStep();
			Cursor.instance().moveCursorTo(pt);
			final CGPoint touchPt = DriveEngine.currentScene.screenCoordinatesForVertex(pt);
			if( needToScrollScreenAtPoint(touchPt) ) {
				scrollingSpriteFrom(touchPt.x,touchPt.y,false);
			}
			// Outside mode 10 the move is completed at once as a drag end in drag mode, which taps
			// a phantom cell or commits a real one and returns to InputModeNone.
			if( mode != 10 ) {
				inputMode = InputWrapper.InputModeDragCursor;
				dragEnd(touchPt);
			}
		} else if( selectedCell != null ) {
			// The selection hops to the next cell along the arrow; when there is none the key does
			// nothing.
			Cell nextCell = findNextDPadCell(event.getKeyCode(), selectedCell);
			if( nextCell != null ) {
				if( AppConfig.INPUT_LOGGING ) {
					Log.d(AppConfig.LOG_TAG,"GameInputHandler.handleDPadEvent(" + event + ") @ findNextCell");
					Log.d(AppConfig.LOG_TAG,"    nextCell: " + nextCell);
					Log.d(AppConfig.LOG_TAG,"    point: " + nextCell.getPoint());
					Log.d(AppConfig.LOG_TAG,"    center: " + nextCell.getCenter());
				}
				ConfirmModel.instance().removeSuggestion();
				final CGPoint touchPt = DriveEngine.currentScene.screenCoordinatesForVertex(nextCell.getCenter());
				if( needToScrollScreenAtPoint(touchPt) ) {
					scrollingSpriteFrom(touchPt.x,touchPt.y,false);
				}
				touchDown(nextCell,touchPt);
				touchUp(touchPt);
			}	
		} else if ( GameContext.instance().isCurrentBoardForeign() || !AppBase.FARM_STORY() ) {
			Cell nextCell = findClosestCell(lastTouchUpPoint);
			if( nextCell != null ) {
				if( AppConfig.INPUT_LOGGING ) {
					Log.d(AppConfig.LOG_TAG,"GameInputHandler.handleDPadEvent(" + event + ") @ findClosestCell");
					Log.d(AppConfig.LOG_TAG,"    nextCell: " + nextCell);
					Log.d(AppConfig.LOG_TAG,"    point: " + nextCell.getPoint());
					Log.d(AppConfig.LOG_TAG,"    center: " + nextCell.getCenter());
				}
				CGPoint point = DriveEngine.currentScene.screenCoordinatesForVertex(nextCell.getCenter());
				if( needToScrollScreenAtPoint(point) ) {
					scrollingSpriteFrom(point.x,point.y,false);
				}
				touchDown(nextCell,point);
				touchUp(point);
			}
		} else {
			CGPoint point = DriveEngine.currentScene.screenCoordinatesForVertex(lastTouchUpPoint);
			touchDown(point);
			touchUp(point);
		}
	}

	protected void handleKeyEvent(KeyEvent event) {
		// Dispatches queued keys: the five D-pad keys go to handleDPadEvent, Back taps just
		// outside the board to clear what the last touch picked, and every other key is ignored.
		final int	keyCode = event.getKeyCode();
		Board	board;
		float	width, height;
		switch( keyCode ) {
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
		case KeyEvent.KEYCODE_DPAD_LEFT:
			handleDPadEvent(event);
			break;
		case KeyEvent.KEYCODE_BACK:
			board = Board.currentBoard();
		    // Dividing by 120 puts the board size in the same board units used for cell footprints
		    // in findNextDPadCell.
		    width = (float)board.width / 120;
			height = (float)board.height / 120;

			// touch a point just beyond the board corner
			CGPoint point = DriveEngine.currentScene.screenCoordinatesForVertex(Vertex.make(width + 1.0f,0,1.0f + height));
			touchDown(point);
			touchUp(point);
			// In mode 0 the simulated tap is followed by dropping a cursor cell that has no
			// confirm cell and clearing the selection.
			if( CallCenter.getGameActivity().mode == 0 ) {
				Cell	attachedCell = Cursor.instance().getAttachedCell() ;
				Cell	attachedConfirmCell = ConfirmModel.instance().getAttachedCell();
				if( attachedCell != null && attachedConfirmCell == null )
					Cursor.instance().setAttachedCell(null);
				// get rid of the selected also
				GameController.instance().setSelectedCell(null);
			}
			break;
		}
	}
}
