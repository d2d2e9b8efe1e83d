/*
 * Runs the avatar item market inside the change-avatar dialog: 1-based tagged category buttons
 * pick an AvatarMarketTab, up to five subcategory buttons are filled from that tab, and an item
 * grid of AvatarItemView cells shows the current subcategory's items. Wearing, removing, undoing
 * and buying all go through the public avatarDisplayView and parentView fields, so both must be
 * assigned before those callbacks run; dealloc clears them. Undo rebuilds the avatar from the
 * user's saved JSON. Buy-all checks favor points, then cash, then logs one BuyItem change event
 * per item and deducts the balances.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.belratix.app.R;
import com.belratix.app.activity.MarketActivity;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.base.util.SoundEffect;
import com.belratix.base.view.S8ImageButton;
import com.belratix.dolphin.drive.images.Color;
import com.belratix.dolphin.model.AvatarMarketTab;
import com.belratix.dolphin.model.ChangeEvent;
import com.belratix.dolphin.model.ProfileAvatar;
import com.belratix.dolphin.model.UserInfo;
import com.belratix.dolphin.utilities.DialogManager;
import com.belratix.dolphin.utilities.ImageUtilExtensions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AvatarMarketTabView extends MarketTabView implements AvatarChangeDelegate, UndoActionDelegate
{
   /**
    * Created in init; null before init and after dealloc, which is why updateSubcategoryButtons
    * checks it first.
    */
   private S8ImageButton[] subcategoryButtons;
 
   public AvatarDisplayView avatarDisplayView;
   public ChangeAvatarDialogView parentView;

   public AvatarMarketTabView(Context context) {
      super(context);
   }

   public AvatarMarketTabView(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   /**
    * In the layout editor preview an empty list is returned so GameContext is never touched.
    */
   protected List<AvatarMarketTab> getMarketTabs(){
      return isInEditMode() ? Collections.<AvatarMarketTab>emptyList() :
         GameContext.instance().avatarMarketTabs;
   }

   @Override public Class<? extends View> getItemViewClass(Object item) { 
      return AvatarItemView.class; 
   }
   
   public void setTabColors() {
      // Unselected tabs use mid gray: 0.5 * 255 = 127.5 rounds to 128 per channel.
      normalColor = new Color(Math.round(0.5f * 255), Math.round(0.5f * 255), Math.round(0.5f * 255), 255);
      selectColor = new Color(0, 0, 0, 255);
   }

   public boolean selectTab(int newTab) {
      // Captured before the super call, which updates currentTab; a negative value means no tab
      // was selected, so there is no old button to restyle.
      int oldTab = currentTab;

      boolean success = super.selectTab(newTab);
      if (success) {
         if (oldTab >= 0) {
            ((S8ImageButton)buttons[oldTab]).setBackgroundResource(R.drawable.avatar_market_tab_category_shape);
         }
         ((S8ImageButton)buttons[newTab]).setBackgroundResource(R.drawable.avatar_market_tab_category_shape_selected);
      }

      return success;
   }

   public int getLayout() {
      return R.layout.avatar_market_tab_view;
   }

   public void init() {
      super.init();

      // The scroll view may be absent from the layout, so paging settings are applied only when it
      // exists.
      if (scrollView != null) {
         scrollView.scrollingEnabled = true;
         scrollView.setPreloadPageSize(1.0f);
      }

      final View.OnClickListener subTabSelected = new View.OnClickListener() {
         @Override public void onClick(View button) { subcategoryButtonTapped(button);}
      };

      // Subcategory buttons are looked up by their resource names subcategory_button1..5
      subcategoryButtons = new S8ImageButton[5];
      for(int i = 0; i < subcategoryButtons.length; i++)
      {
         // Ids are resolved by name at runtime and the found view is used without a null check, so
         // the layout must define all five subcategory_buttonN ids.
         int resID = getResources().getIdentifier("subcategory_button" + (i + 1), "id", getContext().getPackageName());
         S8ImageButton subcategoryButton = (S8ImageButton)(findViewById(resID));
         subcategoryButton.setOnClickListener(subTabSelected);
         subcategoryButtons[i] = subcategoryButton;
      }
      
      final List<AvatarMarketTab> marketTabs = getMarketTabs();
      // Category button tags are 1-based, so tab index 0 matches tag 1.
      final Integer selectedTabTag = currentTab + 1;
      for(S8ImageButton button : buttons) {
         if (button != null) {
            // Buttons beyond the configured tab count are hidden: with 3 tabs, the button tagged 4
            // becomes invisible.
            button.setVisibility(((Integer)button.getTag() > marketTabs.size()) ? View.INVISIBLE : View.VISIBLE);
            if (button.getTag().equals(selectedTabTag))
               button.setBackgroundResource(R.drawable.avatar_market_tab_category_shape_selected);
            else
               button.setBackgroundResource(R.drawable.avatar_market_tab_category_shape);
         }
      }
      
      updateSubcategoryButtons();
   }
   
   private void updateSubcategoryButtons() {
      if (subcategoryButtons != null) {
         // For each of the five slots, a null image path hides the button; otherwise the tag is
         // set to the subcategory id so subcategoryButtonTapped can read it back.
         AvatarMarketTab marketTab = getMarketTabs().get(selectedTabIndex());
         for(int i = 0; i < subcategoryButtons.length; i++) {
            String imageName = marketTab.imagePathForIndex(i);
            S8ImageButton button = subcategoryButtons[i];
            if (imageName != null) {
               button.setVisibility(View.VISIBLE);
               button.setImageUrl(ImageUtilExtensions.itemCategoryImageUrlWithFileName(imageName));
               button.setTag(marketTab.subcategoryForIndex(i));
               if ((Integer)(button.getTag()) == currentSubcategory)
                  button.setBackgroundResource(R.drawable.avatar_market_tab_subcategory_shape_selected);
               else
                  button.setBackgroundResource(R.drawable.avatar_market_tab_subcategory_shape);
            } else {
               button.setVisibility(View.INVISIBLE);
            }
         }
      }
   }

   public void setupView(int position, View view) {
      if (view instanceof AvatarItemView) {
         AvatarItemView itemView = (AvatarItemView)view;
         itemView.avatarMarketTabView = this;
         // Position indexes currentItemList directly, so the null entry that
         // populateCurrentItemListWithCategory may insert at index 0 is passed through to the
         // cell.
         itemView.setup(currentItemList.get(position));
      }
   }

   public void tabSelected(View sender) {
      // Converts the 1-based tag to a tab index; tabs past the list size are ignored, and the
      // sound plays only when selectTab reports success.
      int newTab = (Integer)sender.getTag()  - 1;
      if ((newTab < getMarketTabs().size()) && selectTab(newTab)) {
         SoundEffect.play("market_category_change");
      }
   }
   
   public float getItemWidth() { return 100.f; }
   public float getItemHeight() { return 100.f; }

   /**
    * Four items per page laid out in two rows, with the spacing and padding values below in the
    * same units as the item size.
    */
   public int getItemsPerPage() {
      return 4;
   }

   public int rowsPerPage() {
      return 2;
   }

   public float getHorizontalSpacing() {
      return 20.0f;
   }

   public float getVerticalSpacing() {
      return 15.0f;
   }

   public float getContentPaddingLeft() {
      return 16.0f;
   }

   public float getContentPaddingRight() {
      return 72.0f;
   }

   public float getContentPaddingTop() {
      return 5.0f;
   }

   public void refresh() {
      super.refresh();

      // Subcategory buttons are rebuilt after every refresh so they follow the currently selected
      // tab.
      updateSubcategoryButtons();
   }

   public void populateCurrentItemListWithCategory(int categoryId, int subcategoryId) {
      super.populateCurrentItemListWithCategory(categoryId, subcategoryId);
      AvatarMarketTab marketTab = getMarketTabs().get(selectedTabIndex());
      String location = marketTab.locationForSubcategory(subcategoryId);

      // Add a null item at the beginning of the list for locations that aren't mandatory
      if (!GameContext.instance().appConstants.mandatoryAvatarItemLocations.contains(location)) {
         // Inserting at index 0 shifts every real item one position later in the grid.
         currentItemList.add(0, null);
      }
   }

   public void subcategoryButtonTapped(View sender) {
      // The tag holds the subcategory id set in updateSubcategoryButtons; tapping the already
      // selected subcategory does nothing.
      int newSubcategory = (Integer)sender.getTag();
      if (newSubcategory != currentSubcategory) {
         currentSubcategory = newSubcategory;

         SoundEffect.play("market_category_change");

         refresh();
      }
   }

   public void updateCurrentCategory() {
      AvatarMarketTab marketTab = getMarketTabs().get(selectedTabIndex());
      currentCategory = marketTab.category;
      // Switching category always resets to the tab's first subcategory.
      currentSubcategory = marketTab.subcategoryForIndex(0);
   }

   public void removeCurrentItem() {
      AvatarMarketTab marketTab = getMarketTabs().get(selectedTabIndex());
      // The current subcategory is mapped to an avatar location, and that slot is emptied on the
      // displayed avatar.
      String currentLocation = marketTab.locationForSubcategory(currentSubcategory);
      
      avatarDisplayView.avatar.setItem(currentLocation, null);
      avatarDisplayView.refresh();
      updateItemViews();
   }

   public boolean isItemSelected(Item item) {
      // Reports false until avatarDisplayView has been assigned.
      return (avatarDisplayView != null) ? avatarDisplayView.avatar.isWearingItem(item) : false;
   }

   public void selectItem(Item item) {
      avatarDisplayView.setItem(item);
      updateItemViews();
   }

   public void deselectItem(Item item) {
      avatarDisplayView.unsetItem(item);
      updateItemViews();
   }

   public void undoWasConfirmed(View sender) {
      // Discards every unsaved change by rebuilding the avatar from the user's stored avatar JSON.
      avatarDisplayView.avatar = ProfileAvatar.profileAvatarFromJson(GameContext.instance().userInfo.avatar);
      avatarDisplayView.refresh();
      updateItemViews();
   }

   public void dialogDidClose(View sender) {
      // Do nothing
   }

   public void undoAllRequested(View requester) {
      // A request from the avatar display asks for confirmation, with this view as delegate so
      // undoWasConfirmed runs on confirm; any other requester is undone at once and the dialog
      // closes.
      if (requester == avatarDisplayView) {
         ConfirmUndoDialogView.dialogWithDelegate(getContext(), this).show();
         SoundEffect.play("market_category_change");
      } else {
         undoWasConfirmed(requester);
         parentView.closeButtonTapped(this);
      }
   }

   public void buyAllRequested(View requester) {
      UserInfo info = GameContext.instance().userInfo;
      ArrayList<Item> unpurchasedItems = avatarDisplayView.avatar.unpurchasedItems();
      int totalCoinCost = 0;
      int totalFavorCost = 0;
      for(Item item : unpurchasedItems) {
         // cost is cast back to int after each addition, so the running coin total stays an int.
         totalCoinCost = (int)(totalCoinCost + item.cost);
         totalFavorCost = totalFavorCost + item.favorCost;
      }
      
      // Favor points are checked first, so when both balances fall short only the favor dialog
      // appears.
      if (totalFavorCost > info.favorAmount) {
         DialogManager.instance().showDialog(getContext(), "dialogInsufficientFP");
      } else if (totalCoinCost > info.cash) {
         // Shortfall shown to the user: cost 500 with cash 320 gives 180.
         int cashNeeded = (int)(totalCoinCost - info.cash);
         DialogManager.instance().showInsufficientCashDialogWithCashNeeded(getContext(), cashNeeded);
      } else {
         BoardManager boardManager = BoardManager.instance();
         GameContext gc = GameContext.instance();
         // If the cost exceeds cash minus the board manager's cached cash delta, pending cached
         // quantity changes are flushed before buying.
         if (totalCoinCost > gc.userInfo.cash - boardManager.cachedCashDelta())
            boardManager.flushCachedQuantityChanges();
         
         for(Item item : unpurchasedItems)
         {
            // Each item is rechecked on its own; an item that fails is skipped without stopping
            // the rest, and each success logs a quantity-1 event, deducts both currencies and
            // stores one unit.
            if (MarketActivity.checkIfUserCanBuyItem(item, 1, false, getContext())) {
               ChangeEvent.BuyItem event = new ChangeEvent.BuyItem();
               event.time = gc.now();
               event.itemId = item.id;
               event.quantity = 1;
               gc.addChangeEvent(event);
               
               info.favorAmount = info.favorAmount - item.favorCost;
               info.totalSpentFavorPoints = info.totalSpentFavorPoints + item.favorCost;
               info.cash = info.cash - item.cost;
               info.totalSpentCash = (int)(info.totalSpentCash + item.cost);
               boardManager.storeItem(item.id, 1);
            }
         }

         SoundEffect.play("cash");
         avatarDisplayView.refresh();
         updateItemViews();
         parentView.updateCoinsAndFavorPoints();
         // The dialog closes only when the purchase was requested from outside the avatar display.
         if (requester != avatarDisplayView)
            parentView.closeButtonTapped(this);
      }
   }

   public void dealloc() {
      // Drops references to the display, parent dialog and buttons.
      avatarDisplayView = null;
      parentView = null;
      subcategoryButtons = null;
   }

   @Override
   public void changePage(View sender) {
      // Both arrows are disabled before paging, so arrow taps are not taken while the page change
      // starts.
      if (leftScrollArrow != null)
         leftScrollArrow.setEnabled(false);
      if (rightScrollArrow != null)
         rightScrollArrow.setEnabled(false);
      super.changePage(sender);
   }
}
