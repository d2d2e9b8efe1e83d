/*
 * Extends the shared application base with this game's sound effects and the activity classes it
 * can open. Each override runs the base version first and then adds the game-specific entries, so
 * the base entries are always in place before these.
 */
package com.misavik.nightclubstory;

import com.belratix.app.activity.GameActivity;
import com.belratix.app.activity.GiftActivity;
import com.belratix.app.activity.MarketActivity;
import com.belratix.app.activity.MusicPickerActivity;
import com.belratix.app.activity.ProductionActivity;
import com.belratix.app.activity.StorageActivity;
import com.belratix.app.activity.UserMusicPickerActivity;
import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.activity.CategoryActivity;
import com.belratix.dolphin.activity.ConstructableActivity;
import com.belratix.dolphin.activity.DailyGiftSuggestionActivity;
import com.belratix.dolphin.activity.DailyGiftSuggestionRecipientActivity;
import com.belratix.dolphin.activity.GiftRecipientActivity;
import com.belratix.dolphin.activity.HelpActivity;
import com.belratix.dolphin.activity.InviteActivity;
import com.belratix.dolphin.activity.MainMenuActivity;
import com.belratix.dolphin.activity.MessageCenterActivity;
import com.belratix.dolphin.activity.PartRequestActivity;
import com.belratix.dolphin.activity.ProfileActivity;
import com.belratix.dolphin.activity.ScreenShotActivity;
import com.belratix.dolphin.activity.SettingsActivity;
import com.belratix.dolphin.activity.SocialActivity;
import com.belratix.dolphin.activity.VisitingActivity;

public class App extends AppBase {
	
	/**
	 * Adds nothing beyond the base start-up.
	 */
	public void onCreate() {
		super.onCreate();
	}

	
	/**
	 * Each name is handed to the base loader in its own call, so adding a sound effect means
	 * adding one line here with its name.
	 */
	protected void loadSound() {
		super.loadSound();
		
		loadSound("camera_snap");
		loadSound("cash");
		loadSound("delete_item");
		loadSound("fertilize_all");
		loadSound("found_cash");
		loadSound("level_up");
		loadSound("main_menu_clicked");
		loadSound("market_category_change");
		loadSound("plant_crop");
		loadSound("plant_decoration");
		loadSound("plow_land");
		// Numbered variants, such as the three scratch and stove_cook sounds, are separate entries
		// and each must be loaded on its own.
		loadSound("scratch1");
		loadSound("scratch2");
		loadSound("scratch3");
		loadSound("stove_clean");
		loadSound("stove_cook1");
		loadSound("stove_cook2");
		loadSound("stove_cook3");
		loadSound("stove_prepare_pre");
		loadSound("stove_serve");
		loadSound("water_crop");				
	}
	
	/**
	 * Registers each of this game's screens with CallCenter, after the base set.
	 */
	protected void registerActivities() {
		super.registerActivities();
		
		CallCenter.registerActivityClass(CategoryActivity.class);
		CallCenter.registerActivityClass(GiftActivity.class);
		CallCenter.registerActivityClass(GiftRecipientActivity.class);
		CallCenter.registerActivityClass(HelpActivity.class);
		CallCenter.registerActivityClass(InviteActivity.class);
		CallCenter.registerActivityClass(MainMenuActivity.class);
		CallCenter.registerActivityClass(MarketActivity.class);
		CallCenter.registerActivityClass(MessageCenterActivity.class);
		CallCenter.registerActivityClass(MusicPickerActivity.class);
		// WallRowView reaches this activity through CallCenter.getGameActivity to open a friend's
		// board.
		CallCenter.registerActivityClass(GameActivity.class);
		CallCenter.registerActivityClass(UserMusicPickerActivity.class);
		CallCenter.registerActivityClass(ProductionActivity.class);
		CallCenter.registerActivityClass(ProfileActivity.class);
		CallCenter.registerActivityClass(SettingsActivity.class);
		CallCenter.registerActivityClass(SocialActivity.class);
		CallCenter.registerActivityClass(StorageActivity.class);
		CallCenter.registerActivityClass(VisitingActivity.class);
		CallCenter.registerActivityClass(ConstructableActivity.class);
		CallCenter.registerActivityClass(PartRequestActivity.class);
		CallCenter.registerActivityClass(DailyGiftSuggestionActivity.class);
		CallCenter.registerActivityClass(DailyGiftSuggestionRecipientActivity.class);
		CallCenter.registerActivityClass(ScreenShotActivity.class);		
	}
}
