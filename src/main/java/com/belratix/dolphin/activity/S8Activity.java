/*
 * Base activity that keeps AppBase's activity stack, each screen's public fields and the game's GL
 * view in step with the Android lifecycle. Each instance pushes itself onto AppBase in
 * onCreate(Bundle) and pops itself in finish() or onDestroy(), whichever comes first. Static flags
 * shared by all instances and guarded by the class lock allow one transition at a time. A start is
 * dropped while another is under maxActivityTransitionDelayMillisec old; onResume clears the
 * flags, and the game-loop watchdog clears stale ones. Subclasses hook in through onCreate(),
 * refresh, jumpToSection and setUIEnabled, and get a fading info message banner.
 */
package com.belratix.dolphin.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.belratix.app.AppConfig;
import com.belratix.app.R;
import com.belratix.app.activity.AppActivity;
import com.belratix.app.activity.GameActivity;
import com.belratix.app.controllers.GameController;
import com.belratix.app.model.GameContext;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.util.iap.IabHelper;
import com.belratix.base.view.ImageUtil;
import com.belratix.base.view.Refreshable;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.controllers.helpers.GameLoopTimerSelector;
import com.belratix.dolphin.drive.TextureManager;

import java.lang.reflect.Field;

public class S8Activity extends AppActivity implements Refreshable
{
	/**
	 * Transition state is static because it spans the outgoing and incoming activities; writes
	 * happen under the S8Activity class lock.
	 */
	private static long activityTransitionStartTime;
	private static boolean isInActivityTransition;
	/**
	 * True for in-app starts; onPause keeps the GameActivity GL view running during such a
	 * transition and stops it otherwise.
	 */
	private static boolean internalActivityTransition;
	private static GameLoopTimerSelector uiEnabledUpdateSelector;
	private static final long maxActivityTransitionDelayMillisec = 1000;
	/**
	 * Set while this instance is on AppBase's stack, so finish() and onDestroy() pop it only once
	 * between them.
	 */
	private boolean activityPushedIntoAppBase;
	
	protected String onClosePageName;
	protected boolean isUserCreation;
	
	protected TextView infoMessageLabel;
	protected View infoMessageView;
	
	public void onCreate(Bundle savedInstanceState)
	{
		if (AppConfig.INFO_LOGGING)
		{
			Log.d(AppConfig.LOG_TAG, this.toString() + ".onCreate(Bundle)");
		}
		
		super.onCreate(savedInstanceState);
		System.gc();
		AppBase.instance().pushActivity(this);
		activityPushedIntoAppBase = true;
		// A null bundle means a fresh start rather than a recreation from saved state.
		isUserCreation = (savedInstanceState == null);
		// Public fields are restored before the subclass hook runs, so a subclass's onCreate()
		// sees the saved values.
		restoreStates();
		onCreate();
	}
	
	protected void onCreate()
	{
	}

	protected void onStart()
	{
		if (AppConfig.INFO_LOGGING)
		{
			Log.d(AppConfig.LOG_TAG, this.toString() + ".onStart()");
		}
		
		super.onStart();
	}
	
	protected void onRestart()
	{
		if (AppConfig.INFO_LOGGING)
		{
			Log.d(AppConfig.LOG_TAG, this.toString() + ".onRestart()");
		}
		
		super.onRestart();
	}
	
	protected void onResume()
	{
		if (AppConfig.INFO_LOGGING)
		{
			Log.d(AppConfig.LOG_TAG, this.toString() + ".onResume()");
		}
		
		super.onResume();
		// Reaching onResume ends the transition, so the gate opens and the UI is re-enabled
		// without waiting for the watchdog.
		internalActivityTransition = false;
		isInActivityTransition = false;
		setUIEnabled(true);
		
		GameActivity ga = CallCenter.getGameActivity();
		if (ga != null)
		{
			ga.startGlView();
		}
		
		if (AppBase.hasLoaded)
		{
			GameController.instance().gameResumed();
		}
	}
	
	protected void onPause()
	{
		if (AppConfig.INFO_LOGGING)
		{
			Log.d(AppConfig.LOG_TAG, this.toString() + ".onPause()");
		}
		// Saving first makes the values available to restoreStates when this activity class is
		// created again.
		saveStates();
		
		GameActivity ga = CallCenter.getGameActivity();
		// The GL view is stopped when leaving for an external activity or out of the app, and kept
		// running for in-app switches.
		if (!internalActivityTransition && ga != null)
		{
			ga.stopGlView();
		}

		super.onPause();
	}
	
	protected void onStop()
	{
		if (AppConfig.INFO_LOGGING)
		{
			Log.d(AppConfig.LOG_TAG, this.toString() + ".onStop()");
		}
		
		super.onStop();
	}
	
	protected void onDestroy()
	{
		if (AppConfig.INFO_LOGGING)
		{
			Log.d(AppConfig.LOG_TAG, this.toString() + ".onDestroy()");
		}
		
		super.onDestroy();
		if (activityPushedIntoAppBase)
		{
			AppBase.instance().popActivity(this);
			activityPushedIntoAppBase = false;
		}
	}
	
	public void onLowMemory()
	{
		if (AppConfig.INFO_LOGGING)
		{
			Log.d(AppConfig.LOG_TAG, this.toString() + ".onLowMemory()");
		}
		
		super.onLowMemory();
		
		TextureManager.instance.garbageCollect();
		ImageUtil.instance().releaseImages();
    }
	
	// we try to ensure only one activity transition is performed at one time
	public void startActivity(Intent intent, int enterAnimation, int enterSound)
	{
		synchronized (S8Activity.class)
		{
			// Example: a transition started at 0 ms blocks a call at 400 ms, but a call at 1200 ms
			// goes through because the earlier one counts as stale.
			if (isInActivityTransition && (System.currentTimeMillis()-activityTransitionStartTime<maxActivityTransitionDelayMillisec))
			{
				return;
			}
			
			S8Activity currentActivity = AppBase.instance().currentActivity();
			// Starting the class that AppBase already reports as current is ignored, so no second
			// copy of that screen opens.
			if (intent.getComponent().getClassName().equals(currentActivity.getClass().getName()))
			{
				return;
			}
			
			internalActivityTransition = true;
			isInActivityTransition     = true;
			activityTransitionStartTime = System.currentTimeMillis();
			// Input stays disabled until onResume or the watchdog re-enables it.
			setUIEnabled(false);
		}
		
		super.startActivity(intent);
		// Only an enter animation; the sound is played below when non-zero.
		overridePendingTransition(enterAnimation, 0);
		
		if (enterSound != 0)
		{
			AppBase.instance().playSound(enterSound);
		}
	}
	
	// we try to ensure only one activity transition is performed at one time
	public void startActivity(Intent intent)
	{
		synchronized (S8Activity.class)
		{
			if (isInActivityTransition && (System.currentTimeMillis()-activityTransitionStartTime<maxActivityTransitionDelayMillisec))
			{
				return;
			}
			
			internalActivityTransition = true;
			isInActivityTransition     = true;
			activityTransitionStartTime = System.currentTimeMillis();
			setUIEnabled(false);
		}
		
		super.startActivity(intent);
	}
	
	public void startExternalActivity(Intent intent)
	{
		synchronized (S8Activity.class)
		{
			if (isInActivityTransition && (System.currentTimeMillis()-activityTransitionStartTime<maxActivityTransitionDelayMillisec))
			{
				return;
			}
			
			// The internal flag is cleared so that this activity's onPause stops the GL view.
			internalActivityTransition = false;
			isInActivityTransition     = true;
			activityTransitionStartTime = System.currentTimeMillis();
			setUIEnabled(false);
		}
		
		super.startActivity(intent);
	}
	
	public void finish()
	{
		if (AppConfig.INFO_LOGGING)
		{
			Log.d(AppConfig.LOG_TAG, this.toString() + ".finish()");
		}
		
		super.finish();
		// Popping here takes the activity off AppBase's stack as soon as it finishes; the cleared
		// flag stops onDestroy from popping it again.
		if (activityPushedIntoAppBase)
		{
			AppBase.instance().popActivity(this);
			activityPushedIntoAppBase = false;
		}
		
		ImageUtil.instance().releaseImages();
		System.gc();
	}
	
	public void finish(int exitAnimation, int exitSound)
	{
		finish();
		// The exit animation is set right after finish, with no enter animation for the activity
		// beneath.
		overridePendingTransition(0, exitAnimation);
		if (exitSound != 0)
		{
			AppBase.instance().playSound(exitSound);
		}
	}
	
	public void transitToActivity(Intent intent, int enterAnimation, int exitAnimation, int sound)
	{
		synchronized (S8Activity.class)
		{
			// Checked here too, so a blocked transition neither starts the target nor finishes
			// this activity; startActivity takes the same lock again, which Java allows.
			if (isInActivityTransition && (System.currentTimeMillis()-activityTransitionStartTime<maxActivityTransitionDelayMillisec))
			{
				return;
			}
			
			startActivity(intent);
		}
		
		finish();
		overridePendingTransition(enterAnimation, exitAnimation);
		if (sound != 0)
		{
			AppBase.instance().playSound(sound);
		}
		
	}
	
	public String apiContext()
	{
		return this.getClass().getName();
	}
	
	protected void restoreStates()
	{
		StormHashMap activityStates = CallCenter.getActivityStates(this.getClass());
		if (activityStates != null)
		{
			// getFields lists only public fields, inherited ones included, so only those take part
			// in saving and restoring.
			Field fields[] = getClass().getFields();
			
			for (int i=0;i<fields.length;i++)
			{
				Object value = activityStates.get(fields[i].getName());
				// Null entries are skipped, so a field saved as null keeps its initial value; a
				// value that cannot be assigned is logged and the loop moves on.
				if (value != null)
				{
					try
					{
						fields[i].set(this, value);
					}
					catch (Exception e)
					{
						Log.e(AppConfig.LOG_TAG, "restore activity state error at field:" + fields[i].getName());
					}
				}
			}
		}
	}
	
	protected void saveStates()
	{
		StormHashMap activityStates = CallCenter.getActivityStates(this.getClass());
		if (activityStates != null)
		{
			Field fields[] = getClass().getFields();
			
			for (int i=0;i<fields.length;i++)
			{
				// CallCenter.canFieldBeSaved decides which public fields go into the shared map.
				if (CallCenter.canFieldBeSaved(fields[i]))
				{
					try
					{
						activityStates.put(fields[i].getName(), fields[i].get(this));
					}
					catch (Exception e)
					{
						Log.e(AppConfig.LOG_TAG, "save activity state error at field:" + fields[i].getName() + " in class " + this.toString(), e);
					}
				}
			}
		}
	}
	
	public void refresh()
	{
		
	}
	
	public void refreshPage()
	{
		refresh();
	}
	
	public void jumpToSection(String section)
	{
		
	}

	public boolean dispatchKeyEvent(KeyEvent event)
	{
		boolean keyHandled = true;
		// A released D-pad center key counts as confirm and is reported handled; the press and all
		// other keys go through normal dispatch.
		if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER && event.getAction() == KeyEvent.ACTION_UP)
		{
			ViewUtil.handleConfirmPressed();
		}
		else
		{
			keyHandled = super.dispatchKeyEvent(event);
		}

		return keyHandled;
	}
	
	public void showInfoMessage(String infoMessage, int nextInfoMessageDirection, final int secondsBeforeFading)
	{
		// Does nothing unless a subclass has set both infoMessageLabel and infoMessageView.
		if (infoMessageLabel != null && infoMessageView != null)
		{
			// A pending fade from an earlier message is cancelled by name, so it cannot hide this
			// one early.
			GameController.instance().removeGameLoopTimerSelector("S8Activity.fadeInfoMessage");
			     
			infoMessageLabel.setText(infoMessage);
			
			Animation infoMessageAnimation = AnimationUtils.loadAnimation(this, R.anim.show_info_message);
			infoMessageAnimation.setZAdjustment(Animation.ZORDER_TOP);
			
			infoMessageAnimation.setAnimationListener(new Animation.AnimationListener()
	        {			
				public void onAnimationStart(Animation animation)
				{
					infoMessageView.setVisibility(View.VISIBLE);
				}

				public void onAnimationRepeat(Animation animation)
				{
					
				}

				public void onAnimationEnd(Animation animation)
				{
					// Zero or negative seconds leave the message up until hideInfoMessage or
					// hideInfoMessageInstantly is called.
					if (secondsBeforeFading > 0)
					{
						GameContext gcontext = GameContext.instance();
						float startDelay = (float)secondsBeforeFading;
						// For players at or below the newbie level the delay is scaled: 3 seconds
						// with a multiplier of 2000 becomes 3 * 2000 / 1000 = 6.
						if (gcontext.userInfo.getLevel() <= gcontext.appConstants.newbieLevel)
						{
							startDelay *= gcontext.appConstants.newbieHelpTextDelayMultiplier/1000.0f;
						}
						GameLoopTimerSelector fadeInfoMessageTimerSelector = GameLoopTimerSelector.timerSelector("S8Activity.fadeInfoMessage", new Runnable()
						{
							public void run()
							{
								hideInfoMessage();
							}
						}, startDelay, 0.0, true);
						GameController.instance().addGameLoopTimerSelector(fadeInfoMessageTimerSelector);
					}
				}
				
			});
			
			infoMessageView.startAnimation(infoMessageAnimation);
			infoMessageView.setVisibility(View.VISIBLE);
		}
	}
	
	public void showInfoMessage(int infoMessageId, int nextInfoMessageDirection, int secondsBeforeFading)
	{
		showInfoMessage(AppBase.instance().getBaseContext().getResources().getString(infoMessageId), nextInfoMessageDirection, secondsBeforeFading);
	}
	
	public void showInfoMessage(String infoMessage, int nextInfoMessageDirection)
	{
		showInfoMessage(infoMessage, nextInfoMessageDirection, 0);
	}
	
	
	public void hideInfoMessage()
	{
		// Only a visible message is animated out; it becomes GONE when the hide animation ends.
		if (infoMessageLabel != null && infoMessageView != null && infoMessageView.getVisibility() == View.VISIBLE)
		{
			Animation infoMessageAnimation = AnimationUtils.loadAnimation(this, R.anim.hide_info_message);
			infoMessageAnimation.setZAdjustment(Animation.ZORDER_BOTTOM);
	        
	        infoMessageAnimation.setAnimationListener(new Animation.AnimationListener()
	        {			
				public void onAnimationStart(Animation animation)
				{

				}

				public void onAnimationRepeat(Animation animation)
				{
					
				}

				public void onAnimationEnd(Animation animation)
				{
					infoMessageView.setVisibility(View.GONE);
				}
				
			});
			
			infoMessageView.startAnimation(infoMessageAnimation);
		}
	}
	
	public void hideInfoMessageInstantly()
	{
		if (infoMessageLabel != null && infoMessageView != null)
		{
			infoMessageView.setVisibility(View.GONE);
		}
	}
	
	public static boolean isInternalActivityTransition()
	{
		return internalActivityTransition;
	}
	
	public static void startUIEnabledMonitoring()
	{
		// Creates the watchdog once; later calls do nothing.
		if (uiEnabledUpdateSelector == null)
		{
			uiEnabledUpdateSelector = GameLoopTimerSelector.timerSelector("S8Activity.uiEnabledUpdateSelector", new Runnable()
			{
				public void run()
				{
					// The flags are read without the lock and written under it, so a transition
					// that never reaches onResume is released once 1000 ms have passed.
					if (isInActivityTransition && (System.currentTimeMillis()-activityTransitionStartTime>=maxActivityTransitionDelayMillisec))
					{
						synchronized (S8Activity.class)
						{
							internalActivityTransition = false;
							isInActivityTransition = false;
							AppBase.instance().currentActivity().setUIEnabled(true);
						}
					}
				}
			}, 0.0, 1.0, true);
			
			GameController.instance().addGameLoopTimerSelector(uiEnabledUpdateSelector);
		}
	}
	
	/**
	 * No-op hook; subclasses override it to block or allow input during transitions.
	 */
	public void setUIEnabled(boolean enabled)
	{
	}
	
	public void finalize() throws Throwable
	{
		if (AppConfig.INFO_LOGGING)
		{
			Log.d(AppConfig.LOG_TAG, this.toString() + ".finalize()");
		}
		
		super.finalize();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
        // The in-app billing helper sees each result first; only results it does not handle reach
        // the base class.
        if (!IabHelper.instance().handleActivityResult(requestCode,resultCode,data))
        {
            super.onActivityResult(requestCode,resultCode,data);
        }
    }
}
