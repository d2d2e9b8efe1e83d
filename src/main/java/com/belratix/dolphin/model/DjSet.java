/*
 * Plain data holder for one DJ set item's meter and earning settings.
 */
package com.belratix.dolphin.model;

/**
 * Server tuning for one DJ set item: the meter drains meterConsumptionRate every meterPeriod
 * seconds, and each period of music earns earningPerPeriod coins.
 */
public class DjSet {
	public int itemId;
	public int meterPeriod;
	public int meterConsumptionRate;
	public int earningPerPeriod;

	public DjSet() {
	}
}
