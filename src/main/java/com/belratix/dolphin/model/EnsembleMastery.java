package com.belratix.dolphin.model;

/**
 * One mastery tier of an Ensemble. Nothing reads its members yet; it only types
 * Ensemble.masteries.
 */
public class EnsembleMastery {
}
