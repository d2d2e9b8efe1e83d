/*
 * Shows the player's sound and notification preferences as check-button images and toggles them on
 * tap. Each toggle sends the negated flag from GameContext's userInfo through
 * ClientApi.setUserInfo under the field's name. It then reads the flag again to choose the checked
 * or unchecked drawable. updateSettings sets all five images once at creation. Back goes to the
 * main menu unless ViewUtil consumes it, and the QA-only reset button resets the user, jumps to
 * GameActivity and exits it.
 */
package com.belratix.dolphin.activity;

import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.belratix.app.AppConfig;
import com.belratix.app.R;
import com.belratix.app.model.GameContext;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.ClientApi;
import com.belratix.base.util.ViewUtil;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.StormApi;
import com.belratix.dolphin.controllers.MusicController;
import com.belratix.dolphin.model.UserInfo;

public class SettingsActivity extends S8Activity {

    protected ImageButton musicSwitch;
    protected ImageButton effectsSwitch;
    protected ImageButton notifyCropSwitch;
	protected ImageButton notifyWaterSwitch;
	protected ImageButton notifyCommentsSwitch;
    Button resetButton;
    
	@Override
	protected void onCreate() {
		super.onCreate();

		setContentView(R.layout.settings_activity);

		musicSwitch = (ImageButton)findViewById(R.id.music_switch);
		musicSwitch.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {changeMusicState(v);}});
		
		effectsSwitch = (ImageButton)findViewById(R.id.effects_switch);
		effectsSwitch.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {changeEffectsState(v);}});

		notifyCropSwitch = (ImageButton)findViewById(R.id.notify_crop_switch);
		notifyCropSwitch.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {changeNotifyCropState(v);}});

		notifyWaterSwitch = (ImageButton)findViewById(R.id.notify_water_switch);
		notifyWaterSwitch.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {changeNotifyWaterState(v);}});
        
        notifyCommentsSwitch = (ImageButton)findViewById(R.id.notify_comments_switch);
		notifyCommentsSwitch.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {changeNotifyCommentsState(v);}});

		// On API level 7 and lower the whole notification section is hidden, so all three notify
		// switches vanish together.
		if(Build.VERSION.SDK_INT <= 7)
			findViewById(R.id.notification_view).setVisibility(View.GONE);
        
      resetButton = (Button) findViewById(R.id.reset_button);
  
	   // only show reset button in QA builds
       if (!AppConfig.IS_QA) {
    	   // INVISIBLE keeps the button's space in the layout, unlike GONE.
    	   resetButton.setVisibility(View.INVISIBLE);
       } else {
    	   resetButton.setOnClickListener(new View.OnClickListener() {public void onClick(View v){
    		   // resetUser is called with null; the jump to GameActivity is requested before that
    		   // activity is told to exit.
    		   StormApi.instance().resetUser(null);
    		   dismissed(v);
    		   CallCenter.getGameActivity().exit();
    		 }});
       }

		updateSettings();
	}

	// Update state buttons
	public void updateSettings() {
		UserInfo userInfo = GameContext.instance().userInfo;

		int musicImageResource = userInfo.isMusicSoundEnabled ? R.drawable.dialog_checkbutton_selected : R.drawable.dialog_checkbutton;
        musicSwitch.setImageResource(musicImageResource);

        int effectsImageResource = userInfo.isEffectsSoundEnabled ? R.drawable.dialog_checkbutton_selected : R.drawable.dialog_checkbutton;
        effectsSwitch.setImageResource(effectsImageResource);

        int crop = userInfo.isNotifyCropsEnabled ? R.drawable.dialog_checkbutton_selected : R.drawable.dialog_checkbutton;
        notifyCropSwitch.setImageResource(crop);

        int water = userInfo.isNotifyCropsWateredEnabled ? R.drawable.dialog_checkbutton_selected : R.drawable.dialog_checkbutton;
        notifyWaterSwitch.setImageResource(water);

        int comment = !userInfo.isNotifyCommentsEnabled ? R.drawable.dialog_checkbutton : R.drawable.dialog_checkbutton_selected;
        notifyCommentsSwitch.setImageResource(comment);
      }

	void changeMusicState(View checkbox) {
		UserInfo userInfo = GameContext.instance().userInfo;
		
    	// Sends the inverse of the current flag, then reads isMusicSoundEnabled again to pick the
    	// icon, so the icon shows what userInfo holds after setUserInfo returns. For example, true
    	// is sent as false, and the unchecked image appears only if the flag on userInfo has
    	// changed. This is the only toggle that also syncs MusicController.
    	ClientApi.instance().setUserInfo(! userInfo.isMusicSoundEnabled, "isMusicSoundEnabled");
		MusicController.instance().syncMusicSettings();

		int imageResource = userInfo.isMusicSoundEnabled ? R.drawable.dialog_checkbutton_selected : R.drawable.dialog_checkbutton;

		musicSwitch.setImageResource(imageResource);
	}

	void changeEffectsState(View checkbox) {
		UserInfo userInfo = GameContext.instance().userInfo;
		// Same pattern as the music toggle, without a controller sync.
		ClientApi.instance().setUserInfo(! userInfo.isEffectsSoundEnabled, "isEffectsSoundEnabled");

		int imageResource = userInfo.isEffectsSoundEnabled ? R.drawable.dialog_checkbutton_selected : R.drawable.dialog_checkbutton;
		effectsSwitch.setImageResource(imageResource);
	}

	void changeNotifyCropState(View notifySwitch) {
		UserInfo userInfo = GameContext.instance().userInfo;
		ClientApi.instance().setUserInfo(! userInfo.isNotifyCropsEnabled, "isNotifyCropsEnabled");

		int notift = userInfo.isNotifyCropsEnabled ? R.drawable.dialog_checkbutton_selected : R.drawable.dialog_checkbutton;
		notifyCropSwitch.setImageResource(notift);
	}

	void changeNotifyWaterState(View notifySwitch) {
		UserInfo userInfo = GameContext.instance().userInfo;
		ClientApi.instance().setUserInfo(! userInfo.isNotifyCropsWateredEnabled, "isNotifyCropsWateredEnabled");

		int notift = userInfo.isNotifyCropsWateredEnabled ? R.drawable.dialog_checkbutton_selected : R.drawable.dialog_checkbutton;
		notifyWaterSwitch.setImageResource(notift);
	}

	void changeNotifyCommentsState(View notifySwitch) {
		UserInfo userInfo = GameContext.instance().userInfo;
		ClientApi.instance().setUserInfo(! userInfo.isNotifyCommentsEnabled, "isNotifyCommentsEnabled");

		int notift = userInfo.isNotifyCommentsEnabled ? R.drawable.dialog_checkbutton_selected : R.drawable.dialog_checkbutton;
		notifyCommentsSwitch.setImageResource(notift);
	}
	
	@Override
	public void onBackPressed() {
		// A false result means nothing consumed the back press, so the screen goes back to the
		// main menu with the flip animations and sound.
		if (!ViewUtil.handleBackPressed()) {
			goBack(null);
		}
	}
	
	public void goBack(View view) {
		// The view argument is not read, so callers may pass null.
		Intent intent = CallCenter.getActivityIntent(this, "MainMenuActivity");
		transitToActivity(intent, R.anim.flip_show, R.anim.flip_hide, AppBase.menuFlipOverSound);	
	}

	/**
	 * Jumps to GameActivity with the slide-left animation and the menu slide-in sound.
	 */
	public void dismissed(View view) {
		AppBase.jumpToPage("GameActivity", 0, R.anim.slide_left, AppBase.menuSlideInSound);	}
}
