/*
 * Runs a scripted tutorial whose steps come from the game context's tutorial data, indexed by
 * currentState. On each state change, parseCurrentState loads the step's timed messages, arrows,
 * highlights, allowed features and "advance" entries, then places arrows and moves the camera.
 * Game events call the public hooks, which route into actionPerformed; it removes matching advance
 * entries and moves to the next state once none remain. The many *Allowed queries let the game
 * gate taps, market use and UI against the current step. tick drives timed messages and
 * auto-advances steps that have a duration, and endTutorial tears everything down.
 */
package com.belratix.dolphin.controllers.helpers;

import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.belratix.app.AppConfig;
import com.belratix.app.activity.GameActivity;
import com.belratix.app.controllers.GameController;
import com.belratix.app.model.Board;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.Cell;
import com.belratix.app.model.GameContext;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.ClientApi;
import com.belratix.base.util.ViewUtil;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.OnBoardExpansion;
import com.belratix.dolphin.model.TutorialArrowModel;
import com.belratix.dolphin.view.MessageDialogView;
import com.belratix.dolphin.view.TutorialVisitDialogView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TutorialParserBase {
	/**
	 * Added to each arrow's server x and z coordinates in showArrows before the arrow is placed.
	 */
	static protected final int TUTORIAL_PARSER_ARROW_OFFSET_X = 100;
	static protected final int TUTORIAL_PARSER_ARROW_OFFSET_Z = 120;

	// Action Strings
	static protected final String OPEN_MARKET_ACTION = "openMarket";
	static protected final String CLOSE_MARKET_ACTION = "closeMarket";
	static protected final String SELECT_FROM_MARKET_ACTION = "selectFromMarketItemId";
	static protected final String TAP_THAT_DID_NOT_CONFIRM = "tapThatDidNotConfirm";
	static protected final String TAP_ON_ITEM_ACTION = "tapOnItemId";
	static protected final String EMPTY_CLICK_ACTION = "emptyClick";
	static protected final String PLACE_ITEM_ACTION = "placeItem";
	static protected final String OPEN_MARKET_CATEGORY = "openMarketCategoryId";
	static protected final String DONE_ACTION = "tapDone";
	static protected final String PLOW_ACTION = "plowIt";
	static protected final String TAP_ON_SAME_ITEM_ACTION = "tapOnSameItem";
	static protected final String HARVEST_ACTION = "harvestIt";
	static protected final String WATER_ACTION = "watered";
	static protected final String PREPARE_ACTION = "prepare";
	static protected final String PREPARE_CONTRACT_ACTION = "prepareContract";
	static protected final String HARVEST_CONTRACT_ACTION = "harvestContract";
	/**
	 * Also read as a boolean key in the step's allowed map, which tick and showVisitNeighborDialog
	 * use to decide whether to offer the visit dialog.
	 */
	static protected final String VISIT_NEIGHBOR_ACTION = "visitNeighbor";
	static protected final String LEVEL_UP_ACTION = "levelUpToLevel";
	static protected final String GO_HOME_ACTION = "goHome";
	static protected final String AVATAR_DONE_ACTION = "avatarDone";
	
	// Keys in the tutorial state data
	static protected final String NO_TAPS_ALLOWED = "noTapsAllowed";
	static protected final String DONE_BUTTON_ALLOWED = "doneButton"; 
	static protected final String NAVIGATION_ALLOWED = "navigation";
	/**
	 * Also read as a flag on arrow entries: such an arrow points at the tools button rather than a
	 * board cell, and arrow checks in actionPerformed skip it.
	 */
	static protected final String TOOLS_ALLOWED = "tools";
	static protected final String HOME_BUTTON_ALLOWED = "homeButton";
	/**
	 * Compared against the raw "market" value in isMarketInSingleItemMode, where the value may be
	 * this string rather than a map.
	 */
	static protected final String FULL_MARKET_ALLOWED = "full";

	// Constants
	static final protected int DONE_BUTTON_CATEGORY_ID = 9;

	/**
	 * Once isUserInTutorial sets this to false it never becomes true again, because the checks
	 * that could restore it run only while it is still true.
	 */
	protected boolean isInTutorial = true;

	protected int currentState;
	/**
	 * Last state that parseCurrentState ran for; loadData sets -1 so the next updateTutorialUI
	 * always parses.
	 */
	protected int lastState;
	protected List<StormHashMap> tutorialFlow;
	/**
	 * Message timeline for the current step, keyed by the tick at which each message starts.
	 */
	protected Map<Integer, String> messages;
	/**
	 * Ticks a watch-only step lasts before tick advances it; 0 or less means the step waits for
	 * user actions.
	 */
	protected int duration;
	protected List<StormHashMap> arrows;
	protected StormHashMap allowed;
	/**
	 * Entries the user must perform to finish the step; each is removed as it is matched, and the
	 * step advances when the list empties.
	 */
	protected List<StormHashMap> advance;
	protected List<StormHashMap> highlights;

	protected Map<Integer, Integer> itemsAllowedForState;
	/**
	 * Arrow models created by showArrows for the current step; their views must be cleared before
	 * the list is replaced or dropped.
	 */
	protected List<TutorialArrowModel> arrowsInPlay;

	/**
	 * Ticks since the last updateTutorialUI; it indexes into the message timeline and is compared
	 * with duration and delayBefore.
	 */
	protected int ticks;
	/**
	 * Cell that was selected at the end of the previous actionPerformed call, used to detect a
	 * repeated tap on the same item.
	 */
	protected Cell lastCellSelected;

	protected void loadData(){
		GameContext gameContext = GameContext.instance();
		tutorialFlow = gameContext.tutorialData;
		lastState = -1;
		if (gameContext.userInfo != null) {
			currentState = gameContext.userInfo.tutorialState;
		}
		else {
			// Same value endTutorial stores as the finished state.
			currentState = 10000;
		}
	}

	/**
	 * Changes are ignored when the state is unchanged; otherwise the new state is stored first,
	 * sent to the server, and the UI is rebuilt. Because updateTutorialUI sees lastState differ,
	 * the new step is parsed.
	 */
	protected void setTutorialState(int state){
		if (state != currentState){
			currentState = state;
			ClientApi.instance().setTutorialState(state);
			updateTutorialUI();
		}
	}

	protected void showOveraysIfNeeded(){

	}

	/**
	 * Views are detached from their arrows before the references are dropped. Setting tutorialFlow
	 * to null means a later updateTutorialUI reloads it through loadData.
	 */
	private void releaseTutorial(){
		if (arrowsInPlay != null){
			for(TutorialArrowModel tam : arrowsInPlay){
				tam.clearAssociatedView();
			}
			arrowsInPlay.clear();
		}

		advance = null;
		allowed = null;
		arrows = null;
		arrowsInPlay = null;
		lastCellSelected = null;
		messages = null;
		tutorialFlow = null;
	}

	public boolean isUserInTutorial(){
		if (isInTutorial){
			GameContext gameContext = GameContext.instance();
			if (gameContext.appConstants != null) {
				if (gameContext.appConstants.isTutorialDisabled){
					isInTutorial = false;
					return isInTutorial;
				}
			}
			if (tutorialFlow == null){
				loadData();
			}
			// Assumes not in the tutorial unless all of these hold: user info present, level below
			// 4, flow loaded, and the stored tutorial state still inside the flow. Note this reads
			// the user's stored state, not currentState.
			isInTutorial = false;
			if (gameContext.userInfo != null && gameContext.userInfo.getLevel() < 4 && tutorialFlow != null &&
					gameContext.userInfo.tutorialState < tutorialFlow.size()){
				isInTutorial = true;
			}
		}
		return isInTutorial;
	}

	public void updateTutorialUI(){
		if (tutorialFlow == null){
			loadData();
		}

		// Leaving the tutorial here ends it. Otherwise the step is parsed only when the state has
		// changed, while the views are refreshed on every call.
		if (!isUserInTutorial()){
			endTutorial();
		}
		else {
			if (lastState != currentState){
				lastState = currentState;
				parseCurrentState();
			}
			refreshViews();
			// Restarting the tick count makes the new step's message timeline and duration count
			// from zero.
			ticks = 0;
		}
	}

	protected void refreshViews(){
		// Each control's visibility follows the step's allowed flags while the tutorial runs; once
		// it is over, every control is shown again.
		GameActivity gvc = (GameActivity)CallCenter.getGameActivity();
		if (isUserInTutorial())
		{
			gvc.hideMainMenuButton();
			if (navigationAllowed()) gvc.showNavigationView();
			else gvc.hideNavigationView();

			if (toolsAllowed()) gvc.showTools();
			else gvc.hideTools();

			if (homeButtonAllowed())	gvc.visitorHomeButton.setVisibility(View.VISIBLE);
			else gvc.visitorHomeButton.setVisibility(View.INVISIBLE);
		}
		else{
			gvc.showMainMenuButton();
			gvc.showTools();
			gvc.showNavigationView();
			
			gvc.visitorHomeButton.setVisibility(View.VISIBLE);	
		}
	}

	public void arrowTick(){
		if (arrowsInPlay != null){
			for(TutorialArrowModel tam : arrowsInPlay){
				tam.refreshView();
			}
		}
	}
	
	public boolean homeButtonArrowAllowed() {
		return false;
	}
	/**
	 * Called repeatedly. The visit dialog appears only on the tick equal to delayBefore, so it is
	 * not shown again on later ticks of the step. For a watch-only step with duration 5, the fifth
	 * call brings ticks to 5 and advances; earlier calls refresh the message instead.
	 */
	public void tick(){
		if (allowed != null && allowed.getBoolean(VISIT_NEIGHBOR_ACTION)){
			int toShow = allowed.getInt("delayBefore");
			if (ticks == toShow) {
				showVisitNeighborDialog();
			}
		}
		ticks++;
		if (duration > 0 && ticks >= duration){
			if (GameContext.instance().userInfo.tutorialState >= tutorialFlow.size()){
				((GameActivity)CallCenter.getGameActivity()).hideTutorial();
			}
			nextState();
		}
		else{
			refreshMessages();
		}
	}

	/**
	 * Picks the message with the greatest start time not after the current tick. With messages
	 * {0:"A", 3:"B"} and ticks 4, "B" is shown; an empty string or no match hides the label.
	 */
	protected void refreshMessages(){
		if (messages != null) {
			int closestTime = -1;

			for (int time : messages.keySet()) {
				if (time <= ticks) {
					if (time > closestTime) {
						closestTime = time;
					}
				}
			}
			if (closestTime >= 0	&& messages.get(closestTime).length() > 0) {
				showMessage(messages.get(closestTime));
			} else {
				((GameActivity) CallCenter.getGameActivity()).hideTutorial();
			}
		}
		else {
			((GameActivity)CallCenter.getGameActivity()).hideTutorial();
		}
	}

	/**
	 * The tools arrow is hidden first and only re-shown when an arrow entry carries the tools
	 * flag; such entries create no board arrow. Example: coordinates x=240, z=360 place the arrow
	 * at server point 340, 480.
	 */
	protected void showArrows(){
		((GameActivity)CallCenter.getGameActivity()).setArrowHidden(true);
		clearArrowsIfNeeded();
		if (arrowsInPlay != null){
			for(TutorialArrowModel tam :arrowsInPlay){
				tam.clearAssociatedView();
			}
		}
		arrowsInPlay = new ArrayList<TutorialArrowModel>();
		if (arrows != null && !arrows.isEmpty()){
			for (StormHashMap cga : arrows){
				if (cga.getBoolean(TOOLS_ALLOWED)){
					((GameActivity)CallCenter.getGameActivity()).setArrowHidden(false);
					continue;
				}
				StormHashMap coordinates = cga.getDictionary("coordinates");
				TutorialArrowModel tam = new TutorialArrowModel();
				Vertex place = Vertex.make();
				place.setWithServerPoint(coordinates.getInt("x") + TUTORIAL_PARSER_ARROW_OFFSET_X, 0, coordinates.getInt("z") + TUTORIAL_PARSER_ARROW_OFFSET_Z);
				tam.setPosition(place);
				tam.setHidden(false);
				arrowsInPlay.add(tam);
			}
		}
	}

	protected void clearArrowsIfNeeded() {
		if (arrowsInPlay != null && !arrowsInPlay.isEmpty()) {
			for (TutorialArrowModel tam : arrowsInPlay) {
				tam.clearAssociatedView();
			}
		}
	}
	
	/**
	 * Fades the view from transparent to opaque and back for 700 ms per pass; repeatTimes is the
	 * number of repeats after the first pass.
	 */
	static public void flashArrow(View view, int repeatTimes){
		AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
		anim.setRepeatCount(repeatTimes);
		anim.setRepeatMode(Animation.REVERSE);
		anim.setDuration(700);
		view.startAnimation(anim);
	}

	/**
	 * Text and visibility are set only when the message differs, so calls from each tick do not
	 * re-show an unchanged label.
	 */
	protected void showMessage(String theMessage){
		GameActivity gvc = (GameActivity)CallCenter.getGameActivity();
		if (!gvc.tutorialLabel.getText().toString().equals(theMessage)){
			gvc.tutorialLabel.setText(theMessage);
			gvc.showTutorial();
		}
	}

	/**
	 * Parses only while the stored tutorial state and currentState are both inside the flow;
	 * otherwise the tutorial ends.
	 */
	protected void parseCurrentState(){
		if (GameContext.instance().userInfo.tutorialState < tutorialFlow.size()){
			if (currentState < tutorialFlow.size()) {
				StormHashMap passage = tutorialFlow.get(currentState);
				Log.d(AppConfig.LOG_TAG, passage.toString());
				messages = new HashMap<Integer, String>();
				// "message" is either a single string or an array. Array strings start at the
				// running time without advancing it; list entries need more than two elements and
				// hold [text, delay, ...], placing text at the running time and then adding delay.
				// Example: [["A",3,x],"B"] gives A at tick 0 and B at tick 3.
				ArrayList<Object> msgs = (ArrayList<Object>) passage.getArray("message");
				if (msgs != null) {
					int time = 0;
					for (Object msg : msgs) {
						if (msg instanceof String) {
							messages.put(time, (String) msg);
						} else {
							ArrayList messageItem = (ArrayList) msg;
							if (messageItem != null && messageItem.size() > 2) {
								String message = (String) messageItem.get(0);
								messages.put(time, message);
								int timeToAdd = ((Integer) messageItem.get(1))
										.intValue();
								time += timeToAdd;
							}
						}
					}
				} else {
					String message = passage.getString("message");
					if (message != null) {
						messages.put(0, message);
					}
				}

				// Cells named by the step are fertilized before its arrows and camera are set up.
				fertilizeIfRequired();

				duration = passage.getInt("duration");
				arrows = (List<StormHashMap>) passage.getArray("arrows");
				highlights = (List<StormHashMap>) passage.getArray("highlights");
				advance = (List<StormHashMap>) passage.getArray("advance");
				allowed = passage.getDictionary("allowed");
				showArrows();
				setCamera();

				// check if we need to display a message dialog view
				String messageDialog = passage.getString("messageDialogView");
				if (messageDialog != null && messageDialog.length() > 0) {
					MessageDialogView theDialog = MessageDialogView.getViewWithSuccessMessage(AppBase.instance().currentActivity(), messageDialog);
					theDialog.show();
				}
			}
			else {
				endTutorial();
			}
		}
		else {
			endTutorial();
		}
	}

	/**
	 * Shown only on the user's own board and only when the configured profile id is non-empty.
	 */
	protected void showVisitNeighborDialog(){
		if (allowed.getBoolean(VISIT_NEIGHBOR_ACTION) && !GameContext.instance().isCurrentBoardForeign()){
			String tutorialProfileId = GameContext.instance().appConstants.tutorialProfileId;
			if (tutorialProfileId.length() > 0){
				TutorialVisitDialogView theView = new TutorialVisitDialogView((GameActivity)CallCenter.getGameActivity(), tutorialProfileId);
				ViewUtil.showOverlay(theView);
			}
		}
	}

	/**
	 * For each fertilize entry with coordinates, converts the server point to a board vertex and
	 * fertilizes the exact cell there, skipping points with no cell.
	 */
	protected void fertilizeIfRequired() {
		ArrayList<StormHashMap> fertilize = (ArrayList<StormHashMap>)tutorialFlow.get(currentState).getArray("fertilize");
		if (fertilize != null) {
			for (StormHashMap aStormHashMap : fertilize) {
				StormHashMap coords = aStormHashMap.getDictionary("coordinates");
				if (coords != null) {
					Board board = Board.currentBoard();
					
					Vertex aVertex = Vertex.serverPointToVertex(coords.getInt("x"), coords.getInt("z"));
					Cell theCell = board.getExactCell(aVertex);
					if (theCell != null) {
						BoardManager.instance().fertilizeCell(theCell);
					}
				}
			}
		}
	}

	protected void actionPerformed(String action){
		actionPerformed(action, null);
	}

	/**
	 * Advances unconditionally when the step's dialog button is pressed, ending the tutorial if
	 * that passes the last step or no flow is loaded.
	 */
	public void messageDialogViewButtonClicked() {
		setTutorialState(currentState+1);
		int tutorialFlowSize = 0;
		if (tutorialFlow != null) {
			tutorialFlowSize = tutorialFlow.size();
		}
		if (currentState >= tutorialFlowSize){
			endTutorial();
		}
	}
	
	protected void actionPerformed(String action, Cell cell){
		actionPerformed(action, -1, cell);
	}

	protected void actionPerformed(String action, int object, Cell cellClicked) {
		// When the step has no advance entries, the action is ignored apart from remembering the
		// selected cell.
		if (advance != null && !advance.isEmpty()) {
			if (arrows != null) {
				//if it's an emptyClick, or anything without an object, bubble up
				boolean canProceed = arrows.isEmpty();
				for (StormHashMap cga : arrows) {
					if (!canProceed && !cga.getBoolean("optional")
							&& !cga.getBoolean(TOOLS_ALLOWED) && cellClicked != null) {
						StormHashMap coordinates = cga.getDictionary("coordinates");
						
						Cell actualCell = cellClicked;
						//put ourselves in the best chance possible to figure out which cell to use
						if (actualCell == null) {
							actualCell = GameController.instance().selectedCell;
						}
						if (action.equals(PREPARE_CONTRACT_ACTION) && actualCell == null && lastCellSelected != null) {
							actualCell = lastCellSelected;
						}
						if (action.equals(HARVEST_CONTRACT_ACTION) && actualCell == null) {
							actualCell = lastCellSelected;
						}
						if (action.equals(HARVEST_ACTION) && actualCell == null) {
							actualCell = lastCellSelected;
						}
						if (action.equals(WATER_ACTION) && actualCell == null) {
							actualCell = lastCellSelected;
						}
						if (actualCell != null && (int) actualCell.x == coordinates.getInt("x") && (int) actualCell.z == coordinates.getInt("z")) {
							canProceed = true;
							break;
						}
					} else {
						canProceed = true;
						break;
					}
				}
				if (!canProceed) {
					return;
				}
			}
			StormHashMap removeObject = null;
			// Takes the first entry with extra keys whose action name matches; the object value is
			// not compared. If none matches, a fresh map is built that can never be identical to a
			// list entry, so only the rules below can match.
			for (StormHashMap acceptableActionAndObject : advance) {
				String aString = acceptableActionAndObject.getString("action");
				if (acceptableActionAndObject.size() > 1 && aString != null && aString.equals(action)) {
					removeObject = acceptableActionAndObject;
					break;
				}
			}
			if (removeObject == null) {
				removeObject = new StormHashMap();
				removeObject.put("action", action);
			}
			int removeIndex = -1;
			for (int i = 0; i < advance.size(); i++) {
				StormHashMap acceptableActionAndObject = advance.get(i);
				String aString = acceptableActionAndObject.getString("action");

				// the user tapped on the same item again
				if (aString != null && aString.equals(TAP_ON_SAME_ITEM_ACTION)
						&& action.equals(TAP_ON_ITEM_ACTION)
						&& GameController.instance().selectedCell == lastCellSelected) {
					removeIndex = i;
					break;
				}
				if (acceptableActionAndObject == removeObject) {
					removeIndex = i;
					break;
				} else if (acceptableActionAndObject.size() == 1 && aString != null){
					//it is the type they're looking for! It doesn't matter where the object they clicked is, they just need to click anywhere to proceed
					if (action.equals(aString) && removeIndex == -1) removeIndex = i;
				}
			}
			// Only one entry is removed per action. Emptying the list moves to the next state,
			// ending the tutorial if no step remains. Example: advance [{action:"plowIt"}] and
			// action "plowIt" removes index 0 and advances.
			if (removeIndex >= 0) {
				advance.remove(removeIndex);
				if (advance.isEmpty()) {
					setTutorialState(currentState+1);
					if (currentState >= tutorialFlow.size()){
						endTutorial();
					}
				}
				updateTutorialUI();
			}
			// Recorded after matching so the next call can compare the new selection with this
			// one.
			lastCellSelected = GameController.instance().selectedCell;
		}
		else{
			lastCellSelected = GameController.instance().selectedCell;
		}
	}

	/**
	 * Order: the game controller and label are cleared before the state is set to the finished
	 * value. setTutorialState stores the state before rebuilding the UI, so if that rebuild calls
	 * back here, the nested state change is a no-op and recursion stops. References are then
	 * released, and the expansion and control views are refreshed.
	 */
	protected void endTutorial(){
		GameController.instance().endTutorial();
		((GameActivity)CallCenter.getGameActivity()).hideTutorial();
		setTutorialState(10000);
		releaseTutorial();
		OnBoardExpansion.instance().refreshView();
		refreshViews();
	}

	protected void nextState(){
		setTutorialState(currentState+1);
		updateTutorialUI();
	}

	public void performedOpenMarketOnCell(Cell cell){
		actionPerformed(OPEN_MARKET_ACTION, cell);
	}

	public void harvestCell(Cell cell){
		actionPerformed(HARVEST_ACTION, cell.itemId, cell);
	}
	
	public boolean patchAllowed(Cell cell){
		return actionAllowed(PLOW_ACTION, cell);
	}

	/**
	 * A step without a "market" dictionary blocks the market; outside the tutorial, or with no
	 * allowed map, it stays open.
	 */
	public boolean marketAllowed(){
		boolean result = true;
		if (isUserInTutorial() && allowed != null) {
			StormHashMap market = allowed.getDictionary("market");
			if (market == null) {
				result = false;
			}
		}
		return result;
	}

	public boolean avatarsAllowed() {
		boolean result = true;
		if (allowed != null) {
			boolean avatarsNotAllowed = allowed.getBoolean("avatarsNotAllowed");
			if (isUserInTutorial() && avatarsNotAllowed) {
				result = false;
			}
		}
		return result;
	}
	public boolean harvestAllowedForCell(Cell cell){
		return actionAllowed(HARVEST_ACTION, cell) || actionAllowed(HARVEST_CONTRACT_ACTION, cell);
	}
	
	public boolean prepareAllowedForCell(Cell cell) {
		return actionAllowed(PREPARE_CONTRACT_ACTION, cell) || actionAllowed(PREPARE_ACTION,  cell);
	}

	/**
	 * Maps three enqueued action codes to place, plow and water events; other codes are ignored.
	 */
	public void wrapperEnqueued(ActionWrapper wrapper) {
		if (wrapper.action == 7){
			placedItem(wrapper.itemId, wrapper.cell);
		}
		else if (wrapper.action == 8){
			performedPlowOnCell(wrapper.cell);
		}
		else if (wrapper.action == 12) {
			actionPerformed(WATER_ACTION, wrapper.cell);
		}
	}

	public void placedItem(int itemId, Cell cell) {
		actionPerformed(PLACE_ITEM_ACTION, cell);
	}

	public void performedPlowOnCell(Cell cell) {
		actionPerformed(PLOW_ACTION, cell);
	}

	public boolean plantAllowed() {
		return !isUserInTutorial();	
	}

	public boolean canExitEditMode() {
		return !isUserInTutorial();
	}

	public boolean navigationAllowed(){
		// && binds tighter than ||, so outside the tutorial this is always true; inside, it needs
		// an allowed map with the flag set. The same holds for the two checks below.
		return !isUserInTutorial() || allowed != null && allowed.getBoolean(NAVIGATION_ALLOWED);
	}

	public boolean toolsAllowed(){
		return !isUserInTutorial() || allowed != null && allowed.getBoolean(TOOLS_ALLOWED);
	}

	public boolean homeButtonAllowed(){
		return !isUserInTutorial() || allowed != null && allowed.getBoolean(HOME_BUTTON_ALLOWED);
	}

	/**
	 * During the tutorial the done button needs a market dictionary whose categoryId equals
	 * DONE_BUTTON_CATEGORY_ID; a missing allowed map or market disables it.
	 */
	public boolean doneButtonAllowed() {
		boolean doneAllowed = true;
		if (isUserInTutorial()) {
			if (allowed == null) {
				doneAllowed = false;
			}
			else {
				StormHashMap hmap = allowed.getDictionary("market");
				if (hmap != null) {
					int theCategoryId = hmap.getInt("categoryId");
					if (theCategoryId != DONE_BUTTON_CATEGORY_ID) {
						doneAllowed = false;
					}
				}
				else {
					doneAllowed = false;
				}
			}
		}
		return doneAllowed;
	}

	/**
	 * Only counts when nothing is selected. The tapped world point is scaled by 120 into server
	 * coordinates on a throwaway cell, so the arrow gate can compare it; for example x 2.5 becomes
	 * 300.
	 */
	public void tapThatDidNotConfirm(Vertex point){
		if (GameController.instance().selectedCell == null){
			int x = (int)(point.x*120.0f);
			int z = (int)(point.z*120.0f);
			actionPerformed(TAP_THAT_DID_NOT_CONFIRM, 0, new Cell(x, z, 2, GameContext.instance().now(), 0));
		}
	}

	public void tappedOnCell(Cell cell){
		if (cell != null){
			actionPerformed(TAP_ON_ITEM_ACTION, cell.itemId, cell);
		}
	}

	public void tappedOnEmptyLand(Vertex point){
		actionPerformed(EMPTY_CLICK_ACTION);
	}

	public void tappedOnItemId(int itemId){
		actionPerformed(TAP_ON_ITEM_ACTION, itemId, null);
	}

	public void marketOpenedFromPlow(){
		actionPerformed(OPEN_MARKET_ACTION);
		((GameActivity)CallCenter.getGameActivity()).setArrowHidden(true);
	}

	public void marketClosedNoSelection(){
		actionPerformed(CLOSE_MARKET_ACTION);
		refreshViews();
	}

	public void marketSelectedItem(int itemId){
		actionPerformed(SELECT_FROM_MARKET_ACTION, itemId, null);
	}

	public void marketCategorySelected(int categoryId){
		actionPerformed(OPEN_MARKET_CATEGORY, categoryId, null);
	}

	public void leveledUpTo(int level){
		actionPerformed(LEVEL_UP_ACTION, level, null);
	}

	/**
	 * Landing on a foreign board counts as visiting a neighbour, landing on one's own as going
	 * home; controls are refreshed for the new board.
	 */
	public void farmVisited(){
		if (GameContext.instance().isCurrentBoardForeign()){
			actionPerformed(VISIT_NEIGHBOR_ACTION);
		}
		else{
			actionPerformed(GO_HOME_ACTION);
		}
		refreshViews();
	}

	public boolean shouldShowMarketOverlayForCategoryId(int categoryId){
		if (!isUserInTutorial()){
			return false;
		}
		return  isMarketInSingleItemMode();
	}

	/**
	 * Requires the allowed map to be loaded. True when the market is limited to a category with no
	 * item given.
	 */
	public boolean onlyCategory(){
		StormHashMap categoryAndItemAllowed = allowed.getDictionary("market");
		return categoryAndItemAllowed != null && categoryAndItemAllowed.get("itemId") == null;
	}

	/**
	 * The market value may be the "full" string or a map; only a map containing an itemId key puts
	 * the market in single-item mode.
	 */
	public boolean isMarketInSingleItemMode() {
		boolean result = false;

		if (isUserInTutorial() && allowed != null) {
			Object market = allowed.get("market");
			if (market != null && !market.equals(FULL_MARKET_ALLOWED) && market instanceof StormHashMap) {
				StormHashMap marketMap = (StormHashMap)market;
				if (marketMap != null) {
					if (marketMap.containsKey("itemId")) {
						result = true;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Moves the camera to the step's optional camera point, converted from server coordinates.
	 */
	protected void setCamera(){
		StormHashMap cameraPoint = tutorialFlow.get(currentState).getDictionary("camera");
		if (cameraPoint != null){
			int x = cameraPoint.getInt("x");
			int z = cameraPoint.getInt("z");
			Vertex itemPoint = Vertex.serverPointToVertex(x, z);
			DriveEngine.currentScene.focusCameraOnPoint(itemPoint);
		}
	}

	public boolean categoryAllowed(int categoryNum){
		boolean result = true;
		if (isUserInTutorial()) {
			if (!marketAllowed()){
				result = false;
			}
			else{
				StormHashMap categoryAndItemAllowed = allowed.getDictionary("market");
				if (categoryAndItemAllowed == null) {
					result = false;
				} else {

					// A categoryId of 0 allows every category; any other value allows only that
					// one. itemAllowed below applies the same rule to itemId.
					int theCategory = categoryAndItemAllowed.getInt("categoryId");
					if (theCategory != 0) {
						if (categoryNum != theCategory) {
							result = false;
						}
					}
				}
			}
		}
		return result;
	}

	public boolean itemAllowed(int itemNum) {
		boolean result = true;
		if (isUserInTutorial()) {
			if (!marketAllowed()){
				result = false;
			}
			else {
				StormHashMap categoryAndItemAllowed = allowed.getDictionary("market");
				if (categoryAndItemAllowed == null) {
					result = false;
				}
				else {

					int theItem = categoryAndItemAllowed.getInt("itemId");
					if (theItem != 0) {
						if (itemNum != theItem) {
							result = false;
						}
					}
				}
			}

		}
		return result;
	}

	/**
	 * During the tutorial an action is allowed only through an advance entry. The entry's object
	 * must be 0 or less, or equal the cell's item or secondary item. Then either no arrows are
	 * defined, or an optional arrow exists, or an arrow's coordinates match the cell.
	 */
	protected boolean actionAllowed(String actionType, Cell cell){
		boolean result = true;
		if (isUserInTutorial()){
			result = false;
			if (advance != null) {
				for (StormHashMap cgo : advance) {
					if (cgo.getString("action").equals(actionType)) {
						int item = cgo.getInt("object");
						if (item <= 0 || cell != null && (item == cell.itemId || item == cell.secondaryItemId)) {
							if (arrows != null) {
								for (StormHashMap cga : arrows) {
									if (cga.getBoolean("optional")) {
										return true;
									}
									StormHashMap coordinates = cga.getDictionary("coordinates");
									if (cell != null && coordinates != null && coordinates.getInt("x") == (int) cell.x && coordinates.getInt("z") == (int) cell.z) {
										return true;
									}
								}
							} else {
								return true;
							}
						} else {
							// the required object doesn't match this cell
							continue;
						}
					}
					// factory items are always allowed for contract harvest and market selection
					if ((cgo.getString("action").equals(HARVEST_CONTRACT_ACTION) ||
							cgo.getString("action").equals(SELECT_FROM_MARKET_ACTION)) && cell != null && cell.getItem() != null && cell.getItem().isFactory()) {
						return true;
					}
				}
			}
		}
		return result;
	}

	public boolean clickAllowedForPoint(CGPoint point){
		return clickAllowedForPoint(DriveEngine.currentScene.worldPointFromScreenPoint(point));
	}

	/**
	 * Watch-only steps reject every click. With arrows, a click passes on an optional arrow, or
	 * when an arrow matches either the floored world point scaled by 120 or the board cell under
	 * the point. Example: point (2.7, 3.1) gives 240, 360.
	 */
	public boolean clickAllowedForPoint(Vertex point){
		boolean result = true;
		if (isUserInTutorial()){
			if (isWatchOnlyStep()) {
				result = false;
			} else if (arrows != null && arrows.size() != 0){
				result = false;
				for(StormHashMap cga : arrows){
					if (cga.getBoolean("optional")){
						result = true;
						break;
					}

					StormHashMap coordinates = cga.getDictionary("coordinates");
					if (coordinates != null) {
						int x = (int) Math.floor(point.x) * 120;
						int z = (int) Math.floor(point.z) * 120;
						if (coordinates.getInt("x") == x && coordinates.getInt("z") == z) {
							result = true;
							break;
						} else {
							Cell currentCell = Board.currentBoard().getCell(point);
							if (currentCell != null){
								if (coordinates.getInt("x") == currentCell.x && coordinates.getInt("z") == currentCell.z){
									result = true;
									break;
								}
							}
						}
						// A non-matching arrow resets the result so only a later match can allow
						// the click.
						result = false;
					}

				}
			}
		}
		return result;
	}

	/**
	 * Steps with a positive duration advance on their own through tick and take no taps.
	 */
	public boolean isWatchOnlyStep(){
		return duration > 0;
	}

	public void marketModeExited(){
		actionPerformed(DONE_ACTION);
	}

	public void suggestedMode(int mode) {
	}

	public void complete() {
	}


	public void advancePreparationOnCell(Cell cell) {
		actionPerformed(PREPARE_CONTRACT_ACTION, cell);
	}

	/**
	 * Every highlight entry is expected to carry coordinates, compared with the cell's truncated
	 * position.
	 */
	public boolean shouldBeHighlighted(Cell c){
		boolean result = false;
		if (isUserInTutorial() && highlights != null){
			for(StormHashMap cgc : highlights){
				StormHashMap coordinate = cgc.getDictionary("coordinates");
				if (coordinate.getInt("x") == (int)c.x && coordinate.getInt("z") == (int)c.z ){
					result = true;
					return result;
				}
			}
		}
		return result;
	}

	public boolean canMinimizeMarket() {
		return !isUserInTutorial();
	}

	public void prepareCell(Cell cell) {
		actionPerformed(PREPARE_ACTION, cell);
	}

	public void harvestContract(int itemId) {
		actionPerformed(HARVEST_CONTRACT_ACTION, itemId, null);
	}

	public boolean waterAllowedForCell(Cell cell) {
		return actionAllowed(WATER_ACTION, cell);
	}

	/**
	 * The avatar-finished event counts only while the tutorial is active.
	 */
	public void avatarDoneConsumming(){
		if (isUserInTutorial()) {
			actionPerformed(AVATAR_DONE_ACTION);
		}
	}

	public String currentMarketLabel() {
		return "";
	}
	
	public boolean marketAllowedForCell(Cell cell) {
		return false;
	}
	
	/**
	 * Ends the tutorial regardless of the current step, clearing its state, arrows and gating.
	 */
	public void forceToEnd() {
		endTutorial();		
	}
}
