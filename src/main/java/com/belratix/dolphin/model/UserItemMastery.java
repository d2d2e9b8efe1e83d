/*
 * The user's mastery level and progress for one item, read against the per-item mastery tables in
 * GameContext, where both maps are keyed by item id as a string. incomeMultiplier turns the user's
 * level into an income factor from that level's recurring reward percent. readUserMasteryLevel
 * reports a level and a 0 to 1 progress toward the next level.
 */
package com.belratix.dolphin.model;

import android.util.Log;

import com.belratix.app.AppConfig;
import com.belratix.app.model.GameContext;

import java.util.ArrayList;
import java.util.HashMap;

public class UserItemMastery
{
    public int itemId;
    public int masteryLevel;
    public int masteryProgress; // progress toward the next level
    
    public UserItemMastery()
    {
    }

    public UserItemMastery(int anItemId, int masteryLevel, int masteryProgress)
    {
        itemId = anItemId;
        this.masteryLevel = masteryLevel;
        this.masteryProgress = masteryProgress;
    }

    /**
     * Returns 1.0 when the user has no mastery for the item. Otherwise it maps the level to table
     * index masteryLevel-1, clamped to 0..3. E.g. level 2 reads index 1, and a
     * rewardRecurringPercent of 25 gives 1.25. A null table entry is logged and leaves 1.0.
     */
    public static float incomeMultiplier(int itemId)
    {
        float result = 1.0f;

        if (GameContext.instance().userItemMastery != null) {
            UserItemMastery userMastery = GameContext.instance().userItemMastery.get(String.valueOf(itemId));
            if (userMastery != null) {
                int currentLevel = Math.min(Math.max(userMastery.masteryLevel-1,0),3);
                ItemMastery itemMastery = GameContext.instance().itemMastery.get(String.valueOf(itemId)).get(currentLevel);
                if (itemMastery != null) {
                    result = result + (float)itemMastery.rewardRecurringPercent / 100.0f;
                }
                else {
                    Log.d(AppConfig.LOG_TAG, "How can there be no ItemMastery for item ID \"" + itemId + "\" of level \"" + currentLevel + "\"??");
                }
            }
        }
        
        return result;
    }
    
    /**
     * Returned by readUserMasteryLevel.
     */
    public static class MasteryLevelResult
    {
        public int level;
        public float progress; // progress toward the next level mastery; between 0 and 1
    }

    public static MasteryLevelResult readUserMasteryLevel(int itemId)
    {
        MasteryLevelResult result = null;

        GameContext gc = GameContext.instance();
        // Creates an empty user map in GameContext when none exists; the map stays there after
        // this call.
        if (gc.userItemMastery == null) {
            gc.userItemMastery = new HashMap<String, UserItemMastery>();
        }
        HashMap<String, UserItemMastery> userItemMasteryMap = gc.userItemMastery;
        HashMap<String, ArrayList<ItemMastery>> itemMasteryMap = gc.itemMastery;
        int level = 0;
        float progress = 0.0f;

        // The result is null when there is no mastery table at all or none for this item. A user
        // with no mastery for a listed item gets level 0 and progress 0.
        if (itemMasteryMap != null) {
            String itemIdString = String.valueOf(itemId);
            if (itemMasteryMap.get(itemIdString) != null) {
                UserItemMastery userMastery = userItemMasteryMap.get(itemIdString);
                
                if (userMastery != null) {
                    // Any level above 3 is reported as level 4 with full progress.
                    if (userMastery.masteryLevel > 3) {
                        level = 4;
                        progress = 1.0f;
                    } else {
                        level = userMastery.masteryLevel;
                        ItemMastery currentMastery = null;
                        // A level at or beyond the table size has no threshold entry, so progress
                        // stays 0.
                        if (userMastery.masteryLevel < itemMasteryMap.get(itemIdString).size()) {
                            currentMastery = itemMasteryMap.get(itemIdString).get(userMastery.masteryLevel);
                        }
                        if (currentMastery != null) {
                            // calculating item mastery progress
                            progress += Math.max(userMastery.masteryProgress, 0) / (float) Math.max(currentMastery.masteryThreshold, 1);
                            progress = Math.min(progress, 1);
                        }
                    }
                }
                
                MasteryLevelResult masteryLevel = new MasteryLevelResult();
                masteryLevel.level = level;
                masteryLevel.progress = progress;
                result = masteryLevel;
            }
        }

        return result;
    }

}
