/*
 * Holds app-wide game settings as public fields with no behaviour of its own: image path roots,
 * invitation text, store category ids, energy, reward, watering and mastery tuning, and Facebook
 * settings. Other code reads the fields directly. Of the code shown, AvatarBase reads
 * avatarStepSize through GameContext.instance().appConstants and falls back to 0 when that
 * reference is null. Nothing here checks the values, so their ranges and units depend on whatever
 * fills the object in.
 */
package com.belratix.dolphin.model;

import com.belratix.base.AppConstantsBase;
import com.belratix.base.StormHashMap;

import java.util.ArrayList;

public class AppGameConstants extends AppConstantsBase {
	public StormHashMap uiImagePaths;
	public String invitationTextBody;
	public String invitationEmailBody;

	public String invitationEmailSubject;
	public String serverImagePathRoot;
	public String appSpecificAppStoreUrlPrefix;
	public String appSpecificAppStoreUrlPostfix;
	public String colorButtonImagePath;
	public String itemImagePath;
	public String itemPreviewImagePath;
	public String itemThumbnailImagePath;
	public String characterImagePath;
	public String areaImagePath;
	public String defaultQuestPartImage;
	public String questThumbnailImagePath;
	public String itemCategoryImagePath;
	public float happinessVeryHappy;
	public float happinessHappy;
	public float happinessNeutral;
	public float happinessSad;
	public boolean allowFacebookInvite;
	public boolean giftRecipientPreSelect;
	public String defaultAvatar;
	public ArrayList<String> mandatoryAvatarItemLocations;
	public int newbieHelpTextDelayMultiplier;
	public int sellItemCostConfirmThreshold;
	public int fpStoreCategory;
	public int fpStoreSubcategory;
	public int cashStoreCategory;
	public int cashStoreSubcategory;
	public boolean showFarmBorder;
	public int waterHarvestExperienceBonus;
	public int waterHarvestKarmaBonus;
	public int waterActionExpBonus;
	public int waterActionKarmaBonus;
	public long waterActionCashBonus;
	public int waterHarvestCashBonus;
	public float zoomMinRatio;
	public String tutorialProfileId;
	/**
	 * Read by the AvatarBase constructor as the distance an avatar moves per step() call, in the
	 * same units as its path points. Avatars built while the constants object is still null get 0
	 * instead and do not advance.
	 */
	public float avatarStepSize;
	public int avatarStepFrequency;
	public boolean isFacebookEnabled;
	public String fbApiKey;
	public String fbConnectProxy;
	public String fbPermissions;
	public int maxFpSuggestion;
	public int energyIncrement;
	public int defaultMaxEnergy;
	public int energyRecoveryTime;
	public int maxEnergyLevelIncrement;
	public int energyPurchaseItemId;
	public int cashRewardPileAmount;
	public float rewardShowingPeriod;
	public int rewardEnableFlags;
	public int changeNameCost;
	public int saleEndTime;
	public int newbieLevel;
	public int tutorialItemId;
	public int fertilizerItemId;
	public int fertilizeAllItemId;
	public boolean isTutorialDisabled;
	public int changeEventSyncInterval;
	public int storedItemTimeout;
	public int loginTimeout;
	public boolean showMessageCenterAtLogin;
	public int cancelFactoryContractRefundPercentage;
	public int masteryPointsForPlantingItem;
	public int masteryPointsForHarvestingItem;
	public int minimumLevelForQuestMastery;
	public int minimumLevelForItemMastery;
	public ArrayList<Object> karmaRatingSchedule;
	public int gatherAllAnimalsTreesItemId;
	public int gatherAllWateredBuildingItemId;

}
