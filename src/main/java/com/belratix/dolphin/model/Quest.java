/*
 * Defines a quest: the action id constants, the friend-action test, and the public fields filled
 * in from quest data, with its parts kept by string key. Quests sort by displayOrder from highest
 * to lowest, and findQuest searches a list by id.
 */
package com.belratix.dolphin.model;

import java.util.ArrayList;
import java.util.HashMap;

public class Quest implements Comparable<Quest>
{
    /**
     * Action ids that quest parts and mastery gains refer to; ProfileAvatar uses 17 and 18. There
     * is no id 16 or 19, and 100 marks an error.
     */
    public static final int QuestActionNone                    = 0;
    public static final int QuestActionHarvest                 = 1;
    public static final int QuestActionWater                   = 2;
    public static final int QuestActionFertilize               = 3;
    public static final int QuestActionStartContract           = 4;
    public static final int QuestActionBuyItem                 = 5;
    public static final int QuestActionHarvestContract         = 6;
    public static final int QuestActionVisitCommunityMember    = 7;
    public static final int QuestActionAddNeighbor             = 8;
    public static final int QuestActionVisitNeighbor           = 9;
    public static final int QuestActionBuyCrop                 = 10;
    public static final int QuestActionSendGift                = 11;
    public static final int QuestActionSetUserName             = 12;
    public static final int QuestActionSetStorm8ID             = 13;
    public static final int QuestActionFacebookConnect         = 14;
    public static final int QuestActionCompleteConstructableItem = 15;
    public static final int QuestActionChangeAvatarClothing    = 17;
    public static final int QuestActionChangeAvatarBody        = 18;
    public static final int QuestActionStartBreeding           = 20;
    public static final int QuestActionCompleteBreeding        = 21;
    public static final int QuestActionExpandBoard             = 22;
    public static final int QuestActionCompleteMission         = 23;
    public static final int QuestActionFightRival              = 24;
    public static final int QuestActionRobRival                = 25;
    public static final int QuestActionDepositCash             = 26;
    public static final int QuestActionHitlistKill             = 27;
    public static final int QuestActionAchieveMasteryRank      = 28;

    public static final int QuestActionError                 = 100;
    
    /**
     * True only for water, visit neighbor and visit community member; every other id, unknown ones
     * included, gives false.
     */
    public static boolean isFriendQuestAction(int questActionId) {
        switch (questActionId)
        {
            case QuestActionWater:
            case QuestActionVisitNeighbor:
            case QuestActionVisitCommunityMember:
                return true;
            default:
                return false;
        }
    }

    public int id;
    public String name;
    public String description;
    public String icon;
    public String hint;
    public String imageName;
    public String dialogImage;
    public int parentId;
    public int minLevel;
    public int bonusLifespan;
    public int bonusCash;
    /**
     * The parts of this quest, looked up by string key.
     */
    public HashMap<String, QuestPart> parts;
    public int rewardCash;
    public int rewardFavorPoints;
    public int rewardExperience;
    public int rewardItemId;
    public String rewardText;
    public boolean introShown;
    public int displayOrder;
    
    /**
     * Subtracting this from other sorts descending: a quest with displayOrder 3 compared to one
     * with 5 gives 2, so the 5 comes first.
     */
    @Override
    public int compareTo(Quest other)
    {
        return other.displayOrder - this.displayOrder;
    }
    
    /**
     * Linear scan that returns the first quest with a matching id, or null for a null list or no
     * match.
     */
    public static Quest findQuest(int questId, ArrayList<Quest> array) {
        if (array != null) {
            for (Quest quest : array) {
                if (quest.id == questId) {
                    return quest;
                }
            }
        }
        return null;
    }

    
}
