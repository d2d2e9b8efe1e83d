/*
 * Holds the client's game state as public fields: boards, user and profile info, catalogs,
 * schedules and many server-supplied maps, plus a queue of pending change events. setBoardType
 * picks the active board and pushes the type into that board's cells, and currentBoard reads the
 * choice back. Change events are queued under a lock on the list object, stamped with rising
 * versions from userInfo and joined into one string by getChangeEvents. validateChangeEvents keeps
 * only the events above the user's version. mergeChanges copies server data into same-named public
 * fields by reflection, and now/nowAsDouble derive server time from the client clock.
 */
package com.belratix.dolphin.model;

import android.util.Log;

import com.belratix.app.AppConfig;
import com.belratix.app.model.AppConstants;
import com.belratix.app.model.Board;
import com.belratix.app.model.Item;
import com.belratix.base.RootGameContext;
import com.belratix.base.StormHashMap;
import com.belratix.base.util.ProductInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class GameContextBase extends RootGameContext {
    
    /**
     * Events not yet sent. Every access locks on the list object itself, and validateChangeEvents
     * swaps in a new list object.
     */
    private ArrayList<ChangeEvent> changeEvents;
    
    public GameContextBase() {
        super();
        changeEvents = new ArrayList<ChangeEvent>();
    }
    
    /**
     * Home returns the own board, and Foreign and Rival both return foreignBoard. RpgArea, Arena,
     * null or any other type yield null.
     */
    public Board currentBoard() {
        Board board = null;
        if (boardType == CurrentBoardType.Home) {
            board = this.board;
        } else if (boardType == CurrentBoardType.RpgArea || boardType == CurrentBoardType.Arena) {
            board = null;
        } else if (boardType == CurrentBoardType.Foreign) {
            board = foreignBoard;
        } else if (boardType == CurrentBoardType.Rival) {
            board = foreignBoard;
        }
        return board;
    }
    
    public CurrentBoardType boardType() {
        return boardType;
    }
    /**
     * The field is assigned first so that currentBoard resolves the board for the new type. For
     * RpgArea and Arena there is no board, so no cells are updated.
     */
    public void setBoardType(CurrentBoardType type) {
        boardType = type;
        Board curBoard = currentBoard();
        if (curBoard != null) {
            curBoard.setCellsToBoardType(type);
        }
    }
    
    public boolean isCurrentBoardForeign(){
        return boardType == CurrentBoardType.Foreign;
    }
    public boolean isCurrentBoardHome(){
        return boardType == CurrentBoardType.Home;
    }
    public boolean isCurrentBoardRpgArea(){
        return boardType == CurrentBoardType.RpgArea;
    }
    public boolean isCurrentBoardRival(){
        return boardType == CurrentBoardType.Rival;
    }
    public boolean isCurrentBoardArena(){
        return boardType == CurrentBoardType.Arena;
    }
    
    /**
     * Read by currentBoard and the isCurrentBoard checks. It is set through setBoardType so the
     * board's cells follow the type.
     */
    protected CurrentBoardType boardType;
    public volatile UserInfo userInfo;
    public ProfileInfo foreignProfileInfo;
    public LoginInfo loginInfo;
    
    public int lastSimulationTime;

    public Board board;
    public Board foreignBoard;
    public Object currentIsland;
    public Object currentUserIsland;
    public ArrayList<GameAppDescription> availableGameApps;

    public volatile HashMap<String, Item> items;

    public ArrayList<MarketTab> marketTabs;
    public ArrayList<AvatarMarketTab> avatarMarketTabs;

    public HashMap<String, Quest> quests;
    public String serverReferenceTime;

    public StormHashMap appResources;

    public volatile AppConstants appConstants;
    public ArrayList<Object> giftCategories;
    public ArrayList<Object> contractCategories;

    public HashMap<String, Object> catalogs;
    public HashMap<String, GiftItem> giftItems;
    public HashMap<String, Object> userAttractions;
    public HashMap<String, Object> djSets;
    public HashMap<String, CategorySlot> categorySlots;
    public ArrayList<Object> mandatoryNotices;

    public ArrayList<OptionalNotice> optionalNotices;
    public String systemDataVersion;
    public String groupMarker;
    public String cachedSystemDataVersion;

    public HashMap<String, Item> cachedItems;
    public HashMap<String, CategorySlot> cachedCategorySlots;

    public ArrayList<Object> groupInvites;
    public ArrayList<Object> groupMembers;
    public ArrayList<Object> suggestedGroupInvites;
    public ArrayList<Object> receivedGifts;

    public StormHashMap energySchedule;

    public ArrayList<StormHashMap> tutorialData;
    public StormHashMap islandOverviews;

    public StormHashMap visitedIslandOverviews;

    public ArrayList<Integer> saleItems;

    public ArrayList<Object> levelSchedule;

    public HashMap<String, ArrayList<ItemMastery>> itemMastery;
    public HashMap<String, UserItemMastery> userItemMastery;
    public HashMap<String, UserItem> storedItems;

    public ArrayList<Object> appleStoreProductIds;

    public ArrayList<ProductInfo> androidMarketProductInfos;

    public StormHashMap androidPointPackages;

    public ArrayList<StormHashMap> karmaList;
    
    public boolean hasChangeEvents(){
        return !changeEvents.isEmpty();
    }
    
    public int getNumberOfChangeEvents(){
        return changeEvents.size();
    }
    
    public StormHashMap factorySchedule;
    public StormHashMap hotTip;
    public StormHashMap offerItems;
    public StormHashMap breedingSlotsSchedule;
    public StormHashMap spriteGroupTypes;
    public StormHashMap selectSpriteGroupTypeIds;
    public StormHashMap driveStarData;
    
    /**
     * Locks the list, so adds cannot interleave with getChangeEvents, resetChangeEvents or
     * validateChangeEvents on the same list object.
     */
    public void addChangeEvent(ChangeEvent event){
        synchronized(changeEvents){
            changeEvents.add(event);
        }
    }
    
    /** Assigns versions to the pending events and returns them as a ';'-separated CSV string, clearing the queue. */
    public String getChangeEvents(){
        StringBuilder changes = new StringBuilder(1000);
        synchronized (changeEvents) {
            if (changeEvents.size() > 0) {
                for (ChangeEvent ce : changeEvents) {

                    // Each event takes the next version. With changeEventVersion at 5 and three
                    // queued events, they get 6, 7 and 8, and the counter ends at 8. userInfo must
                    // be set whenever events are queued.
                    ce.version = ++userInfo.changeEventVersion;
                    // The separator goes only between entries, so two events give "a;b" with no
                    // trailing ';'. An empty queue returns "".
                    if( changes.length()>0 ) changes.append(";");
                    changes.append(ce.csv());
                }
                changeEvents.clear();
                
            }
        }
        return changes.toString();
    }

    public void resetChangeEvents(){
        synchronized(changeEvents){
            changeEvents.clear();
        }        
    }
    
    /**
     * Keeps events that were never versioned (0) or whose version is above
     * userInfo.changeEventVersion. With version 7, events at 0, 5 and 8 leave 0 and 8. It does
     * nothing while userInfo is null.
     */
    public void validateChangeEvents() {
        
        if (userInfo != null) {

            synchronized (changeEvents) {
                int version = userInfo.changeEventVersion;
                
                // The survivors go into a fresh list sized to the old one, and the field then
                // refers to that new object.
                ArrayList<ChangeEvent> oldChangeEvents = changeEvents;
                changeEvents = new ArrayList<ChangeEvent>(oldChangeEvents.size());
                
                synchronized (changeEvents) {     
                    for (ChangeEvent ce: oldChangeEvents) {
                        
                        if (ce.version == 0 || ce.version > version) {
                            
                            changeEvents.add(ce);
                        }
                    }
                }
            }
        }
    }
    
    
    /**
     * This lazy getter and the ones below create an empty collection on first use, so callers
     * never receive null. setStoredItems may store null again, which the next call here replaces.
     */
    public HashMap<String, UserItem> storedItems() {
        if (storedItems == null) {
            storedItems = new HashMap<String, UserItem>();
        }
        return storedItems;
    }
    
    public void setStoredItems(HashMap<String, UserItem> value) {
        storedItems = value;
    }

    public HashMap<String, UserItemMastery> userItemMastery() {
        if (userItemMastery == null) {
            userItemMastery = new HashMap<String, UserItemMastery>();
        }
        return userItemMastery;
    }
    
    public HashMap<String, Object> userAttractions() {
        if (userAttractions == null) {
            userAttractions = new HashMap<String, Object>();
        }
        return userAttractions;
    }
    
    public ArrayList<Integer> saleItems() {
        if (saleItems == null) {
            saleItems = new ArrayList<Integer>();
        }
        return saleItems;
    }
    
    /**
     * For each key, looks up a public field with the same name on the runtime class, including
     * inherited public fields. A subclass therefore receives its own fields too. Keys with no
     * matching field are logged at debug level and skipped.
     */
    public void mergeChanges(StormHashMap gameData) {
        
        Class<?> t = this.getClass();
        
        for(String key:gameData.keySet()) {
            Object o = gameData.get(key);
            
            Field field = null;
            try {
                field = t.getField(key);
                Class<?> fieldType = field.getType();

                if (field != null) {
                    // The "[empty]" marker clears the field and removes the key's timestamp
                    // instead of updating it, then moves on to the next key.
                    if ("[empty]".equals(o)) {
                        field.set(this, null);
                        removeTimestampForKey(key);
                        continue;
                    }
                    // JSON null also clears the field, but unlike "[empty]" the timestamp is still
                    // updated.
                    if (o == JSONObject.NULL) {
                        field.set(this, null);
                    } else if (fieldType == String.class) {
                        // String fields take the value's text form, so the number 42 becomes "42".
                        field.set(this, o.toString());
                    } else {
                        // Other values are stored as they are. A value of the wrong type throws
                        // IllegalArgumentException, which is logged with the field and value
                        // types.
                        field.set(this, o);
                    }
                    updateTimestampForKey(key);
                }
            }catch (SecurityException e) {
                Log.e(AppConfig.LOG_TAG, "", e);
            }catch (NoSuchFieldException e) {
                Log.d(AppConfig.LOG_TAG, "need to add " + key + " into GameContext : " + e.getMessage());
            }catch (IllegalArgumentException e) {
                Log.e(AppConfig.LOG_TAG, "wrong value type for " + key + "[" + field.getType().toString() + "]: " + o.getClass());
            }catch (IllegalAccessException e) {
                Log.e(AppConfig.LOG_TAG, "", e);
            }
        }        
    }
    
    /**
     * Server time in whole seconds: the client seconds elapsed since clientTime are added to
     * serverTime. A clock of 1000500 ms with clientTime 900 and serverTime 5000 gives 1000 - 900 +
     * 5000 = 5100. The cast truncates before serverTime is added. userInfo must be set.
     */
    public int now() {
        return (int) (System.currentTimeMillis() / 1000L - userInfo.clientTime) + userInfo.serverTime;
    }
    /**
     * Same sum without truncation, so the example above gives 1000.5 - 900 + 5000 = 5100.5.
     */
    public double nowAsDouble() {
        return System.currentTimeMillis() / 1000.0 - userInfo.clientTime + userInfo.serverTime;
    }
}
