/*
 * A market grid cell for one avatar item. setup() binds an Item, or null for a "remove item" cell,
 * and refresh() chooses the status badge and cost display from the lock, ownership and selection
 * state. A tap toggles the item on the avatar through the owning AvatarMarketTabView, opens an
 * unlock dialog, or removes the current item. buyItem() queues a BuyItem change event, deducts the
 * costs locally and stores the item, then refreshes this cell, the avatar preview and the currency
 * display. avatarMarketTabView must be assigned before setup() is given a non-null item, and
 * before any tap.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.activity.MarketActivity;
import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.base.util.SoundEffect;
import com.belratix.base.util.StringUtil;
import com.belratix.base.view.Refreshable;
import com.belratix.base.view.S8ImageButton;
import com.belratix.base.view.Setupable;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.model.ChangeEvent;
import com.belratix.dolphin.model.UserInfo;
import com.belratix.dolphin.utilities.ImageUtilExtensions;

public class AvatarItemView extends RelativeLayout implements Setupable, Refreshable, ItemUnlockedProtocol
{
    public final static float ITEM_WIDTH = 100;
    public final static float ITEM_HEIGHT = 100;

    private S8ImageButton itemButton;
    private S8ImageButton selectedItemButton;
    private TextView costLabel;
    private ImageView costImage;
    /**
     * Owning tab, used for selection state, the avatar preview and the parent's currency display;
     * cleared by dealloc().
     */
    public AvatarMarketTabView avatarMarketTabView;

    private View costView;
    public Item item;
    private ImageView itemStatusImageView;

    public AvatarItemView(Context context)
    {
        super(context);
        String infService = Context.LAYOUT_INFLATER_SERVICE;
        LayoutInflater li = (LayoutInflater)context.getSystemService(infService);

        // Inflates getLayout() directly into this view, so a subclass can supply another layout as
        // long as it keeps the same view ids.
        li.inflate(getLayout(), this, true);

        this.itemButton = (S8ImageButton) this.findViewById(R.id.item_button);
        this.selectedItemButton = (S8ImageButton) this.findViewById(R.id.selected_item_button);

        this.costLabel = (TextView) this.findViewById(R.id.cost_label);
        this.costImage  = (ImageView) this.findViewById(R.id.cost_image);
        this.costView = this.findViewById(R.id.cost_view);

        ImageButton purchaseButton = (ImageButton) this.findViewById(R.id.purchase_button);

        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View sender) {
                AvatarItemView.this.buyItem(sender);
            }
        });

        this.itemStatusImageView = (ImageView) this.findViewById(R.id.item_status_image_view);

        View.OnClickListener tryItemButtonListener = new View.OnClickListener() {
            public void onClick(View sender)
            {   AvatarItemView.this.tryOnItem(sender);
            }
        };
        this.itemButton.setOnClickListener(tryItemButtonListener);
        // Both buttons share one listener, so a tap on either toggles the item.
        this.selectedItemButton.setOnClickListener(tryItemButtonListener);
    }

    public int getLayout()
    {
        return R.layout.avatar_item_view;
    }

    /**
     * For a null item only itemButton gets the remove icon; selectedItemButton keeps whatever
     * image it had.
     */
    public void setup(Object itemObj)
    {
        this.item = (Item) itemObj;

        if (itemObj != null)
        {
            this.itemButton.setImageUrl(ImageUtilExtensions.itemThumbnailImageUrlWithFileName(this.item.imagePath));
            this.selectedItemButton.setImageUrl(ImageUtilExtensions.itemThumbnailImageUrlWithFileName(this.item.imagePath));
        }
        else
        {
            this.itemButton.setImageResource(R.drawable.avatar_button_remove_item);
        }

        this.refresh();
    }

    private boolean isUnlocked()
    {
        GameContext gcontext = GameContext.instance();

        // A null item counts as unlocked. Otherwise the item is unlocked once the user's level
        // reaches minLevel (minLevel 5 at level 5 passes) or when the item reports itself
        // unlocked.
        return this.item == null || this.item.minLevel <= gcontext.userInfo.getLevel() || this.item.isUnlocked();
    }

    private boolean isUnlockable()
    {
        // A positive unlockFp lets a locked item be opened through the unlock dialog.
        return this.item != null && this.item.unlockFp() > 0;
    }

    public boolean isEnabled()
    {
        // A null item is checked against the tutorial as id 0.
        int itemId = this.item != null ? this.item.id : 0;

        return TutorialParser.instance().categoryAllowed(itemId) && (this.isUnlocked() || this.isUnlockable());
    }

    public void refresh()
    {
        // Free means a null item, or an item with both costs at zero. Free items count as owned,
        // as does any item with at least one in storage.
        final boolean isFree = this.item == null || (this.item.cost == 0 && this.item.favorCost == 0);
        final boolean isOwned = (isFree || this.item.getNumInStorage() > 0);

        final boolean isSelected = this.item != null && avatarMarketTabView.isItemSelected(this.item);


        this.itemStatusImageView.setVisibility(View.VISIBLE);
        // Badge precedence is lock, then coins, then gems, then checkmark or nothing. An item with
        // both a coin and a gem cost therefore shows only the coin price.
        if (!this.isUnlocked())
        {
            this.itemStatusImageView.setImageResource(R.drawable.thumbnail_lock);
        }
        else if (!isOwned && this.item != null && this.item.cost > 0)
        {
            this.itemStatusImageView.setImageResource(R.drawable.factory_item_coins);

            this.costLabel.setText(StringUtil.stringWithAmount(this.item.cost));
            this.costImage.setImageResource(R.drawable.coins_xsmall);
        }
        else if (!isOwned && this.item != null && this.item.favorCost > 0)
        {
            this.itemStatusImageView.setImageResource(R.drawable.factory_item_gems);

            this.costLabel.setText(StringUtil.stringWithAmount(this.item.favorCost));
            this.costImage.setImageResource(R.drawable.gem_xsmall);
        }
        else
        {
            if (isSelected)
            {
                this.itemStatusImageView.setImageResource(R.drawable.thumbnail_checkmark);
            }
            else
            {
                this.itemStatusImageView.setVisibility(View.INVISIBLE);
            }
        }

        // the cost view is only shown for a selected item that isn't owned yet
        boolean hideCostView = (isSelected && isOwned == false)==false;
        this.costView.setVisibility(hideCostView ? View.INVISIBLE : View.VISIBLE);
    }

    public void buyItem(View sender)
    {
        // Every purchase step is skipped unless MarketActivity approves buying one of this item.
        if (MarketActivity.checkIfUserCanBuyItem(this.item,1,true,this.getContext()))
        {
            GameContext gc = GameContext.instance();

            // flush all cash changes before purchase
            if (this.item.cost > (gc.userInfo.cash-BoardManager.instance().cachedCashDelta()))
            {
                BoardManager.instance().flushCachedQuantityChanges();
            }

            // an event is added which purchases the item
            ChangeEvent.BuyItem event = new ChangeEvent.BuyItem();
            event.time = gc.now();
            event.itemId = this.item.id;
            event.quantity = 1;

            // The event is queued, and the balances below are changed at once so the UI reflects
            // the purchase right away.
            gc.addChangeEvent(event);

            UserInfo userInfo = gc.userInfo;

            // Both the gem and the coin cost are deducted, and each is added to its running spent
            // total.
            userInfo.favorAmount-=this.item.favorCost;
            userInfo.totalSpentFavorPoints+=this.item.favorCost;
            userInfo.cash-=this.item.cost;
            userInfo.totalSpentCash+=this.item.cost;

            // Puts the item into storage through BoardManager before the views are refreshed.
            BoardManager.instance().storeItem(this.item.id);

            SoundEffect.play("cash");

            this.refresh();
            avatarMarketTabView.avatarDisplayView.refresh();

            avatarMarketTabView.parentView.updateCoinsAndFavorPoints();
        }
    }

    /**
     * Only the back reference to the tab is dropped.
     */
    public void dealloc()
    {
        this.avatarMarketTabView = null;
    }

    /**
     * A null item removes the current item, and an unlocked item toggles its selection. A locked
     * item opens the unlock dialog only if it is unlockable; otherwise the tap just plays the
     * sound.
     */
    public void tryOnItem(View sender)
    {
        this.playTapSound();

        if (this.item != null)
        {
            if (this.isUnlocked())
            {
                if (avatarMarketTabView.isItemSelected(this.item))
                {
                    avatarMarketTabView.deselectItem(this.item);
                }
                else
                {
                    avatarMarketTabView.selectItem(this.item);
                }
            }
            else
            {
                if (this.isUnlockable())
                {
                    // Passing this as the ItemUnlockedProtocol means the dialog can call
                    // itemWasUnlocked on this cell.
                    UnlockDialogView dialog = UnlockDialogView.viewWithItem(AppBase.instance().currentActivity(), this.item,this);
                    dialog.show();
                }
            }
        }
        else
        {
            avatarMarketTabView.removeCurrentItem();
        }
    }

    private void playTapSound()
    {
        AppBase appBase = AppBase.instance();
        appBase.playTapSound();
    }

    public void adaptButtonEnabledState()
    {
        boolean enabled = isEnabled();

        this.itemButton.setEnabled(enabled);
        // A disabled button is drawn at alpha 127 out of 255, roughly half opacity.
        this.itemButton.setAlpha(enabled ? 255 : 127);
    }

    /**
     * After an unlock the badge is redrawn, the enabled state is re-evaluated and the parent's
     * currency display is updated.
     */
    public void itemWasUnlocked(Item item)
    {
        this.refresh();
        this.adaptButtonEnabledState();
        this.avatarMarketTabView.parentView.updateCoinsAndFavorPoints();
    }
}
