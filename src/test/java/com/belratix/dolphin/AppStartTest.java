/*
 * Exercises the application as started from the manifest. The package name decides which title
 * flag is set. Every name in SOUNDS resolves to a raw resource of the same name and plays through
 * AppBase's sound pool. CallCenter's screen names map one to one onto declared activities.
 * dropUser clears the user that the sound test installs.
 */
package com.belratix.dolphin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import com.belratix.app.R;
import com.belratix.app.model.GameContext;
import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.model.UserInfo;
import com.misavik.nightclubstory.App;
import com.misavik.nightclubstory.AppTestRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** The Application as the system starts it from the manifest: AppBase.onCreate run through App. */
@RunWith(AppTestRunner.class)
public class AppStartTest {
	/**
	 * Each name must match an R.raw field exactly, because the test looks up the resource id by
	 * reflection.
	 */
	private static final String[] SOUNDS = {"action_menu_slide_in", "main_menu_slide_out", "main_menu_slide_in",
			"main_menu_flip", "camera_snap", "cash", "delete_item", "fertilize_all", "found_cash", "level_up",
			"main_menu_clicked", "market_category_change", "plant_crop", "plant_decoration", "plow_land", "scratch1",
			"scratch2", "scratch3", "stove_clean", "stove_cook1", "stove_cook2", "stove_cook3", "stove_prepare_pre",
			"stove_serve", "water_crop"};

	private static final String[] SCREENS = {"CategoryActivity", "GiftActivity", "GiftRecipientActivity",
			"HelpActivity", "InviteActivity", "MainMenuActivity", "MarketActivity", "MessageCenterActivity",
			"MusicPickerActivity", "GameActivity", "UserMusicPickerActivity", "ProductionActivity", "ProfileActivity",
			"SettingsActivity", "SocialActivity", "StorageActivity", "VisitingActivity", "ConstructableActivity",
			"PartRequestActivity", "DailyGiftSuggestionActivity", "DailyGiftSuggestionRecipientActivity",
			"ScreenShotActivity"};

	@After
	public void dropUser() {
		GameContext.instance().userInfo = null;
	}

	@Test
	public void startSetsTheTitleFlagFromThePackageName() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof App);
		assertTrue(AppBase.NIGHTCLUB_STORY());
		assertFalse(AppBase.RESTAURANT_STORY());
		assertFalse(AppBase.CRIME_STORY());
		assertFalse(AppBase.RPG_STORY());
	}

	@Test
	public void everySoundPlaysItsRawResourceByName() throws Exception {
		AppBase app = AppBase.instance();
		// A user with effects sound enabled is installed before anything plays, and dropUser
		// removes it afterwards.
		GameContext.instance().userInfo = new UserInfo();
		GameContext.instance().userInfo.isEffectsSoundEnabled = true;
		for (String sound : SOUNDS) {
			app.playSound(sound);
			assertTrue(sound, shadowOf(app.soundPool).wasResourcePlayed(R.raw.class.getField(sound).getInt(null)));
		}
	}

	@Test
	public void everyRegisteredScreenIsADeclaredActivity() throws Exception {
		App app = (App) RuntimeEnvironment.getApplication();
		PackageManager packageManager = app.getPackageManager();
		for (String screen : SCREENS) {
			Intent intent = CallCenter.getActivityIntent(app, screen);
			// getActivityInfo throws NameNotFoundException for a component the manifest does not
			// declare, so a screen that CallCenter knows but the manifest lacks fails here.
			ActivityInfo info = packageManager.getActivityInfo(intent.getComponent(), 0);
			assertTrue(info.name, info.name.endsWith("." + screen));
		}
		// and the manifest declares no screen that CallCenter cannot open
		assertEquals(SCREENS.length,
				packageManager.getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities.length);
	}
}
