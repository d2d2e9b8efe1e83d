package com.belratix.app.controllers.helpers;

import android.view.View;

import com.belratix.app.controllers.GameController;
import com.belratix.app.model.Cell;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.controllers.helpers.TutorialParserBase;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.TutorialArrowModel;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Tutorial rules for this game: which market, catalog, genre and DJ actions are allowed, plus
 * arrows and overlays.
 */
public class TutorialParser extends TutorialParserBase
{
	private static TutorialParser instance = null;
	
	private static final String TAP_ON_CATALOG_ACTION		  = "tapOnCatalog";
	private static final String TAP_ON_COLLECTION_ACTION      = "tapOnCollection";
	private static final String TAP_ON_COLLECTION_ITEM_ACTION = "tapOnCollectionItem";
	private static final String ADD_TO_METER_ACTION           = "addToMeter";
	private static final String SELECT_GENRE_ACTION 		  = "selectGenre";
	
	private final int RESTAURANT_TUTORIAL_PARSER_ARROW_OFFSET = 0;
	
	
	public static TutorialParser instance() 
	{
		if (null == instance) {
			instance = new TutorialParser();
		}
		return instance;
	}
    @Override
    public void refreshViews(){
    	super.refreshViews();
    	//Check if user allowed to do done
    	if (super.doneButtonAllowed()){
    		// Button 9 is enabled only when the base class allows done.
    		CallCenter.getGameActivity().marketTabView.buttons[9].setEnabled(true);
    	}
    	else{
    		CallCenter.getGameActivity().marketTabView.buttons[9].setEnabled(false);
    	}
    	if (!isUserInTutorial()){
    		//Show order button
    		CallCenter.getGameActivity().orderButton.setVisibility(View.VISIBLE);
    	}
    	showOveraysIfNeeded();
    }
	@Override
	public void showArrows(){
		//hide all arrows first.
		CallCenter.getGameActivity().setArrowHidden(true);
		clearArrowsIfNeeded();
		// Arrows are rebuilt from scratch each time; the list is replaced even when no arrows
		// follow.
		arrowsInPlay = new ArrayList<TutorialArrowModel>();

		//Check if no arrows we don't put them
		if (arrows == null || arrows.isEmpty()) return;
		
		//Construct arrows for tutorial animation
		for (StormHashMap arrowsHash : arrows){
			// A tools entry only reveals the tools arrow and an upArrow entry only reveals the up
			// arrow; neither adds a board arrow.
			if (arrowsHash.getBoolean("tools")){
				CallCenter.getGameActivity().setArrowHidden(false);
				continue;
			}
			//Check if it is an up arrow.
			if (arrowsHash.getBoolean("upArrow")){
				CallCenter.getGameActivity().setUpArrowHidden(false);
				continue;
			}
			// Any board-positioned entry hides the up arrow again, so a later entry can undo an
			// earlier upArrow.
			CallCenter.getGameActivity().setUpArrowHidden(true);
			
			
			StormHashMap coordinates = arrowsHash.getDictionary("coordinates");
			TutorialArrowModel arrowModel = new TutorialArrowModel();
			Vertex point = Vertex.serverPointToVertex(coordinates.getInt("x") + RESTAURANT_TUTORIAL_PARSER_ARROW_OFFSET, 
					coordinates.getInt("z") + RESTAURANT_TUTORIAL_PARSER_ARROW_OFFSET);
			arrowModel.setPosition(point);
			arrowModel.setHidden(false);
			arrowsInPlay.add(arrowModel);
		}
	}
	@Override
	public boolean marketAllowed(){
		//If user not in tutorial then there is no state he is 
		//restricted to
		boolean allowedB = true;
		// Outside the tutorial everything is allowed; inside, a missing allowed map or market
		// entry blocks the market.
		if (isUserInTutorial()){
			if (allowed == null){
				allowedB = false;
			}
			else{
				StormHashMap market = allowed.getDictionary("market");
				if (market == null){
					allowedB = false;
				}
				else if (market instanceof StormHashMap){
					// Category 10 is allowed only while the selected cell holds a stove.
					if (market.getInt("categoryId") == 10){
						//Allow stoves.
						Cell cell = GameController.instance().selectedCell;
						allowedB = cell != null && cell.getItem().isStove() ? true : false;
					}
				}
			}
		}
		return allowedB;
	}
	public void tappedOnCatalog(){
		//Check if they are in tutorial if so notify otherwise ignore.
		if (isUserInTutorial()){
			actionPerformed(TAP_ON_CATALOG_ACTION);
		}		
	}
	
	public void tappedOnCollection() {
		//Notify only when the user is in tutorial.
		if (isUserInTutorial()){
			actionPerformed(TAP_ON_COLLECTION_ACTION);
		}
	}
	
	public void tappedOnCollectionItem() {
		//Notify only when the user is in tutorial.
		if (isUserInTutorial()){
			actionPerformed(TAP_ON_COLLECTION_ITEM_ACTION);
		}
	}
	public int enabledCatalogId(){
		//Check if user in tutorial		
		if (isUserInTutorial()){			
			// Reads allowed without a null check, unlike marketAllowed; -1 means no restriction.
			StormHashMap market = allowed.getDictionary("market");
			//Check that market exists.
			if (market != null){
				return market.getInt("catalogId");
			}
			
		}
		//User is in all catalogs
		return -1;
	}
	public int enabledCatalogItemId(){
		//Check if user in tutorial
		
		if (isUserInTutorial()){			
			StormHashMap market = allowed.getDictionary("market");
			//Check that market exists.
			if (market != null){
				return market.getInt("itemId");
			}
			
		}
		
		//User enabled to all catalog items
		return -1;
	}
	public void addToMeter(int level){
		//Send message
		actionPerformed(ADD_TO_METER_ACTION);
	}
	
	
	//Genre bar
	public boolean genreAllowed(int genreId){
		boolean allowedB = true;
		//check if user in tutorial
		if (isUserInTutorial()){
			// In the tutorial a genre is allowed only if an advance action selects exactly that
			// genre id.
			allowedB = false;
			//Check if genre is in advance actions.
			Iterator<StormHashMap> iter = advance.iterator();
			while(iter.hasNext()){
				StormHashMap anAction = iter.next();
				if (anAction.getString("action").equals(SELECT_GENRE_ACTION) && anAction.getInt("object") == genreId){
					allowedB = true;
					break;
				}
			}
		}
		return allowedB;
	}
	
	public void selectGenre(int genreId){
		//Send message
		actionPerformed(SELECT_GENRE_ACTION,genreId,null);
	}
	public boolean djSetAllowed(){
		/*
		allowed: {
	        "djSetAllowed" : true
		 */
		//Check if user in tutorial
		boolean isDJSetAllowedB = true;
		// In the tutorial a missing allowed map forbids DJ sets; otherwise the flag decides.
		if (isUserInTutorial()){
			isDJSetAllowedB = false;
			if (allowed != null){
				isDJSetAllowedB = allowed.getBoolean("djSetAllowed");
			}
		}
		return isDJSetAllowedB;
	}
	
	@Override
	protected void showOveraysIfNeeded(){
		//hide meter arrow if needed
		CallCenter.getGameActivity().setMeterArrowHidden(true);
		if (isUserInTutorial() == false) return;
		// A state index past the end of the flow shows no overlay.
		if (tutorialFlow.size() <= currentState)return;
		String overlay = (String)tutorialFlow.get(currentState).getString("overlay");
        if(overlay == null || overlay.length() <= 0) return;
        if(overlay.equals("meter")){
        	CallCenter.getGameActivity().setMeterArrowHidden(false);
            CallCenter.getGameActivity().showNavigationView();
        	CallCenter.getGameActivity().hideMainMenuButton();
        	CallCenter.getGameActivity().marketButton.setVisibility(View.INVISIBLE);
        	CallCenter.getGameActivity().orderButton.setVisibility(View.INVISIBLE);
        }
	}
	
}
