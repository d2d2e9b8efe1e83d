/*
 * One quest part. fpCostToFinishAtProgress scales totalFpCost by the unfinished share, e.g. 10 at
 * progress 1 of 4 gives ceil(7.5) = 8.
 */
package com.belratix.dolphin.model;

public class QuestPart
{
    public int partId;
    public int questId;
    public int questType;
    public int threshold;
    public String name;
    public int itemId;
    public int areaId;
    public int flags1;
    public int totalFpCost;

    public int fpCostToFinishAtProgress(int progress){
        return (int) Math.ceil(totalFpCost * (1.0f - (float) progress / (float) threshold));
    }
}
