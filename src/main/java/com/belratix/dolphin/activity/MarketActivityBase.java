/*
 * Runs a paged market screen. onCreate binds the header, scroll view, page control, subcategory
 * buttons and tutorial views. onPostResume calls refresh, which updates the currency labels and
 * tutorial state, then rebuilds currentItemList for the current category and subcategory. The
 * activity is the scroll view's adapter, so the list it builds sets the item count and the view
 * class for each item, and page changes come back through onCurrentPageChanged. Selecting an item
 * either opens a customize dialog found by reflection or checks affordability and closes the
 * market. Static helpers send buy requests whose responses refresh whichever market is in front.
 */
package com.belratix.dolphin.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.belratix.app.AppConfig;
import com.belratix.app.R;
import com.belratix.app.activity.GameActivity;
import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.app.model.AppConstants;
import com.belratix.app.model.Board;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.base.StormApiRequestDelegate;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.StoreManager;
import com.belratix.base.util.StringUtil;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.Refreshable;
import com.belratix.base.view.S8ImageButton;
import com.belratix.base.view.S8ImageView;
import com.belratix.base.view.S8PageControl;
import com.belratix.base.view.S8ScrollView;
import com.belratix.base.view.Setupable;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.StormApi;
import com.belratix.dolphin.model.CategorySlot;
import com.belratix.dolphin.model.ItemBase;
import com.belratix.dolphin.model.UserInfo;
import com.belratix.dolphin.utilities.DialogManager;
import com.belratix.dolphin.utilities.ImageUtilExtensions;
import com.belratix.dolphin.view.BuyGemsView;
import com.belratix.dolphin.view.CrateItemView;
import com.belratix.dolphin.view.ItemSelectedProtocol;
import com.belratix.dolphin.view.ItemUnlockedProtocol;
import com.belratix.dolphin.view.MarketItemView;
import com.belratix.dolphin.view.MarketItemViewAnimated;
import com.belratix.dolphin.view.MarketLockedItemView;
import com.belratix.dolphin.view.MarketMasteryItemView;
import com.belratix.dolphin.view.MarketOfferItemView;
import com.belratix.dolphin.view.MessageDialogView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as its own scroll view adapter and page listener, so the layout getters and item list below
 * are what the scroll view reads after each setAdapter call.
 */
public class MarketActivityBase extends S8Activity implements S8ScrollView.Adapter, S8ScrollView.PageChangeListener, Refreshable,
	ItemSelectedProtocol, ItemUnlockedProtocol
{
	/**
	 * Category whose items fill currentItemList; changed by refreshForCategoryHelper and
	 * setToCropCategory.
	 */
	public int currentCategory = 0;
	/**
	 * Starts at -1, which refresh clamps to 0 before loading; 0 matches every subcategory when
	 * filtering.
	 */
	public int currentSubcategory = -1;
	/**
	 * Page the scroll view opens on at the next setAdapter. It is reset to 0 on a subcategory
	 * change and after a successful purchase, or set to the page of the first cash item.
	 */
	public int currentPage = 0;
	/**
	 * Set to true only at the end of the non-dialog path of itemSelected.
	 */
	public boolean fromActionMenu = false;
	public String currentSection;
    /**
     * Typed as Object for the adapter, but populateCurrentItemList adds only Item entries, which
     * getItemViewClass and refreshForCategoryHelper rely on when they cast.
     */
    protected List<Object> currentItemList = new ArrayList<Object>();
    /**
     * Becomes true only at the end of onCreate; until then refresh returns without touching any
     * view.
     */
    protected boolean viewIsReady;
    /**
     * Target and animations used by goBack; they can be reassigned to send the back action
     * elsewhere.
     */
    public String onBackPageName = "CategoryActivity";
    public int onBackEnterAnimation = R.anim.flip_show;
    public int onBackExitAnimation = R.anim.flip_hide;
    /**
     * Target of forceClose; a null or empty name falls back to GameActivity with no enter
     * animation.
     */
    public String onClosePageName = "GameActivity";
    public int onCloseEnterAnimation = R.anim.slide_up;
    public int onCloseExitAnimation = R.anim.slide_down;
	/**
	 * Set to true each time changePage runs.
	 */
	boolean pageControlUsed;
	protected S8PageControl pageControl;
	protected S8ScrollView scrollView;
	protected ImageView leftScrollArrow;
	protected ImageView rightScrollArrow;
	protected S8ImageView titleImageView;

	protected View gemSaleOverlay;
	protected View tutorialOverlay;
	protected View tutorialView;
	protected View tutorialTopLevelView;
	protected TextView tutorialLabel;
	public ImageView tutorialArrow;
	protected ImageView tutorialSlot1Unlocked;
	protected ImageView tutorialSlot3Unlocked;
	protected ImageView tutorialSlotContractUnlocked;

	/**
	 * One-shot flag set by goToCashStore; the next refreshForCategoryHelper moves to the page of
	 * the first rewardType 2 item and then clears it.
	 */
	public boolean requestScrollToCashItems;
	protected BuyGemsView buyGemsView;
	protected Button cashButton;
	protected Button cashLabel;
	protected Button favorCashLabel;

	protected View limitExceededOverlay;
	protected TextView limitExceededLabel;
	
    /**
     * Item size, spacing and padding the scroll view reads through the Adapter interface;
     * subclasses override these to change the grid.
     */
    public float getItemWidth() {
        return 150;
    }
    public float getItemHeight() {
        return 170;
    }
    public float getHorizontalSpacing() {
        return 0;
    }
    public float getVerticalSpacing() {
        return 0;
    }
    public float getContentPaddingLeft() {
        return 0;
    }
    public float getContentPaddingRight() {
        return 20;
    }
    public float getContentPaddingTop() {
        return 0;
    }
    public float getContentPaddingBottom() {
        return 0;
    }
    public int getNumberOfItems() {
        return currentItemList.size();
    }
    /**
     * Reads the page control, whose count onNumberOfPageChanged keeps in step with the scroll
     * view.
     */
    public int getNumberOfPages() {
    	return pageControl.getNumberOfPages();
    }
    public Class<? extends View> getItemViewClass(int position) {
        return getItemViewClass(currentItemList.get(position));
    }
    /**
     * Chooses the view in priority order: category 98 gets the offer view, then an item that is
     * not unlocked and has a minLevel above the player's level gets the locked view, then
     * rewardType 5 gets the crate view, then a mastery item gets the mastery view once the player
     * reaches the mastery level, then items without animation timings get the default view, and
     * the rest get the animated view. Example: a level 4 player and an item with minLevel 6 that
     * is not unlocked gets MarketLockedItemView, even if it has timings.
     */
    public Class<? extends View> getItemViewClass(Object itemAsObject) {
    	Item item = (Item)itemAsObject;
    	UserInfo ui = GameContext.instance().userInfo;
        return (item.category == 98) ? (Class<? extends View>)MarketOfferItemView.class :
				(item.minLevel > ui.getLevel() && item.isUnlocked() == false) ? (Class<? extends View>)MarketLockedItemView.class :
					(item.rewardType == 5) ? (Class<? extends View>)CrateItemView.class :
							(ui.getLevel() >= GameContext.instance().appConstants.minimumLevelForItemMastery &&
											item.hasItemMastery()) ? (Class<? extends View>)MarketMasteryItemView.class :
								(item.animationTimings == null || item.animationTimings.size() <= 0) ? getDefaultItemViewClass() :
										(Class<? extends View>)MarketItemViewAnimated.class;
    }
    /**
     * Only views that implement Setupable receive their item; other view classes are left as
     * created.
     */
    public void setupView(int position, View view) {
        if (view instanceof Setupable) {
            ((Setupable) view).setup(currentItemList.get(position));
        }
    }
    public void onNumberOfPageChanged(int newNumberOfPages) {
        pageControl.setNumberOfPages(newNumberOfPages);
    }
    /**
     * Stores the page so a later setAdapter reopens on it. The left arrow is hidden on the first
     * page and the right arrow on the last. Example: with 3 pages, page 2 hides the right arrow
     * and shows the left; with 1 page both are hidden.
     */
    public void onCurrentPageChanged(int newCurrentPage) {
    	currentPage = newCurrentPage;
        pageControl.setCurrentPage(newCurrentPage);

        if (leftScrollArrow != null) {
            if (pageControl.getCurrentPage() == 0) {
            	leftScrollArrow.setVisibility(View.INVISIBLE);
            }
            else {
            	leftScrollArrow.setVisibility(View.VISIBLE);
            }
        }
        if (rightScrollArrow != null) {
            if (pageControl.getCurrentPage() == pageControl.getNumberOfPages() - 1) {
            	rightScrollArrow.setVisibility(View.INVISIBLE);
            }
            else {
            	rightScrollArrow.setVisibility(View.VISIBLE);
            }
        }
    }
    
    /**
     * Subclasses can return another layout. Most lookups in onCreate are null-checked where they
     * are used, so a layout may leave some of these views out.
     */
    public int getLayout() {
    	return R.layout.market_activity;
    }

	@Override
	public void onCreate() {
		super.onCreate();
		setContentView(getLayout());
        
		titleImageView = (S8ImageView)findViewById(R.id.header_image);
		scrollView = (S8ScrollView)findViewById(R.id.items_scrollview);
        if (scrollView != null) {
        	scrollView.setHorizontalScrollBarEnabled(false);
        	// Page changes come back to onCurrentPageChanged.
        	scrollView.setPageChangeListener(this);
        }
		leftScrollArrow = (ImageView)findViewById(R.id.left_scroll_button);
		rightScrollArrow = (ImageView)findViewById(R.id.right_scroll_button);
        pageControl = (S8PageControl)findViewById(R.id.items_pagecontrol);

        cashLabel = (Button)findViewById(R.id.cash_button);
    	favorCashLabel = (Button)findViewById(R.id.favor_cash_button);
    	if (favorCashLabel != null) {
    		// The favor currency button opens the gem store through goToFPStore.
    		favorCashLabel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					goToFPStore(view);
				}
			});
    	}
    	
    	gemSaleOverlay = findViewById(R.id.gem_sale_overlay);
    	
    	subcategoryAllButton = (S8ImageButton)findViewById(R.id.subcategory_all_button);
    	subcategory1Button = (S8ImageButton)findViewById(R.id.subcategory_1_button);
    	subcategory2Button = (S8ImageButton)findViewById(R.id.subcategory_2_button);
    	subcategory3Button = (S8ImageButton)findViewById(R.id.subcategory_3_button);
    	subcategory4Button = (S8ImageButton)findViewById(R.id.subcategory_4_button);

    	// Only the four numbered buttons go into the array that setupCategories fills; the All
    	// button stays outside it and is used only for shoulder-key paging.
    	subcategoryButtons = new S8ImageButton[4];
    	subcategoryButtons[0] = subcategory1Button;
    	subcategoryButtons[1] = subcategory2Button;
    	subcategoryButtons[2] = subcategory3Button;
    	subcategoryButtons[3] = subcategory4Button;
    	numberOfSubcategoryButtons = subcategoryButtons.length;
    	
    	tutorialOverlay = findViewById(R.id.tutorial_overlay);
    	tutorialView = findViewById(R.id.tutorial_view);
    	
    	tutorialLabel = (TextView)findViewById(R.id.tutorial_overlay_label);
    	tutorialArrow = (ImageView)findViewById(R.id.tutorial_market_arrow);
    	
	    viewIsReady = true;
	}
	
	@Override
	protected void onPostResume() {
        super.onPostResume();
        // Refreshes on each resume, so labels, tutorial state and the item list pick up changes
        // made while another screen was in front.
        this.refresh();
	}
	
    @Override
    protected void onDestroy() {
    	// Detaches this activity as the scroll view's adapter before the field is cleared.
    	scrollView.setAdapter(null, 0, 0);
    	scrollView = null;
    	super.onDestroy();
    }

    public void onBackPressed() {
    	// ViewUtil gets the first chance at the back key; the market navigates back only when it
    	// reports the key as not handled.
    	if (ViewUtil.handleBackPressed() == false)	{
    		goBack(null);
    	}
    }

    public void hideBackButton() {
    	View v = findViewById(R.id.back_button);
    	if (v != null) {
    		v.setVisibility(View.INVISIBLE);
    	}
    }
    
    public void showBackButton() {
    	View v = findViewById(R.id.back_button);
    	if (v != null) {
    		v.setVisibility(View.VISIBLE);
    	}
    }
	
	/**
	 * Only presets category 1 and subcategory 0; nothing reloads until the next refresh.
	 */
	public void setToCropCategory() {
		currentCategory = 1;
		currentSubcategory = 0;
	}
	
	/**
	 * Used by getItemViewClass for items without animation timings.
	 */
	protected Class<? extends View> getDefaultItemViewClass() {
		// subclass and override for different defaults
		return MarketItemView.class;
	}

	/**
	 * Order of steps: currency labels, tutorial overlay state, item list reload, then the sale
	 * overlay.
	 */
	public void refresh() {
		if (viewIsReady) {
			refreshCashAndFpLabel(null);

			if (tutorialOverlay != null) {
				// The subcategory buttons and both scroll arrows are made unclickable while the
				// user is in the tutorial, so paging and subcategory changes are blocked there.
				ImageView[] subcatButtons = {subcategory1Button, subcategory2Button, subcategory3Button, subcategory4Button,
						leftScrollArrow, rightScrollArrow};
				// Single item mode locks scrolling and shows the overlay; leaving it re-enables
				// scrolling and hides the overlay.
				if (TutorialParser.instance().isMarketInSingleItemMode()) {
					if (scrollView != null) scrollView.setEnabled(false);
					tutorialOverlay.setVisibility(View.VISIBLE);
				}
				else {
					if (scrollView != null) scrollView.setEnabled(true);
					tutorialOverlay.setVisibility(View.INVISIBLE);
				}
				
				for (ImageView button : subcatButtons) {
					if (button != null) button.setClickable(!TutorialParser.instance().isUserInTutorial());
				}
				
				if (tutorialArrow != null) {
					TutorialParser.flashArrow(tutorialArrow, 10);
				}

				String str = TutorialParser.instance().currentMarketLabel();
				// A null label from the tutorial leaves the previous text in place.
				if (tutorialLabel != null && str != null) {
					tutorialLabel.setText(str);
				}
			}
			
	    	// Turns the initial -1 into 0, which populateCurrentItemList treats as every
	    	// subcategory.
	    	if(currentSubcategory < 0) {
	    		currentSubcategory = 0;
	    	}
			refreshForCategory(currentCategory, currentSubcategory);
			
			if (gemSaleOverlay != null) {
				gemSaleOverlay.setVisibility(StoreManager.instance().hasProductsOnSale() ?
						View.VISIBLE : View.INVISIBLE);
			}
		}
	}
	
	
	/**
	 * Also usable as a click handler; the view argument is not read. The labels stay unchanged
	 * when userInfo is null.
	 */
	public void refreshCashAndFpLabel(View view) {
        UserInfo ui = GameContext.instance().userInfo;
        if (ui != null) {
	        if (cashLabel != null) {
	        	cashLabel.setText(StringUtil.stringWithAmount(ui.cash));
	        }
	        if (favorCashLabel != null) {
	        	favorCashLabel.setText(StringUtil.stringWithAmount(ui.favorAmount));
	        }
        }
	}
	
	void fadeInArrow() {}  // stubs for subclasses to override
	void fadeOutArrow() {}
	
    void playTapSound() {
        AppBase.instance().playTapSound();
    }
    
	/**
	 * rewardType 1 is visible only when it is larger than the current board: a greater width, or
	 * the same width and a greater height. Example: on a board 10 wide and 12 high, rewardValue 10
	 * with rewardValue2 14 is visible, but 10 with 12 is not. rewardType 2 needs the player's
	 * level to reach minLevel. Any other type shows when group is 0 or the item's id equals its
	 * group, so a grouped set shows only that one entry.
	 */
	public static boolean staticIsItemVisible(Item item) {
		boolean result = false;
        UserInfo ui = GameContext.instance().userInfo;
		
        switch (item.rewardType) {
        case 1:
        	Board b = Board.currentBoard();
            if (item.rewardValue > b.width || (item.rewardValue == b.width && item.rewardValue2 > b.height)) {
            	result = true;
            }
            break;
        case 2:
            if (ui.getLevel() >= item.minLevel) {
            	result = true;
            }
            break;
        default:
        	result = (item.group == 0 || item.id == item.group);
        }
        return result;		
	}

	/**
	 * Instance hook through which subclasses can change the filter used by
	 * populateCurrentItemList.
	 */
	public boolean isItemVisible(Item item) {
		return staticIsItemVisible(item);
	}
	
	/**
	 * Override point; the base version just runs the helper.
	 */
	public void refreshForCategory(int category, int subcategory)
	{
		refreshForCategoryHelper(category, subcategory);
	}
	
    /**
     * Appends without clearing, so callers clear the list first. An item qualifies when its bit
     * with value 4 in flags is clear, it passes isItemVisible, and either category is 97 with the
     * item featured and its category equal to the subcategory argument, or its category equals the
     * argument and its subcategory matches. A subcategory of 0 matches anything in both branches.
     * The result is sorted by display order.
     */
    public void populateCurrentItemList(int category, int subcategory) {
        Collection<Item> allItems = GameContext.instance().items.values();
        for (Item item : allItems) {
            if ((item.flags & 4) == 0 &&
            		((category == 97 && item.featured &&
    				(item.category == subcategory || subcategory == 0)) ||
    				(item.category == category && (item.subcategory == subcategory || subcategory == 0))
    			) && this.isItemVisible(item)
    			) {
            	this.currentItemList.add(item);
            }
        }
        ItemBase.sortByDisplayOrder(this.currentItemList);
    }

	public void refreshForCategoryHelper(int category, int subcategory) {
        int animation;
        int targetPage = 0;
        int i;
            
        // The new subcategory is compared with the old one before the fields are overwritten.
        // Example: moving from 1 to 3 slides up, 3 to 1 slides down, and reselecting uses no
        // animation.
        if (subcategory > this.currentSubcategory) {
        	animation = R.anim.slide_up;
        }
        else if (subcategory < this.currentSubcategory) {
        	animation = R.anim.slide_down_in;
        }
        else {
        	animation = 0;
        }
            
    	// Stored before loading, so setTitleImage and setupCategories see the new category and
    	// subcategory.
    	this.currentCategory = category;
    	this.currentSubcategory = subcategory;
            
    	// When cs is null, setTitleImage builds the header name from the category number instead.
    	CategorySlot cs = CategorySlot.loadById(category);
    	this.setTitleImage(titleImageView, cs);

        this.currentItemList.clear();
        this.populateCurrentItemList(category, subcategory);
        
        // Example: with 3 items per row, a first cash item at index 7 gives page 7 / 3 = 2. When
        // no item has rewardType 2, page 0 is used.
        if (this.requestScrollToCashItems) {
        	targetPage = 0;
        	for (i = 0; i < this.currentItemList.size(); i++) {
                Item item = (Item)this.currentItemList.get(i);
                if (item.rewardType == 2) {
                	targetPage = i / itemsPerRow();
                	break;
                }
        	}
        	currentPage = targetPage;
        	this.requestScrollToCashItems = false;
        }

        this.setupCategories(category);
        
        if (scrollView != null) {
        	// Passing this activity as adapter makes the scroll view read the new list and open on
        	// currentPage with the chosen animation.
        	scrollView.setAdapter(this, this.currentPage, animation);
        }

	}
	
	/**
	 * Disables and blanks all four numbered buttons, so any that setupCategories does not fill
	 * stay blank and unclickable.
	 */
	protected void resetSubcategoryButtons() {
        for (S8ImageButton button : this.subcategoryButtons) {
        	if (button != null) {
	        	button.setEnabled(false);
	        	button.setImageDrawable(null);
        	}
        }
	}
	/**
	 * Hook for subclasses; the base version shows every subcategory.
	 */
	protected boolean isSubcategoryVisible(int category, int subcategory) {
		return true;
	}
    /**
     * Looks up slots keyed "1" upward, up to "12" at most (fewer when the map is smaller), and
     * stops at the first slot whose id equals category. Buttons are filled only when that slot has
     * two or more subcategories. Each filled button is tagged with its subcategory id, which
     * categoryButtonPressed reads back.
     */
    public void setupCategories(int category) {
        
        this.resetSubcategoryButtons();
        
        HashMap<String, CategorySlot> categories = GameContext.instance().categorySlots;
        for (int i = 1; i < Math.min(13, categories.size() + 1); i++) {
            CategorySlot categorySlot = categories.get(String.valueOf(i));
            if (categorySlot.id == category) {
                if (categorySlot.subcategories.size() >= 2) {
                    int k = 0;
                    // k counts filled buttons and j walks subcategory keys "1" to "10", skipping
                    // missing and hidden ones; once all four buttons are used, later subcategories
                    // get none.
                    for (int j = 1; k < this.numberOfSubcategoryButtons && j <= 10; j++) {
                        StormHashMap subcategory = (StormHashMap)categorySlot.subcategories.get(String.valueOf(j));
                        if (subcategory != null) {
                            int subcategoryId = subcategory.getInt("id");
                            if (! isSubcategoryVisible(category, subcategoryId)) {
                            	continue;
                            }
                            S8ImageButton subcategoryButton = this.subcategoryButtons[k++];
                            subcategoryButton.setTag("" + subcategoryId);
                            subcategoryButton.setEnabled(true);

                            // In this mode the selected subcategory uses its selected image when
                            // one is defined, and continue skips the normal image below.
                            if (AppBase.RPG_STORY())
                            {
	                            if (subcategoryId==currentSubcategory)
	                            {
	                            	Object imageSelected = subcategory.get("imagePathSelected");
	                            	if (imageSelected!=null)
	                            	{
		                            	subcategoryButton.setImageUrl(ImageUtilExtensions.itemCategoryImageUrlWithFileName(subcategory.getString("imagePathSelected")));
		                            	continue;
	                            	}
	                            }
                            }
                            subcategoryButton.setImageUrl(ImageUtilExtensions.itemCategoryImageUrlWithFileName(subcategory.getString("imagePath")));
                        }
                    }
                }
                // Stops after the first matching slot, whether or not it filled any buttons.
                return;
            }
        }
    }


    /**
     * A found slot supplies the header path. Otherwise category 0 leaves the name null, and any
     * other category builds a name such as header3.png for category 3.
     */
    public void setTitleImage(S8ImageView imageView, CategorySlot categorySlot) {
        if (imageView != null) {
            String imageName = null;
            if (categorySlot != null) {
            	imageName = categorySlot.headerImagePath;
            }
    		else if (this.currentCategory != 0) {
                imageName = "header" + this.currentCategory + ".png";
            }
            imageView.setImageUrl(ImageUtilExtensions.itemCategoryImageUrlWithFileName(imageName));
        }
    }
    protected S8ImageButton subcategoryAllButton;
    protected S8ImageButton subcategory1Button;
    protected S8ImageButton subcategory2Button;
    protected S8ImageButton subcategory3Button;
    protected S8ImageButton subcategory4Button;
    protected S8ImageButton[] subcategoryButtons;
    protected int numberOfSubcategoryButtons;
    
    /**
     * By default there is one row of three items, so itemsPerPage is 3; subclasses override these
     * to change the grid.
     */
    public int rowsPerPage() {
        return 1;
    }
    public int itemsPerRow() {
        return 3;
    }
    public S8ScrollView.FillingOrder getScrollViewFillingOrder() {
        return S8ScrollView.FillingOrder.ColumnFirst;
    }

    public int itemsPerPage() {
        return rowsPerPage() * itemsPerRow();
    }
    
	/**
	 * Empty hook for subclasses.
	 */
	public void refreshItemView(View view) {
	}

	/**
	 * Navigates only when the user is outside the tutorial or the tutorial does not allow the
	 * market; in a tutorial step that allows the market, the button just plays the tap sound.
	 */
	public void goBack(View view) {
		playTapSound();
    	if ((TutorialParser.instance().isUserInTutorial() == false || TutorialParser.instance().marketAllowed() == false)) {
			Intent intent = CallCenter.getActivityIntent(this, this.onBackPageName);
			transitToActivity(intent, this.onBackEnterAnimation, this.onBackExitAnimation, AppBase.menuFlipOverSound);
		}
	}

	/**
	 * Hides the tutorial views and, during the tutorial, reports that the market closed with
	 * nothing chosen, then jumps to onClosePageName. If that activity is not found, or the name is
	 * null or empty, it jumps to GameActivity with no enter animation.
	 */
	public void forceClose() {
		if (tutorialOverlay != null) {
			tutorialOverlay.setVisibility(View.INVISIBLE);
		}
		if (tutorialTopLevelView != null) {
			tutorialTopLevelView.setVisibility(View.INVISIBLE);
		}
		if (TutorialParser.instance().isUserInTutorial()) {
			TutorialParser.instance().marketClosedNoSelection();
		}

		if (this.onClosePageName != null && this.onClosePageName.length() != 0) {
			try {
				AppBase.jumpToPage(this.onClosePageName, this.onCloseEnterAnimation, this.onCloseExitAnimation, AppBase.menuSlideInSound);
			}
			catch (ActivityNotFoundException ex) {
				AppBase.jumpToPage("GameActivity", 0, this.onCloseExitAnimation, AppBase.menuSlideInSound);
			}
		}
		else {
			AppBase.jumpToPage("GameActivity", 0, this.onCloseExitAnimation, AppBase.menuSlideInSound);
		}

	    // When the return goes to the game screen, the current board is home and the game's
	    // current item id is below 1000, the game is reset to mode 0 and the Home display state.
	    if ((this.onClosePageName == null || this.onClosePageName.length() == 0 || this.onClosePageName.equals("GameActivity")) &&
	        GameContext.instance().isCurrentBoardHome() &&
			CallCenter.getGameActivity().getCurrentItemId() < 1000)
		{
			GameActivity gvc = CallCenter.getGameActivity();
	        gvc.setMode(0);
	        gvc.setDisplayState(GameActivityBase.GameDisplayState.Home);
		}
	}

	/**
	 * Uses the same tutorial guard as goBack before closing.
	 */
	public void dismissed(View view) {
		playTapSound();
    	if ((TutorialParser.instance().isUserInTutorial() == false || TutorialParser.instance().marketAllowed() == false)) {
    		forceClose();
		}
	}
	
	/**
	 * Ends the processing state and shows the result dialog before checking success. On success,
	 * the market in front is reset to page 0 and refreshed, so labels and item visibility reflect
	 * the purchase.
	 */
	public static void receiveBuyItemResponse(StormHashMap result) {
		ViewUtil.setProcessing(false);
		DialogManager.instance().showDialog(AppBase.instance().currentActivity(), result);
        if (result.getBoolean("success") == true) {
        	Activity a = AppBase.instance().currentActivity();
        	// Checks the activity in front when the response arrives, which may differ from the
        	// one that sent the request.
        	if (a instanceof MarketActivityBase) {
        		MarketActivityBase ma = (MarketActivityBase)a;
        		ma.currentPage = 0;
        		ma.refresh();
        	}
        }
    }
	
	public static void buyItem(int itemId) {
		buyItem(itemId, 1);
	}
	
	public static void buyItem(int itemId, int quantity) {
        // Processing stays on until receiveBuyItemResponse clears it; all three buy calls share
        // that handler.
        ViewUtil.setProcessing(true);
		StormApiRequestDelegate delegate = new StormApiRequestDelegate() {
			public void apiCalledWithResult(StormHashMap result) {
				MarketActivityBase.receiveBuyItemResponse(result);
			}
		};
		StormApi.instance().buyItem(itemId, quantity, delegate);
	}
	
	public static void buyCash(int cashId) {
        ViewUtil.setProcessing(true);
		StormApiRequestDelegate delegate = new StormApiRequestDelegate() {
			public void apiCalledWithResult(StormHashMap result) {
				MarketActivityBase.receiveBuyItemResponse(result);
			}
		};
		StormApi.instance().buyCash(cashId, delegate);
	}

	public static void buyCrate(int cashId) {
        ViewUtil.setProcessing(true);
		StormApiRequestDelegate delegate = new StormApiRequestDelegate() {
			public void apiCalledWithResult(StormHashMap result) {
				MarketActivityBase.receiveBuyItemResponse(result);
			}
		};
		StormApi.instance().buyCrate(cashId, delegate);
	}

    public void itemSelected(int itemId) {
        itemSelected(itemId, false);
    }
    
    public void updateViewsForSelectedItemId(int itemId) {
        // override if something needs to be updated for the selected item
    }
    
    /**
     * Items with a non-zero color open a customize dialog unless forceBuy is set. Other items, and
     * forced ones, run the affordability check (showing a dialog on a shortfall), notify the
     * tutorial, tell the game the market closed, and then close the market.
     */
    public void itemSelected(int itemId, boolean forceBuy) {
    	Item item = Item.loadById(itemId);
    	if (item.color != 0 && forceBuy == false) {
    		// the customize dialog is optional, so it is looked up by name
			Class<?> c;
			try {
				// The dialog class must offer a (Context, Item) constructor and a no-argument
				// refresh method. On any reflection failure the error is logged, QA builds show a
				// message, and the method returns with the market still open.
				c = Class.forName("com.belratix.dolphin.view.CustomizeDialogView");
				
				Class[] argTypes = new Class[] { Context.class, Item.class };
				Constructor constructor = c.getConstructor(argTypes);
				Object dialog = constructor.newInstance(this, item);
				ViewUtil.showOverlay((View)dialog);
				
				Method method = c.getMethod("refresh");
				method.invoke(dialog);
			} catch (Exception e) {
				Log.e(AppConfig.LOG_TAG, "MarketActivityBase: Override itemSelected in subclass of MarketActivityBase or add CustomizeDialogView in build path.", e);
				if (AppConfig.IS_QA == true) {
					MessageDialogView mdv = MessageDialogView.getViewWithFailureMessage(this, "QA only messaage. CustomizeDialogView is not included in build path. Check LogCat for detailed info");
					mdv.show();
				}
				return;
			}
    	}
    	else {
	    	this.checkIfUserCanBuyItem(item, 1, true);
	    	this.updateViewsForSelectedItemId(itemId);
	    	if (TutorialParser.instance().isUserInTutorial()) {
	    		TutorialParser.instance().marketSelectedItem(itemId);
	    	}
			
	    	CallCenter.getGameActivity().marketViewDidClose();
			this.forceClose();
			
			fromActionMenu = true;
    	}
    }
    
    /**
     * Checks group size, then cash, then favor amount, and returns false at the first shortfall,
     * showing its dialog only when showDialog is true. Example: cost 50, quantity 3 and cash 120
     * give 150 > 120, so the insufficient cash dialog shows and favor is not checked.
     */
    public static boolean checkIfUserCanBuyItem(Object itemAsObject, int quantity, boolean showDialog, Context context) {
    	boolean result = false;
    	Item item = (Item)itemAsObject;

    	UserInfo ui = GameContext.instance().userInfo;
    	if (item.minGroupSize > ui.groupSize) {
            if (showDialog == true) {
            	DialogManager.instance().showDialog(context, "dialogInsufficientNeighbors");
            }
    	}
    	else {
			if ((quantity * item.cost > ui.cash)) {
	            if (showDialog == true) {
	            	DialogManager.instance().showInsufficientCashDialog(context, item.id);
	            }
	        }
	        else {
				if (item.favorCost * quantity > ui.favorAmount) {
		            if (showDialog == true) {
		            	DialogManager.instance().showDialog(context, "dialogInsufficientFP");
		            }
		        }
		        else {
		        	result = true;
		        }
			}
    	}
		return result;
	}
    
    /**
     * Instance form that uses this activity as the dialog context.
     */
    public boolean checkIfUserCanBuyItem(Object itemAsObject, int quantity, boolean showDialog) {
		return MarketActivityBase.checkIfUserCanBuyItem(itemAsObject, quantity, showDialog, this);
	}

	/**
	 * Click handler; the view's tag must hold an Integer item id.
	 */
	public void itemSelected(View v) {
		Integer itemId = (Integer)v.getTag();
		this.itemSelected(itemId);
	}
	
	/**
	 * Compares favor with price but does not deduct it here. With enough favor and something to
	 * fertilize, it leaves market tab mode, switches the game to fertilize mode and dismisses the
	 * market if it is in front; otherwise it shows a dialog or an info message.
	 */
	public static void fertilizerSelected(int price) {
		UserInfo userInfo = GameContext.instance().userInfo;
		
		if (userInfo.favorAmount < price) {
			DialogManager.instance().showDialog(AppBase.instance().currentActivity(), "dialogInsufficientFP");
		}
		else if (BoardManager.instance().existsSomethingToFertilize()) {
			GameActivity gvc = CallCenter.getGameActivity();
			if (gvc.isMarketTabMode())
				gvc.hideMarketTabMode();
			gvc.setFertilizeMode();
			if (AppBase.instance().currentActivity() instanceof MarketActivityBase)
				((MarketActivityBase)AppBase.instance().currentActivity()).dismissed(null);
		}
		else {
			GameActivity gvc = CallCenter.getGameActivity();
			gvc.showInfoMessage("You do not have anything to fertilize.", 1, 3);
		}
	}
	
	/**
	 * Dismisses the market before reporting, then maps the return code: 1 plays a sound and shows
	 * a message, 2 shows the insufficient favor dialog, and 3 reports nothing to revitalize; any
	 * other code shows nothing.
	 */
	public static void fertilizeAll()	{
		int returnCode = BoardManager.instance().fertilizeAll();
		GameActivity gvc = CallCenter.getGameActivity();
		
		if (AppBase.instance().currentActivity() instanceof MarketActivityBase)
			((MarketActivityBase)AppBase.instance().currentActivity()).dismissed(null);

		if (returnCode == 1) {
			AppBase.instance().playSound("fertilize_all");
			gvc.showInfoMessage(gvc.getResources().getString(R.string.fertilize_all_message), 1, 3);
		}
		else if (returnCode == 2) {
			DialogManager.instance().showDialog(AppBase.instance().currentActivity(), "dialogInsufficientFP");
		}
		else if (returnCode == 3) {
			gvc.showInfoMessage(gvc.getResources().getString(R.string.fertilize_nothing_to_revitalize), 1, 3);
		}
	}

	/**
	 * Delegates to the timed variant.
	 */
	public void gatherAllAnimalsTrees() {
		timedGatherAllAnimalsTrees();
	}

	/**
	 * Uses the same return codes as fertilizeAll, but the market is dismissed only for code 3.
	 */
	public void timedGatherAllAnimalsTrees() {
		int returnCode = BoardManager.instance().gatherAllAnimalsTrees();

		if (returnCode == 1) {
			AppBase.instance().playSound("fertilize_all");
			CallCenter.getGameActivity().showInfoMessage("All of your animals and trees have been gathered!", 1, 3);
		}
		else if (returnCode == 2) {
			DialogManager.instance().showDialog(this, "dialogInsufficientFP");
		}
		else if (returnCode == 3) {
			dismissed(null);
			CallCenter.getGameActivity().showInfoMessage("You do not have any animals and trees to gather.", 1, 3);
		}

	}

	/**
	 * Empty hooks for subclasses.
	 */
	public void gatherAllWateredBuildings() {
	}

	public void timedGatherAllWateredBuildings() {
	}

	/**
	 * Only plays the category sound, and stays silent in single item mode; the category itself
	 * does not change here.
	 */
	public void transitionToCategory(int category, int subcategory) {
		if (! TutorialParser.instance().isMarketInSingleItemMode())
		AppBase.instance().playSound("market_category_change");
	}

	/**
	 * Reads the subcategory id from the tag set by setupCategories. Reselecting the current
	 * subcategory does nothing; otherwise the market returns to page 0 and reloads within the same
	 * category.
	 */
	public void categoryButtonPressed(View view) {
		int category = this.currentCategory;
		int subcategory = Integer.parseInt(view.getTag().toString());
    	if (subcategory != this.currentSubcategory) {
    		currentPage = 0;
    		this.refreshForCategory(category, subcategory);
    	}
	}
	
	/**
	 * Returns without action below level 3, during the tutorial, when in-app purchase is off, or
	 * when both product lists are null or empty.
	 */
	public static void goToFPStore(View anchorView) {
		GameContext gcontext = GameContext.instance();
		if (gcontext.userInfo.getLevel() < 3 || TutorialParser.instance().isUserInTutorial()) {
			return;
		}

		if (AppConfig.ENABLE_IAP == false ||
				((gcontext.androidPointPackages == null || gcontext.androidPointPackages.isEmpty()) &&
					(gcontext.androidMarketProductInfos == null || gcontext.androidMarketProductInfos.isEmpty()))
				) {
				return;
		}
		BuyGemsView gems = new BuyGemsView(AppBase.instance().currentActivity());
		gems.show();
	}

	/**
	 * Uses the same level and tutorial gates. When cashStoreCategory is 0 nothing happens;
	 * otherwise it sets the scroll-to-cash flag and reloads that category.
	 */
	public void goToCashStore(View anchorView) {
		if (GameContext.instance().userInfo.getLevel() < 3 || TutorialParser.instance().isUserInTutorial()) {
			return;
		}

		AppConstants appConstants = GameContext.instance().appConstants;
		if (appConstants.cashStoreCategory != 0) {
			this.requestScrollToCashItems = true;
			this.refreshForCategory(appConstants.cashStoreCategory, appConstants.cashStoreSubcategory);
		}
	}
	
	/**
	 * A tag of 1 scrolls to the previous page and any other tag to the next; a view without a tag
	 * does not scroll.
	 */
	public void changePage(View sender) {
        if (sender instanceof ImageView) {
        	ImageView v = (ImageView)sender;
        	Object tag = v.getTag();
        	if (tag != null) {
		        if (Integer.valueOf(tag.toString()) == 1) {
		            this.scrollView.scrollToPrevPage(true);
		        }
		        else {
		            this.scrollView.scrollToNextPage(true);
		        }
        	}
        }
        this.pageControlUsed = true;        
	}

	/**
	 * Acts only on key release. D-pad left and right page through the scroll arrows, and left with
	 * no left arrow reaches the right-arrow case. The shoulder key constants are read by
	 * reflection, so a missing field only throws into the empty catch. L1 moves to the previous
	 * available button and R1 to the next, in the order All, 1, 2, 3, 4.
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_UP) {
	        switch (event.getKeyCode())
	        {
	            case KeyEvent.KEYCODE_DPAD_LEFT:
	            	if(scrollView != null && leftScrollArrow != null) {
	            		changePage(leftScrollArrow);
	            		return true;
	            	}
	            	// falls through to the right-arrow paging
	            case KeyEvent.KEYCODE_DPAD_RIGHT:
	            	if(scrollView != null && rightScrollArrow != null){
	            		changePage(rightScrollArrow);
	            		return true;
	            	}
	                break;
	            case KeyEvent.KEYCODE_DPAD_CENTER:
	                break;
	            default:
	                try {
		                Field c1Field = KeyEvent.class.getField("KEYCODE_BUTTON_L1");
		                Field c2Field = KeyEvent.class.getField("KEYCODE_BUTTON_R1");
		                if (c1Field != null && c1Field.getInt(null) == event.getKeyCode()) {
		                	S8ImageButton[] subcategories = new S8ImageButton[] {
		                			subcategoryAllButton, subcategory1Button, subcategory2Button,
		                			subcategory3Button, subcategory4Button, };
		                	int i, j;
		                	// Finds the button whose tag equals currentSubcategory; if none
		                	// matches, i ends at the array length and no change is made.
		                	for (i = 0; i < subcategories.length; i ++) {
		                		if (subcategories[i] != null &&
		                				currentSubcategory == Integer.parseInt(subcategories[i].getTag().toString())) {
		                			break;
		                		}
		                	}
		                	if (i < subcategories.length) {
		                		// Walks back to the nearest non-null button before the current
		                		// one; at the first position nothing happens.
		                		for (j = i - 1; j >= 0; j --) {
		                			if (subcategories[j] != null) {
		                				this.categoryButtonPressed(subcategories[j]);
		                				return true;
		                			}
		                		}
		                	}
		                }
		                else if (c2Field != null && c2Field.getInt(null) == event.getKeyCode()) {
		                	S8ImageButton[] subcategories = new S8ImageButton[] {
		                			subcategoryAllButton, subcategory1Button, subcategory2Button,
		                			subcategory3Button, subcategory4Button, };
		                	int i, j;
		                	for (i = 0; i < subcategories.length; i ++) {
		                		if (subcategories[i] != null &&
		                				currentSubcategory == Integer.parseInt(subcategories[i].getTag().toString())) {
		                			break;
		                		}
		                	}
		                	if (i < subcategories.length) {
		                		// Walks forward to the nearest non-null button after the current
		                		// one.
		                		for (j = i + 1; j < subcategories.length; j ++) {
		                			if (subcategories[j] != null) {
		                				this.categoryButtonPressed(subcategories[j]);
		                				return true;
		                			}
		                		}
		                	}
		                }
	                }catch(Exception e){
	                	
	                }
	            }
			}
			// Keys not consumed above, and every key press, go on to the default dispatch.
			return super.dispatchKeyEvent(event);
    }

	/**
	 * Asks the scroll view to update its views and rewrites the favor label from userInfo.
	 */
	public void itemWasUnlocked(Item item) {
		scrollView.updateViews(true);
		favorCashLabel.setText(StringUtil.stringWithAmount(GameContext.instance().userInfo.favorAmount));
	}
}
