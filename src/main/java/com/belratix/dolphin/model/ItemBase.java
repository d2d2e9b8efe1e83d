/*
 * Abstract base for catalog items kept in the shared item map of GameContext.instance(): it holds
 * per-item data fields, bit flags and code constants, and adds helpers computed from them. The
 * static lookups and the rotation and variation helpers scan that whole map on every call. Rotated
 * variants share a base id, held in subgroup (or group), and each rotation step adds 100 to it. It
 * also formats remaining and maturity times, splits experience across preparation stages, and
 * unlocks items by spending the user's favor while recording a change event. Type predicates that
 * return false here are for subclasses to override.
 */
package com.belratix.dolphin.model;

import com.belratix.app.activity.MarketActivity;
import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.base.StormHashMap;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.drive.geometry.Vertex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class ItemBase {
    /**
     * Each flag is a separate bit, so one int can hold several and the predicates below test them
     * with a mask; the bit positions are not assigned in declaration order.
     */
    public static final int ITEM_FLAG_NONE = 0;
    public static final int ITEM_FLAG_FENCE = 1 << 0;
    public static final int ITEM_FLAG_SHOWS_CONSTRUCTION = 1 << 1;
    public static final int ITEM_FLAG_LOOT = 1 << 2;
    public static final int ITEM_FLAG_STORABLE = 1 << 3;
    
    public static final int ITEM_FLAG_ROAD = 1 << 4;
    public static final int ITEM_FLAG_RIVER = 1 << 5;
    public static final int ITEM_FLAG_VIRTUAL = 1 << 11;
    public static final int ITEM_FLAG_OBSTACLE = 1 << 10;
    
    public static final int ITEM_FLAG_FAST = 1 << 6;
    public static final int ITEM_FLAG_FOREVER = 1 << 7;
    public static final int ITEM_FLAG_RANDOMIZE = 1 << 8;
    public static final int ITEM_FLAG_EASY = 1 << 9;
    
    public static final int ITEM_FLAG_HAS_NIGHT_IMAGE = 1 << 13;
    public static final int ITEM_FLAG_CONSUMABLE = 1 << 12;
    public static final int ITEM_FLAG_BANK = 1 << 14;
    public static final int ITEM_FLAG_HOSPITAL = 1 << 15;
    public static final int ITEM_FLAG_SPECIAL = 1 << 16;
    
    public static final int ITEM_CREATION_TIME = 30;
    
    /**
     * Values of itemChainType; canChainWith only pairs items that have the same non-zero type.
     */
    public static final int ITEM_NOT_CHAINABLE = 0;
    public static final int ITEM_CHAIN_TYPE_ROAD = 1;
    public static final int ITEM_CHAIN_TYPE_RIVER = 2;
    
    
    /**
     * Indexes into ROTATION_STRINGS and the rotation index returned by getRotation, where each
     * step adds 100 to the base item id.
     */
    public static final int ROTATION_SW = 0, ROTATION_SE = 1, ROTATION_NE = 2, ROTATION_NW = 3;
    
    public static final String[] ROTATION_STRINGS = new String[]{"SW", "SE", "NE", "NW"};
    
    public static final int ITEM_REWARD_TYPE_NONE = 0;
    public static final int ITEM_REWARD_TYPE_EXPAND_BOARD = 1;
    public static final int ITEM_REWARD_TYPE_SPEND_CASH = 2;
    public static final int ITEM_REWARD_TYPE_FERTILIZER = 3;
    public static final int ITEM_REWARD_TYPE_FERTILIZE_ALL = 4;
    public static final int ITEM_REWARD_TYPE_CRATE = 5;
    public static final int ITEM_REWARD_TYPE_GATHER_HELPER = 6;
    public static final int ITEM_REWARD_TYPE_REFILL_ENERGY= 7;
    public static final int ITEM_REWARD_TYPE_TOOL = 8;
    public static final int ITEM_REWARD_TYPE_AVATAR_ITEM = 9;
    
    /**
     * Item ids that the code looks up directly: cursorKey special-cases ITEM_ID_CLEARED, and
     * getCostForAction reads that item's cost.
     */
    public static final int ITEM_ID_CLEARED = 2;
    public static final int ITEM_ID_HARVESTED = 3;
    
    public static final int ITEM_COLOR_RED = 1;
    public static final int ITEM_COLOR_ORANGE = 2;
    public static final int ITEM_COLOR_YELLOW = 3;
    public static final int ITEM_COLOR_GREEN = 4;
    public static final int ITEM_COLOR_BLUE = 5;
    public static final int ITEM_COLOR_PURPLE = 6;
    public static final int ITEM_COLOR_BROWN = 7;
    public static final int ITEM_COLOR_DARKGRAY = 8;
    public static final int ITEM_COLOR_LIGHTGRAY = 9;

    public int id;
    public String name;
    public String namePlural;
    public int category = -1, subcategory = -1;
    public int rewardType, rewardValue, rewardValue2;
    public int group;
    public int subgroup;

    public int requirementItemId; // item_id of the prereq
    public int requiredEnergy;
    public int requiredFood;
    public int restoreFp;
    public int maxAllowed;

    public int width;
    public int height;
    public int lifespan;
    public boolean featured;
    public long sellingPrice;
    public long income;
    public long cost;
    /**
     * Private so that reads go through unlockFp(), which yields 0 whenever the item cannot be
     * unlocked.
     */
    private int unlockFp;
    public int favorCost;
    public int energy;
    public int food;
    public int population;
    public int happiness;
    public int offense;
    public int defense;
    public int experience;
    public int harvestExperience;
    public int completeFp;
    public int minGroupSize;;
    public int minLevel;
    public int flags;
    public int itemChainType;
    
    public int casualtyRate;
    
    public int requiredToolId;
    public int harvestedItemId;

    public int quantity;
    public int expiryTime;
    public String helpText;
    
    public String imagePath;
    public String previewImagePath;

    public int displayOrder;
    
    public int color;
    
    public int maturity;

    /**
     * Stage maps; a stage whose "postPreparation" boolean is true is left out of
     * getPreprocessingStageCount, but every stage counts in the experience split.
     */
    public ArrayList<StormHashMap> preparationStages;
    public ArrayList<Number> animationTimings;
    
    /**
     * Source of the display offsets read by getOffset, getOffsetDetail and getOffsetConfirm.
     */
    public StormHashMap itemView = new StormHashMap();
    public StormHashMap parts;
    public StormHashMap croppedImageInfo;
    
    /**
     * Built on the first cursorKey call and reused, so later changes to width or height do not
     * change the key.
     */
    private String _cursorKey = null;
    
    /**
     * Linear scan over the values of the shared item map, returning the first item whose id
     * matches; gives null when the map is null or no item matches.
     */
    public static Item loadById(int id) {
        Item item;
        HashMap<String, Item> items = GameContext.instance().items;

        if (items != null) {
            Iterator<String> keyIter = items.keySet().iterator();
            while (keyIter.hasNext()) {
                String key = (String)keyIter.next();
                item = (Item)items.get(key);
                if (item.id == id) {
                    return item;
                }
            }
        }

        return null;
    }

    /**
     * Keeps only items whose minLevel is exactly the given level, that cost no favor, and that
     * MarketActivity reports as visible.
     */
    public static List<Item> loadItemsAtLevel(int level) {
        ArrayList<Item> result = new ArrayList<Item>();
        for (Map.Entry<String, Item> entry : GameContext.instance().items.entrySet()) {
            Item item = entry.getValue();
            if (item.minLevel == level && item.favorCost == 0 && MarketActivity.staticIsItemVisible(item)) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * The mastery map is keyed by the item id as a decimal string.
     */
    public boolean hasItemMastery() {
        HashMap<String, ArrayList<ItemMastery>> masteryMap = GameContext.instance().itemMastery;
        return masteryMap != null && masteryMap.get(String.valueOf(id)) != null;
    }

    public boolean isFence() {
        return (flags & ITEM_FLAG_FENCE) != 0;
    }
    
    public boolean isFactory() {
        return false;
    }
    
    public boolean isSpecialFactory() {
        return false;
    }
    
    public boolean isContract() {
        return false;
    }
    
    public boolean isCrop() {
        return false;
    }
    
    public boolean isDoor() {
        return false;
    }
    
    public boolean isAnimal() {
        return false;
    }

    public boolean isTree() {
        return false;
    }

    public boolean canWater() {
        return false;
    }

    public boolean isRoad() {
        return (flags & ITEM_FLAG_ROAD) != 0;
    }

    public boolean isRiver() {
        return (flags & ITEM_FLAG_RIVER) != 0;
    }

    public boolean isServiceBuilding() {
        return false;
    }

    public boolean isFood() {
        return false;
    }

    public boolean isEnergyRefill() {
        return false;
    }

    public boolean isChair() {
        return false;
    }
    
    public boolean isDiningTable() {
        return false;
    }
    
    public boolean showsConstruction() {
        return (flags & ITEM_FLAG_SHOWS_CONSTRUCTION) != 0;
    }

    public boolean isEasy() {
        return (flags & ITEM_FLAG_EASY) != 0;
    }
    
    /**
     * Builds a key from the footprint in 120-unit cells. A whole part and a fractional part are
     * kept for each side, and the fraction becomes a percentage with trailing zeros removed.
     * Example: width 180 gives 1 and 60*100/120 = 50, which becomes 5; height 120 gives 1 and 0;
     * the key is "1_5x1".
     */
    public String cursorKey() {
        if (_cursorKey == null) {
            int x1 = (int)(this.width / 120.0f);
            int x2 = (int)(this.width % 120 * 100 / 120.0f);
            // The loop stops on a fraction of 0; otherwise dividing 0 by 10 would never end it.
            while (x2 > 0 && (x2 % 10) == 0) {
                x2 = x2 / 10;
            }
            int y1 = (int)(this.height / 120.0f);
            int y2 = (int)(this.height % 120 * 100 / 120.0f);
            while (y2 > 0 && (y2 % 10) == 0) {
                y2 = y2 / 10;
            }

            if (id == ITEM_ID_CLEARED) {
                // HACK special case for the cursor
                x1 = 1;
                x2 = 0;
                y1 = 1;
                y2 = 0;
            }

            // A part equal to zero is left out, so whole-cell sizes give plain keys such as "2x1".
            if (x2 == 0 && y2 == 0) {
                _cursorKey = Integer.toString(x1) + "x" + Integer.toString(y1);
            } else if (x2 == 0) {
                _cursorKey = Integer.toString(x1) + "x" + Integer.toString(y1) + "_" + Integer.toString(y2);
            } else if (y2 == 0) {
                _cursorKey = Integer.toString(x1) + "_" + Integer.toString(x2) + "x" + Integer.toString(y1);
            } else {
                _cursorKey = Integer.toString(x1) + "_" + Integer.toString(x2) + "x" + Integer.toString(y1) + "_" + Integer.toString(y2);
            }
        }
        return _cursorKey;
    }
    
    /**
     * For an item with no group or subgroup, the list holds only this item. Otherwise it holds
     * every item with the same group and subgroup, ordered by rotation index.
     */
    public ArrayList<Item> rotations() {
        ArrayList<Item> result = new ArrayList<Item>();
        
	// NOTE Currently this is hard-coded for rotation groups in the subgroup field.
	// NOTE The subgroup field currently holds the base rotation item's id.
        if (group == 0 || subgroup == 0) {
            result.add((Item)this);
        } else {
            // Four null slots, one per rotation index, so that set(rotation, …) can place items in
            // order whatever order the map is iterated in.
            ArrayList<Item> temp = new ArrayList<Item>();
            for (int i = 0; i < 4; ++i) {
                temp.add(null);
            }
            
            Item item;
            Set<Map.Entry<String, Item>> items = GameContext.instance().items.entrySet();
            for (Map.Entry<String, Item> entry : items) {
                item = (Item)entry.getValue();
                if (item.group == group && item.subgroup == subgroup ) {
                    int rotation = item.getRotation();
                    // When a slot is already taken, the extra item is appended after the four
                    // slots, so it comes after the ordered ones.
                    if (temp.get(rotation) != null) {
                        temp.add(item);
                    } else {
                        temp.set(rotation, item);
                    }
                }
            }
            
            // Empty rotation slots are dropped, so the result is only as long as the number of
            // variants that exist.
            for (Item item0 : temp) {
                if (item0 != null) {
                    result.add(item0);
                }
            }
        }
        
        return result;
    }
    
    /**
     * Always false while the user is in the tutorial, whatever the flag says.
     */
    public boolean isStorable() {
        return !TutorialParser.instance().isUserInTutorial() && (flags & ITEM_FLAG_STORABLE) != 0;
    }

    /**
     * Needs at least two variants in rotations(), and is false during the tutorial.
     */
    public boolean isRotatable() {
        return !TutorialParser.instance().isUserInTutorial() && rotations().size() > 1;
    }

    /**
     * The base id comes from subgroup first, then group, then the item's own id, so an ungrouped
     * item is its own base.
     */
    public int getUnrotatedItemId() {
        if (subgroup > 0)
            return subgroup;
        if (group > 0)
            return group;
        return id;
    }

    /**
     * Example: base id 500 with rotation 2 gives 700.
     */
    public int getRotatedItemId(int rotation) {
        int unrotatedItemId = getUnrotatedItemId();
        return unrotatedItemId + rotation * 100;
    }

    /**
     * Steps to the next entry in rotations() and wraps back to the first. Returns null if this
     * item is not in the list, which can happen only when it is missing from the shared map.
     */
    public Item getRotatedItem() {
        ArrayList<Item> rotations = rotations();
        int pos = rotations.indexOf(this);
        if (pos < 0)
            return null;

        if ((pos + 1) < rotations.size())
            return (Item)rotations.get(pos + 1);

        return (Item)rotations.get(0);
    }

    /**
     * Counts how many 100-steps above the base id this item's id lies, up to 3. Example: base 500
     * and id 700 give 2. An id that matches none of the four steps gives 0.
     */
    public int getRotation() {
        int rotatedId = getUnrotatedItemId();
        for (int x = 0; x < 4; x++) {
            if (id == rotatedId) {
                return x;
            }
            rotatedId += 100;
        }
        return 0;
    }
    
    public boolean updatesFrame() {
        return false;
    }
    
    /**
     * The offset is read from itemView only once; getOffset then builds each returned Vertex from
     * the cached value.
     */
    private boolean offsetSet = false;
    private Vertex offset = null;
    
    public float getOffsetDetail() {
        return itemView.getFloat("offsetDetail");
    }
    
    public float getOffsetConfirm() {
        return itemView.getFloat("offsetConfirm");
    }
    
    public Vertex getOffset() {
        if (!offsetSet) {
            offset = Vertex.make(itemView.getFloat("offsetX"), itemView.getFloat("offsetY"), itemView.getFloat("offsetZ"));
            offsetSet = true;
        }
        
        return Vertex.make(offset);
    }
    
    /**
     * How many items fit across one 120-unit cell: width 60 gives 2, and 50 gives 2 by integer
     * division. Widths above 120 or below 1 give 1, which also keeps 0 from being a divisor.
     */
    public int getXWorldPointDenominator() {
        return (this.width > 120 || this.width < 1) ? 1 : 120 / this.width;
    }
     
    public int getZWorldPointDenominator() {
        return (this.height > 120 || this.height < 1) ? 1 : 120 / this.height;
    }
    
    /**
     * Actions 2 and 7 cost this item's own cost. Action 8 uses the cost of the ITEM_ID_CLEARED
     * item. Any other action costs 0.
     */
    public long getCostForAction(int action) {
        long result = 0l;
        
        switch (action) {
            case 2:
            case 7:
                result = this.cost;
                break;
            case 8:
                ItemBase itemBase = ItemBase.loadById(ItemBase.ITEM_ID_CLEARED);
                result = itemBase.cost;
                break;
        }
        
        return result;
    }
    
    /**
     * Actions 2, 7 and 8 all cost this item's favorCost; any other action costs 0.
     */
    public int getFavorCostForAction(int action) {
        int result = 0;
        
        switch (action) {
            case 2:
            case 7:
            case 8:
                result = this.favorCost;
                break;
        }
        
        return result;
    }
    
    public boolean isGroundTile() {
        return false;
    }
    
    public boolean isWallDecoration() {
        return false;
    }
    
    public boolean isLoot() {
        return (flags & ITEM_FLAG_LOOT) == ITEM_FLAG_LOOT;
    }
    
    public boolean isWallTile() {
        return false;
    }
    
    public boolean isVirtual() {
        return (flags & ITEM_FLAG_VIRTUAL) == ITEM_FLAG_VIRTUAL;
    }

    public boolean hasNightImage() {
        return ITEM_FLAG_HAS_NIGHT_IMAGE == (flags & ITEM_FLAG_HAS_NIGHT_IMAGE);
    }
    
    /**
     * Collects the items in the same group whose subgroup is their own id, which is the base item
     * of each rotation set. It returns an empty list when group is 0.
     */
    public ArrayList<Item> getVariations() {
        ArrayList<Item> result = new ArrayList<Item>();

        if (group != 0) {
            Item item;
            Set<Map.Entry<String, Item>> items = GameContext.instance().items.entrySet();
            for (Map.Entry<String, Item> entry : items) {
                item = (Item)entry.getValue();
                if (item.group == group && item.subgroup == item.id) {
                    result.add(item);
                }
            }
        }
        
        return result;
    }
    
    public boolean hasVariations() {
        return getVariations().size() > 1;
    }
    
    public boolean isChainable() {
        return itemChainType != ITEM_NOT_CHAINABLE;
    }
    
    public boolean canChainWith(Item item) {
        return isChainable() && item.isChainable() && itemChainType == item.itemChainType;
    }
    
    /**
     * Counts stages whose "postPreparation" is not true; a null list gives 0.
     */
    public int getPreprocessingStageCount() {
        int result = 0;
        
        if (preparationStages != null) {
            Iterator<StormHashMap> iter = preparationStages.iterator();
            StormHashMap stage;
            while (iter.hasNext()) {
                stage = iter.next();
                if (!stage.getBoolean("postPreparation")) {
                    ++result;
                }
            }
        }
        
        return result;
    }

    public float getMaturityMultiplier() {
        return 1.0f;
    }
    
    /**
     * Seconds until expiryTime by the game clock. Units are rounded up, so 90 seconds reads "2
     * mins left" and 3599 reads "60 mins left". A time already past gives an empty string.
     */
    public String getTimeLeft() {
        int timeLeft = this.expiryTime - GameContext.instance().now();
        
        String result = "";
        
        if (timeLeft <= 0) {
            result = "";
        } else if (timeLeft < 60) {
            result = Integer.toString(timeLeft) + (timeLeft != 1 ? " seconds" : " second") + " left";
        } else if (timeLeft < 3600) {
            int time = (int)Math.ceil(timeLeft / 60.0f);
            result = Integer.toString(time) + (time != 1 ? " mins" : " min") + " left";
        } else if (timeLeft < 86400) {
            int time = (int)Math.ceil(timeLeft / 3600.0f);
            result = Integer.toString(time) + (time != 1 ? " hours" : " hour") + " left";
        } else {
            int time = (int)Math.ceil(timeLeft / 86400.0f);
            result = Integer.toString(time) + (time != 1 ? " days" : " day") + " left";
        }
        
        return result;
    }
    
    public int getNumInStorage() {
        int unrotatedId = this.getUnrotatedItemId();
        return BoardManager.instance().numberOfItemsInStorage(unrotatedId);
    }
    
    /**
     * Sorts in place by ascending displayOrder. A pair that is not two Items compares as equal, so
     * its relative order follows the sort's stability.
     */
    public static void sortByDisplayOrder(List<Object> list) {
        Collections.sort(list, new Comparator<Object>() {
            @Override
            public int compare(Object i1, Object i2) {
                if (i1 instanceof Item && i2 instanceof Item) {
                    return ((Item)i1).displayOrder - ((Item)i2).displayOrder;
                }
                return 0;
            }
        });
    }
    
    /**
     * Unlocking needs the user to be out of the tutorial, the gems-unlock feature to be enabled,
     * and a reward type of none or avatar item.
     */
    private boolean isUnlockable() {
        return !TutorialParser.instance().isUserInTutorial() && AppBase.HAS_UNLOCK_FOR_GEMS()
                && (this.rewardType == ITEM_REWARD_TYPE_NONE || this.rewardType == ITEM_REWARD_TYPE_AVATAR_ITEM);
    }

    public int unlockFp() {
        return isUnlockable() ? unlockFp : 0;
    }
    
    /**
     * Looks up the unrotated base id in the user's unlocked list, so any rotated variant of an
     * unlocked base counts as unlocked.
     */
    public boolean isUnlocked() {
        UserInfo userInfo = GameContext.instance().userInfo;
 
        List<Integer> itemIdStrings = userInfo.unlockedItemIds;
        return isUnlockable() && itemIdStrings != null && itemIdStrings.indexOf(getUnrotatedItemId()) >= 0;
    }

    /**
     * On success, deducts unlockFp() from the user's favor, queues an UnlockItem change event
     * stamped with the current game time, and adds this item's id to the unlocked list. It returns
     * false and changes nothing if the item is already unlocked, cannot be unlocked, or the favor
     * is too low.
     */
    public boolean tryUnlock() {
        GameContext ctx = GameContext.instance();
        UserInfo userInfo = ctx.userInfo;

        if (!isUnlocked() && isUnlockable() && userInfo.favorAmount >= unlockFp()) {
            userInfo.favorAmount -= unlockFp();
            
            ChangeEvent.UnlockItem unlockEvent = new ChangeEvent.UnlockItem();
            unlockEvent.time = GameContext.instance().now();
            unlockEvent.itemId = id;
            ctx.addChangeEvent(unlockEvent);
            
            // The list is created on the first unlock because it may still be null.
            if (userInfo.unlockedItemIds == null)
                userInfo.unlockedItemIds = new ArrayList<Integer>();

            userInfo.unlockedItemIds.add(Integer.valueOf(id));
            return true;
        }

        return false;
    }

    public void setUnlockFp(int u) {
        unlockFp = u;
    }

    public void setUnlockFp(String fp) {
        // Integer.valueOf throws NumberFormatException when the text is not a number.
        unlockFp = Integer.valueOf(fp);
    }
    
    public List<String> maturityStrings() {
        return ItemBase.maturityStrings(maturity);
    }
  
    public boolean isDisplay() {
        return false;
    }
    
    public boolean isRack() {
        return false;
    }
    
    /**
     * Returns a pair of value and unit label. Under 60 seconds the value is shown as is, in
     * "Secs". Minutes and hours are rounded up, so 90 gives "2" "Mins" and 7200 gives "2" "Hrs".
     * An hour count within two of 24, 48, 72 or 96 is shown as whole days, so 86400 (24 hours)
     * gives "1" "Day".
     */
    public static List<String> maturityStrings(int maturity) {
        String time, unit;
        
        if (maturity < 60) {
            time = String.valueOf(maturity);
            unit = "Secs";
        } else if (maturity < 3600) {
            int mins = (int)Math.ceil(maturity / 60.0f);
            time = String.valueOf(mins);
            unit = mins == 1 ? "Min" : "Mins";
        } else {
            int hours = (int)Math.ceil(maturity / 3600.0f);
            if (hours == 1) {
                time = String.valueOf(1);
                unit = "Hour";
            } else if (hours >= 22 && hours <= 26) {
                time = String.valueOf(1);
                unit = "Day";
            } else if (hours >= 46 && hours <= 50) {
                time = String.valueOf(2);
                unit = "Days";
            } else if (hours >= 70 && hours <= 74) {
                time = String.valueOf(3);
                unit = "Days";
            } else if (hours >= 94 && hours <= 98) {
                time = String.valueOf(4);
                unit = "Days";
            } else {
                time = String.valueOf(hours);
                unit = "Hrs";
            }
        }
        
        ArrayList<String> ret = new ArrayList<String>(2);
        ret.add(time);
        ret.add(unit);
        return ret;
    }
    
    /**
     * Tests this item's own parts field for null, but counts through parts(), which may read the
     * base item's parts.
     */
    public boolean isConstructable() {
        return parts != null && parts().size() > 0;
    }

    public boolean isConstructablePart() {
        return category == 22;
    }
    
    /**
     * A rotated variant has no parts of its own here; it delegates to its unrotated base item,
     * found in the shared map.
     */
    public StormHashMap parts() {
        int unrotatedItemId = getUnrotatedItemId();
        return unrotatedItemId == id ? parts : Item.loadById(unrotatedItemId).parts();
    }
    
    /**
     * With preparation stages, an item gives only one stage's share of experience when added.
     * Without stages, a constructable item gives 0 and any other item gives its full experience.
     */
    public int addToWorldExperience() {
        return preparationStages != null && !preparationStages.isEmpty() ? preparationExperience() : isConstructable() ? 0 : experience;
    } 
    
    /**
     * Splits experience into stage count + 1 equal shares, rounded down. Example: experience 100
     * with 3 stages gives floor(100/4) = 25.
     */
    public int preparationExperience() {
        return preparationStages != null && !preparationStages.isEmpty() ? (int)Math.floor(this.experience / (preparationStages.size() + 1.0)) : 0;
    }
    
    /**
     * The finishing share is whatever the stage shares leave over, so rounding down adds to it.
     * Example: experience 10 with 3 stages gives stage shares of 2, leaving 10 - 6 = 4.
     */
    public List<Integer> netFinishExperience() {
        ArrayList<Integer> exps = new ArrayList<Integer>();
        if (preparationStages != null && !preparationStages.isEmpty()) {
            exps.add(this.experience - preparationStages.size() * preparationExperience());
        } else {
            exps.add(experience);
        }
        return exps;
    }
    
    public String toString() {
        return String.format("Item(%s,cat=%d,sub=%d))", this.name, this.category, this.subcategory);
    }
    
    public String avatarLocationKey() {
        return null;
    }
    
   
    
    public long incomePerUnit() {
        return income;
    }
}
