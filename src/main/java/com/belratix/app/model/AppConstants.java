/*
 * Declares the nightclub's tuning fields that sit beside the shared ones in AppGameConstants,
 * grouped as guest behaviour, activity timing, rating, capacity, offline simulation and dance
 * floor animation.
 */
package com.belratix.app.model;

import com.belratix.dolphin.model.AppGameConstants;

/**
 * The nightclub's server tuning values on top of the shared ones: how often guests arrive and
 * what they do, how long each activity lasts, the club rating range, the offline simulation and
 * the dance floor animation. Like the base, every field is public and read directly.
 */
public class AppConstants extends AppGameConstants {
	/**
	 * Relative weights of the guest actions, in the order eat, sit, dance, socialize.
	 */
	public int avatarActionEatFrequency;
	public int avatarActionSitFrequency;
	public int avatarActionDanceFrequency;
	public int avatarActionSocializeFrequency;

	/**
	 * Dancing and socializing last the base time plus a random number (up to NumVariation) of
	 * VariationSize steps.
	 */
	public float avatarDancingTime;
	public int avatarDancingTimeNumVariation;
	public float avatarDancingTimeVariationSize;
	public float avatarSocializingTime;
	public int avatarSocializingTimeNumVariation;
	public float avatarSocializingTimeVariationSize;

	/**
	 * Sitting and eating have a single fixed time each, with no random variation fields like
	 * dancing and socializing.
	 */
	public int avatarSittingTime;
	public int avatarEatingTime;
	public int maxAvatarWaitTime;
	public int maxAvatarSocializingWaitTime;

	/**
	 * Seconds between guest arrivals at baseRating and at maxRating; ratings in between
	 * interpolate.
	 */
	public float avatarFrequency;
	public float maxAvatarFrequency;
	public int baseRating;
	public int maxRating;
	public float goodRating;
	public float noFoodRating;

	public int maxAvatars;
	public int maxAvatarActions;
	public int minAvatarDrinks;
	public int maxAvatarDrinks;

	public boolean fastSimulationDisabled;
	public float fastSimulationMultiplier;

	public int danceTileAnimationFrequency;

	/**
	 * Every field starts at its Java default of 0, 0.0 or false until a value is assigned.
	 */
	public AppConstants() {
	}
}
