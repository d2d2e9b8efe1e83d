package com.belratix.dolphin.model;

import android.content.SharedPreferences;

import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.app.model.AppConstants;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.AppBase;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UserInfo
{
    public static class GainQuestMasteryResult
    {
        public int     questId;
        public int     questPartId;
        public int     itemId;
        public boolean questTaskCompleted;
        public boolean questRankedUp;
        public boolean success;
        public boolean questRefreshed;
    }
    
    public static class GainMasteryResult
    {
        public int     itemId;
        public boolean rankedUp;
        public boolean success;
    }
    
    
    public String accountName;
    public String name;
    public String helpUrl;

    /**
     * maintained as a performance improvement.
     */
    private ArrayList<Quest> cachedCurrentQuests;
    private StormHashMap     completedQuestIdMap;
    
    /**
     * Preferences
     */
    public boolean isSoundEnabled = false; 
    public boolean isMusicSoundEnabled = false;
    public boolean isEffectsSoundEnabled = false;
    public boolean isNotifyCropsEnabled = false;
    public boolean isNotifyCropsWateredEnabled = false;
    public boolean isNotifyCommentsEnabled = false;
    
    public long cash;
    public int favorAmount;
    public int pendingFood;
    public int food;
    public int happiness;
    public int energy;
    public int energyLastCheckpoint;
    public int meterLeft;
    public int meterLastCheckpoint;
    public int maxMeter;
    public int tutorialState;
    public int population;
    public int groupSize;
    public int totalWaterings;
    public int totalHarvestings;
    public int totalSpentCash;
    public int totalSpentFavorPoints;
    public int totalCollectedGifts;
    public int totalCollectedFood;
    public int totalSentGifts;
    public int karmaAmount;
    public int slotsUnlocked;
    public int unprocessedGiftCount;
    public ArrayList<Integer> unlockedItemIds;

    public int id;
    public String avatar;
    public StormHashMap savedState;
    
    protected int cachedLevelForMaxFactories = -1;
    private int maxFactories;
    private int nextFactoryIncreaseLevel;

    protected int cachedLevelForMaxEnergy = -1;
    private int maxEnergy;
    private int nextEnergyIncreaseLevel;

    public int experience;
    public int clientTime;  //mutated locally upon receiving serverTime
    public int displayExperience;
    private int level;

    public int changeEventVersion;
    public boolean levelIsNotDirty = false;

    protected int serverTime;
    private int cachedLevel = -1;
    
    private StormHashMap questProgressMap;
    
    public StormHashMap completedQuestIdMap() {
        if ( this.completedQuestIdMap == null ) {
            this.completedQuestIdMap = new StormHashMap();    
        }
        return this.completedQuestIdMap;
    }
    
    public StormHashMap questProgressMap() {
        if ( this.questProgressMap == null ) {
            this.questProgressMap = new StormHashMap();
        }
        return this.questProgressMap;
    }
    
    public void setCompletedQuestIdMap(StormHashMap newValue) {
        this.completedQuestIdMap = newValue;
    }
    
    public void setQuestProgressMap(StormHashMap newValue) {
        this.questProgressMap = newValue;
    }
    
    public void setExperience(int exsperience) {
        setExperience(exsperience, true);
    }
    
    public void setExperience(int exp, boolean updateDisplay) {
        if (updateDisplay) {
            
            // The display value moves by the same delta as the real experience, so pending
            // animation stays intact; it is then capped at the new experience.
            int differenceInExp = exp - this.experience;
            
            this.displayExperience += differenceInExp;
            
            // to make sure your display ex doesn't surpass your experience
            if (this.displayExperience > exp) {
                this.displayExperience = (int)exp;
            }
            
        }

        // Clearing the flag makes the next getLevel recompute this user's level, and the current
        // quests are found again for it.
        this.levelIsNotDirty = false; // assume that this might change the experience and thus the level.
        this.cachedCurrentQuests = null;
        this.experience = (int)exp;
        
    }
    
    public void setDisplayExperience(int exp) {
        
        this.displayExperience = (int)exp;
        
        // to make sure your display ex doesn't surpass your experience
        if (this.displayExperience > this.experience) {
            this.displayExperience = (int)this.experience;
        }
    }
    
    public void awardUserForCompletingQuest(Quest quest) {
        
        if (quest != null) {

            int bonusCash = 0;
            
            int startTime = this.startTimeForQuestId(quest.id);

            GameContext gcontext = GameContext.instance();
            
            // If the quest has a bonus and a bonus is available 
            if (quest.bonusLifespan > 0 && startTime > 0 && gcontext.now() <= (quest.bonusLifespan + startTime) ) {
                
                bonusCash = quest.bonusCash;
                                
            }
            
            // Update User's info based on the rewards. 
            this.cash += (quest.rewardCash + bonusCash);
            this.setExperience(this.experience + quest.rewardExperience);
            this.favorAmount += quest.rewardFavorPoints;
            
            // Up grant the item if exists! 
            if (quest.rewardItemId > 0) {
                BoardManager.instance().storeItem(quest.rewardItemId);
            }
            
            // Removed completed quest from the quest progress map
            String stringId = String.valueOf(quest.id);
            
            // Marking the quest complete and dropping its progress also lets child quests whose
            // parentId is this quest appear, once the cache is cleared below.
            this.completedQuestIdMap().put(stringId, "1");
            this.questProgressMap().remove(stringId);
            
            // Set the "cached quests" to null, so that next time when 
            // the system tries to retrieve, it will enumerate from the 
            // new information list. 
            
            this.cachedCurrentQuests = null;
            
        }
    }

    private static final int USER_QUEST_MIN_LEVEL_FOR_MASTERY = 3;
    
    /**
     * <pre>
     * Finds the User's current Quests. (not returning completed quests). 
     * </pre>
     */
    public List<Quest> currentQuests() {

        List<Quest> retVal;
        
        // Check to see if it has been cached!
        if (this.cachedCurrentQuests != null) {
            
            retVal = this.cachedCurrentQuests;
            
        } else {

            GameContext gc = GameContext.instance();
            AppConstants appConstants = gc.appConstants;
            int userLevel = this.getLevel();
            
            // Check to see if the user has enough level otherwise returns an empty list. 
            if (userLevel < appConstants.minimumLevelForQuestMastery) {
                
                // The empty lists here are immutable and are not cached, so the next call checks
                // the level and quests again.
                retVal = Collections.emptyList();
                
            } else {

                HashMap<String, Quest> quests = gc.quests;
    
                if (quests != null) {
            
                    StormHashMap completedQuestIdMap = this.completedQuestIdMap();
                    
                    ArrayList<Quest> foundQuests = new ArrayList<Quest>();
                    
                    retVal = foundQuests;
                    
                    for (Map.Entry<String, Quest> questEntry : quests.entrySet()) {
                        
                        String questKey = questEntry.getKey();
                        
                        // If this is not complete
                        if (completedQuestIdMap.get(questKey) == null) {

                            boolean addThisQuest = false;

                            Quest quest = questEntry.getValue();
                            
                            final int parentId = quest.parentId;
                            
                            // A quest with no parent, parentId below 1, is available right away;
                            // otherwise its parent id must be marked complete.
                            if (parentId < 1) {
                                
                                addThisQuest = true;
                                
                            } else {
                                
                                String parentKey = String.valueOf(parentId);
                                
                                if (completedQuestIdMap.getBoolean(parentKey)) {
                                    addThisQuest = true;
                                }
                                
                            }

                            // If the user has high enough level..
                            if (addThisQuest && userLevel >= quest.minLevel) {
                                
                                // It is considered to be current
                                retVal.add(quest);
                                        
                            }
                        }
                        
                    }

                    // Sorting relies on Quest's natural ordering, so the quest order here is what
                    // gain and query methods scan first.
                    Collections.sort(retVal);
                    
                    // store what we have.
                    this.cachedCurrentQuests = foundQuests;
                    
                } else {
                
                    // The quests haven't been assigned yet!
                    retVal = Collections.emptyList();
                    
                }
                
            }
            
        }
        
        return retVal;
        
    }
    

    /**
     * Returns a list of quests that are currently completed, by going through all Quest Parts.
     * 
     * @return List<Quest> a list of the completed quests
     */
    public List<Quest> completedCurrentQuests() {
        
        List<Quest> completedQuests;
        
        List<Quest> currentQuests = currentQuests();
        
        final int questCount = currentQuests.size();
        
        if (questCount == 0) { 
            
            completedQuests = Collections.emptyList();
            
        } else {
    
            completedQuests = new ArrayList<Quest>(questCount);
            
            // Run through all the quests
            for (Quest quest : currentQuests ) {
                
                boolean isCompleted = true;
                
                final Map<String, QuestPart> questParts = quest.parts;
                
                // Make sure we have some quest parts
                if (questParts != null && questParts.size() != 0) {
                
                    for (Map.Entry<String, QuestPart> partEntry : questParts.entrySet()) {
                        
                        QuestPart part = partEntry.getValue();
                        
                        int progressCount = this.questProgressForQuestId(quest.id, part.partId);
                        
                        if (progressCount < part.threshold ) {
                            isCompleted = false;
                            break;
                        } 
                    }
                
                    if (isCompleted) {
                        completedQuests.add(quest);
                    }
                    
                }
            }
            
        }
        
        return completedQuests;
        
    }
    
    public GainQuestMasteryResult gainQuestMasteryForAreaId(int areaId, int questType, ChangeEvent changeEvent) {
        return gainQuestMasteryForItemId(-1, areaId, questType, changeEvent);
    }
    
    public GainQuestMasteryResult gainQuestMasteryForAreaId(int areaId, int questType) {
        return gainQuestMasteryForAreaId(areaId, questType, null);
    }
    
    public GainQuestMasteryResult gainQuestMasteryForItemId(int itemId, int questType) {
        return gainQuestMasteryForItemId(itemId, questType, null);
    }
    
    public GainQuestMasteryResult gainQuestMasteryForItemId(int itemId, int questType, ChangeEvent changeEvent) {
        return gainQuestMasteryForItemId(itemId, -1, questType, changeEvent);
    }
    
    public GainQuestMasteryResult gainQuestMasteryForItemId(int itemId, int areaId, int questType, ChangeEvent changeEvent) {
        
        GainQuestMasteryResult retVal = new GainQuestMasteryResult();
        retVal.questId = 0;
        retVal.itemId = itemId;
        retVal.questTaskCompleted = false;
        retVal.questRankedUp = false;
        retVal.success = false;
        retVal.questRefreshed = false;
        
        // No quest progress is counted while the tutorial runs.
        if (TutorialParser.instance().isUserInTutorial()) {
            return retVal;
        }
        
        List<Quest> quests = this.currentQuests();

        // If this query was valid ( doesn't violate any user restrictions ), while there are still some not completed quests 
        if (quests.size() != 0) {

            Quest selectedQuest = null; 
            
            outerloop:            
            for (Quest quest : quests) {
                
                int questId = quest.id;
                
                if (quest.parts != null) {
                    
                    for (QuestPart part : quest.parts.values()) {
                        
                        // Make sure that it's the right type.
                        if (part.questType == questType) {

                            // So we know this questPart is the right type, but does it match the item index and area id. 
                            // Make sure that the itemIds match... They have to match our itemId or must not have an itemId associated with it
                            if ((part.itemId <= 0 || part.itemId == itemId) && 
                                    // Also the area must match the area we're interested in, but again, the area id might not be applicable.
                                    (areaId <= 0 || part.areaId <= 0 || part.areaId == areaId)) {
                                
                                int questPartId = part.partId;
                                
                                // Remember the *FIRST* quest part to match our description above,
                                // in case no matching part still needs progress.
                                if (selectedQuest == null ) {
                                    
                                    selectedQuest = quest;
                                    retVal.questPartId = questPartId;
                                    
                                }
                                
                                int questProgress = this.questProgressForQuestId(questId, questPartId);

                                // Don't update the user's quest progress if the requirement has already been met or exceeded!
                                if (questProgress < part.threshold) {

                                    // Progress moves by exactly one per call, and only on the
                                    // first part that still needs it, in sorted quest order.
                                    this.setQuestProgressForQuestId(questId, questPartId, ++questProgress);
                                    
                                    // If the threshold has been met
                                    if (questProgress >= part.threshold) {
                                        // Mark this as a completed task. 
                                        retVal.questTaskCompleted = true;
                                    }
                                    // and it needs to be reflected in the result's success.
                                    retVal.success = true;
                                    retVal.questPartId = questPartId;
                                    selectedQuest = quest;

                                    if (changeEvent != null) {
                                        GameContext.instance().addChangeEvent(changeEvent);
                                        // Clearing the reference keeps the change event from being
                                        // added a second time when the quest is then finished.
                                        changeEvent = null;
                                    }

                                    break outerloop;
                                    
                                }
                                
                            }

                        }
                        
                    }
                        
                }
                
            }

            // After we run through all the quests' progress updated. . . 
            // we'll see whether the current with selectedQuest is completed!
            if (selectedQuest != null) {
                
                retVal.questId = selectedQuest.id;
                
                // Lastly perform a check to see whether after the update, the *SPECIFIC* quest is ready to be completed.
                // Use isQuestReadyToFinish() instead of isQuestCompleted() because this is talking about 
                // finishing and retrieving a quest, and not if the quest has been completed before.
                if (this.isQuestReadyToFinish(selectedQuest)) {
                    
                    // Congradulate the user for completing the tasks!
                    awardUserForCompletingQuest(selectedQuest);
                    
                    retVal.success = true;
                    retVal.questRankedUp = true;

                    if (changeEvent != null) {
                        GameContext.instance().addChangeEvent(changeEvent);
                        // no need to clear changeEvent...
                    }
                    
                }
                
            }
            
            // The quest button refresh runs only when progress was added or a quest was finished.
            if (retVal.success) {
                
                CallCenter.getGameActivity().refreshQuestButton();
                retVal.questRefreshed = true;
                
            }
            
        }
        
        return retVal;
    }
    
    
    public GainMasteryResult gainMastery(int itemId, int masteryProgressBonus) {
        
        GainMasteryResult retVal = new GainMasteryResult();
        retVal.itemId = itemId;
        retVal.success = false;
        retVal.rankedUp = false;

        GameContext gcontext = GameContext.instance();
        AppConstants appConstants = gcontext.appConstants;

        int userLevel = this.getLevel();
        
        // User has to reach a minimum level to be able to obtain item masteries
        if (userLevel >= appConstants.minimumLevelForItemMastery) {
            
            // Item.loadById is dereferenced without a null check, so an unknown id will throw
            // here.
            Item item = Item.loadById(itemId);
            
            // Only items with item masteries associated with them gain mastery
            if (item.hasItemMastery()) {

                retVal.success = true;

                String stringId = String.valueOf(itemId);
                    
                // Get a reference to *THIS* user's item mastery dictionary
                HashMap<String, UserItemMastery> userItemMasteryDict = gcontext.userItemMastery();
                
                UserItemMastery userMastery = userItemMasteryDict.get(stringId);
                
                // If we couldn't find the entry in the map
                if (userMastery == null) {
                    userMastery = new UserItemMastery( itemId, 0, 0);
                    userItemMasteryDict.put(stringId, userMastery);
                }

                // Progress is added before the rank check and stays even when the user is already
                // at or past the top rank.
                userMastery.masteryProgress += masteryProgressBonus;
                
                // Grab a reference to *THIS* item's mastery arraylist
                ArrayList<ItemMastery> itemMasteryRanks = gcontext.itemMastery.get(stringId);
                
                // If this user's mastery level is invalid or greater than the number of existing masteries, then we don't really need to do anything
                if (userMastery.masteryLevel >= 0 && userMastery.masteryLevel < itemMasteryRanks.size()) {
                    
                    ItemMastery nextMastery = itemMasteryRanks.get(userMastery.masteryLevel);
                    
                    // Only one rank can be gained per call, and leftover progress above the
                    // threshold is discarded by the reset below.
                    if (userMastery.masteryProgress >= nextMastery.masteryThreshold ) {

                        // If the user was set to recieve some cash, they will!
                        if (nextMastery.rewardCash > 0) {
                            this.cash += nextMastery.rewardCash;
                        }
                        
                        // if the user was set to receive some exp, they will receive it
                        if (nextMastery.rewardExperience > 0) {
                            this.setExperience(this.experience + nextMastery.rewardExperience);
                        }
                        
                        // If the user was set to receive a item, they will receive it
                        // they may receive an item id of zero and in that case, no they won't.
                        if (nextMastery.rewardItemId > 0) {
                            
                            String rewardItemStringId = String.valueOf(nextMastery.rewardItemId);
                            HashMap<String, UserItem> storedItems = gcontext.storedItems();
                            
                            UserItem tempUserItem = storedItems.get(rewardItemStringId);
                            
                            // If we were able to find the item in our stored  items, then we will just increase its count
                            if (tempUserItem != null) {
                                tempUserItem.count++;
                            } else {

                                // A first-time reward item enters storage with count 1 and the
                                // current time as its stored time.
                                tempUserItem = new UserItem();
                                tempUserItem.itemId = nextMastery.rewardItemId;
                                tempUserItem.count = 1;
                                tempUserItem.giftName = "";
                                tempUserItem.lastStoredTime = gcontext.now();
                                
                                storedItems.put(rewardItemStringId, tempUserItem);
                                
                            }
                            
                        }
                       

                        // Check for any favor points
                        if (nextMastery.rewardFavorPoints > 0) {
                            this.favorAmount += nextMastery.rewardFavorPoints;
                        }
                        
                        // Yeah, we made it to the next mastery level. 
                        retVal.rankedUp = true;
                        
                        // Increase the user's actual mastery level.
                        userMastery.masteryLevel++;
                        
                        // and reset the mastery progress, if the user has accumulated more mastery progress than the current level's threshold, 
                        // the user will have to wait once again to the conclusion of progress for the next update. 
                        userMastery.masteryProgress = 0;
                        
                    }
                }
            }
        }
        
        // we'll return success as long as we worked the system 
        // even if we didn't up-level their mastery count
        return retVal;
    }
    
    /**
     * <pre>
     * Reports the user's quest progress given the questId and questPartId. 
     * If an entry or the quest or the quest part could not be located within 
     * the dictionary, this method will return 0, which means no quest parts 
     * have been updated yet. 
     * </pre>
     * @param questId the id of the quest the caller is interested in. 
     * @param questPartId the specified quest part's id is what we're interested in as well.
     * @return returns how much progress the user has made for this particular quest part
     */
    public int questProgressForQuestId(int questId, int questPartId) {

        int progress = 0;
        
        // Search the questProgressInfoMap for the user's progress on the current quests
        StormHashMap questProgressInfoMap = this.questProgressMap().getDictionary(String.valueOf(questId));

        if (questProgressInfoMap != null) {
            
            StormHashMap progressMap = questProgressInfoMap.getDictionary("progress");

            if (progressMap != null) {
                // A missing quest, progress map or part counts as zero progress.
                progress = progressMap.getInt(String.valueOf(questPartId));
            }
            
        }
        
        return progress;
        
    }
    
    private int startTimeForQuestId(int questId) {
        
        int startTime = 0;
        
        // Search the questProgressInfoMap for the user's progress on the current quests
        StormHashMap questProgressInfoMap = this.questProgressMap().getDictionary(String.valueOf(questId));

        if (questProgressInfoMap != null) {
            // A zero start time, including a missing entry, disables the quest's time bonus.
            startTime = questProgressInfoMap.getInt("startTime");
        }
        
        return (int) startTime;
        
    }
    
    /**
     * <pre>
     * Sets the user's quest progress for the given parameters of the quest id and the quest part id. 
     * This method will ensure that the entire path of the quest stub and quest progress subsets are 
     * both assigned as new instances of StormHashMap, only in the case that search for the next level sub-component
     * fails. 
     * </pre>
     * @param questId the quest id of the desired quest to be updated
     * @param questPartId the of the desired quest part within the quest to be updated
     * @param questProgress how much the user has progressed so far in conjunction towards this quest part
     */
    public void setQuestProgressForQuestId(int questId, int questPartId, int questProgress) {
        
        // Search the questProgressInfoMap for the user's progress on the current quests
        StormHashMap questProgressInfoMap = this.questProgressMap().getDictionary(String.valueOf(questId));
        
        // When the progress info map lookup fails, 
        if (questProgressInfoMap == null) {
            
            // We will create it
            questProgressInfoMap = new StormHashMap();
            
            // and assign it to its quest
            this.questProgressMap().put(String.valueOf(questId), questProgressInfoMap);
            
        }
        
        // Search the questProgressInfoMap for the user's progress on the current quests
        StormHashMap progressMap = questProgressInfoMap.getDictionary("progress");

        if (progressMap == null) {
            
            // makes sure the newly created instance, is really created
            progressMap = new StormHashMap();
            
            // and assigned as a sub-component of the parent StormHashMap instance 
            questProgressInfoMap.put("progress", progressMap);
            
        }
        
        progressMap.put(String.valueOf(questPartId), questProgress);
        
    }
    
    /**
     * <pre>
     * Removes the user's progress for the specified quest id ( including each of its quest parts )
     * </pre>
     * @param questId the of the quest that we're no longer interested in tracking.  
     */
    public void removeQuestProgressForQuestId(int questId) {
        
        String questIdString = String.valueOf(questId);
        
        this.questProgressMap().remove(questIdString);
    }

    /**
     * Will determine the sum of quest progress for this quest
     *
     * @param questId the integer id of the quest you're interested in counting the progress
     * @return the sum of all the progress made towards the quest
     */
    public int sumOfQuestProgressForQuestId(int questId) {
        
        int progressSum = 0;
        
        // Search the questProgressInfoMap for the user's progress on the current quests
        StormHashMap questProgressInfoMap = this.questProgressMap().getDictionary(String.valueOf(questId));
        
        if (questProgressInfoMap != null) {
            
            StormHashMap progressMap = questProgressInfoMap.getDictionary("progress");

            if (progressMap != null) {
                
                Set<String> keys = progressMap.keySet();
                
                for (String key : keys) {
                    
                    progressSum += progressMap.getInt(key);
                    
                }
            }
        }

        return progressSum;
    }
    
    public boolean hasUnfinishedFriendQuestPart() {

        boolean retVal = false;
    
        outerloop:        
        for (Quest q : this.currentQuests() ) {

            if (q.parts == null) {
                continue;
            }
            
            for (QuestPart p : q.parts.values() )  {
                
                // Uses the part's own questId rather than the containing quest's id to look up
                // progress.
                if (Quest.isFriendQuestAction(p.questType)) {

                    int progress = this.questProgressForQuestId(p.questId, p.partId);
    
                    if (p.threshold > progress) {
                        
                        retVal = true;
                        break outerloop;
                        
                    }
                }

            }
        }
        
        return retVal;
    }

    public List<Quest> questsWithUnfinishedFriendQuestPart() {

        List<Quest> currentQuests = this.currentQuests();
        
        final int size = currentQuests.size();

        List<Quest> retVal = new ArrayList<Quest>(size);

        // For each of the current quests
        for (Quest q : currentQuests) {

            // If there are no quest parts, move on
            if (q.parts == null) {
                continue;
            }
            
            // Run through each quest's parts
            for (QuestPart p : q.parts.values()) {

                if (Quest.isFriendQuestAction(p.questType)) {
                    
                    int progress = this.questProgressForQuestId(p.questId, p.partId);
                    
                    // if it is unfinished, we'll add it to the list
                    if (p.threshold > progress) {

                        retVal.add(q);
                        // Each quest is added at most once, even with several unfinished friend
                        // parts.
                        break;
                        
                    }

                }
            }
        }
        return retVal;
    }
    
    
    /**
     * This function will determine whether this user has unfinished quest parts of the following 
     * types in varargs
     * @param types an array of one or many quest action ID's
     * @return whether the user has unfinished quest types where the quest update request meets the 
     * quest part requirements for the quest action types.
     */
    public boolean hasUnfinishedQuestPartWithQuestActionTypes(int... types) {
        
        boolean found = false;
        List<Quest> currentQuests = this.currentQuests();
        if ( currentQuests.size() != 0 ) {

            for (int t : types) {

                // If all we have are remaining terminating blanks, we're done! 
                if (t == 0) {
                    break;
                }
                
                outerloop:
                for (Quest q : currentQuests) {
    
                    // If there are no quest parts, move on
                    if (q.parts == null) {
                        continue;
                    }
                    
                    int questId = q.id;
                    
                    // Run through each quest's parts
                    for (QuestPart p : q.parts.values()) {
    
                        if (p.questType == t) {
                            
                            int progress = this.questProgressForQuestId(questId, p.partId);
                            
                            // if it is unfinished, we've found one
                            if (p.threshold > progress) {
    
                                found = true;
                                // Leaves only the quest scan; the next type is still checked even
                                // though the result is already true.
                                break outerloop;
                                
                            }
                        }
                    }
                    
                }
                
            }
        }
        return found;
    }
    
    
    ///////////////////////////////////////////////////////////////////////////////////////////
    
    public int getLevel() {
        
        boolean calculatedLevel = false;

        // if we can use the cachedLevel system
        if (!this.levelIsNotDirty || cachedLevel == -1) {

            List<Integer> levelSchedule = (List<Integer>) (List<?>) GameContext.instance().levelSchedule;
        
            // Run through the level schedule until cached experience is greater than the experience threshold
            for (int i = 0, cnt = levelSchedule.size(); i < cnt; i++) {
                
                Integer expThreshold = levelSchedule.get(i);
                int c_exp = new Integer(expThreshold.intValue());
                
                if (this.experience < c_exp) {
                    
                    cachedLevel = i + 1; //levels are 1-indexed
                    calculatedLevel = true;
                    break;
                }
                
            }        
            
            // If we didn't exit within that loop, 
            if (!calculatedLevel ) {
                // we need to compute the user's cached level, in the case that they've earned the highest levels in the kingdom.
                cachedLevel = levelSchedule.size() + 1;
            }
            
            this.levelIsNotDirty = true; // Make a change to indicate that the level is clean and is ready to be used
            
        }
    
        return cachedLevel;

    }
    
    
    public void setLevel(String level){
        
        // A non-numeric string throws NumberFormatException; this stored level is not what
        // getLevel returns.
        int newLevel = Integer.valueOf( level );
        this.level = newLevel;

    }
    
    private void calculateMaxFactory()
    {
        int curLevel = getLevel();
        int maxLevel = 0;
        int nextLevel = INVALID_LEVEL;
        StormHashMap factorySchedule = GameContext.instance().factorySchedule;
        StormHashMap factoryScheduleMap = factorySchedule;

        if (factoryScheduleMap != null)
        {

            for (String levelStr : factorySchedule.keySet())
            {
                int key = new Integer(levelStr);

                // if the current key is graeter than the max level and less than currentLevel
                if (key > maxLevel && key <= curLevel)
                {
                    maxLevel = key;
                }
                else if (key > curLevel && key < nextLevel)
                {
                    // If the current key is greater than current level and
                    // less than the nextLevel keep it

                    nextLevel = key;
                }
            }

            this.maxFactories = factorySchedule.getInt(Integer.toString(
                    maxLevel));
            // INVALID_LEVEL is only a sentinel for "no higher key"; callers see -1 instead.
            this.nextFactoryIncreaseLevel = (nextLevel == INVALID_LEVEL)
                    ? -1
                    : nextLevel;
            // Caching by level means the schedule is scanned again only when the level changes. If
            // the schedule is null nothing is cached, and the stored values remain whatever they
            // were before.
            this.cachedLevelForMaxFactories = curLevel;
        }
    }

    public int maxFactories()
    {
        int curLevel = getLevel();
        int result;
        if (curLevel == this.cachedLevelForMaxFactories)
        {
            result = this.maxFactories;
        }
        else
        {

            calculateMaxFactory();
            result = this.maxFactories;
        }
        return result;
    }

    public int nextFactoryIncreaseLevel()
    {
        int curLevel = getLevel();
        int result;
        if (curLevel == this.cachedLevelForMaxFactories)
        {
            result = this.nextFactoryIncreaseLevel;
        }
        else
        {

            calculateMaxFactory();
            result = this.nextFactoryIncreaseLevel;
        }

        return result;
    }
    
    

    public boolean unstoreItem(int itemId)
    {

        return unstoreItem(itemId, 1);
    }

    public boolean unstoreItem(int itemId, int quantity)
    {

        // Stored items are keyed by the unrotated item id, so any rotation of an item draws from
        // the same stack.
        int unrotatedItemId = Item.loadById(itemId).getUnrotatedItemId();

        boolean success = false;

        if (unrotatedItemId != 0)
        {

            UserItem storedItem = (UserItem) GameContext.instance()
                    .storedItems().get(String.valueOf(unrotatedItemId));

            // Fails without change when the stack is missing or smaller than the quantity; taking
            // the exact count removes the entry.
            if (storedItem != null && storedItem.count >= quantity)
            {

                if (storedItem.count == quantity)
                {
                    GameContext.instance().storedItems()
                            .remove(String.valueOf(unrotatedItemId));
                }
                else
                {
                    storedItem.count -= quantity;
                }

                success = true;
            }

        }
        return success;
    }

    public static String happinessIconForRatio(float ratio){

    	String icon;
    	GameContext gc = GameContext.instance();

		// Thresholds are checked from highest down, so each ratio picks the first band it reaches.
		if( ratio >= gc.appConstants.happinessVeryHappy ){
			icon = "happiness_icon_4.png";
		}else if( ratio >= gc.appConstants.happinessHappy ){
			icon = "happiness_icon_3.png";
		}else if( ratio >= gc.appConstants.happinessNeutral ){
			icon = "happiness_icon_2.png";
		}else{
			icon = "happiness_icon_1.png";
		}

    	return icon;

    }
    
    public boolean isQuestReadyToFinish(Quest q) {
   
        boolean retVal;
        
        // A quest with a parts map that is empty counts as ready to finish, while one with no map
        // does not.
        if (q.parts == null) {

            retVal = false; // On no parts, user can't finish. 

        } else {

            retVal = true; // assume they can finish, only until, they find out otherwise

            Collection<QuestPart> questParts = q.parts.values();
            
            // Traverse through every quest part
            for (QuestPart part : questParts) {

                int count = questProgressForQuestId(q.id, part.partId);

                if (part.threshold > count) {

                    retVal = false;             // We have a quest part that doesn't meet completion, there fore we can't be done
                    break;
                    
                }
            }
        }
        
        return retVal;

    }
    
    public boolean isQuestCompleted(int questId) {
    	
    	boolean isCompleted = false;
    	
    	final String questIdkey = String.valueOf(questId);

    	StormHashMap completedQuests = this.completedQuestIdMap();

    	// Any stored value, even "0", counts as completed, unlike currentQuests' parent check,
    	// which uses getBoolean.
    	if (completedQuests.get(questIdkey) != null) {
    		isCompleted = true;
    	} 
    	
    	return isCompleted;

    }
    
    /**
     * This method will look in the completeQuestsMap, and find quests that are previously completed.
     * 
     * @param quests List<Quest>
     * @return List<Quest>
     */
    public List<Quest> findCompletedQuestsIn( List<Quest> quests ) {
        
        List<Quest> completedQuests;
        
        if (quests == null || quests.size() == 0) {
            
            completedQuests = Collections.emptyList();
            
        } else {
    
            // Get the completedQuestsMap for this User
            StormHashMap completeQuestIdMap = this.completedQuestIdMap();
            
            // Prepare to copy the list of Quest objects, that have been completed. 
            completedQuests = new ArrayList<Quest> (quests.size());
            
            // Lookup each quest
            for (Quest quest : quests) {

                // The keys in the completed id map are strings
                String hashKey = String.valueOf(quest.id);
                
                if (completeQuestIdMap.get(hashKey) != null) {
                    completedQuests.add(quest);
                }
            }
        }
        
        return completedQuests;

    }
    
    /**
     * When all has been loaded and set, we'll cache the settings for the settings screen
     */
    public void cacheSettings() {
        
        SharedPreferences prefs = AppBase.instance().getPreferences();
        
        SharedPreferences.Editor e = prefs.edit();

        
        e.putBoolean("isSoundEnabled", this.isSoundEnabled);
        e.putBoolean("isMusicSoundEnabled", this.isMusicSoundEnabled);
        e.putBoolean("isEffectsSoundEnabled", this.isEffectsSoundEnabled);
        e.putBoolean("isNotifyCropsEnabled", this.isNotifyCropsEnabled);
        e.putBoolean("isNotifyCropsWateredEnabled", this.isNotifyCropsWateredEnabled);
        e.putBoolean("isNotifyCommentsEnabled", this.isNotifyCommentsEnabled);
        
        e.commit();
    }
    

    public void setServerTime(String serverTimeStr) {
        
        if (serverTimeStr != null) {
         
            try {
                
                int svrTime = Integer.parseInt(serverTimeStr);
                
                // server time is seconds since epoch
                
                if (this.serverTime != svrTime) {
                    this.serverTime = svrTime;
                    this.clientTime = (int)(System.currentTimeMillis() / 1000);
                    
                }
                
            } catch (Exception e) {
                // If we couldn't be able to properly convert, then we don't have to worry bout this date!
            }
            
        }
        
    }
    
    
    private void calculateMaxEnergy()
    {
        int curLevel = getLevel();
        int maxLevel = 0;
        int nextLevel = INVALID_LEVEL;
        StormHashMap energySchedule = GameContext.instance().energySchedule;
        StormHashMap energyScheduleMap = energySchedule;

        if (energyScheduleMap != null)
        {

            for (String levelStr : energySchedule.keySet())
            {
                int key = new Integer(levelStr);

                // if the current key is graeter than the max level and less than currentLevel
                if (key > maxLevel && key <= curLevel)
                {
                    maxLevel = key;
                }
                else if (key > curLevel && key < nextLevel)
                {
                    // If the current key is greater than current level and
                    // less than the nextLevel keep it

                    nextLevel = key;
                }
            }

            // Same selection as the factory schedule: the value at the highest key not above the
            // current level.
            this.maxEnergy = energySchedule.getInt(Integer.toString(maxLevel));
            this.nextEnergyIncreaseLevel = (nextLevel == INVALID_LEVEL)
                    ? -1
                    : nextLevel;
            this.cachedLevelForMaxEnergy = curLevel;
        }
    }
    
    
    public int maxEnergy()
    {
        int curLevel = getLevel();
        int result;
        if (curLevel == this.cachedLevelForMaxEnergy)
        {
            result = this.maxEnergy;
        }
        else
        {

            calculateMaxEnergy();
            result = this.maxEnergy;
        }
        return result;
    }

    public int nextEnergyIncreaseLevel()
    {
        int curLevel = getLevel();
        int result;
        if (curLevel == this.cachedLevelForMaxEnergy)
        {
            result = this.nextEnergyIncreaseLevel;
        }
        else
        {
            calculateMaxEnergy();
            result = this.nextEnergyIncreaseLevel;
        }
        return result;
    }

    public void setValue(String name, boolean value) {
        
        try {
            
            // The name must match a public boolean field of this class; any failure, including an
            // unknown name, is silently ignored and skips saving to preferences.
            Field field = UserInfo.class.getField(name);
            field.setBoolean(this, value);
            
            SharedPreferences prefs = AppBase.instance().getPreferences();
            SharedPreferences.Editor edit  = prefs.edit();
            edit.putBoolean(name, value);
            edit.commit();
            
        } catch (Exception e) {
            
        }
    }


    private static final int INVALID_LEVEL = 999999;
    
    
    //==============================================
    public StormHashMap savedState() {
        
        if ( savedState == null ) {
         
            savedState = new StormHashMap();
            
        }
        
        return savedState;
        
    }
    
    public int addToMeter(int value) {

        // This method writes meterLeft and meterLastCheckpoint, unlike getMeter and
        // getSmoothMeter, which only read.
        Number[] outMeter = new Number[3];
        /*
         *      outMeter[0] = meter value
         *      outMeter[1] = when outMeter[0] was measured
         *      outMeter[2] = number of periods that have expired between outMeter[0] and now()
         */
        
        readMeter(outMeter, true);

        // The smooth read decides whether adding the value would overflow the maximum, while the
        // quantized read supplies the base value and checkpoint that are stored, so partial-period
        // time is not lost.
        float finalMeter = outMeter[0].floatValue();
        final int now = outMeter[1].intValue();
                
        readMeter(outMeter, false);

        final float rawMeter = outMeter[0].floatValue();
        int newLastCheckPoint = outMeter[1].intValue();
        
        int newMeter;
        
        // When the sum exceeds maxMeter the meter is pinned at the maximum and the checkpoint
        // restarts at now, discarding any partial period.
        if (value + finalMeter > this.maxMeter) {

            newMeter = this.maxMeter;
            newLastCheckPoint = GameContext.instance().now();

        } else {
        
            // Negative values can drain the meter; the result is floored at zero.
            newMeter = (int)rawMeter + value;

            // this should never happen
            if (newMeter < 0) {
                newMeter = 0;
            }
        }        
        
        this.meterLeft = newMeter;

        this.meterLastCheckpoint = newLastCheckPoint;

        int periodsPast = 0;
        // out[2] stays null when readMeter took its early return, and then zero periods are
        // reported.
        if (outMeter[2] != null) {
            final int size = outMeter.length;
            periodsPast = outMeter[size - 1].intValue();
        }
        
        return periodsPast;
        
    }
    
    /**
     * Adding zero re-stores the meter at its quantized value and moves the checkpoint forward, so
     * each call consumes the periods it reports; calling it twice reports them only once.
     */
    public int getTicksWhenUpdatedMeter() {
        
        return addToMeter(0);
        
    }
    
    public float getSmoothMeter() {

        Number[] out = new Number[3];
        
        readMeter(out, true);

        final float meter    = out[0].floatValue();

        return meter;
    }
        
    public int getMeter() {

        Number[] out = new Number[3];
        
        readMeter(out, false);

        final int meter = out[0].intValue();

        return meter;
    }
    
    
    /*
     * Callers pass in an array of length 3.  isSmooth specifies whether the meter is quantized to whole periods or not.
     * 
     * out[0] = meter (Float if isSmooth)
     * out[1] = last check point = time when meter was calculated
     * out[2] = number of periods elapsed, capped at the periods left in the meter
     */
    private void readMeter(Number[] out, boolean isSmooth) {
        
        // Callers must pass a three-slot array; any other length returns with the array
        // untouched, so the callers that then read out[0] would hit a null slot.
        if (out == null || out.length != 3) {
            return;
        }
        
        final int now = GameContext.instance().now();
        
        DjSet djSet = BoardManager.instance().getCurrentDjSet();
        
        // With no current DJ set the meter stands still at what is left, as with no meter period.
        if ( djSet == null) {
            out[0] = this.meterLeft;
            out[1] = now;
            return;
        }
        
        final int quantaSeconds                 = djSet.meterPeriod;
        final int meterChargePerQuantumElapsed  = djSet.meterConsumptionRate;

        // At this point we absolutely must have a meter period ( otherwise we would divide by 0, in the calculations below. 
        if ( quantaSeconds == 0 || this.meterLastCheckpoint == 0 || now <= this.meterLastCheckpoint) {
            
            out[0] = this.meterLeft;
            out[1] = now;           
            return;
            
        }
        
        // Otherwise, we can do legit math. 
        
        // This is the time since the last checkpoint
        final int secondsSinceLastCheckPoint = now - this.meterLastCheckpoint;
        
        // How far into the current period we are ( 0 to quantaSeconds )
        final int secondsRemaining = (int)( secondsSinceLastCheckPoint % quantaSeconds );                           
    
        // Periods is the number of full periods elapsed since the last checkpoint
        final int periods = (secondsSinceLastCheckPoint - secondsRemaining) / quantaSeconds;                      
        
        // Let's measure how long it will take for this to hit 0.
        final int expirationTimeMax         = (int)((float)this.meterLeft * quantaSeconds / meterChargePerQuantumElapsed);
        
        // Take the minimum of either the max period count, or the number of periods since the last checkpoint
        
        out[2] = Math.min( (int)(expirationTimeMax / quantaSeconds), periods );  // range  [0 ... (int) maxCount]
        
        if (!isSmooth) {
            
            // Quantized mode charges only whole periods: 4 periods at rate 3 remove 12, and the
            // result is floored at zero.
            final int totalMeterCharge  = periods * meterChargePerQuantumElapsed;
            
            final int newMeterValue = Math.max(this.meterLeft - totalMeterCharge, 0);
    
            if (newMeterValue == 0) {
                
                // Since this meter is at 0, its checkpoint becomes now
                out[1] = now;    
                
            } else {

                // Calculate the timestamp when the full periods were hit, so that it 
                // sill signal the same number of periods remaining (i.e. if it is currently 1.6 periods)
                // it will make sure that only 1 period is fired for this previous 
                // period that elapsed before hitting the current time.
                final int checkPoint = now - secondsRemaining;
                
                out[1] = checkPoint;
                
            }

            out[0] = newMeterValue;
            
        } else {

            // Smooth mode charges fractional periods: 250 seconds at period 60 and rate 3 remove
            // 12.5, so the value can fall between whole steps.
            final float smoothTotalMeterCharge  = ((float)(secondsSinceLastCheckPoint) / quantaSeconds) * meterChargePerQuantumElapsed;
            
            final float smoothMeterValue = Math.max(this.meterLeft - smoothTotalMeterCharge, 0.0f);
            
            out[0] = smoothMeterValue;

            // When isSmooth, it is important to advance to the current point in time
            out[1] = now;
            
        }
        
    }            
    
}
