/*
 * Lists the parts that the constructable item on a cell still needs, with buttons to buy missing
 * parts with favor, to ask group members for them, or to build once all are stored. refresh
 * recomputes every row from the item's parts map and the storage counts in BoardManager. It runs
 * again after each purchase, so the rows, the buy-all total and the build button stay in step.
 * Each purchase records a change event in GameContext, adds parts to storage and deducts favor
 * locally.
 */
package com.belratix.dolphin.activity;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.controllers.GameController;
import com.belratix.app.controllers.InputHandling.Cursor;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.Cell;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.view.ImageUtil;
import com.belratix.base.view.S8ImageButton;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.controllers.InputHandling.ConfirmModel;
import com.belratix.dolphin.model.ChangeEvent;
import com.belratix.dolphin.utilities.DialogManager;
import com.belratix.dolphin.view.ConstructableItemView;
import com.belratix.dolphin.view.MessageDialogView;

import java.util.ArrayList;

public class ConstructableActivity extends S8Activity {

    public Cell cell;
    /**
     * These are passed on to PartRequestActivity so it closes the same way; forceClose here uses
     * only the exit animation.
     */
    public String onClosePageName;
    public int onCloseEnterAnimation;
    public int onCloseExitAnimation;
    public ImageButton closeButton;

    public TextView descriptionLabel;
    public ConstructableItemView[] partViews;
    public Button buyAllButton;
    public S8ImageButton buildButton;

    /***********************************************************************************
    *
    * Internal
    *
    ***********************************************************************************/

    @Override
    protected void onCreate() {
        super.onCreate();

        setContentView(R.layout.constructable_activity);

        this.closeButton = (ImageButton)this.findViewById(R.id.close_button);
        this.closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View sender) { forceClose(sender); }
        });

        this.descriptionLabel = (TextView)this.findViewById(R.id.description_label);

        // There are six fixed rows. An item with more than six parts shows only the first six, and
        // refresh hides unused rows.
        this.partViews = new ConstructableItemView[6];

        this.partViews[0] = (ConstructableItemView)this.findViewById(R.id.part_view_1);
        this.partViews[1] = (ConstructableItemView)this.findViewById(R.id.part_view_2);
        this.partViews[2] = (ConstructableItemView)this.findViewById(R.id.part_view_3);
        this.partViews[3] = (ConstructableItemView)this.findViewById(R.id.part_view_4);
        this.partViews[4] = (ConstructableItemView)this.findViewById(R.id.part_view_5);
        this.partViews[5] = (ConstructableItemView)this.findViewById(R.id.part_view_6);

        this.buyAllButton = (Button)this.findViewById(R.id.buy_all_button);
        this.buyAllButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View sender) { confirmBuyAllParts(sender); }
        });

        this.buildButton = (S8ImageButton)findViewById(R.id.build_button);
        buildButton.setUsePrivateDrawable(true);
        buildButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View sender) { build(sender);}
        });

        refresh();
    }

    /***********************************************************************************
    *
    * Public
    *
    ***********************************************************************************/

    @Override
    public void refresh() {
        // cell must be assigned before onCreate runs, since this dereferences it immediately.
        Item item = cell.getItem();
        int costGems = 0;

        descriptionLabel.setText(getResources().getString(R.string.constructable_description, item.name));

        StormHashMap parts = item.parts();
        // Rows follow the order of the map's key set. Each key is a part's item id as a string.
        ArrayList<String> partsKeys = new ArrayList<String>(parts.keySet());

        // Becomes false as soon as any shown part is short. This decides the state of the build
        // and buy-all buttons below.
        boolean haveAllParts = true;

        for (int i = 0; i < partViews.length; ++i) {

            if (i >= partsKeys.size()) {
                partViews[i].setVisibility(View.GONE);
                continue;
            }

            String partIdStr = partsKeys.get(i);
            Item partItem = Item.loadById(Integer.valueOf(partIdStr));

            partViews[i].partLabel.setText(partItem.name);
            partViews[i].partImageView.setImageResource( ImageUtil.getResourceIdByName(partItem.imagePath));

            // The needed count comes from the part's "quantity" entry, and the stored count is
            // looked up by item id.
            int neededQty = item.parts().getDictionary(partIdStr).getInt("quantity");
            int haveQty = BoardManager.instance().numberOfItemsInStorage(Integer.valueOf(partIdStr));

            // The stored count is capped at the need, so the label reads "3 / 3" rather than "5 /
            // 3".
            if (haveQty >= neededQty) {
                haveQty = neededQty;

                partViews[i].buyOneButton.setVisibility(View.GONE);
                partViews[i].askFriendsButton.setVisibility(View.GONE);
                partViews[i].completedImageView.setVisibility(View.VISIBLE);

            } else {
                haveAllParts = false;
                // Only the shortfall is charged. A part costing 4 favor, with 5 needed and 2
                // stored, adds 12.
                costGems += partItem.favorCost * (neededQty - haveQty);

                // if we don't have enough for an item, put in Ask Friends & Buy One buttons

                partViews[i].askFriendsButton.setVisibility(View.VISIBLE);
                // The part item is stored as the tag so requestPart and buyParts know which part
                // was tapped.
                partViews[i].askFriendsButton.setTag(partItem);
                partViews[i].askFriendsButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View sender) { requestPart(sender); }
                });

                partViews[i].buyOneButton.setVisibility(View.VISIBLE);
                partViews[i].buyOneButton.setText(String.valueOf(partItem.favorCost));
                partViews[i].buyOneButton.setTag(partItem);
                partViews[i].buyOneButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View sender) { buyParts(sender); }
                });

                partViews[i].completedImageView.setVisibility(View.GONE);
            }

            partViews[i].quantityLabel.setText(String.format("%d / %d", haveQty, neededQty));
            partViews[i].setVisibility(View.VISIBLE);
        }

        // Build is enabled and fully opaque only when every part is present. Otherwise it is half
        // transparent and buy-all shows the total shortfall cost.
        if (haveAllParts) {
            buildButton.getBackground().setAlpha(255);
            buildButton.setEnabled(true);
            buyAllButton.setVisibility(View.GONE);
        } else {
            buildButton.getBackground().setAlpha(128);
            buildButton.setEnabled(false);
            buyAllButton.setText(String.valueOf(costGems));
            buyAllButton.setVisibility(View.VISIBLE);
        }
    }

    public void confirmBuyAllParts(View sender) {
        // The cost is parsed back from the button text that refresh wrote. With enough favor, the
        // null argument selects the View overload of buyAllParts, which uses this cell's item id.
        int cost = Integer.valueOf((String)buyAllButton.getText());
        if (cost > GameContext.instance().userInfo.favorAmount) {
            DialogManager.instance().showDialog(this, "dialogInsufficientFP");
            return;
        } else {
            buyAllParts(null);
        }
    }

    /**
     * Static so it can run from any screen. It sums the cost of the missing parts. Only if the
     * user has that much favor does it record one change event, store every missing quantity and
     * deduct each part's cost. After a purchase the current screen is refreshed only when it is
     * this activity. With too little favor, the dialog opens on whichever activity is current.
     */
    public static void buyAllParts(int constructableItemId) {
        StormHashMap parts = BoardManager.instance().missingParts(constructableItemId);
        int costGems = 0;

        // get total cost to see if we have enough favor
        for (String itemIdStr : parts.keySet()) {
            Item partItem = Item.loadById(Integer.valueOf(itemIdStr));
            int quantity = parts.getDictionary(itemIdStr).getInt("quantity");
            costGems = costGems + partItem.favorCost * quantity;
        }

        S8Activity activity = AppBase.instance().currentActivity();

        if (GameContext.instance().userInfo.favorAmount >= costGems) {
            ChangeEvent.BuyAllConstructableParts changeEvent = new ChangeEvent.BuyAllConstructableParts();
            changeEvent.time = GameContext.instance().now();
            changeEvent.itemId = constructableItemId;
            GameContext.instance().addChangeEvent(changeEvent);

            for (String itemIdStr : parts.keySet()) {
                Item partItem = Item.loadById(Integer.valueOf(itemIdStr));
                int quantity = parts.getDictionary(itemIdStr).getInt("quantity");
                BoardManager.instance().storeItem(partItem.id, quantity);
                int favorCost = partItem.favorCost * quantity;
                GameContext.instance().userInfo.favorAmount -= favorCost;
            }

            if (activity instanceof ConstructableActivity) {
                ((ConstructableActivity)activity).refresh();
            }
        }
        else {
            DialogManager.instance().showDialog(activity, "dialogInsufficientFP");
        }
    }

    public void buyAllParts(View sender) {
        buyAllParts(cell.itemId);
    }

    public void buyParts(View sender) {
        Item partItem = (Item)sender.getTag();

        // Buys exactly one unit of the tapped part, records it as a change event with quantity 1,
        // then refreshes to update the counts and totals.
        if (GameContext.instance().userInfo.favorAmount < partItem.favorCost) {
            DialogManager.instance().showDialog(this, "dialogInsufficientFP");
        } else {
            ChangeEvent.BuyItem changeEvent = new ChangeEvent.BuyItem();
            changeEvent.time = GameContext.instance().now();
            changeEvent.itemId = partItem.id;
            changeEvent.quantity = 1;
            GameContext.instance().addChangeEvent(changeEvent);
            BoardManager.instance().storeItem(partItem);
            GameContext.instance().userInfo.favorAmount -= partItem.favorCost;
            refresh();
        }
    }

    public void requestPart(View sender) {
        ArrayList<Object> friends = GameContext.instance().groupMembers;

        // With no group members there is nobody to ask, so a failure message is shown instead.
        if (friends == null || friends.isEmpty()) {
            MessageDialogView.getView(this, R.drawable.header_failure,
                    getResources().getString(R.string.constructable_need_friends), null, 0, null).show();
            return;
        } else {
            Item partItem = (Item)sender.getTag();
            int itemId = partItem.id;

            // An item id of 0 opens nothing.
            if (itemId != 0) {
                CallCenter.set("PartRequestActivity", "itemId", itemId);
                CallCenter.set("PartRequestActivity", "onClosePageName", onClosePageName);
                CallCenter.set("PartRequestActivity", "onCloseEnterAnimation", onCloseEnterAnimation);
                CallCenter.set("PartRequestActivity", "onCloseExitAnimation", onCloseExitAnimation);

                AppBase.jumpToPage("PartRequestActivity", R.anim.flip_show, R.anim.flip_hide, AppBase.menuSlideOutSound);
            }
        }
    }

    public void forceClose(View sender) {
        // Returns to GameActivity with no enter animation and the configured exit animation.
        AppBase.jumpToPage("GameActivity", 0, onCloseExitAnimation, AppBase.menuSlideInSound);
    }

    public void build(View sender) {
        // Only on success are the cell detached from the selection, cursor and confirm model, the
        // level-up sound played, the screen closed, and the cell's view cleared and refreshed. On
        // failure the screen stays open.
        boolean returnCode = BoardManager.instance().buildConstructable(cell);
        if (returnCode) {
            GameController.instance().setSelectedCell(null);
            Cursor.instance().setAttachedCell(null);
            ConfirmModel.instance().setAttachedCell(null);
            AppBase.instance().playSound("level_up");
            forceClose(sender);
            cell.clearAssociatedView();
            cell.refreshView();
        }
    }
}
