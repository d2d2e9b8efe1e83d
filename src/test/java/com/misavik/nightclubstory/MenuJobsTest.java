/*
 * Drives the app through a seeded AppHost to check the main menu's screens, the settings switches,
 * help, invites, music genres and device playlists, screen sounds and camera mode. Each test
 * launches the host against a seed server, moves through it with step commands such as "tap <id>",
 * "back" or "menu", pumps time, then checks the top activity, screen text, the GameContext and
 * MusicController singletons and the server's state. Server state is read under a lock on
 * host.server. field reads private fields by reflection for the checks that have no public getter.
 */
package com.misavik.nightclubstory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Environment;
import android.webkit.WebView;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.activity.GameActivity;
import com.belratix.app.activity.MusicPickerActivity;
import com.belratix.app.activity.UserMusicPickerActivity;
import com.belratix.app.controllers.GameController;
import com.belratix.app.model.GameContext;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.activity.HelpActivity;
import com.belratix.dolphin.activity.InviteActivity;
import com.belratix.dolphin.activity.MainMenuActivity;
import com.belratix.dolphin.activity.ProfileActivity;
import com.belratix.dolphin.activity.ScreenShotActivity;
import com.belratix.dolphin.activity.SettingsActivity;
import com.belratix.dolphin.activity.SocialActivity;
import com.belratix.dolphin.controllers.MusicController;
import com.belratix.dolphin.model.UserInfo;

import java.io.File;
import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSoundPool;

/** Main menu, settings, help, invite, music, sound effects and camera mode. */
@RunWith(AppTestRunner.class)
public class MenuJobsTest {
	/**
	 * Stays null in a test that never launches the app.
	 */
	private AppHost host;

	@After
	public void stopHost() {
		// eachGenreHasItsOwnTrackAndAnUnknownOnePlaysPop creates no host, so there may be nothing
		// to stop.
		if (host != null) {
			host.stop();
		}
	}

	@Test
	public void mainMenuOpensEachScreenAndClosesBackToTheGame() throws Exception {
		host = AppHost.withSeedServer().launch();
		// Kept to check, after the menu opens, that the game screen set no exit animation of its
		// own.
		GameActivity game = (GameActivity) host.top();
		host.step("menu");
		assertTrue(host.top() instanceof MainMenuActivity);
		// the menu slides in with its own animation; the game under it has none
		assertEquals(0, Shadows.shadowOf(game).getPendingTransitionExitAnimationResourceId());
		// Parallel arrays: the button at index i must open the screen at index i.
		String[] buttons = { "profile_button", "social_button", "settings_button", "help_button" };
		Class<?>[] screens = { ProfileActivity.class, SocialActivity.class, SettingsActivity.class, HelpActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			host.step("tap " + buttons[i]);
			assertEquals(screens[i], host.top().getClass());
			host.step("back");
			assertTrue(host.top() instanceof MainMenuActivity);
		}
		host.step("tap close_button");
		assertTrue(host.top() instanceof GameActivity);
	}

	@Test
	public void settingsSwitchesReachTheServerAsUserSettings() throws Exception {
		host = AppHost.withSeedServer().launch();
		host.step("tap main_menu_button");
		host.step("tap settings_button");
		// One tap flips each switch; after the five taps the server must hold false for all five
		// flags.
		for (String id : new String[] { "music_switch", "effects_switch", "notify_crop_switch", "notify_water_switch", "notify_comments_switch" }) {
			host.step("tap " + id);
		}
		host.step("tap close_button");
		// Twelve seconds of pumping let the changed settings reach the seed server.
		host.pump(12);
		JSONObject user;
		// The server changes its state on its own thread, so it is read under the server's lock.
		synchronized (host.server) {
			user = host.server.state().getJSONObject("userInfo");
		}
		// Flag names differ from switch ids but follow the same order as the switches above.
		for (String flag : new String[] { "isMusicSoundEnabled", "isEffectsSoundEnabled", "isNotifyCropsEnabled", "isNotifyCropsWateredEnabled", "isNotifyCommentsEnabled" }) {
			assertFalse(flag, user.getBoolean(flag));
		}
		// the music player reads the switch from here at once
		assertFalse(AppBase.instance().getPreferences().getBoolean("isMusicSoundEnabled", true));
		assertFalse(MusicController.instance().soundEnabled());
	}

	@Test
	public void helpLoadsTheHelpPageAndShowsTheVersion() throws Exception {
		host = AppHost.withSeedServer().launch();
		host.step("tap main_menu_button");
		host.step("tap help_button");
		WebView web = (WebView) host.view(new String[] { "", "web_view" });
		// The help page URL comes from the user info the server sent.
		assertEquals(GameContext.instance().userInfo.helpUrl, Shadows.shadowOf(web).getLastLoadedUrl());
		assertTrue(web.getSettings().getJavaScriptEnabled());
		// The version label is the app name followed by " 1.0".
		assertEquals(host.top().getString(R.string.app_name) + " 1.0", host.text("version_label"));
		host.step("tap back_button");
		assertTrue(host.top() instanceof MainMenuActivity);
	}

	@Test
	public void inviteOpensMailAndMessagesWithTheInvitationTexts() throws Exception {
		host = AppHost.withSeedServer().launch();
		host.step("tap main_menu_button");
		host.step("tap invite_button");
		assertTrue(host.top() instanceof InviteActivity);

		host.view(new String[] { "", "invite_with_email_button" }).performClick();
		// getNextStartedActivity takes the intent off the recorded list, so the next call sees
		// only later ones.
		Intent chooser = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the actual mail intent in EXTRA_INTENT.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(GameContext.instance().appConstants.invitationEmailSubject, mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// The mail body names the seed user's account, maxbeat.
		assertEquals("Come dance at my club! Add me as a neighbor with my account name: maxbeat", mail.getStringExtra(Intent.EXTRA_TEXT));

		host.pump(1.2); // the screen's 1 s transition lock
		host.view(new String[] { "", "invite_with_text_button" }).performClick();
		Intent text = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The text invite goes as an sms: URI with the text in the sms_body extra.
		assertEquals("sms", text.getData().getScheme());
		assertEquals("Come dance at my club! Add me as a neighbor: maxbeat", text.getStringExtra("sms_body"));
	}

	@Test
	public void inviteButtonsStayHiddenWithoutAnAppForThem() throws Exception {
		host = AppHost.withSeedServer().launch();
		ShadowPackageManager pm = Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		// Both compose activities are removed before the invite screen opens, so it finds no app
		// for either button.
		pm.removeActivity(new ComponentName("com.android.email", "com.android.email.activity.ComposeActivityEmail"));
		pm.removeActivity(new ComponentName("com.android.mms", "com.android.mms.ui.ComposeMessageActivity"));
		host.step("tap main_menu_button");
		host.step("tap invite_button");
		assertFalse(host.screen().contains("invite_with_email_button"));
		assertFalse(host.screen().contains("invite_with_text_button"));
		host.step("tap close_button");
		assertTrue(host.top() instanceof GameActivity);
	}

	@Test
	public void pickingAGenrePlaysItsTrackWithTheLightsAndSavesTheGenre() throws Exception {
		host = AppHost.withSeedServer().launch();
		host.step("tap order_button");
		assertTrue(host.top() instanceof MusicPickerActivity);
		// The starting shuffle setting is read first, so the check holds whichever way it starts.
		boolean shuffle = MusicController.instance().shuffle();
		host.step("tap shuffle_button");
		assertEquals(!shuffle, MusicController.instance().shuffle());
		host.step("tap dance_button");
		assertTrue(host.top() instanceof GameActivity);
		MusicController music = MusicController.instance();
		// A picked genre plays as the secondary track rather than the main one.
		assertEquals(MusicController.PlayState.Secondary, music.playState());
		assertEquals(R.raw.storm8_dance_v1, music.secondaryResourceId());
		assertTrue(com.belratix.app.model.Board.currentBoard().lightShow().movingLightsEnabled());
		host.pump(12);
		synchronized (host.server) {
			// 2 is the dance genre, its index in the track list of the next test.
			assertEquals(2, host.server.state().getJSONObject("board").getInt("musicGenre"));
		}
	}

	@Test
	public void eachGenreHasItsOwnTrackAndAnUnknownOnePlaysPop() {
		// Both arrays are indexed by genre number 0 to 5.
		int[] tracks = { R.raw.storm8_pop_v1, R.raw.storm8_techno_v1, R.raw.storm8_dance_v1, R.raw.storm8_hiphop_v2,
				R.raw.storm8_country_v1, R.raw.storm8_rnb_v1 };
		String[] names = { "Pop", "Electro", "Dance", "HipHop", "Country", "R&B" };
		for (int genre = 0; genre < tracks.length; genre++) {
			assertEquals(tracks[genre], GameController.resourceForGenre(genre));
			assertEquals(names[genre], GameController.songNameForGenre(genre));
		}
		// 6 is past the last genre and -1 before the first; both fall back to pop.
		assertEquals(R.raw.storm8_pop_v1, GameController.resourceForGenre(6));
		assertEquals("Pop", GameController.songNameForGenre(-1));
	}

	@Test
	public void aGenrePickedWithAnEmptyMeterRefillsItFirst() throws Exception {
		host = AppHost.withSeedServer().launch();
		UserInfo user = GameContext.instance().userInfo;
		// Taking away the full maximum empties the meter.
		user.addToMeter(-user.maxMeter);
		assertEquals(0, user.getMeter());
		host.step("tap order_button");
		host.step("tap country_button");
		// The refill is a quarter of the maximum, truncated: a maximum of 101 would give 25.
		assertEquals((int) (user.maxMeter * 0.25f), user.getMeter());
		assertEquals(R.raw.storm8_country_v1, MusicController.instance().secondaryResourceId());
		assertEquals(MusicController.PlayState.Secondary, MusicController.instance().playState());
	}

	@Test
	public void aDevicePlaylistPlaysAndAnEmptyOneSaysSo() throws Exception {
		host = AppHost.withSeedServer().launch();
		host.step("tap order_button");
		host.step("tap custom_playlist_button");
		assertTrue(host.top() instanceof UserMusicPickerActivity);
		assertTrue(host.screen().contains("Party"));
		host.step("tap play_button 2"); // "Quiet", no songs
		// The empty playlist shows its message and the picker stays open.
		assertTrue(host.screen().contains(host.top().getString(R.string.empty_playlist_message)));
		assertTrue(host.top() instanceof UserMusicPickerActivity);
		host.step("tap play_button 1"); // "Party"
		assertTrue(host.top() instanceof GameActivity);
		// A device playlist plays in the Ipod state, and the chosen collection is kept in
		// lastCollection.
		assertEquals(MusicController.PlayState.Ipod, MusicController.instance().playState());
		assertEquals("Party", MusicController.instance().lastCollection.name);
	}

	@Test
	public void screenSoundsPlayOnlyWhileEffectsAreOn() throws Exception {
		host = AppHost.withSeedServer().launch();
		// The app's SoundPool is a private field of AppBase, reached through field().
		ShadowSoundPool sounds = Shadows.shadowOf(field(AppBase.instance(), "soundPool", SoundPool.class));
		host.step("tap main_menu_button");
		host.step("tap settings_button");
		// Opening settings plays the flip sound while effects are still on.
		assertTrue(sounds.wasResourcePlayed(R.raw.main_menu_flip));
		host.step("tap effects_switch");
		// Cleared after effects are switched off, so only sounds played from now on are checked.
		sounds.clearPlayed();
		host.step("tap back_button");
		assertTrue(host.top() instanceof MainMenuActivity);
		assertFalse(sounds.wasResourcePlayed(R.raw.main_menu_flip));
	}

	@Test
	public void cameraSnapSavesThePhotoUnderTheAppNameAndTime() throws Exception {
		host = AppHost.withSeedServer().launch();
		host.step("tap camera_button");
		assertTrue(host.top() instanceof ScreenShotActivity);
		host.step("tap camera_button");
		// Time for the snap to complete before the sound and save button are checked.
		host.pump(1.5);
		ShadowSoundPool sounds = Shadows.shadowOf(field(AppBase.instance(), "soundPool", SoundPool.class));
		assertTrue(sounds.wasResourcePlayed(R.raw.camera_snap));
		host.step("tap save_to_photos_button");
		assertTrue(host.top() instanceof GameActivity);
		assertTrue(host.screen().contains("Your photo has been saved!"));
		// The photo must be the only file in the public pictures folder.
		File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
		assertNotNull(saved);
		assertEquals(1, saved.length);
		// The expected prefix is the app name in lower case with each run of whitespace turned
		// into one underscore.
		String prefix = host.top().getString(R.string.app_name).toLowerCase().replaceAll("\\s+", "_");
		// Year, month, day, hour, minute, second, with the hour only 00 to 12, so a 12-hour clock
		// field.
		assertTrue(saved[0].getName(), saved[0].getName().matches(prefix + "-\\d{4}-\\d\\d-\\d\\d-(0\\d|1[0-2])-\\d\\d-\\d\\d\\.png"));
	}

	@Test
	public void closingTheShotDiscardsItAndStaysInCameraMode() throws Exception {
		host = AppHost.withSeedServer().launch();
		host.step("tap camera_button");
		host.step("tap camera_button");
		host.pump(1.5);
		assertTrue(host.screen().contains("save_to_photos_button"));
		host.step("tap close_button 2"); // the shot's own close, over the screen's
		assertTrue(host.top() instanceof ScreenShotActivity);
		assertFalse(host.screen().contains("save_to_photos_button"));
		// Closing the shot also drops the image the screen held.
		assertEquals(null, field(host.top(), "screenShotImage", Object.class));
		host.step("tap close_button");
		assertTrue(host.top() instanceof GameActivity);
	}

	/**
	 * Starts at the owner's runtime class and climbs its superclasses, so inherited private fields
	 * are found too; the name must exist somewhere in that chain.
	 */
	private static <T> T field(Object owner, String name, Class<T> type) throws Exception {
		Class<?> cls = owner.getClass();
		while (true) {
			try {
				Field field = cls.getDeclaredField(name);
				field.setAccessible(true);
				return type.cast(field.get(owner));
			} catch (NoSuchFieldException e) {
				cls = cls.getSuperclass();
			}
		}
	}
}
