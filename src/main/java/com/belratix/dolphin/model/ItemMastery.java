/*
 * Plain data holder for one item mastery tier and its rewards.
 */
package com.belratix.dolphin.model;

/**
 * One mastery tier of an item: the points needed to reach it and the rewards it gives.
 * rewardRecurringPercent raises the item's income from then on, e.g. 25 gives 1.25 times.
 */
public class ItemMastery {
	public int masteryThreshold;
	/**
	 * Cash is held as a long, unlike the other rewards.
	 */
	public long rewardCash;
	public int rewardExperience;
	public int rewardFavorPoints;
	public int rewardItemId;
	public int rewardRecurringPercent;

	public ItemMastery() {
	}
}
