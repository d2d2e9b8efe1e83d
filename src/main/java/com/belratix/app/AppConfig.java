/*
 * Holds app-wide build flags, server and client identifiers, and logging switches as static
 * fields, most of them mutable at run time. It also holds a registry from short model type names
 * to their classes. That registry starts empty and is filled only when init() runs, so any lookup
 * made before init() finds nothing.
 */
package com.belratix.app;

import java.util.HashMap;

public class AppConfig {

	public static final boolean IAP_DEBUGGING = false;
	public static final boolean MUSIC_LOGGING = false;

	// Static initialization
	static public String LOG_TAG = "Storm8";
	static public String BASE_HOST = "api.game.example";
	static public String OS_NAME = "Android";
	/**
	 * Built as the SDK level padded to two digits, an underscore, then the release string; for
	 * example SDK level 9 with release "2.3" gives "09_2.3".
	 */
	static public String OS_VERSION = String.format("%02d_%s",
			android.os.Build.VERSION.SDK_INT, android.os.Build.VERSION.RELEASE);
	static public String CLIENT_VERSION = "1.0.3.4";
	static public String CLIENT_CONTENT_CDN_VERSION = "1020";
	static public String MARKET_SOURCE = "androidmarket";
	static public String EMULATOR_UDID = "200142d4efd4c87b";
	static public boolean IS_QA = false;
	static public boolean DISABLE_OFFLINE_CACHE = true;
	/**
	 * Copies IS_QA once, when the class initializes; changing IS_QA later does not change
	 * ENABLE_TOAST.
	 */
	static public boolean ENABLE_TOAST = IS_QA;
	static public boolean ARTIST_BUILD = false;
	static public boolean ENABLE_IAP = true;
	static public boolean INFO_LOGGING = false;
	static public boolean API_LOGGING = false;
	static public boolean INPUT_LOGGING = false;
	static public boolean ACTION_LOGGING = false;
	static public boolean GL_LOGGING = false;
	static public boolean C2DM_LOGGING = false;
	static public boolean IAP_LOGGING = false;
	static public boolean MEM_USAGE_LOGGING = false;

	/**
	 * The reference is final but the HashMap contents can still change and are not synchronized,
	 * so writes should finish before other threads read.
	 */
	static public final HashMap<String, Class<?>> nameClassMap = new HashMap<String, Class<?>>();

	/**
	 * Puts a fixed set of name-to-class pairs; calling it again rewrites the same keys, so the map
	 * ends up the same.
	 */
	public static void init() {
		nameClassMap.put("AppConstants", com.belratix.app.model.AppConstants.class);
		nameClassMap.put("Board", com.belratix.app.model.Board.class);
		nameClassMap.put("CategorySlot", com.belratix.dolphin.model.CategorySlot.class);
		nameClassMap.put("DjSet", com.belratix.dolphin.model.DjSet.class);
		nameClassMap.put("GameAppDescription", com.belratix.dolphin.model.GameAppDescription.class);
		nameClassMap.put("GiftItem", com.belratix.dolphin.model.GiftItem.class);
		nameClassMap.put("Item", com.belratix.app.model.Item.class);
		nameClassMap.put("ItemMastery", com.belratix.dolphin.model.ItemMastery.class);
		nameClassMap.put("LoginInfo", com.belratix.dolphin.model.LoginInfo.class);
		nameClassMap.put("MandatoryNotice", com.belratix.dolphin.model.MandatoryNotice.class);
		nameClassMap.put("MarketTab", com.belratix.dolphin.model.MarketTab.class);
		nameClassMap.put("OptionalNotice", com.belratix.dolphin.model.OptionalNotice.class);
		nameClassMap.put("ProductInfo", com.belratix.base.util.ProductInfo.class);
		nameClassMap.put("ProfileInfo", com.belratix.dolphin.model.ProfileInfo.class);
		nameClassMap.put("Quest", com.belratix.dolphin.model.Quest.class);
		nameClassMap.put("QuestPart", com.belratix.dolphin.model.QuestPart.class);
		nameClassMap.put("ReceivedGiftItem", com.belratix.dolphin.model.ReceivedGiftItem.class);
		nameClassMap.put("SaleNotice", com.belratix.dolphin.model.SaleNotice.class);
		nameClassMap.put("GiftSaleNotice", com.belratix.dolphin.model.GiftSaleNotice.class);
		nameClassMap.put("UserInfo", com.belratix.dolphin.model.UserInfo.class);
		nameClassMap.put("UserItem", com.belratix.dolphin.model.UserItem.class);
		nameClassMap.put("UserItemMastery", com.belratix.dolphin.model.UserItemMastery.class);
	}
}
