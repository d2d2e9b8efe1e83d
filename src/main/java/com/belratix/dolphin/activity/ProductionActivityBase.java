/*
 * Turns the market screen into a production picker for one factory cell. It lists the contract
 * items of the chosen category, sorted by display order. Choosing one queues an action for the
 * cell's board point, after first cancelling a different contract already on that factory.
 * setFactoryCell must be called before a selection so itemSelected knows which cell to act on. The
 * cash store button jumps to the market, preset to the cash category, only at level 3 or above and
 * outside the tutorial.
 */
package com.belratix.dolphin.activity;

import android.view.View;

import com.belratix.app.R;
import com.belratix.app.activity.MarketActivity;
import com.belratix.app.controllers.helpers.ActionQueue;
import com.belratix.app.controllers.helpers.ActionTransitions;
import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.app.model.AppConstants;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.Cell;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.view.S8ImageButton;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.controllers.helpers.ActionWrapper;
import com.belratix.dolphin.utilities.ImageUtilExtensions;
import com.belratix.dolphin.view.FactoryItemView;
import com.belratix.dolphin.view.MessageDialogView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

public class ProductionActivityBase extends MarketActivity {
    public Cell factoryCell;
    
    @Override
    public int getLayout()
    {
        return 
              
            R.layout.production_activity;
    }
    
    public void setFactoryCell(Cell theCell)
    {
        // Setting the same cell again changes nothing, so the current page is kept.
        if (this.factoryCell != theCell)
        {
            if (this.factoryCell != null && theCell != null)
            {
                Item oldItem = this.factoryCell.getItem();
                Item newItem = theCell.getItem();
                
                // Paging resets only when the kind of factory changes: old and new items both
                // category 2, subcategory 1 keep the page; a new subcategory 3 sends it back to
                // page 0.
                if (oldItem == null || newItem == null || oldItem.category != newItem.category || oldItem.subcategory != newItem.subcategory)
                    this.currentPage = 0;
            }
            else
            {
                // If either the old or the new cell is null, paging always restarts at page 0.
                this.currentPage = 0;
            }
            
            this.factoryCell = theCell;
        }
    }

    @Override
    public float getItemWidth()
    {
        // Fixed layout metrics for this picker: width 133, left padding 2, spacing 4.
        return 133;
    }
    
    @Override
    public float getContentPaddingLeft()
    {
        return 2;
    }
    
    @Override
    public float getHorizontalSpacing()
{
                return 4;
    }

    @Override
    protected Class<? extends View> getDefaultItemViewClass()
    {
        return FactoryItemView.class;
    }
    
    @Override
    public void setupCategories(int category)
    {
        this.resetSubcategoryButtons();
        
        Collection<Object> categoriesThisFactory     = GameContext.instance().contractCategories;
        // With fewer than two contract categories, no button is filled after the reset.
        if (categoriesThisFactory != null && categoriesThisFactory.size() >= 2)
        {
            int index = 0;
            for (Object obj : categoriesThisFactory)
            {
                // Extra categories beyond the available buttons are ignored.
                if (index < this.numberOfSubcategoryButtons)
                {
                    Integer objInt = (Integer)obj;
                    // For example, category 3 and entry 7 give "category3-7_button.png"; the tag
                    // keeps the entry for when the button is pressed.
                    String theImageName = String.format("category%d-%d_button.png", category, objInt);
                
                    S8ImageButton button = this.subcategoryButtons[index++];
                    
                    button.setTag(Integer.valueOf(objInt));
                    button.setEnabled(true);
                    button.setImageUrl(ImageUtilExtensions.itemCategoryImageUrlWithFileName(theImageName));
                }
                else
                {
                    break;
                }
            }
        }      
    }
    
    @Override
    public void itemSelected(int itemId, boolean fromCustomize)
    {
        Item item = Item.loadById(itemId);
        
        if (checkIfUserCanBuyItem(item, 1, true))
        {
            // Assumes a factory cell's item is non-null; only factories go through the duplicate
            // check and the cancel.
            if (this.factoryCell != null && this.factoryCell.getItem().isFactory())
            {
                // Choosing the contract already running: in the tutorial this closes the market as
                // if nothing was picked; otherwise an error dialog shows and the market stays
                // open.
                if (this.factoryCell.secondaryItemId == item.id)
                {
                    if (TutorialParser.instance().isUserInTutorial())
                    {
                        TutorialParser.instance().marketClosedNoSelection();
                        this.forceClose();
                        return;
                    }
                    else
                    {
                        String imageName    = "header_failure.png";
                        String message      = this.getResources().getString(R.string.error_cancel_contract_identical);

                        MessageDialogView.getView(this, imageName, message, null, null, null).show();
                        return;
                    }
                }
                
                // The old contract is cancelled before the new action is queued, so both never run
                // on the cell at once.
                BoardManager.instance().cancelContract(this.factoryCell);
            }
            
            if (this.factoryCell != null)
            {
                // The action is built from the cell's point and the chosen item id and goes
                // through the shared ActionQueue.
                ActionWrapper startContractWrapper  = new ActionWrapper(5, this.factoryCell.getPoint(), item.id);
                ActionQueue.instance().enqueueWrapper(startContractWrapper);
                
                if (TutorialParser.instance().isUserInTutorial())
                {
                	// Only in the tutorial is the action sound played at once.
                	ActionTransitions.playActionSound(startContractWrapper);
                }
            }
            
            this.updateViewsForSelectedItemId(item.id);
            this.forceClose();
            this.fromActionMenu = true;
            // The tutorial is told about the selection only after the market has closed.
            if (TutorialParser.instance().isUserInTutorial())
                TutorialParser.instance().marketSelectedItem(itemId);
        }
    }
    
    @Override
    public void updateViewsForSelectedItemId(int itemId)
    {
        
    }
    
    @Override
    public void populateCurrentItemList(int category, int subcategory)
    {
        // Appends to currentItemList without clearing it here; items with the 4 bit set in flags
        // are skipped.
        Collection<Item> itemCollection = GameContext.instance().items.values();
        for (Item item : itemCollection)
        {
            if ((item.flags & 4) != 0)
            {
                continue;
            }
            
            // A subcategory of 0 matches every subcategory of the category.
            if (item.isContract() && item.category == category && (item.subcategory == subcategory || subcategory == 0) && (this.isItemVisible(item)))
            {
                this.currentItemList.add(item);
            }
        }
        
        // Sorts ascending by displayOrder, treating non-Items and equal orders as ties;
        // Collections.sort is stable, so orders 5, 2, 5 become 2, 5, 5 with the two 5s in their
        // map order.
        Comparator<Object> comparator   = new Comparator<Object>()
        {
            @Override
            public int compare(Object object1, Object object2)
            {
                if (object1 instanceof Item && object2 instanceof Item)
                {
                    int order1  = ((Item)object1).displayOrder;
                    int order2  = ((Item)object2).displayOrder;
                    
                    if (order1 != order2)
                    {
                        return (order1 < order2) ? -1 : +1;
                    }
                }
                
                return 0;            
            }
        };
        
        Collections.sort(this.currentItemList, comparator);
    }
    
    @Override
    public void goToCashStore(View sender)
    {
        if (GameContext.instance().userInfo.getLevel() >= 3 && !TutorialParser.instance().isUserInTutorial())
        {
            AppConstants constants  = GameContext.instance().appConstants;
            
            // A cashStoreCategory of 0 means no cash store is set up, so the button does nothing.
            if (constants.cashStoreCategory != 0)
            {
                // These values are handed to MarketActivity before the jump, so it opens on the
                // cash items and returns to ProductionActivity with the flip animations.
                CallCenter.set("MarketActivity", "currentCategory", constants.cashStoreCategory);
                CallCenter.set("MarketActivity", "currentSubcategory", constants.cashStoreSubcategory);
                CallCenter.set("MarketActivity", "requestScrollToCashItems", Boolean.valueOf(true));
                CallCenter.set("MarketActivity", "onBackEnterAnimation", R.anim.flip_show);
                CallCenter.set("MarketActivity", "onBackExitAnimation", R.anim.flip_hide);
                CallCenter.set("MarketActivity", "onBackPageName", "ProductionActivity");
                AppBase.jumpToPage("MarketActivity", R.anim.flip_show, R.anim.flip_hide, AppBase.menuFlipOverSound);
            }
        }
    }
}
