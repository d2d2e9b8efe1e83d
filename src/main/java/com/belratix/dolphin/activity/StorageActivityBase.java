/*
 * Runs a storage screen on top of MarketActivity. It lists every stored item, whatever the
 * category, sorted by ascending lastStoredTime in two rows of 140 by 120 item views. refresh loads
 * from the server only when the cached "storedItems" key has passed its timeout. In that case
 * hardRefresh clears the cached items and shows processing, and refreshFromServerCallResult
 * redraws and clears processing when the response comes back. dirtyStorage removes the timestamp
 * so the next refresh goes to the server. Selecting an item either shows a message for category 22
 * or switches the game to storage mode on the player's own farm and closes the screen.
 */
package com.belratix.dolphin.activity;

import android.view.View;

import com.belratix.app.R;
import com.belratix.app.activity.GameActivity;
import com.belratix.app.activity.MarketActivity;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.base.StormApiRequestDelegate;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.S8ImageView;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.StormApi;
import com.belratix.dolphin.model.CategorySlot;
import com.belratix.dolphin.model.UserItem;
import com.belratix.dolphin.view.MessageDialogView;
import com.belratix.dolphin.view.StorageItemView;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

public class StorageActivityBase extends MarketActivity {
   
    public float getItemWidth() {
        return 140;
    }
    
    public float getItemHeight() {
        return 120;
    }

    public Class<? extends View> getItemViewClass(Object item) {
        return getDefaultItemViewClass();
    }
    
    protected Class<? extends View> getDefaultItemViewClass() {
        return StorageItemView.class;
    }

    public int getLayout() {
        return R.layout.storage_activity;
    }
    
    public void dismissed(View v) {
        AppBase.jumpToPage(onClosePageName, onCloseEnterAnimation, onCloseExitAnimation, AppBase.menuSlideInSound);
    }
    
    public void setTitleImage(S8ImageView imageView, CategorySlot category) {
        // do nothing
    }
    

    /**
     * Both ids are ignored. Every stored item is appended to currentItemList.
     */
    public void populateCurrentItemList(int categoryId, int subcategoryId) {
        Collection<UserItem> userItems = (Collection<UserItem>)GameContext.instance().storedItems().values();
        
        for (UserItem ui : userItems) {
            currentItemList.add(ui);
        }
        
        // The comparator treats pairs that aren't both UserItems as equal, so the stable sort
        // leaves such entries in place relative to each other. For example, times 500 and 200 give
        // 300, so the item stored at 200 comes first.
        Collections.sort(currentItemList, new Comparator<Object>() { 
            public int compare(Object o1, Object o2) { 
                if (o1 instanceof UserItem && o2 instanceof UserItem) {
                    return (int)(((UserItem)o1).lastStoredTime - ((UserItem)o2).lastStoredTime);
                } else {
                   return 0; 
                }
            }
        });
    }

    public void refreshForCategory(int categoryId, int subcategoryId) {
        refreshForCategoryHelper(categoryId, subcategoryId);
    }
 
    
    public int rowsPerPage() {
        return 2;
    }
    
    public int spacePerIndex() {
        return 0;
    }
    
    public int leftMargin() {
        return 9;
    }
    
    public void itemSelected(int itemId, boolean callFromListener) {
        AppBase.instance().playTapSound();
        GameActivity gameActivity = CallCenter.getGameActivity();
        Item item = Item.loadById(itemId);
        // For category 22 only an informational message is shown; nothing is placed and the screen
        // stays open.
        if (item.category == 22) {
            MessageDialogView dialogView = MessageDialogView.getViewWithSuccessMessage(this, getResources().getString(R.string.constructable_part_info));
            dialogView.show();
        } else {
            // Retrieving a stored item happens on my own farm, so if we are currently on another
            // player's farm board, jump back to my own.
            if (GameContext.instance().isCurrentBoardForeign()) {
                gameActivity.gotoMyFarm(null);
            }            
            gameActivity.setCurrentItemId(itemId);
            gameActivity.setMode(9);
           
            // The game activity has to receive the item id and mode before storage mode is shown
            // and this screen closes.
            gameActivity.showStorageMode();
            dismissed(null);
        }
    }
    
    void hardRefresh() {
        // The cache is cleared before the request, so readers see no stored items until the
        // response arrives.
        GameContext.instance().setStoredItems(null);
        ViewUtil.setProcessing(true);
        StormApi.instance().storedItems(new StormApiRequestDelegate() {
            public void apiCalledWithResult(StormHashMap result) {
                StorageActivityBase.this.refreshFromServerCallResult(result);
            }
        });
    }
    
    @Override
    public void refresh() {
        // When the cache is stale or was never loaded, a server load starts. super.refresh still
        // runs at once with the cached data and runs again from the callback.
        if (!GameContext.instance().isKeyValid("storedItems", GameContext.instance().appConstants.storedItemTimeout)) {
            hardRefresh();
        }
        super.refresh();
    }
    
    void refreshFromServerCallResult(StormHashMap result) {
        super.refresh();
        ViewUtil.setProcessing(false);
    }
    
    void dirtyStorage() {
        // Removing the timestamp makes isKeyValid fail on the next refresh, which forces
        // hardRefresh.
        GameContext.instance().removeTimestampForKey("storedItems");
    }
}
