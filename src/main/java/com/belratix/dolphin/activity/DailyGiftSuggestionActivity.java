/*
 * Narrows the gift screen to a daily suggestion from the server: only suggested gift items are
 * listed, and picking one goes straight to DailyGiftSuggestionRecipientActivity. onCreate also
 * fills a header with the first suggested friend's avatar and name and a count of the other
 * suggested friends. All of this comes from loginInfo.dailyGiftSuggestion in GameContext. When
 * that is null, the header keeps its layout defaults and no items are listed.
 */
package com.belratix.dolphin.activity;

import android.content.Intent;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.activity.GiftActivity;
import com.belratix.app.model.GameContext;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.view.S8ImageView;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.model.GiftItem;
import com.belratix.dolphin.utilities.ImageUtilExtensions;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/*
 * DailyGiftSuggestionActivity
 * Wrapper around GiftActivity which overrides it's behavior when a certain item is selected 
 * and restricts the possible gift items to present.
 */
public class DailyGiftSuggestionActivity extends GiftActivity {
    protected S8ImageView chiefFriendAvatar;
    protected TextView chiefFriendName;
    protected TextView otherFrinedInfo;
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        // Leader friend info
        chiefFriendAvatar = (S8ImageView)findViewById(R.id.chief_friend_avatar);
        chiefFriendName = (TextView)findViewById(R.id.chief_friend_name);
        otherFrinedInfo = (TextView)findViewById(R.id.other_friend_info);
        
        // Fill in chief friends
        StormHashMap dailyGiftSuggestion = GameContext.instance().loginInfo.dailyGiftSuggestion;
        // Only the first suggested account is shown by name; the rest appear as a count, so four
        // ids give 3. If no group member matches, the header is left unchanged.
        if (dailyGiftSuggestion != null) {
            List<Integer> accountIds = (List<Integer>)dailyGiftSuggestion.getArray("dailyGiftSuggestionAccountIds");
            Iterator<Object> friendIterator = GameContext.instance().groupMembers.iterator();
            while (friendIterator.hasNext()) {
                StormHashMap friend = (StormHashMap)friendIterator.next();
                if (friend.getInt("accountId") == accountIds.get(0)) {
                    String avatar = friend.getString("avatar");
                    chiefFriendAvatar.setImageResource(ImageUtilExtensions.avatarThumbnailImageWithAvatar(avatar));
                    
                    chiefFriendName.setText(friend.getString("name"));
                    otherFrinedInfo.setText(getResources().getString(R.string.daily_gift_suggestion_other_friend_info, accountIds.size() - 1));
                    break;
                } 
            }
        }
    }

    @Override
    public int getLayout() {
        return R.layout.daily_gift_suggestion_activity;
    }
    
    @Override
    public void fetchGiftItems() {
        // Reset  the gift items...
        giftItems = new HashMap<String, GiftItem>();

        StormHashMap dailyGiftSuggestion = GameContext.instance().loginInfo.dailyGiftSuggestion;
        if (dailyGiftSuggestion == null) {
            return;
        }
        Iterator<?> suggestedItemsIt = dailyGiftSuggestion.getArray("dailyGiftSuggestionItemIds").iterator();
        int displayOrder = 1;
        while (suggestedItemsIt.hasNext()) {
            String itemIdStr = suggestedItemsIt.next().toString();
            GiftItem item;
            // Suggested ids missing from the shared gift catalogue are skipped and use no display
            // number. With ids 7, 9 and 12 and 9 missing, 7 gets order 1 and 12 gets order 2. A
            // new GiftItem is built so the shared entry's display order is not changed.
            if (GameContext.instance().giftItems.containsKey(itemIdStr)) {
                GiftItem sharedItem = GameContext.instance().giftItems.get(itemIdStr);
                item = new GiftItem();
                item.id = sharedItem.id;
                item.quantity = sharedItem.quantity;
                item.displayOrder = displayOrder++;    
                giftItems.put(itemIdStr, item);
            }   
        }
    }

    @Override
    public void itemSelected(int itemId, boolean showBackInPreview) {
        // The preview flag is ignored. The item and the close settings go to the recipient screen,
        // which opens with a flip.
        selectedItemId = itemId;
        CallCenter.set("DailyGiftSuggestionRecipientActivity", "itemId", itemId);
        CallCenter.set("DailyGiftSuggestionRecipientActivity", "onClosePageName", onClosePageName);
        CallCenter.set("DailyGiftSuggestionRecipientActivity", "onCloseEnterAnimation", onCloseEnterAnimation);
        CallCenter.set("DailyGiftSuggestionRecipientActivity", "onCloseExitAnimation", onCloseExitAnimation);

        Intent intent = CallCenter.getActivityIntent(this, "DailyGiftSuggestionRecipientActivity");
        transitToActivity(intent, R.anim.flip_show, R.anim.flip_hide, AppBase.menuFlipOverSound);
    }
}
