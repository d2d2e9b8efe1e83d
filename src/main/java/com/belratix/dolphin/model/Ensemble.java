/*
 * Stores an ensemble's rewards, items and masteries, and answers lookups over the item and mastery
 * lists.
 */
package com.belratix.dolphin.model;

import com.belratix.base.ModelObject;

import java.util.ArrayList;

public class Ensemble extends ModelObject {
    
    protected int id;
    protected String name;
    protected int rewardItemId;
    protected String requiredItemIds;
    protected int rewardExperience;
    
    protected ArrayList<String> items;
    protected ArrayList<Integer> quantities;
    
    protected int rewardFp;
    protected long rewardCash;
    protected int frequency;
    
    protected ArrayList<Integer> frequencies;
    protected ArrayList<EnsembleMastery> masteries;    
    
    /**
     * Scans items in order and stops at the first match; an empty list gives false, and a
     * non-numeric entry throws NumberFormatException.
     */
    public boolean containsItem(int theId) {
        for(String i : items) {
            if(Integer.parseInt(i) == theId) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Level is a zero-based index: with three masteries, level 2 gives the last and level 3 gives
     * null.
     */
    public EnsembleMastery getMasteryAtLevel(int level) {
        if(masteries.size() <= level) {
            return null;
        }
        
        return masteries.get(level);
    }
    
    /**
     * Returns null when the list is empty.
     */
    public EnsembleMastery getMasteryAtMaxLevel() {
        int count = masteries.size();
        
        if(count == 0) {
            return null;
        }
        
        return masteries.get(count - 1);
    }
    
}
