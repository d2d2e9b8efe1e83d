/*
 * Shows one received gift: the sender, the gift item's image and name, and how long ago it
 * arrived, with buttons to accept, ignore, use or gift back. setWithReceivedGiftItem copies the
 * gift's fields into public fields, and then updateButtonsState picks the buttons. A gift not yet
 * accepted gets accept and ignore; an accepted gift gets use and gift back, dimmed when the action
 * is not possible. Accept and ignore go to the hosting ProfileActivity when the view's context is
 * one, and to its static counterparts otherwise. Use and gift back store their parameters in
 * CallCenter under the target page name and then jump to that page. An optional PageSource lets
 * the host choose the return page and be told when the row leaves for the sender's board.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.StringUtil;
import com.belratix.base.view.S8ImageView;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.activity.ProfileActivity;
import com.belratix.dolphin.model.ReceivedGiftItem;
import com.belratix.dolphin.model.UserItem;
import com.belratix.dolphin.utilities.ImageUtilExtensions;

import java.util.ArrayList;
import java.util.Iterator;

public class ReceivedGiftRowView extends FrameLayout {
    /**
     * Tells PageSource which button is asking for a return page.
     */
    public enum ActionType {
        Use, GiftBack
    }

    /**
     * Optional host hooks. pageNameToReturn overrides the default return pages for use and gift
     * back, and dismissed is called before moving to the sender's board.
     */
    public interface PageSource {
        public String pageNameToReturn(View rowView, ActionType actionInvolved);
        public void dismissed(View rowView);
    }

    public PageSource pageSource;
    /**
     * These fields are copied from the ReceivedGiftItem in setWithReceivedGiftItem and are public,
     * so the host can read them.
     */
    public String  giftId;
    public int     itemId;
    /**
     * Compared against GameContext.now() by subtraction, so it must be in the same time units as
     * that clock.
     */
    public int     serverCreatedTime;
    public String  senderName;
    public int     senderAccountId;
    public String  senderProfileId;

    /**
     * Assigned only in setWithReceivedGiftItem, so the choice between the two button sets changes
     * only when the row is bound again.
     */
    public boolean hasAcceptedGift;
    /**
     * Recomputed in updateButtonsState. It is false unless the gift is accepted and the sender is
     * found in groupMembers with canSendGift set.
     */
    public boolean canSendGift;

    protected TextView nameButton;
    protected TextView messageLabel;
    protected TextView dateLabel;

    protected S8ImageView itemImageView;
    protected ImageView arrowImage;
    protected ImageView acceptGiftButton;
    protected ImageView giftBackButton;
    protected ImageView ignoreGiftButton;
    protected ImageView useGiftButton;

    public ReceivedGiftRowView(Context context) {
        super(context);
        init();
        // A clickable view consumes its own touches, so taps on the row do not fall through to
        // views behind it.
        setClickable(true);
    }

    protected void init() {
        ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.received_gift_row_view, this, true);

        acceptGiftButton = (ImageView) findViewById(R.id.accept_gift_button);
        // Mutating gives this view its own drawable state, so the alpha changes made in
        // updateButtonsState do not spread to other views that share the same drawable resource.
        if (acceptGiftButton != null && acceptGiftButton.getDrawable() != null)
            acceptGiftButton.getDrawable().mutate();
        giftBackButton   = (ImageView) findViewById(R.id.gift_back_button);
        if (giftBackButton != null && giftBackButton.getDrawable() != null)
            giftBackButton.getDrawable().mutate();
        ignoreGiftButton = (ImageView) findViewById(R.id.ignore_gift_button);
        if (ignoreGiftButton != null && ignoreGiftButton.getDrawable() != null)
            ignoreGiftButton.getDrawable().mutate();
        useGiftButton    = (ImageView) findViewById(R.id.use_gift_button);
        if (useGiftButton != null && useGiftButton.getDrawable() != null)
            useGiftButton.getDrawable().mutate();

        itemImageView = (S8ImageView) findViewById(R.id.item_image);
        messageLabel = (TextView) findViewById(R.id.message_label);
        dateLabel = (TextView) findViewById(R.id.date_label);
        nameButton = (TextView) findViewById(R.id.name_button);
        // The name and the arrow both lead to the sender's board through gotoFriendsFarm.
        nameButton.setOnClickListener(new OnClickListener() {
          public void onClick(View v) {
              gotoFriendsFarm(v);
          }
        });

        arrowImage = (ImageView) findViewById(R.id.arrow_button);
        arrowImage.setOnClickListener(new OnClickListener() {
          public void onClick(View v) {
              gotoFriendsFarm(v);
          }
        });

        acceptGiftButton.setOnClickListener(new OnClickListener() {
          public void onClick(View v) {
              acceptGiftButtonPressed(v);
          }
        });

        giftBackButton.setOnClickListener(new OnClickListener() {
          public void onClick(View v) {
              giftBackButtonPressed(v);
          }
        });

        ignoreGiftButton.setOnClickListener(new OnClickListener() {
          public void onClick(View v) {
              ignoreGiftButtonPressed(v);
          }
        });

        useGiftButton.setOnClickListener(new OnClickListener() {
          public void onClick(View v) {
              useGiftButtonPressed(v);
          }
        });
    }

    public void setWithReceivedGiftItem(ReceivedGiftItem item) {
        giftId = item.giftId;
        hasAcceptedGift = item.hasAcceptedGift;
        itemId = item.itemId;
        senderName = item.senderName;
        senderAccountId = item.senderAccountId;
        senderProfileId = item.senderProfileId;
        serverCreatedTime = item.receivedTime;

        Item it = Item.loadById(itemId);
        String imagePath = ImageUtilExtensions.itemThumbnailImageUrlWithFileName(it.imagePath);
        itemImageView.setImageUrl(imagePath);

        // "today" stays when the receive time is 0 or less, or is not in the past. For example,
        // now at 1000 and received at 400 gives an interval of 600 for the friendly string.
        String str = "today";
        if (serverCreatedTime > 0) {
          int timeInterval = GameContext.instance().now() - serverCreatedTime;
          if (timeInterval > 0) {
            str = StringUtil.friendlyStringForTimeInterval(timeInterval);
          }
        }

        nameButton.setText(senderName);
        messageLabel.setText(it.name + "!");
        dateLabel.setText(str);

        // Must come after hasAcceptedGift and itemId are set, since both drive the button choice.
        updateButtonsState();
    }

    /**
     * Re-reads inventory and group data from GameContext without rebinding the gift.
     */
    public void refresh() {
        updateButtonsState();
    }

    public void acceptGiftButtonPressed(View sender) {
        if (hasAcceptedGift) {
            // An already accepted gift only gets a failure message, but the buttons are still
            // refreshed below.
            MessageDialogView.getView(getContext(), "header_failure.png", "You have already accepted the gift.", "", "", "").show();
        } else {
            Context vc = getContext();

            // Inside a ProfileActivity the call goes to that instance. Otherwise the static
            // variant is called with null as its second argument.
            if (vc instanceof ProfileActivity) {
                ProfileActivity l = (ProfileActivity) vc;

                l.acceptGift(giftId);
            } else {
                ProfileActivity.staticAcceptGift(giftId, null);
            }
        }

        // This refreshes alpha and canSendGift from current data. Which button set shows still
        // follows hasAcceptedGift as last bound.
        updateButtonsState();
    }

    public void giftBackButtonPressed(View sender) {
        // canSendGift comes from the last updateButtonsState, so it is false until the gift is
        // accepted.
        if (canSendGift) {
            String pageNameToReturn;

            // Without a PageSource, the gift page returns to "ProfileActivity".
            if (pageSource != null) {
                pageNameToReturn = pageSource.pageNameToReturn(this, ActionType.GiftBack);
            } else {
                pageNameToReturn = "ProfileActivity";
            }
            // These parameters are stored under "GiftActivity" before the jump, so they are in
            // place when that page starts. The recipient is the sender, and back and close both
            // return to the same page with the same animations.
            CallCenter.set("GiftActivity","recipientAccountId", senderAccountId);
            CallCenter.set("GiftActivity","onClosePageName", pageNameToReturn);
            CallCenter.set("GiftActivity","onCloseEnterAnimation", R.anim.slide_right);
            CallCenter.set("GiftActivity","onCloseExitAnimation", R.anim.slide_in_to_right);

            CallCenter.set("GiftActivity","onBackPageName", pageNameToReturn);
            CallCenter.set("GiftActivity","onBackEnterAnimation", R.anim.slide_right);
            CallCenter.set("GiftActivity","onBackExitAnimation", R.anim.slide_in_to_right);

            AppBase.jumpToPage("GiftActivity", R.anim.slide_out_from_right, R.anim.slide_left, AppBase.menuSlideInSound);
        } else {
            MessageDialogView.getView(getContext(), "header_failure.png", String.format("You have already sent a gift to %s today. You can send them another gift tomorrow.", senderName), "", "", "").show();
        }
    }

    public void ignoreGiftButtonPressed(View sender) {
        if (hasAcceptedGift) {
            MessageDialogView.getView(getContext(), "header_failure.png", "You have already accepted the gift.", "", "", "").show();
        } else {
            Context vc = getContext();

            // Routed the same way as accept, but the buttons are not refreshed afterwards.
            if (vc instanceof ProfileActivity) {
                ProfileActivity l = (ProfileActivity) vc;

                l.ignoreGift(giftId);
            } else {
                ProfileActivity.staticIgnoreGift(giftId, null);
            }
        }
    }

    public void useGiftButtonPressed(View sender) {
        // Storage is keyed by the item id as a string. A missing entry or a count below 1 shows a
        // "none in inventory" message with the item's name, and the method stops.
        UserItem storedItem = (UserItem)GameContext.instance().storedItems().get(String.valueOf(itemId));
        if (storedItem == null || storedItem.count < 1) {
            Item item = Item.loadById(itemId);

            MessageDialogView.getView(getContext(), "header_failure.png", getResources().getString(R.string.none_in_inventory, item.name), "", "", "").show();
            return;
        }

        updateButtonsState();

        // The target is StorageActivity, or OrderSlotActivity when FASHION_STORY is true.
        String pageToGoTo = "StorageActivity";
        if (AppBase.FASHION_STORY()) {
            pageToGoTo = "OrderSlotActivity";
        }

        String pageNameToReturn;
        // The return page is chosen in this order: PageSource first, then "ProfileActivity" for
        // the listed app variants, else "GameActivity".
        if (pageSource != null) {
            pageNameToReturn = pageSource.pageNameToReturn(this, ActionType.Use);
        } else if ((AppBase.RESTAURANT_STORY() || AppBase.BAKERY_STORY() || AppBase.TREASURE_STORY() || AppBase.NIGHTCLUB_STORY() || AppBase.FASHION_STORY())) {
            pageNameToReturn = "ProfileActivity";
        } else {
            pageNameToReturn = "GameActivity";
        }
        // The same six parameters are set for back and close, keyed by the chosen target page,
        // before the jump.
        CallCenter.set(pageToGoTo,"onBackPageName", pageNameToReturn);
        CallCenter.set(pageToGoTo,"onBackEnterAnimation", R.anim.slide_right);
        CallCenter.set(pageToGoTo,"onBackExitAnimation", R.anim.slide_in_to_right);
        CallCenter.set(pageToGoTo,"onClosePageName", pageNameToReturn);
        CallCenter.set(pageToGoTo,"onCloseEnterAnimation", R.anim.slide_right);
        CallCenter.set(pageToGoTo,"onCloseExitAnimation", R.anim.slide_in_to_right);

        AppBase.jumpToPage(pageToGoTo, R.anim.slide_out_from_right, R.anim.slide_left, AppBase.menuSlideInSound);
    }

    /**
     * The host is told first, through PageSource or else a ProfileActivity context. The move to
     * the board by senderProfileId happens even when neither exists.
     */
    public void gotoFriendsFarm(View sender) {
        if (pageSource != null) {
            pageSource.dismissed(sender);
        }
        else {
            Context vc = getContext();
            if (vc instanceof ProfileActivity) {
                ProfileActivity pvc = (ProfileActivity) vc;
                pvc.dismissed(sender);
            }
        }
        CallCenter.getGameActivity().gotoFriendsBoard(senderProfileId);
    }

    /**
     * Sets the visibility of the two button pairs and, for an accepted gift, their alpha.
     */
    public void updateButtonsState() {
        if (hasAcceptedGift) {
            acceptGiftButton.setVisibility(INVISIBLE);
            ignoreGiftButton.setVisibility(INVISIBLE);

            giftBackButton.setVisibility(VISIBLE);
            useGiftButton.setVisibility(VISIBLE);

            // Use starts dimmed at 128 and becomes fully opaque only when at least one of the item
            // is in storage. This matches the check made in useGiftButtonPressed.
            useGiftButton.setAlpha(128);
            UserItem storedItem = (UserItem)GameContext.instance().storedItems().get(String.valueOf(itemId));
            if (storedItem != null && storedItem.count >= 1) {
               useGiftButton.setAlpha(255);
            }

            // canSendGift is reset and gift back is dimmed before the scan. The first member whose
            // accountId equals senderAccountId and whose canSendGift is true enables it. A null
            // list leaves it dimmed and false.
            canSendGift = false;
            int giftBackAlpha = 127;
            ArrayList<Object> groupMembers = GameContext.instance().groupMembers;
            if (groupMembers != null) {
                Iterator<Object> iterator = GameContext.instance().groupMembers.iterator();
                while (iterator.hasNext()) {
                    Object giftMemberItem = iterator.next();

                    // Each member entry is cast to StormHashMap and read by the keys "accountId"
                    // and "canSendGift".
                    if ((senderAccountId == ((StormHashMap)giftMemberItem).getInt("accountId")) && ((StormHashMap)giftMemberItem).getBoolean("canSendGift")) {
                        canSendGift = true;
                        giftBackAlpha = 255;
                        break;
                    }
                }
            }
            giftBackButton.setAlpha(giftBackAlpha);
        } else {
            acceptGiftButton.setVisibility(VISIBLE);
            ignoreGiftButton.setVisibility(VISIBLE);

            // For a gift not yet accepted, canSendGift keeps whatever value it had before.
            giftBackButton.setVisibility(INVISIBLE);
            useGiftButton.setVisibility(INVISIBLE);
        }
    }
}
