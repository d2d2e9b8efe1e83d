/*
 * Shows one market Item as a tile with its name, thumbnail, price or lock state, stock count and
 * sale badge, and turns touches on it into either a tap action or a drag that attaches a phantom
 * cell to the cursor for placing on the board. setup binds the item and then calls refreshState,
 * which reads the GameContext and BoardManager singletons to decide what is visible; refresh and
 * itemWasUnlocked run refreshState again. onTouchEvent sends down, move and up events to
 * touchDown, onDrag and touchUp. The clickPossible flag is set on touch down and cleared by the
 * first drag or by tap handling, and touchUp reads it to tell a tap from a drop. Items with reward
 * type 0 also forward their raw coordinates to RawInputHandler, and setup must run before any of
 * these because they dereference item.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belratix.app.AppConfig;
import com.belratix.app.R;
import com.belratix.app.activity.GameActivity;
import com.belratix.app.activity.MarketActivity;
import com.belratix.app.controllers.GameController;
import com.belratix.app.controllers.InputHandling.Cursor;
import com.belratix.app.controllers.InputHandling.GameInputHandler;
import com.belratix.app.controllers.helpers.ActionTransitions;
import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.Cell;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.base.StormApiRequestDelegate;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.StringUtil;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.Refreshable;
import com.belratix.base.view.S8ImageView;
import com.belratix.base.view.Setupable;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.StormApi;
import com.belratix.dolphin.controllers.InputHandling.ConfirmModel;
import com.belratix.dolphin.controllers.InputHandling.RawInputHandler;
import com.belratix.dolphin.controllers.helpers.ActionWrapper;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.utilities.DialogManager;
import com.belratix.dolphin.utilities.ImageUtilExtensions;

import java.util.ArrayList;

public class MarketTabItemView extends RelativeLayout implements Setupable, ItemUnlockedProtocol, Refreshable {	
	
	public ImageButton itemButton = null;
	public TextView itemNameLabel = null;	
	public View itemInventoryView = null;
	public TextView itemInventoryLabel = null;
	public TextView costLabel = null;
	public ImageView costImage = null;
	public ImageView newImageView = null;
	public ImageView saleImageView = null;
	public S8ImageView itemImage = null;
	public ImageButton leftInfoButton;
	public ImageButton infoButton;
	public ImageButton constructableInfoButton;
	public TextView neighborLabel;
	public View unlockView;
	public TextView unlockCostLabel;
	/**
	 * Raw screen position of the last accepted touch point. It is null between gestures, so move
	 * events that arrive without a preceding down are ignored.
	 */
	protected CGPoint lastTouch = null;
	public Item item;
	/**
	 * Set in touchDown when the tutorial allows this item, and cleared by the first qualifying
	 * drag or by touchUp. While it stays true, touchUp treats the gesture as a tap rather than a
	 * drop.
	 */
	public boolean clickPossible;
	/**
	 * Within this class it is only written, set to false when a drag attaches a cell to the
	 * cursor.
	 */
	public boolean allowScrolling;
	/**
	 * Cached by setNumberInStorage. While it is above zero, checkItemUsable skips every price and
	 * neighbor check.
	 */
	public int numberInStorage;
	/**
	 * Given in density-independent units and multiplied by the screen density in setup to get the
	 * label width in pixels.
	 */
	public static final float ITEM_WIDTH = 80.0f;
	public static final float ITEM_HEIGHT = 90.0f;
	

    /**
     * Inflates getLayout() into this view and looks up every child by id. constructableInfoButton
     * and saleImageView are null-checked later, so a layout may leave them out. getLayout runs
     * during construction, so an override must not depend on fields of a subclass.
     */
    public MarketTabItemView(Context context) {
        super(context);
        	LayoutInflater inflater =
                (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	inflater.inflate(getLayout(), this, true);
    	
    	itemButton = (ImageButton)findViewById(R.id.item_button);
    	itemNameLabel = (TextView)findViewById(R.id.item_name_label);
    	itemInventoryView = (View)findViewById(R.id.item_inventory_view);
    	itemInventoryLabel = (TextView)findViewById(R.id.item_inventory_label);
    	costLabel = (TextView)findViewById(R.id.cost_label);
    	costImage = (ImageView)findViewById(R.id.cost_image);
    	newImageView = (ImageView)findViewById(R.id.new_image_view);    	
    	saleImageView = (ImageView)findViewById(R.id.sale_image_view);
    	itemImage = (S8ImageView)findViewById(R.id.item_image);
    	leftInfoButton = (ImageButton)findViewById(R.id.left_info_button);
    	infoButton = (ImageButton)findViewById(R.id.info_button);
		constructableInfoButton = (ImageButton)findViewById(R.id.constructable_Info_button);
    	neighborLabel = (TextView)findViewById(R.id.neighbor_label);
        unlockView = (View) findViewById(R.id.unlock_view);
        unlockCostLabel = (TextView) findViewById(R.id.unlock_cost_label);
    	
    	// Forwards the button's touches to this view's own handler and returns false, so the
    	// button still processes the event itself.
    	itemButton.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				MarketTabItemView.this.onTouchEvent(event);
				return false;
			}    		
    	});
    	
    	leftInfoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view){
				showInfo();
			}
		});
    	
    	infoButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showCrateInfo();
			}
		});

		if (constructableInfoButton != null){
			constructableInfoButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showConstructableInfo();
				}
			});
		}
       
    }    
    
    /**
     * Subclasses can override this to supply another layout that uses the same view ids.
     */
    protected int getLayout(){
    	return R.layout.market_tab_item_view;
    }
    
    /**
     * Any object that is not an Item is ignored and leaves the current item unchanged. The label
     * shows namePlural, but the fitting loop measures item.name.
     */
    public void setup(Object object) {
    	if (object instanceof Item){
    		this.item = (Item)object;    		
    		itemNameLabel.setTextSize(10);
    		itemNameLabel.setPadding(0, 0, 0, 0);
    		itemNameLabel.setText(item.namePlural);    		
    		itemImage.setImageUrl(ImageUtilExtensions.itemThumbnailImageUrlWithFileName(item.imagePath));
    		    		
    		float density = this.getResources().getDisplayMetrics().density; 
	        Paint textPaint = new Paint();

	        // Shrinks the font one step at a time from 10 until the measured width, scaled by
	        // density, fits the tile width, or until it reaches 4. For example, at density 2 the
	        // limit is 160; a name measuring 90 at size 10 gives 180, 9 gives about 162, and 8
	        // gives about 144, which fits.
	        float labelWidth = ITEM_WIDTH * density;
	        int textSize = 10;
	        while(true) {
	        	textPaint.setTextSize(textSize);
	        	float textWidth = textPaint.measureText(this.item.name) * density;
	        	if ( (textWidth <= labelWidth ) || textSize <= 4){
	        		break;
	        	}
	        	textSize--;
	        }
	        
    		itemNameLabel.setTextSize(textSize);
    		// Sets a top padding of 3 density-independent units, converted to pixels.
    		int padding = (int)(3.0f * getResources().getDisplayMetrics().density);
    		itemNameLabel.setPadding(0,padding,0,0);    			
    		
    		// reward type 5: crate
    		if (this.item.rewardType == 5){
    			infoButton.setVisibility(VISIBLE);
    		}else{
    			infoButton.setVisibility(INVISIBLE);
    		}
    		
    		adaptButtonEnabledState();  
    		refreshState();
    	}
    }
    
    public void refresh() {
    	refreshState();
    }

    /**
     * First resets every indicator to its default, then applies the rules in priority order, so
     * later branches override earlier ones. In the neighbor case the label shows minGroupSize
     * minus one; for example, a minGroupSize of 4 shows "3 neighbors" and hides the price.
     * Otherwise a favorCost above zero shows a gem price, and anything else shows the coin cost.
     */
    public void refreshState(){
		setNumberInStorage(BoardManager.instance().numberOfItemsInStorage(this.item.getUnrotatedItemId()));    	    	
    	this.itemInventoryView.setVisibility(INVISIBLE);
    	this.newImageView.setVisibility(INVISIBLE);
    	itemImage.setAlpha(255);
    	itemButton.setAlpha(255);    	
    	this.itemButton.setEnabled(true);    	
    	this.costImage.setVisibility(VISIBLE);
    	this.costLabel.setVisibility(VISIBLE);
    	this.neighborLabel.setVisibility(INVISIBLE);
    	this.unlockView.setVisibility(INVISIBLE);
    	
    	if (item.minGroupSize > GameContext.instance().userInfo.groupSize){    		
    		this.neighborLabel.setText(String.format("%d neighbors", this.item.minGroupSize-1));
    		this.neighborLabel.setVisibility(VISIBLE);
    		this.costImage.setVisibility(INVISIBLE);
    		this.costLabel.setVisibility(INVISIBLE);
    	}else if (item.favorCost > 0){
    		this.costImage.setImageResource(R.drawable.gem_xsmall);
    		this.costLabel.setText(StringUtil.stringWithAmount(this.item.favorCost));
    	}else{
    		this.costImage.setImageResource(R.drawable.coins_xsmall);
    		this.costLabel.setText(StringUtil.stringWithAmount(this.item.cost));
    	}
    	
    	if (this.item.helpText != null && this.item.helpText.length() > 0){
    		this.leftInfoButton.setVisibility(VISIBLE);
    	}else{
    		this.leftInfoButton.setVisibility(INVISIBLE);
    	}
    	
    	if (AppBase.FASHION_STORY()){    		
    		this.itemNameLabel.setTextColor(Color.argb(255, 20, 20, 20));
    		this.costLabel.setTextColor(Color.argb(255, 20, 20, 20));
    	}
    	
    	// The level lock overrides the price with a lock icon and "Level N", and shows the cost
    	// views again even if the neighbor branch hid them. The image and button alpha values
    	// range from 0 to 255 and depend on the story flavor.
    	if (this.item.minLevel > GameContext.instance().userInfo.getLevel() && !item.isUnlocked()){    		
    		this.costImage.setImageResource(R.drawable.thumbnail_lock_small);
    		this.costLabel.setText(String.format("Level %d", this.item.minLevel));
    		
    		if (AppBase.FASHION_STORY()){
        		itemImage.setAlpha(191);
        		itemButton.setAlpha(216);
        	} else if (AppBase.NIGHTCLUB_STORY()){
        		itemImage.setAlpha(127);
        		itemButton.setAlpha(51);
        	} else {
        		itemImage.setAlpha(191);
        		itemButton.setAlpha(153);
        	}    
    		
    		this.costLabel.setVisibility(VISIBLE);
    		this.costImage.setVisibility(VISIBLE);
    		this.neighborLabel.setVisibility(INVISIBLE);
    		
    		// A positive unlockFp shows the unlock price, and the button stays enabled so touchUp
    		// can offer the unlock dialog. With no unlock price, the button is disabled.
    		if (item.unlockFp() > 0){
    			unlockView.setVisibility(VISIBLE);
    			unlockCostLabel.setText(String.valueOf(item.unlockFp()));
    			leftInfoButton.setVisibility(INVISIBLE);
    		}else {
    		
	    		this.itemButton.setEnabled(false);	    		    		
	    		if (AppBase.FASHION_STORY()){
		    		this.itemNameLabel.setTextColor(Color.WHITE);
		    		this.costLabel.setTextColor(Color.WHITE);
	    		}
    		}
    	}else if (this.numberInStorage > 0){    		
    		this.itemInventoryLabel.setText(String.format("x%d", this.numberInStorage));
    		this.itemInventoryView.setVisibility(VISIBLE);
    	}else if (this.item.featured){
    		this.newImageView.setVisibility(VISIBLE);
    	}
    	
    	// Scans the sale list linearly for this item's id and swaps the button background to match
    	// the result.
    	if (this.saleImageView != null){
    		boolean itemIsOnSale = false;
    		ArrayList<Integer> saleItems = GameContext.instance().saleItems;    		
    		for (Integer saleItemId : saleItems){
    			if (saleItemId.intValue() == this.item.id){
    				this.itemButton.setImageResource(R.drawable.thumbnail_backgr_sale);
    				this.saleImageView.setVisibility(VISIBLE); 
    				itemIsOnSale = true;
    				break;
    			}
    		}
    		
    		if (!itemIsOnSale){
				this.itemButton.setImageResource(R.drawable.thumbnail_backgr);
				this.saleImageView.setVisibility(INVISIBLE);
			}
    	}

		// Shown only for constructable items that have none in storage.
		if(constructableInfoButton!=null){
			if (numberInStorage > 0){
				this.constructableInfoButton.setVisibility(INVISIBLE);
			}else if (item.isConstructable()){
				this.constructableInfoButton.setVisibility(VISIBLE);
			}else{
				this.constructableInfoButton.setVisibility(INVISIBLE);
			}
		}
    }


    
    /**
     * Opens a message dialog with a fixed header image and the item's help text.
     */
    public void showInfo(){    	
    	StormHashMap dict = new StormHashMap();
    	dict.put("headerImage", "header_success.png");
    	dict.put("description", this.item.helpText);
    	MessageDialogView.getView(this.getContext(),dict).show();
    }
    
    /**
     * Passes the item id under crateId to the crate info dialog.
     */
    public void showCrateInfo(){    	
    	StormHashMap infoDictionary = new StormHashMap();
    	infoDictionary.put("crateId", this.item.id);
    	CrateInfoView.getView(this.getContext(), infoDictionary).show();
    }

	/**
	 * Fills the item name into the localized format string.
	 */
	public void showConstructableInfo(){
		MessageDialogView.getViewWithSuccessMessage(this.getContext(), 
				String.format(getResources().getString(R.string.constructable_info_message),
						this.item.name)).show();
	}
    
    /**
     * Only shows the inventory view; it never hides it. refreshState hides the view again
     * immediately after calling this.
     */
    public void setNumberInStorage(int newNumberInStorage){
    	this.numberInStorage = newNumberInStorage;
    	
    	if (numberInStorage > 0){    		
    		this.itemInventoryLabel.setText(String.format("%d", this.numberInStorage));
    		this.itemInventoryView.setVisibility(VISIBLE);
    	}
    }    
    
    public void playTapSound(){
    	AppBase.instance().playTapSound();
    }
    
    /**
     * Applies the checks only when nothing is in storage, in this order: neighbors, cash, favor
     * points. It returns false at the first failure; for example, a cost of 500 against cash of
     * 300 fails the cash check. While an overlay is already showing, the dialog is skipped but the
     * result is still false. The level is not checked here, so callers check it themselves.
     */
    protected boolean checkItemUsable(){
    	boolean showingOverlay = ViewUtil.showingOverlay();
    	if(this.numberInStorage == 0){    		
    		if(this.item.minGroupSize > GameContext.instance().userInfo.groupSize) {
    			if (!showingOverlay)
    				DialogManager.instance().showDialog(this.getContext(), "dialogInsufficientNeighbors");
        		return false;
        	}
    		
    		if(this.item.cost > GameContext.instance().userInfo.cash) {
    			if (!showingOverlay)
    				DialogManager.instance().showDialog(this.getContext(), "dialogInsufficientCash");
        		return false;
        	}
    		
    		if(this.item.favorCost > GameContext.instance().userInfo.favorAmount) {   
    			if (!showingOverlay)
    				DialogManager.instance().showDialog(this.getContext(), "dialogInsufficientFP");
        		return false;
        	}    		
    	}
    	
    	return true;
    }
    
    /**
     * Checks favor points before cash, the reverse of checkItemUsable, and the cash dialog
     * receives the item id. Fertilizer returns early without refreshing the market tab mode. Items
     * with zero width are bought directly, and other non-matching items only trigger the refresh.
     */
    public void handleRewardPressed() {        
        if(this.item.minGroupSize > GameContext.instance().userInfo.groupSize) {
            DialogManager.instance().showDialog(this.getContext(), "dialogInsufficientNeighbors");
        } else if(this.item.favorCost > GameContext.instance().userInfo.favorAmount) {
            DialogManager.instance().showDialog(this.getContext(), "dialogInsufficientFP");
        } else if(this.item.cost > GameContext.instance().userInfo.cash) {          
            DialogManager.instance().showInsufficientCashDialog(this.getContext(), this.item.id);
        } else if(this.item.minLevel > GameContext.instance().userInfo.getLevel()) {
            Log.d(AppConfig.LOG_TAG, "Should be unreachable");
        } else {
            if(this.item.rewardType == Item.ITEM_REWARD_TYPE_FERTILIZER) {
                MarketActivity.fertilizerSelected(item.favorCost);
                return;
            } else if(this.item.rewardType == Item.ITEM_REWARD_TYPE_FERTILIZE_ALL) {
                MarketActivity.fertilizeAll();
            } else if(this.item.rewardType == Item.ITEM_REWARD_TYPE_CRATE){
            	MarketActivity.buyCrate(this.item.id);
            } else if(this.item.width == 0) {
                buyItem(this.item.id);
            }
            CallCenter.getGameActivity().refreshMarketTabMode();
        }
    }
    
    /**
     * Runs as the buyItem callback. It clears the processing flag that buyItem set, shows the
     * server result as a dialog, and rebuilds the market view only on success.
     */
    public void receiveBuyItemResponse(StormHashMap result){
        ViewUtil.setProcessing(false);
        DialogManager.instance().showDialog(this.getContext(), result);
        if(result.getBoolean("success")) {
            CallCenter.getGameActivity().refreshMarketTabView();
        }
    }
    
    /**
     * Compares the cost against cash minus the locally cached delta. For example, with cash 1000,
     * a delta of 300 and a cost of 800, the check 800 > 700 flushes the cached changes before the
     * request. The response comes back through receiveBuyItemResponse.
     */
    public void buyItem(int itemId){
        ViewUtil.setProcessing(true);
        
        Item item = Item.loadById(itemId);        
        if (item.cost > GameContext.instance().userInfo.cash - BoardManager.instance().cachedCashDelta()){
            // we need to commit the current changes to the server before we buy
            BoardManager.instance().flushCachedQuantityChanges();
        }
        
        StormApi.instance().buyItem(itemId, new StormApiRequestDelegate() {
            public void apiCalledWithResult(StormHashMap result) {
                receiveBuyItemResponse(result);
            }
        });
    }    

    /**
     * Changes the enabled state only during the tutorial; outside it, the button is left as it is.
     */
    public void adaptButtonEnabledState(){
    	if ( TutorialParser.instance().isUserInTutorial() ){
    		this.itemButton.setEnabled( TutorialParser.instance().categoryAllowed( this.item.id ) );    		
    	}
    }
    
    /**
     * Reward type 0 items are dragged onto the board; every other type is tap-only and goes
     * through handleRewardPressed.
     */
    public boolean isDraggable(){
    	return this.item.rewardType == 0;
    }
    
    /**
     * When the tutorial disallows this item, clickPossible is left unchanged and no placement
     * flags are set. Otherwise it tells GameActivity that a ground tile or a wall item is about to
     * be placed.
     */
    public void touchDown(){
        if ( TutorialParser.instance().categoryAllowed( this.item.id ) ){
        	
            clickPossible = true;
            
            if (isDraggable()){
	            if(this.item.isGroundTile()) {
	                CallCenter.getGameActivity().setPlacingGroundTile(true);
	            }
	            if(this.item.isWallDecoration() || this.item.isWallTile()) {
	                CallCenter.getGameActivity().setPlacingWallItems(true);
	            }
            }
        }        
    }
    
    /**
     * Always consumes the event. A move acts only when it is more than 15 pixels from the last
     * accepted point, and lastTouch advances only then, so small movements add up until they pass
     * the threshold. For example, from a down at (100,100), a move to (110,108) is about 12.8 and
     * is ignored, while (112,110) is about 15.6 and calls onDrag.
     */
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN){
            touchDown();
            
            if (isDraggable()){
            	 RawInputHandler.instance().touchesBegan(event.getRawX(), event.getRawY());
            }
            
            lastTouch =  new CGPoint(event.getRawX(), event.getRawY());
        } else if (event.getAction() == MotionEvent.ACTION_UP){
            touchUp(event);
            
            if (isDraggable()){
            	RawInputHandler.instance().touchesEnded(event.getRawX(), event.getRawY());
            }
            
            lastTouch = null;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE){
            if (lastTouch != null){
                float dist = distanceBetweenTouches(lastTouch, new CGPoint(event.getRawX(), event.getRawY()));
                if (dist > 15){                   
                    onDrag(event);  
                    
                    if (isDraggable()){
                    	// Moves are forwarded only once onDrag has attached a cell to the cursor.
                    	Cell attachedCell = Cursor.instance().getAttachedCell();
                        if (attachedCell != null) {
                            RawInputHandler.instance().touchesMoved(event.getRawX(), event.getRawY());
                        }
                        
                    }
                    
                    lastTouch = new CGPoint(event.getRawX(), event.getRawY());
                }
            }
        }
        return true;
    }
    
    /**
     * Does nothing during the tutorial. The first qualifying drag of a usable item that is
     * level-eligible or unlocked creates a phantom cell at the touch's world point and attaches it
     * to both the cursor and the confirm model.
     */
    public void onDrag(MotionEvent event){

		if (!TutorialParser.instance().isUserInTutorial()){
			//Not in tutorial
			GameController.instance().removeGameLoopTimerSelector("GameInputHandler.scrollingSpriteFrom(float,float,boolean)");
			
			if (this.isDraggable() && clickPossible){
				
	            if (this.checkItemUsable() && (this.item.minLevel <= GameContext.instance().userInfo.getLevel() || this.item.isUnlocked())){
	                allowScrolling = false;
	                CallCenter.getGameActivity().minimizeMarketTabs();
	                
	                Vertex point = null;
	                try{
	                	point = DriveEngine.currentScene.worldPointFromScreenPoint(new CGPoint(event.getRawX(), event.getRawY()));
	                }catch(IllegalArgumentException e){	
	                }
	                
	                // Returning here skips clearing clickPossible, so the next move that passes
	                // the threshold tries the conversion again.
	                if (point == null){
	                	return;
	                }
	                
	                CallCenter.getGameActivity().setCurrentItemId(this.item.id);
	                Cell cell = new Cell(point, item.id);
	                cell.phantom = true;
	                Cursor.instance().setAllowedOutside(true);
	                Cursor.instance().setAttachedCell(cell);
	                // suggested mode 6: propose buy
	                ConfirmModel.instance().setSuggestedMode(6);
	                ConfirmModel.instance().setAttachedCell(cell);
	                
	            }
				
				// Cleared even when the item was unusable, so later moves in the same gesture do
				// not retry, and touchUp does not treat the gesture as a tap.
				clickPossible = false;
				
			}

		}
    	
    }
    
    /**
     * A non-draggable item with clickPossible still set is handled as a tap. A cleared flag
     * together with a cursor cell is treated as a drop of the dragged item. Every other
     * combination goes to the final branch, which validates the item and enters tap-to-place mode.
     */
    public void touchUp(MotionEvent event){
    	GameController.instance().removeGameLoopTimerSelector("GameInputHandler.scrollingSpriteFrom(float,float,boolean)");
    	
        if (!isDraggable() && clickPossible){
        	
            if (this.item.isGroundTile()) {
                CallCenter.getGameActivity().setPlacingGroundTile(false);
            }
            
            handleRewardPressed();
            this.clickPossible = false;
            
        }else{
        	
            Cell attachedCell = Cursor.instance().getAttachedCell();

            if (!this.clickPossible && attachedCell !=  null){

            	//Put item into scene
                GameInputHandler.instance().removePendingDragEvents();
                Vertex gridPoint = attachedCell.getPoint();
                
                ConfirmModel.instance().removeSuggestion();
                
                if (TutorialParser.instance().isUserInTutorial()){    
					TutorialParser.instance().tapThatDidNotConfirm(gridPoint); 
                }
                
                // The returned id can differ from item.id. That id goes into the action and, if
                // the action is valid, is written back to the cursor cell and the current item.
                int changedItemId = BoardManager.instance().alignChairWithTable(gridPoint, item.id);
                // action 7: purchase
                ActionWrapper wrapper = ActionWrapper.wrapperWithAction(7, gridPoint, changedItemId);
                if (item.isWallDecoration()){
                     //read the rotation of the attached wall entity
                	Cell cursorCell = Cursor.instance().getAttachedCell();
                	// The rotation is copied only when the cursor cell's view is a
                	// GroundAndWallDriveStar; otherwise the wrapper keeps its default rotation.
                	if (cursorCell.associatedView() instanceof GroundAndWallDriveStar){
                		wrapper.itemRotation = ((GroundAndWallDriveStar)cursorCell.associatedView()).getItemOrientation();
                	}
                }
                
                // If the action is invalid, the cursor cell keeps its original item id.
                if (ActionTransitions.isValidAction(wrapper)){
                	
	                // we update the old one to the new item id
	                CallCenter.getGameActivity().setCurrentItemId(changedItemId);
	                Cursor.instance().getAttachedCell().setItemId(changedItemId);
	                
                }
                
            }else{
            	
                this.clickPossible = false;

                if (!this.checkItemUsable()) return;
                // A level-locked item that has an unlock price opens the unlock dialog with this
                // view as the callback. itemWasUnlocked then calls refreshState.
                if (this.item.minLevel > GameContext.instance().userInfo.getLevel() && !this.item.isUnlocked() && this.item.unlockFp() > 0) {
                    (new UnlockDialogView(getContext(), this.item, this)).show();
                    return;
                }

                GameActivity gvc = CallCenter.getGameActivity();           
    			// Uses the same mode value that onDrag passes as the suggested mode, so the next
    			// board tap places this item.
    			gvc.mode = 6;
    			gvc.setCurrentItemId(this.item.id);
    			
    			gvc.minimizeMarketTabs();
    			
    			gvc.showInfoMessage("Tap on an empty space to place this item", 0, 3);
    			
    			if(TutorialParser.instance().isUserInTutorial()){
					TutorialParser.instance().marketSelectedItem(this.item.id);
                }
            }
        }
    }
    
    /**
     * Euclidean distance in raw screen pixels.
     */
    protected float distanceBetweenTouches(CGPoint p1, CGPoint p2){
        return (float)Math.sqrt((p2.x - p1.x)*(p2.x - p1.x)+(p2.y - p1.y)*(p2.y - p1.y));
    }

	@Override
	public void itemWasUnlocked(Item item) {
		refreshState();
	}    
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {	
		super.onLayout(changed, left, top, right, bottom);
	}
}
