/*
 * Builds the market's tabbed item browser: a row of up to ten buttons found by resource name,
 * where the last one closes market tab mode and the others select entries of the game context's
 * market tab list. Selecting a tab sets the current category. The view then filters all game items
 * by category, subcategory, stored-item flag and visibility into currentItemList, sorts them, and
 * feeds them to a paged scroll view, acting as its adapter at five items per page. Page changes
 * reported by the scroll view update the page control and arrows. Arrow taps, D-pad keys and
 * shoulder keys drive paging and tab switching. A factory-limit overlay and the item views are
 * refreshed when the user's level changes.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.activity.MarketActivity;
import com.belratix.app.controllers.InputHandling.Cursor;
import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.app.model.Board;
import com.belratix.app.model.Cell;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.view.Refreshable;
import com.belratix.base.view.S8ImageButton;
import com.belratix.base.view.S8PageControl;
import com.belratix.base.view.S8ScrollView;
import com.belratix.base.view.Setupable;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.drive.images.Color;
import com.belratix.dolphin.model.ItemBase;
import com.belratix.dolphin.model.MarketTab;
import com.belratix.dolphin.model.UserInfo;
import com.belratix.dolphin.model.UserItem;
import com.belratix.dolphin.utilities.ImageUtilExtensions;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class MarketTabView extends RelativeLayout implements S8ScrollView.Adapter, S8ScrollView.PageChangeListener {

	/**
	 * Tab background colours: normalColor for unselected tabs and selectColor for the selected
	 * one, set by setTabColors before init's button loop reads them.
	 */
	protected Color normalColor;
	protected Color selectColor;
	
	/**
	 * Slot i holds the view with id "button(i+1)", or null if the layout has none; the last slot
	 * is the dismiss button, not a tab.
	 */
	public S8ImageButton[] buttons;
	protected S8ScrollView scrollView;
	protected S8PageControl pageControl;
	protected ImageButton leftScrollArrow;
	protected ImageButton rightScrollArrow;
	/**
	 * Items for the current category and subcategory in display order; the scroll view reads
	 * positions from it through the adapter methods below.
	 */
	protected List<Object> currentItemList;

	/**
	 * Index into both buttons and getMarketTabs(); init starts it at 0.
	 */
	protected int currentTab;
	protected int currentCategory;
	protected int currentSubcategory;
	
	/**
	 * Kept in step with the scroll view through onCurrentPageChanged and reset to 0 on every
	 * category refresh.
	 */
	protected int currentPage;
    protected View factoryLimitReachedOverlay;
    protected TextView factoryLimitReachedLabel;
	
    /**
     * Level seen at the last restriction update; updateInfoView compares against it to detect a
     * level change.
     */
    private int cachedUserLevel;
	

	public MarketTabView(Context context) {
		super(context);
		init();
	}

	public MarketTabView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	protected List<? extends MarketTab> getMarketTabs() {
		return GameContext.instance().marketTabs;
	}
	
	/**
	 * The flavor flags are checked in order, so only the first true one applies; the final branch
	 * is the default for any other flavor.
	 */
	public void setTabColors() {
		if (AppBase.BAKERY_STORY()) {
			normalColor = new Color((int)Math.round(197.0000001), (int)Math.round(146.99999993999998), (int)Math.round(111.00000009), 0xff);
			selectColor = new Color(255, (int)Math.round(186.99999991500002), (int)Math.round(176.999999985), 0xff);

		} else if (AppBase.FASHION_STORY()) {
			normalColor = new Color(248, 113, 136, 0xff);
			selectColor = new Color(76, 140, 202, 0);
			
		} else if (AppBase.NIGHTCLUB_STORY()) {
			normalColor = new Color(31, 90, 151, 0xff);
			selectColor = new Color(76, 140, 202, 0);
		
		} else {
			normalColor = new Color((int)Math.round(89.6484375), (int)Math.round(156.38671875), (int)Math.round(175.3125), 0xff);
			selectColor = new Color((int)Math.round(119.53125), (int)Math.round(184.27734375), (int)Math.round(202.20703125), 0xff);
		}
	}
	
	/**
	 * Order matters: colours must exist before the button loop uses normalColor, and the layout
	 * must be inflated before any findViewById call.
	 */
	public void init() {
		setTabColors();
		
		LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(getLayout(), this, true);
		
        buttons = new S8ImageButton[10];
    	for (int i = 0; i < buttons.length; i++) {
    		// Ids are looked up by name, so a missing "buttonN" yields id 0, findViewById returns
    		// null, and the null slot is skipped.
    		int resID = getResources().getIdentifier("button" + (i+1), "id", getContext().getPackageName());
    		S8ImageButton button = (S8ImageButton)findViewById(resID);
    		buttons[i] = button;
    		if (buttons[i] != null) {
    			// Every slot but the last starts disabled, blank and in the normal colour; the
    			// loop below re-enables only those that have a market tab, so extra buttons stay
    			// empty.
    			if (i < buttons.length-1) {
	    			buttons[i].setEnabled(false);
	    			buttons[i].setImageResource(0);
	    			buttons[i].setBackgroundColor(normalColor.toARGB());
    			}
    			// The tag is 1-based: tabSelected subtracts 1, so button3 with tag 3 selects tab
    			// index 2.
    			buttons[i].setTag(i+1);
    		}
    	}

        List<? extends MarketTab> marketTabs = getMarketTabs();
    	for (MarketTab mt : marketTabs) {
    		// A tab's position in the list picks its button; tab 0 goes to button1.
    		int buttonIndex = marketTabs.indexOf(mt);
    		S8ImageButton tabButton = buttons[buttonIndex];
    		if (tabButton != null) {
    			tabButton.setVisibility(View.VISIBLE);
    			tabButton.setImageUrl(ImageUtilExtensions.itemCategoryImageUrlWithFileName(mt.imagePath));
    			tabButton.setBackgroundColor(normalColor.toARGB());
    			tabButton.setEnabled(true);
    		}
    	}

    	OnClickListener tabSelected = new OnClickListener() {

			@Override
			public void onClick(View button) {
				tabSelected(button);
			}
    		
    	};
    	// Only tab slots get the selection listener; the last slot gets dismiss below.
    	for (int i = 0; i < buttons.length-1; i++) {
    		S8ImageButton button = buttons[i];
    		if (button != null) {
    			button.setOnClickListener(tabSelected);
    		}
    	}
    	
    	S8ImageButton lastButton = buttons[buttons.length-1];
    	if (lastButton != null)
			lastButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View button) {
					dismiss(button);
				}
    			
    		});

    	
        scrollView = findViewById(R.id.scroll_view);
        scrollView.setHorizontalScrollBarEnabled(false);
        scrollView.setPageChangeListener(this);
        // Page movement then comes through changePage, which calls scrollToPrevPage or
        // scrollToNextPage.
        scrollView.scrollingEnabled = false;
        
        pageControl = findViewById(R.id.items_pagecontrol);
        
        leftScrollArrow = (ImageButton)findViewById(R.id.left_arrow);
        // Tags 1 and 2 let the shared changePage handler tell direction: 1 goes back and any other
        // value goes forward.
        leftScrollArrow.setTag(1);
        leftScrollArrow.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View button) {
				changePage(button);
			}
        	
        });
        
        rightScrollArrow = (ImageButton)findViewById(R.id.right_arrow);
        rightScrollArrow.setTag(2);
        rightScrollArrow.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View button) {
				changePage(button);
			}
        	
        });
        
        currentItemList = new ArrayList<>();
        
        factoryLimitReachedOverlay = findViewById(R.id.factory_limit_reached_overlay);
        factoryLimitReachedLabel = (TextView)findViewById(R.id.factory_limit_reached_label);
        
        // Seeding the cache here makes updateInfoView a no-op until the level actually changes.
        cachedUserLevel = GameContext.instance().userInfo.getLevel();
        
        updateInfoView();
        
        // Set directly rather than through selectTab, which returns false when newTab equals
        // currentTab (already 0); this also skips the sound, tutorial and refresh side effects.
        currentTab = 0;
        S8ImageButton newTabButton = buttons[currentTab];
        newTabButton.setBackgroundColor(selectColor.toARGB());
        newTabButton.setAlpha(255);

        // Only loads currentCategory from the first tab; the item list is filled later by refresh.
        updateCurrentCategory();

	}
	
	protected int getLayout() {
		return R.layout.market_tab_view;
	}

	/**
	 * Bound to the last button; leaves market tab mode through the game activity.
	 */
	public void dismiss(View button) {
		CallCenter.getGameActivity().hideMarketTabMode();
	}

	/**
	 * Recomputes the overlay and item views only when the level differs from cachedUserLevel, then
	 * stores the new level.
	 */
	public void updateInfoView() {
        UserInfo userInfo = GameContext.instance().userInfo;
        if(cachedUserLevel != userInfo.getLevel())
        {
            cachedUserLevel = userInfo.getLevel();
            updateMarketRestrictions();
        }
    }

    // Returns the current tab if it is a valid index, otherwise the first tab.
    public int selectedTabIndex() {
        return (currentTab>=0 && currentTab < getMarketTabs().size()) ? currentTab : 0;
    }

    /**
     * Subcategory 0 makes populateCurrentItemListWithCategory accept any subcategory.
     */
    public void updateCurrentCategory() {
        currentCategory = getMarketTabs().get(currentTab).category;
        currentSubcategory = 0;
    }

    public void updateMarketRestrictions() {
    	updateFactoryOverlay();
        updateItemViews();
    }

    /**
     * Unselected tabs get alpha 0x80 (about half of 255); the selected tab keeps the alpha
     * selectTab gave it. The list is then rebuilt for the stored category and subcategory.
     */
    public void refresh() {
        // Dim the tabs that are not selected
        List<? extends MarketTab> marketTabs = getMarketTabs();
    	for (MarketTab mt : marketTabs) {
    		int buttonIndex = marketTabs.indexOf(mt);
    		S8ImageButton tabButton = buttons[buttonIndex];
    		if (currentTab != buttonIndex) {
    			tabButton.setAlpha(0x80);
    		}
    	}

        // Proceed to refresh
        refreshForCategory(currentCategory, currentSubcategory);
    }

    /**
     * The overlay runs after the helper because it reads currentCategory, which the helper has
     * just set.
     */
    public void refreshForCategory(int categoryId, int subcategoryId)
    {
        refreshForCategoryHelper(categoryId, subcategoryId);
        updateFactoryOverlay();
    }

    public void refreshForCategoryHelper(int categoryId, int subcategoryId)
    {
        // Cache the category and sub category to be used for updates later
        currentCategory = categoryId;
        currentSubcategory = subcategoryId;

        // Populate the current item list
        currentItemList.clear();
        populateCurrentItemListWithCategory(categoryId, subcategoryId);
        // Go to the first page
        currentPage = 0;
        pageControl.setCurrentPage(0);
        
        // Set number of pages for the page control
        pageControl.setNumberOfPages((int)Math.ceil(((float)currentItemList.size()) / getItemsPerPage()));
        
        // Re-attaches this view as adapter at page 0 so the scroll view reads the rebuilt list.
        scrollView.setAdapter(this, currentPage, 0);
        scrollView.updateViews(false);
    }

    /**
     * Example with 3 pages: page 0 disables left and enables right, and page 2 disables right.
     * With 0 pages the limit is -1, so page 0 disables both arrows.
     */
    public void updateScrollArrowsForPage(int page) {
    	pageControl.setEnabled(true);
    
    	// Disable the left arrow on the first page
    	if (page <= 0) {
    		leftScrollArrow.setEnabled(false);
    	}
    	else {
    		leftScrollArrow.setEnabled(true);
    	}
    	
    	// Disable the right arrow on the last page
    	if (page >= pageControl.getNumberOfPages()-1) {
    		rightScrollArrow.setEnabled(false);
    	}
    	else {
    		rightScrollArrow.setEnabled(true);
    	}
    }
    
    /**
     * The overlay is hidden on every call and shown again only for category 7 when the factory
     * count reaches the user's maximum.
     */
    public void updateFactoryOverlay() {
    	if (factoryLimitReachedOverlay == null)
    		return;
    
        factoryLimitReachedOverlay.setVisibility(View.INVISIBLE);
        
    	if (currentCategory == 7) {
    		UserInfo userInfo = GameContext.instance().userInfo;

       	 	// Get num factories
    		int maxFactories = userInfo.maxFactories();
    		int currentFactoryCount = 0; 
    		// Counting stops at the maximum, since only reaching it matters. If maxFactories is 0,
    		// the check after the loop shows the overlay even with no factories.
    		for (Cell c : GameContext.instance().board.getCells()) {
    			if (c.getItem().isFactory()) {
    				currentFactoryCount++;
    				if (currentFactoryCount >= maxFactories) {
    					break;
    				}
    			}
    		}

    		if (currentFactoryCount >= maxFactories) {
    	          factoryLimitReachedOverlay.setVisibility(View.VISIBLE);
       	          // A negative level selects the no-more-slots text; otherwise the level is
       	          // formatted into the unlock message.
       	          int nextLevel = userInfo.nextFactoryIncreaseLevel();   		
    	          if (nextLevel < 0) {	 
    	          	factoryLimitReachedLabel.setText(getContext().getResources().getString(R.string.factory_limit_no_more_slots));
    	          }
    	          else {
    	        	  factoryLimitReachedLabel.setText(String.format(getContext().getResources().getString(R.string.factory_limit_unlocks_at_level), nextLevel));
    	          }
        	  }   		
    	}
    }

    /**
     * Returns false and changes nothing for index 9 (the dismiss slot) or the already-selected
     * tab. Otherwise the old tab goes to the normal colour at half alpha, the new one to the
     * select colour at full alpha, and it returns true.
     */
    public boolean selectTab(int newTab) {
    	if (newTab == 9 || newTab == currentTab) {
    		return false;
    	}
    	
    	if (currentTab >= 0) {
	    	S8ImageButton currentTabButton = buttons[currentTab];
	    	currentTabButton.setBackgroundColor(normalColor.toARGB());
	        currentTabButton.setAlpha(0x80);
    	}
    	S8ImageButton newTabButton = buttons[newTab];
        newTabButton.setBackgroundColor(selectColor.toARGB());
        newTabButton.setAlpha(255);
        
        currentTab = newTab;

        updateCurrentCategory();

        // Placing modes are switched off unless the new category keeps them: ground tiles stay on
        // only in category 4, and wall items only in categories 3 and 4.
        if(currentCategory != 0x04)
            CallCenter.getGameActivity().setPlacingGroundTile(false);

        if(currentCategory != 0x04 && currentCategory != 3) 
            CallCenter.getGameActivity().setPlacingWallItems(false);  

        TutorialParser.instance().marketCategorySelected(newTab);
        
        // Must follow updateCurrentCategory because refresh reads currentCategory and resets
        // nothing else.
        refresh();
        
        return true;
    }

    /**
     * Showing all tabs and clearing the cursor happen on every tap. Example: button3 gives newTab
     * 2; if there are only 2 tabs, or 2 is already selected, no sound plays and the mode is not
     * refreshed.
     */
    public void tabSelected(View button) {
        CallCenter.getGameActivity().showAllMarketTabs();
        Cursor.instance().setAttachedCell(null);

        int newTab = (Integer)button.getTag() - 1;
        if ((newTab < getMarketTabs().size()) && selectTab(newTab)) {
            AppBase.instance().playSound("market_category_change");
            // Update the views in market tab mode
            CallCenter.getGameActivity().refreshMarketTabMode();
        }
    }

    public void addCashButtonPressed(View button) {
        goToCashStore();
    }

    public void addFavorButtonPressed(View button) {
       goToFPStore();
    }

    public void goToFPStore() {
       MarketActivity.goToFPStore(this);
    }

    /**
     * Exits silently below level 3 or during a tutorial. Otherwise, when cashStoreCategory is
     * positive, it selects the first tab with category 99 through tabSelected, as if it were
     * tapped.
     */
    public void goToCashStore()
    {
        // Don't allow going to cash if the user isn't at the right level
        if(GameContext.instance().userInfo.getLevel() < 3)
        {
            return;
        }

        // Don't allow if we are in a tutorial
        if(TutorialParser.instance().isUserInTutorial())
        {
            return;
        }

        // Button pointing to cash store may exists in the tabs...
        if(GameContext.instance().appConstants.cashStoreCategory > 0) {
        	
        	 ArrayList<MarketTab> marketTabs = GameContext.instance().marketTabs;
             for (MarketTab m : marketTabs) {
                 if(m.category == 99) {
                     S8ImageButton button = buttons[marketTabs.indexOf(m)];
                     tabSelected(button);
                     return;
                 }
             }
        }
    }

    /**
     * Appends matching items without clearing the list. An item is skipped if it has flag 4 with
     * no stored entry, is in another category, has a non-matching subcategory while a subcategory
     * is given, or fails isItemVisible.
     */
    public void populateCurrentItemListWithCategory(int categoryId, int subcategoryId) {
        // Iterate over all the items and pick the category we care about, we'll prune the items not visible later
        Collection<Item> allItems = GameContext.instance().items.values();
        
        HashMap<String, UserItem> hashStoredItems = GameContext.instance().storedItems();
        
        for (Item item : allItems) {
            // If the item with this id does not exist in the archived item array then there cannot be a finished item
            int unrotatedItemId = item.getUnrotatedItemId();

            // Stored items are keyed by the unrotated id as a string, so every rotation of an item
            // shares one lookup.
            boolean unfinishedHiddenItemFound = ((item.flags & 4) != 0) && hashStoredItems.get(String.valueOf(unrotatedItemId)) == null;

            if (unfinishedHiddenItemFound)       continue;
            if (item.category != categoryId)     continue;
            // If a category is set, then the subcategory also has to match up
            if ((subcategoryId != 0) && (item.subcategory != subcategoryId)) continue;
            // Is this even visible
            if(!isItemVisible(item))             continue;

            // This item would be in current item list
            currentItemList.add(item);
        }

        // Sorting happens after filtering, so page order follows display order, not map iteration
        // order.
        ItemBase.sortByDisplayOrder(currentItemList);
    }

    /**
     * Chooses one rule by rewardType first and group second; an item matching none of them is
     * visible by default.
     */
    public boolean isItemVisible(Item item) {
        boolean result = false;

        UserInfo userInfo = GameContext.instance().userInfo;

        // Board expansion item: visible only if it is larger than the current board
        if (item.rewardType == 1) {
            Board board = Board.currentBoard();
            // Width is compared first and height only on equal width. Example with a 30x20 board:
            // 30/25 is visible, 30/20 is not, and 32/10 is visible.
            if (item.rewardValue > board.width || (item.rewardValue == board.width && item.rewardValue2 > board.height)) {
                result = true;
            }
        }
        else if(item.rewardType == 2) {
            if(userInfo.getLevel() >= item.minLevel) {
                result = true;
            }
        }
        else if (item.group>0) {
            // Only the item whose id equals its group id shows, so each group appears once.
            if(item.id==item.group) {
                result = true;
            }
        }
        else {
            // A normal item is visible by default.
            result = true;
        }

        return result;
    }

	@Override
	public int rowsPerPage() {
		return 1;
	}

	@Override
	public int itemsPerRow() {
		// 5 items per page over 1 row gives 5 items per row.
		return getItemsPerPage() / rowsPerPage();
	}

	public int getItemsPerPage() {
		return 5;
	}
	
	@Override
	public float getItemWidth() {
		return 80.0F;
	}

	@Override
	public float getItemHeight() {
		return 90.0F;
	}

	@Override
	public float getHorizontalSpacing() {
		return 2.0F;
	}

	@Override
	public float getVerticalSpacing() {
		return 0.0F;
	}

	@Override
	public float getContentPaddingLeft() {
		return 0.0F;
	}

	@Override
	public float getContentPaddingRight() {
		return 0.0F;
	} 

	@Override
	public float getContentPaddingTop() {
		return 0.0F;
	}

	@Override
	public float getContentPaddingBottom() {
		return 0.0F;
	}

	@Override
	public int getNumberOfItems() {
		return currentItemList.size();
	}

	@Override
	public Class<? extends View> getItemViewClass(int position) {
		// Every position maps to the same view class, so the scroll view can reuse any item view
		// for any item.
		return getItemViewClass(currentItemList.get(position));
	}

	// Should return same for all objects...
	public Class<? extends View> getItemViewClass(Object obj) {
		return MarketTabItemView.class;
	}

	@Override
	public void setupView(int position, View view) {
		if (view instanceof Setupable) {
			((Setupable)view).setup(currentItemList.get(position));
			
           if (view instanceof MarketTabItemView) {
           		((MarketTabItemView)view).refreshState();
           }		
		}
	}

	@Override
	public void onNumberOfPageChanged(int newNumberOfPages) {
		pageControl.setNumberOfPages(newNumberOfPages);
	}

	@Override
	public void onCurrentPageChanged(int newCurrentPage) {
		currentPage = newCurrentPage;
		pageControl.setCurrentPage(newCurrentPage);
		if (leftScrollArrow != null) {
			if (pageControl.getCurrentPage() == 0) {
				leftScrollArrow.setVisibility(View.INVISIBLE);
			}
			else {
				leftScrollArrow.setVisibility(View.VISIBLE);
				leftScrollArrow.setEnabled(true);
			}
		}
		if (rightScrollArrow != null) {
			if (pageControl.getCurrentPage() == pageControl.getNumberOfPages()-1) {
				rightScrollArrow.setVisibility(View.INVISIBLE);
			}
			else {
				rightScrollArrow.setVisibility(View.VISIBLE);
				rightScrollArrow.setEnabled(true);
			}
		}
	}
	
	/**
	 * A null tag scrolls nowhere, but the tap sound still plays.
	 */
	public void changePage(View sender) {
        Integer tag = (Integer)sender.getTag();
        if (tag != null) {
        	if (tag == 1) {
        		scrollView.scrollToPrevPage(true);
        	}
        	else {
        		scrollView.scrollToNextPage(true);
        	}
        }
        AppBase.instance().playTapSound();
    }

    /**
     * Refreshes the item views already created in place without rebuilding currentItemList; views
     * that are not Refreshable are skipped.
     */
    public void updateItemViews() {
        List<View> views = scrollView.getItemViews();

        if(views!=null && !views.isEmpty())
        {
           // Go thru each visible cell view and update its content
        	for (View view : views) {
	        	if (view instanceof Refreshable) 
	               ((Refreshable)view).refresh();
			}
        }
    }
    
    /**
     * Acts only on key release. D-pad left and right page through items, D-pad center falls
     * through to the default handling, and other keys are tested against the shoulder-button
     * constants.
     */
    @Override 
    public boolean dispatchKeyEvent(KeyEvent event) {	    	
    	if (event.getAction() == KeyEvent.ACTION_UP) {
        	int keyCode = event.getKeyCode();
        	switch (keyCode) {
	           case KeyEvent.KEYCODE_DPAD_LEFT:     if (scrollView != null && leftScrollArrow != null) { changePage(leftScrollArrow); return true;  }  break;
	           case KeyEvent.KEYCODE_DPAD_RIGHT:    if (scrollView != null && rightScrollArrow != null) { changePage(rightScrollArrow); return true;  }  break;
	           case KeyEvent.KEYCODE_DPAD_CENTER:   break;
	           default:
    	              try {
                         // The shoulder-key constants are read by reflection; any exception is
                         // caught and ignored, and the event then goes to super.
                         Field KEYCODE_BUTTON_L1 = KeyEvent.class.getField("KEYCODE_BUTTON_L1");
                         Field KEYCODE_BUTTON_R1 = KeyEvent.class.getField("KEYCODE_BUTTON_R1");
                         
                         if (KEYCODE_BUTTON_L1 != null && KEYCODE_BUTTON_L1.getInt(null) == keyCode) {
                        	 // L1 picks the nearest enabled, visible tab to the left. Example: at
                        	 // tab 2 with tab 1 disabled, it selects tab 0.
                        	 for (int i = currentTab-1; i >= 0; i--) {
                        		 View button = buttons[i];
                        	     if (button != null && button.isEnabled()) {
	                    	         if (button != null && button.getVisibility() == View.VISIBLE) {
	                     				tabSelected(button);           		 
	                     				return true;
	                      		     }
                        		 }
                        	 }
                         } else {
                        	 if (KEYCODE_BUTTON_R1 != null && KEYCODE_BUTTON_R1.getInt(null) == keyCode) {
                            	 // R1 scans right but stops before the last slot, so the dismiss
                            	 // button is never chosen.
                            	 for (int i = currentTab+1; i < buttons.length - 1; i++) {
                            		 View button = buttons[i];
                            	     if (button != null && button.isEnabled()) {
    	                    	         if (button != null && button.getVisibility() == View.VISIBLE) {
    	                     				tabSelected(button);           		 
    	                     				return true;
    	                      		     }
                            		 }
                            	 }
                             }
                         }
		              } catch (Exception e) {
	 
		              }
		       }
        }
    	return super.dispatchKeyEvent(event);
     }


    // Custom Fill Order
    @Override
    public S8ScrollView.FillingOrder getScrollViewFillingOrder() {
        // Fills columns first; with one row per page this places the five items left to right.
        return S8ScrollView.FillingOrder.ColumnFirst;
    }
}
