/*
 * Holds the six message lists taken from GameContext: group invites, and five arrays inside its
 * news map. It tracks which entries the player has already seen. fetchAll replaces each list and
 * puts an empty list in place of a missing one, so after the first fetch no list is null.
 * unreadNewsCount is cached, with -1 meaning it must be recomputed. resetUnreadNewsCount records
 * the invite profile ids and newest timestamps seen. gameDataDidUpdate runs for the "groupInvites"
 * and "news" updates; it marks the cache stale and fetches again.
 */
package com.belratix.dolphin.activity;

import com.belratix.app.controllers.GameController;
import com.belratix.app.model.GameContext;
import com.belratix.base.StormHashMap;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.controllers.PostGameDataUpdateDelegate;
import com.belratix.dolphin.model.ReceivedGiftItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

class MessageSources implements PostGameDataUpdateDelegate {
    /**
     * These stay null until fetchAll; only hasNewMessages guards against that, so the other
     * methods need a prior fetch.
     */
    public List<?> groupInvites;
    public List<?> partRequests;
    public List<?> receivedGifts;
    public List<?> protectionEvents;
    public List<?> attacks;
    public List<?> hitlistNews;
    
    /**
     * -1 means stale and forces the next unreadNewsCount call to recount; 0 after a reset means
     * everything is read.
     */
    private int unreadNewsCount = -1;
    private int unreadGiftNewsCount = 0;
    /**
     * Invites are marked read by profile id, while the other kinds use the high-water timestamps
     * below, where an item is unread only if its time is strictly greater.
     */
    private HashSet<String> readGroupInvites = new HashSet<String>();
    private int lastReadPartRequestTime = 0;
    private int lastReadReceivedGiftTime = 0;
    private int lastReadReceivedAttackTime = 0;
    private int lastReadProtectionTime = 0;
    private int lastReadHitlistTime = 0;
    
    public MessageSources() {
        GameController gc = GameController.instance();
        gc.registerPostGameDataUpdateDelegate("groupInvites", this);
        gc.registerPostGameDataUpdateDelegate("news", this);
    }
    
    public boolean hasNewMessages() {
        // groupInvites stands in for all six lists because fetchAll assigns them together.
        if (groupInvites == null) 
            fetchAll();
        return newMessagesCount() > 0;
    }

    public int unreadNewsCount() {
        // Only recounts when stale. For example, with lastReadPartRequestTime 100 and part
        // requests created at 90, 100 and 120, only the one at 120 adds to the count.
        if (unreadNewsCount < 0) { // lazily compute unreadNewsCount
            unreadNewsCount = 0;
            unreadGiftNewsCount = 0;
            for ( Object invite : groupInvites) {
                StormHashMap requestItem = (StormHashMap)invite;
                String profileId = requestItem.getString("profileId");
                // Invites without a profileId are never counted as unread.
                if (profileId != null && !readGroupInvites.contains(profileId)) {
                    unreadNewsCount ++;
                }
            }
            
            for ( Object request : partRequests) {
                StormHashMap partRequest = (StormHashMap)request;
                int createdTime = partRequest.getInt("createdTime");
                if (createdTime > lastReadPartRequestTime) {
                    unreadNewsCount ++;
                }
            }

            for ( Object gift : receivedGifts) {
                ReceivedGiftItem receivedGift = (ReceivedGiftItem)gift;
                // Accepted gifts never count. Unaccepted newer gifts are counted separately so
                // unreadGiftNewsCount can report them, then added into the total.
                if (receivedGift.hasAcceptedGift == false && receivedGift.receivedTime > lastReadReceivedGiftTime) {
                    unreadGiftNewsCount ++;
                }
            }
            unreadNewsCount += unreadGiftNewsCount;

            for ( Object attack : attacks) {
                StormHashMap receivedAttack = (StormHashMap)attack;
                int createdTime = receivedAttack.getInt("createdTime");
                if (createdTime > lastReadReceivedAttackTime) {
                    unreadNewsCount ++;
                }
            }
            
            for ( Object protection : protectionEvents) {
                StormHashMap newsItem = (StormHashMap)protection;
                int createdTime = newsItem.getInt("createdTime");
                if (createdTime > lastReadProtectionTime) {
                    unreadNewsCount ++;
                }
            }

            for ( Object hitlistNewsItem : hitlistNews) {
                StormHashMap newsItem = (StormHashMap)hitlistNewsItem;
                int createdTime = newsItem.getInt("createdTime");
                if (createdTime > lastReadHitlistTime) {
                    unreadNewsCount ++;
                }
            }
        }        
        return unreadNewsCount;
    }
    
    public int unreadGiftNewsCount() {
        // Called only for its side effect of refreshing both cached counts when they are stale.
        unreadNewsCount(); // ask the function to compute unread numbers if necessary.
        return unreadGiftNewsCount;
    }
    
    public void fetchAll() {
        fetchGroupData(); // group invites
        fetchGiftData(); // received gifts
        fetchPartRequests(); // part requests
        fetchAttacks(); // attacks
        fetchProtectionEvents(); // protection events
        fetchHitListNews(); // hit list news
    }
    
    /**
     * Returns newArray unchanged when present, storing the source's own list. When it is missing,
     * an existing old list is emptied in place and reused, or a new empty list is made, so the
     * result is never null.
     */
    private List<?> clearOldArrayIfNewArrayIsNull(List<?> newArray, List<?> oldArray) {
        if (newArray == null) {
            if (oldArray != null) {
                oldArray.clear();
            } else {
                oldArray = new ArrayList<Object>(1);
            }
            newArray = oldArray;
        }
        return newArray;
    }
    
    private void fetchGroupData() {
        GameContext gcontext = GameContext.instance();
        groupInvites = clearOldArrayIfNewArrayIsNull(gcontext.groupInvites, groupInvites);
    }
    
    private void fetchGiftData() {
        GameContext gcontext = GameContext.instance();
        StormHashMap news = gcontext.news;
        // With no news map every news-based list becomes empty.
        List<?> temp = (news != null) ? news.getArray("receivedGifts") : null; 
        receivedGifts = clearOldArrayIfNewArrayIsNull(temp, receivedGifts);
    }
    
    private void fetchPartRequests() {
        GameContext gcontext = GameContext.instance();
        StormHashMap news = gcontext.news;
        List<?> temp = (news != null) ? news.getArray("partRequests") : null; 
        partRequests = clearOldArrayIfNewArrayIsNull(temp, partRequests);
    }
    
    private void fetchAttacks() {
        GameContext gcontext = GameContext.instance();
        StormHashMap news = gcontext.news;
        List<?> temp = (news != null) ? news.getArray("receivedAttacks") : null; 
        attacks = clearOldArrayIfNewArrayIsNull(temp, attacks);
    }
    
    private void fetchProtectionEvents() {
        GameContext gcontext = GameContext.instance();
        StormHashMap news = gcontext.news;
        List<?> temp = (news != null) ? news.getArray("protectionEvents") : null; 
        protectionEvents = clearOldArrayIfNewArrayIsNull(temp, protectionEvents);
    }
    
    private void fetchHitListNews() {
        GameContext gcontext = GameContext.instance();
        StormHashMap news = gcontext.news;
        List<?> temp = (news != null) ? news.getArray("hitlistNews") : null; 
        hitlistNews = clearOldArrayIfNewArrayIsNull(temp, hitlistNews);
    }
    
    public int newMessagesCount() {
        // Counts every item in every list, read or not, unlike unreadNewsCount.
        return groupInvites.size() +
               receivedGifts.size() +
               partRequests.size() +
               attacks.size() +
               protectionEvents.size() +
               hitlistNews.size();
    }

    /**
     * Marks everything now in the lists as read. For example, part requests at 90 and 120 raise
     * lastReadPartRequestTime from 100 to 120.
     */
    public void resetUnreadNewsCount() {
        for ( Object invite : groupInvites) {
            StormHashMap requestItem = (StormHashMap)invite;
            String profileId = requestItem.getString("profileId");
            if (profileId != null) {
                readGroupInvites.add(profileId);
            }
        }

        for ( Object result : partRequests) {
            StormHashMap partRequest = (StormHashMap)result;
            int createdTime = partRequest.getInt("createdTime");
            if (createdTime > lastReadPartRequestTime) {
                lastReadPartRequestTime = createdTime;
            }
        }
        
        for (Object result : receivedGifts) {
            ReceivedGiftItem receivedGift = (ReceivedGiftItem)result;
            // Accepted gifts do not move the gift mark, matching the unread rule in
            // unreadNewsCount.
            if (receivedGift.hasAcceptedGift == false && receivedGift.receivedTime > lastReadReceivedGiftTime) {
                lastReadReceivedGiftTime = receivedGift.receivedTime;
            }
        }
        
        for ( Object result : attacks) {
            StormHashMap receivedAttack = (StormHashMap)result;
            int createdTime = receivedAttack.getInt("createdTime");
            if (createdTime > lastReadReceivedAttackTime) {
                lastReadReceivedAttackTime = createdTime;
            }
        }

        for ( Object result : protectionEvents) {
            StormHashMap protectionEvent = (StormHashMap)result;
            int createdTime = protectionEvent.getInt("createdTime");
            if (createdTime > lastReadProtectionTime) {
                lastReadProtectionTime = createdTime;
            }
        }

        for ( Object result : hitlistNews) {
            StormHashMap hitlistNewsItem = (StormHashMap)result;
            int createdTime = hitlistNewsItem.getInt("createdTime");
            if (createdTime > lastReadHitlistTime) {
                lastReadHitlistTime = createdTime;
            }
        }
        
        // Set straight to 0 instead of -1, since every current item now counts as read.
        unreadNewsCount = 0;
        unreadGiftNewsCount = 0;
    }
    
    // Implements PostGameDataUpdateDelegate interface
    @Override
    public void gameDataDidUpdate(String updatedDataName) {
        // Forces a recount the next time an unread count is asked for.
        unreadNewsCount = -1; // force unread news to be recalculated if necessary
        
        S8Activity currentActivity = AppBase.instance().currentActivity();
        // When the message center is showing, its refresh both fetches the lists and reloads the
        // visible rows; otherwise only the data is fetched.
        if (currentActivity instanceof MessageCenterActivity) {
            currentActivity.refresh();
        } else {
            fetchAll();
        }
    }
}
