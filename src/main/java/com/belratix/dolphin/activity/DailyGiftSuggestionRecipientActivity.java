package com.belratix.dolphin.activity;

import android.content.Intent;

import com.belratix.app.R;
import com.belratix.app.model.GameContext;
import com.belratix.base.StormApiRequestDelegate;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.StormApi;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/*
 * DailyGiftSuggestionRecipientActivity
 * Shows the list of friends that our user wants to send the gift to
 * includes only the friends who are part of the daily gift suggestion group (server specified)
 */
public class DailyGiftSuggestionRecipientActivity extends GiftRecipientActivity {

    @Override
    protected void setPotentialRecipients() {
        // The base list is built first and then narrowed to the suggested accounts.
        super.setPotentialRecipients();

        // Get all accountIds in the dailyGiftSuggestionAccountIds.
        // A later login may carry no suggestion; then no friend is suggested.
        StormHashMap dailyGiftSuggestion = GameContext.instance().loginInfo.dailyGiftSuggestion;
        Set<Integer> suggestedAccountIds = dailyGiftSuggestion == null ? new HashSet<Integer>()
                : new HashSet<Integer>((List<Integer>) dailyGiftSuggestion.getArray("dailyGiftSuggestionAccountIds"));
        // Find the friend that are in that subgroup of gift receiving friends.
        List<Object> dailyGiftFriends = new ArrayList<Object>();
        for (Object friendObj: giftableNeighbors) {
            StormHashMap friend = (StormHashMap)friendObj; 
            int accountId = friend.getInt("accountId");
            if (suggestedAccountIds.contains(accountId)) {
                dailyGiftFriends.add(friendObj);
                // ...with daily gift suggestions we pre-select all of these friends.
                selectRecipient(friend.getString("profileId"));
            }
        }
        giftableNeighbors = dailyGiftFriends;
    }

    @Override
    protected void performSend() {
        currentQuestsBeforeSendingGift = new ArrayList<>(GameContext.instance().userInfo.currentQuests());
        // Snapshots quests before sending so the response handler can compare them after the send.
        StormApi.instance().sendSuggestedGifts(itemId, allSelectedRecipientProfileIds.keySet(), new StormApiRequestDelegate(){
            @Override
            public void apiCalledWithResult(StormHashMap results) {
                didReceiveSendGiftsResponse(results);
            }});
    }
    
    @Override
    protected void goBack() {
        Intent dailyGiftsIntent = CallCenter.getActivityIntent(this, "DailyGiftSuggestionActivity");
        transitToActivity(dailyGiftsIntent, R.anim.flip_show,R. anim.flip_hide, AppBase.menuFlipOverSound);
    }
}
