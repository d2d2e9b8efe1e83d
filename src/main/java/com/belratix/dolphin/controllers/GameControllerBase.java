/*
 * Drives the game's main loop and lifecycle: a background thread wakes at a configurable rate, 30
 * updates per second by default, and hands each tick to the UI thread, where updateGameState fires
 * named timed selectors, checks for level-ups and forced re-logins, and renders a GL frame when
 * the scene is dirty. Timed selectors live in one shared list guarded by its own monitor; removing
 * one only marks it invalid, and the next tick sweeps it out. Board changes go through
 * switchToNewBoard, which resets selection and rewards, swaps the board in the 3D world and
 * resizes the scene on the GL thread. Stop, resume and screen on/off calls flip flags so each
 * transition runs once, pausing or resuming the thread and flushing pending changes to the server.
 * Server data updates are passed on to delegates registered per data name.
 */
package com.belratix.dolphin.controllers;

import android.content.Context;
import android.os.Debug;
import android.os.PowerManager;
import android.util.Log;

import com.google.android.c2dm.C2DMBaseReceiver;
import com.belratix.app.AppConfig;
import com.belratix.app.R;
import com.belratix.app.activity.GameActivity;
import com.belratix.app.controllers.GameController;
import com.belratix.app.controllers.InputHandling.Cursor;
import com.belratix.app.controllers.InputHandling.GameInputHandler;
import com.belratix.app.controllers.helpers.ActionQueue;
import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.app.model.AppConstants;
import com.belratix.app.model.Board;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.Cell;
import com.belratix.app.model.GameContext;
import com.belratix.app.view.ItemDetailsView;
import com.belratix.app.view.ItemModifyView;
import com.belratix.base.StormApiRequestDelegate;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.ProductInfo;
import com.belratix.base.util.StoreManager;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.ImageLoader;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.StormApi;
import com.belratix.dolphin.activity.MessageCenterActivity;
import com.belratix.dolphin.controllers.InputHandling.ConfirmModel;
import com.belratix.dolphin.controllers.InputHandling.InteractiveReward;
import com.belratix.dolphin.controllers.helpers.GameLoopTimerSelector;
import com.belratix.dolphin.controllers.helpers.GameMode;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.AvatarBase;
import com.belratix.dolphin.model.BoardManagerBase;
import com.belratix.dolphin.model.ChangeEvent;
import com.belratix.dolphin.model.CurrentBoardType;
import com.belratix.dolphin.model.OnBoardExpansion;
import com.belratix.dolphin.model.ProfileInfo;
import com.belratix.dolphin.model.Quest;
import com.belratix.dolphin.model.UserInfo;
import com.belratix.dolphin.view.ConnectionErrorDialogView;
import com.belratix.dolphin.view.MessageDialogView;
import com.belratix.dolphin.view.NeighborVisitBonusView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * The constructor is protected, so instances come from subclasses; the timer and the built-in
 * selectors call back through GameController.instance(), so overrides there take effect.
 */
public class GameControllerBase {
	  // Code default for normal update rate
	  public static final float NORMAL_UPDATE_RATE = 30;

	  // Code default for background update rate
	  public static final float BACKGROUND_UPDATE_RATE = 6;
	
	  // Represents the update cycle (which is triggered by the timer)
	  private static class GameControllerTimer extends Thread {
	    /**
	     * Milliseconds between ticks, derived as 1000 / rate with truncation: 30 gives 33 and 6
	     * gives 166. It stays 0 until setUpdateRate runs, which the constructor does before the
	     * thread can start.
	     */
	    long updateCycle = 0;     // in milliseconds
	    /**
	     * Starts at 0, so the first pass computes a negative sleepTime and does not sleep.
	     */
	    long lastUpdateTime = 0;  // in milliseconds
	    /**
	     * Volatile because pauseUpdate and resumeUpdate are called from other threads while run
	     * reads it without holding the monitor.
	     */
	    private volatile boolean isPaused = false;
	    private boolean isStopped = false;
	    
	    @Override
	    public void run() {
	      if(AppConfig.INFO_LOGGING) {
	        Log.d(AppConfig.LOG_TAG, "GameControllerTimer started");
	      }
	      
	      while (!isStopped) {
	        // isPaused is checked again inside the monitor before wait(), so a resumeUpdate that
	        // lands after this first check does not leave the thread parked.
	        if(isPaused) {
	          synchronized(this) {
	            if(AppConfig.INFO_LOGGING) {
	              Log.d(AppConfig.LOG_TAG, "GameControllerTimer paused");
	            }
	            try {
	              while (isPaused) {
	                wait();
	              }
	            } catch (InterruptedException ex) {
	              // TODO: Deal with InterruptedException
	            }
	            if(AppConfig.INFO_LOGGING) {
	              Log.d(AppConfig.LOG_TAG, "GameControllerTimer resumed");
	            }
	          }
	        }
	        
	        // With lastUpdateTime 1000, updateCycle 33 and curTime 1010, sleepTime is 23 ms. If
	        // the previous pass took longer than a cycle, sleepTime is zero or negative and the
	        // next tick is posted at once.
	        long nextUpdateTime = lastUpdateTime + updateCycle;
	        long curTime = System.currentTimeMillis();
	        long sleepTime = nextUpdateTime - curTime;
	        if (sleepTime > 0) {
	          try {
	            Thread.sleep(sleepTime);
	          } catch (InterruptedException ex) {
	            // TODO: Deal with InterruptedException
	          }
	        }
	        
	        final long currentTime = System.currentTimeMillis();
	        // The update is handed to the UI thread rather than run here, so this thread only
	        // paces the game and does not touch game state itself.
	        AppBase.runOnUiThread(new Runnable() {
	          // This field initializer runs when the Runnable is built on the timer thread, before
	          // lastUpdateTime is overwritten below. secondsPassed therefore holds the real gap
	          // since the previous post: 1000 and 1034 give 0.034.
	          double secondsPassed = (currentTime - lastUpdateTime) / 1000.0;
	          public void run() {
	            GameController.instance().updateGameState(secondsPassed);
	            if (DriveEngine.currentScene.isSceneDirty()) {                
	              // A frame is drawn only when the scene reports itself dirty, so idle ticks
	              // update state without rendering.
	              CallCenter.getGameActivity().renderGLFrame();
	            }            
	          }        
	        });
	        lastUpdateTime = currentTime;
	      }
	    }

	    // Determine how often the update loop is called
	    void setUpdateRate(float updateRate) {
	      // translate FPS into millisecond
	      this.updateCycle = (long)(1000/updateRate);
	    }
	    
	    /**
	     * Converts back from the truncated cycle, so a rate of 30 reads back as 1000/33, about
	     * 30.3, not exactly 30.
	     */
	    float getUpdateRate() {
	      return (float)1000/this.updateCycle;
	    }
	    
      /**
       * Only sets the flag. The thread parks at the top of its next pass, so a tick already
       * sleeping or posted still runs.
       */
      void pauseUpdate() {
        isPaused = true;
      }
      
      /**
       * The unlocked check skips the notify when not paused. The flag is cleared before notify so
       * that the woken thread's while loop exits.
       */
      void resumeUpdate() {
        if(isPaused) {
          isPaused = false;
          synchronized(this) {
            notify();
          }
        }
      }
	  }

	  /**
	   * Created in the constructor but started only by loadGame.
	   */
	  protected GameControllerTimer timer;
	  /**
	   * Starts true, so the first gameResumed call is the one that runs gameDidResume. gameStopped
	   * and gameResumed use it to run each transition only once.
	   */
	  protected boolean isGameStopped;
    /**
     * Seeded from PowerManager at construction and kept up to date afterwards by screenOff and
     * screenOn.
     */
    protected boolean isScreenOff;
	  
	  /**
	   * Every access in this class locks on the list itself, because selectors can be registered
	   * from outside the UI thread that fires them.
	   */
	  public List<GameLoopTimerSelector> timedSelectors; // selectors that are updated by the game loop
	  
	  /**
	   * Last level seen by checkIfUserLeveledUp. A value of 0 means none has been recorded yet,
	   * which suppresses a level-up on the first check.
	   */
	  public int level;
	  
	  public Cell selectedCell;
	  
	  public boolean placingWallItems;
	  public boolean placingGroundTile;  

	  /**
	   * The board currently added to the world. It is compared by reference with
	   * Board.currentBoard() to decide whether a switch is needed.
	   */
	  public Board displayedBoard;  

	  public boolean hostAvatarAdded;
	  
	  /**
	   * Rate in effect before the last setUpdateRate call; 0 until the first call.
	   */
	  private float previousUpdateRate;

	  /**
	   * Set once the message center check has run, and cleared after a forced login so the check
	   * runs again.
	   */
	  private boolean messageCenterShownBefore;

	  /**
	   * Order matters here. Scene sizing and selector registration run first, and the delegate map
	   * is assigned last, so an override of clearVars or setupGameLoopTimer must not touch it. The
	   * scene size is the allowed size divided by 120 with integer division: 480 gives 4, and 599
	   * also gives 4.
	   */
	  protected GameControllerBase() {
      if(AppConfig.INFO_LOGGING) {
        Log.d(AppConfig.LOG_TAG, "GameControllerBase()");
      }
      
	    // Create and initialize game loop selectors
	    timedSelectors = new LinkedList<GameLoopTimerSelector>();

	    // Initialize viewport from settings
	    DriveEngine.currentScene.resize(BoardManager.instance().allowedWidth() / 120, 
	            BoardManager.instance().allowedHeight() / 120);
	    DriveEngine.currentScene.setZoomMinByRatio(0.255f);
	    DriveEngine.currentScene.setMinBoundsModifier(3.0f);

	    // Registers the five built-in selectors. No timer is running yet, so none of them fire
	    // until loadGame starts it.
	    setupGameLoopTimer();
	    
	    clearVars();

	    timer = null;
      isGameStopped = true;
      
      final PowerManager pm = (PowerManager)AppBase.instance().getSystemService(Context.POWER_SERVICE);  
      // The screen state is read only once here; later changes arrive through screenOff and
      // screenOn.
      isScreenOff = !pm.isScreenOn();
      
	    // The thread is only constructed and given the normal rate here; loadGame calls start.
	    timer = new GameControllerTimer();
	    timer.setUpdateRate(NORMAL_UPDATE_RATE);
	    
	    postGameDataUpdateDelegates = new HashMap<String, List<PostGameDataUpdateDelegate>>();
	  }
	  
	  /**
	   * Null is ignored. Unless doNotReplace is set, the first selector with the same name is
	   * swapped in place and keeps its position in firing order, even if that entry was already
	   * marked invalid. Otherwise the new selector is appended, so doNotReplace allows several
	   * selectors under one name.
	   */
	  public void addGameLoopTimerSelector(GameLoopTimerSelector selector, boolean doNotReplace) {
	    if(selector == null) {
	      return;
	    }
	    
	    synchronized (timedSelectors) {
	      // Check for replacement
	      if(!doNotReplace) {
	        for(ListIterator<GameLoopTimerSelector> iterator = timedSelectors.listIterator(); 
	            iterator.hasNext();) {
	          GameLoopTimerSelector timedSelector = iterator.next();
	          if(timedSelector.name.equals(selector.name)) {
	            iterator.set(selector);
	            return;
	          }
	        }
	      }
	      
	      timedSelectors.add(selector);
	    }
	  }
	  
	  public void addGameLoopTimerSelector(GameLoopTimerSelector selector) {
	    addGameLoopTimerSelector(selector, false);
	  }

	  /**
	   * Marks every selector with this name invalid rather than removing it, which keeps the call
	   * usable from inside a firing selector. The next updateGameState pass drops them from the
	   * list.
	   */
	  public void removeGameLoopTimerSelector(String name) {
      synchronized (timedSelectors) {
        for (GameLoopTimerSelector timedSelector : timedSelectors) {
          if(timedSelector.name.equals(name)) {
            timedSelector.isValid = false;
          }
        }
      }
	  }
	  
	  /**
	   * Returns the first match by name, including one that is already marked invalid but has not
	   * yet been swept.
	   */
	  protected GameLoopTimerSelector getGameLoopTimedSelector(String name) {
      synchronized (timedSelectors) {
        for (GameLoopTimerSelector timedSelector : timedSelectors) {
          if(timedSelector.name.equals(name)) {
            return timedSelector;
          }
        }      
      }
      
      return null;
	  }
	  
	  /**
	   * Can therefore still report true for a removed selector until the next tick sweeps it.
	   */
	  public boolean isInGameLoopTimedSelector(String name) {
	    return getGameLoopTimedSelector(name) != null;
	  }
	    
	  /**
	   * Fires immediately, whether or not the selector is due. Unknown or invalidated names do
	   * nothing.
	   */
	  public void fireGameLoopTimedSelector(String name) {
	    GameLoopTimerSelector selector = getGameLoopTimedSelector(name);
	    if(selector != null && selector.isValid) {
	      selector.fire();
	    }
	  }

	  /**
	   * Records the current rate first so that setUpdateRateToPreviousRate can restore it. Calling
	   * that restore twice toggles between the two rates.
	   */
	  public void setUpdateRate(float updateRate) {
	    previousUpdateRate = timer.getUpdateRate();
	    timer.setUpdateRate(updateRate);
	  }
	  
	  public void setUpdateRateToPreviousRate() {
	    // A value of 0 means the rate was never changed, so the method falls back to the normal
	    // rate.
	    if (previousUpdateRate == 0) {
	      previousUpdateRate = NORMAL_UPDATE_RATE;
	    }
	    setUpdateRate(previousUpdateRate);
	  }
	  
	  //
	  // ============================================
	  //
	  
	  // Count of updates since the last board switch
	  public long totalUpdates;
	  
	  /**
	   * Hook run by the constructor and on every board switch.
	   */
	  public void clearVars() {
	    
    }
	  
	  /**
	   * Runs once per timer tick on the UI thread with the seconds elapsed since the previous
	   * tick. The order is: diagnostics, reward cleanup, music, selectors, level-up check,
	   * timed-out login, action queue view refresh, and finally the one-time message center check.
	   */
	  public void updateGameState(double secondsPassed) {
	    if(AppConfig.IS_QA && AppConfig.INFO_LOGGING) {
	      if(reportTime == 0) {
	        reportTime = System.currentTimeMillis();
	      }
	      
	      updates++;
	      long currentTime = System.currentTimeMillis();
	      long measureTime = currentTime - reportTime;
	      // UPS is updates times 1000 divided by elapsed ms: 1800 updates over 60000 ms logs 30.0.
	      if (measureTime >= REPORT_CYCLE) {
	        Log.d(AppConfig.LOG_TAG, "UPS for last " + measureTime / 1000 + "s: " + ((updates * 1000.0f) / measureTime) + "UPS");
	        reportTime = currentTime;
	        updates = 0;
	      }
	    }
      if (AppConfig.IS_QA && AppConfig.MEM_USAGE_LOGGING) {
        if(reportTimeForMemUsage == 0) {
          reportTimeForMemUsage = System.currentTimeMillis();
        }
        
        long currentTime = System.currentTimeMillis();        
        if (currentTime - reportTimeForMemUsage >= REPORT_CYCLE_FOR_MEM_USAGE) {
          // Converts bytes to megabytes: 5242880 bytes logs 5.00MB.
          float nativeHeap = Debug.getNativeHeapAllocatedSize() / (1024.f * 1024.f); //output debug info
          String string = String.format("native heap: %.2fMB", nativeHeap);
          Log.d(AppConfig.LOG_TAG,string);
          reportTimeForMemUsage = currentTime;
        }
      }
      
	    // Remove collected rewards from InteractiveRewardDriveStar
	    InteractiveReward.instance().interactiveRewardDriveStar().removeCollectedRewards();

	    // Reset to 0 by switchToNewBoard; performTimedOutLogin waits for at least 300 of these.
	    totalUpdates++;

	    MusicController.instance().handleFrame(secondsPassed);
	    
		  // Fire all timed selectors - this is to update game logic, NOT UI
		  synchronized (timedSelectors) {
  		  // Selectors fire from a snapshot. The monitor is reentrant, so a selector that adds a
  		  // selector while firing would otherwise change the list mid-iteration and throw
  		  // ConcurrentModificationException. Selectors added during this pass first fire on the
  		  // next tick.
  		  Object[] timedSelectorsCopy = timedSelectors.toArray();
  		  for(int i=0; i<timedSelectorsCopy.length; i++) {
  		    GameLoopTimerSelector timedSelector = (GameLoopTimerSelector)timedSelectorsCopy[i];
  		    if(timedSelector != null && timedSelector.isValid) {
  		      timedSelector.fireIfReady();
  		    }
        }
  		
  			// Sweeps entries invalidated by removeGameLoopTimerSelector, including ones
  			// invalidated during the pass above.
  			for (Iterator<GameLoopTimerSelector> iter = timedSelectors.iterator(); iter.hasNext(); ) {
  			  GameLoopTimerSelector timedSelector = iter.next();
  			  if(!timedSelector.isValid) {
  			    iter.remove();
  			  }
  			}
		  }

		  checkIfUserLeveledUp();
		  
		  GameContext gameContext = GameContext.instance();
		  AppConstants appConstants = gameContext.appConstants;
		  
		  // A loginTimeout of 0 disables forced logins.
		  if (appConstants.loginTimeout != 0 && gameContext.secondsSinceLastLogin() > appConstants.loginTimeout) {
		    // Too long since we've talked to the server. Do a forced login
		    if (performTimedOutLogin()) {
		      // Reset only when a login actually started, so the message center can be shown again
		      // afterwards.
		      messageCenterShownBefore = false;
		    }
		  }
		  
		  ActionQueue.instance().refreshView();
		  
		  // Waits until the app has loaded and no processing indicator is up. The flag is set
		  // before fetching, so the check runs at most once per login.
		  if (!messageCenterShownBefore && AppBase.hasLoaded && !ViewUtil.isProcessingShowing()) {
		    messageCenterShownBefore = true;
	      // show message center if needed
	      if (appConstants.showMessageCenterAtLogin) {
	        MessageCenterActivity.fetchAll();
	        if (MessageCenterActivity.hasNewMessages()) {
	          AppBase.jumpToPage("MessageCenterViewController", 0, 0, 0); 
	        }
	      }
		  }
	  }

	  private static final long REPORT_CYCLE_FOR_MEM_USAGE = 3000;// report memory usage every 3s
	  private static final long REPORT_CYCLE = 60000;       // report every 60s
	  private long reportTimeForMemUsage = 0;
	  private long updates = 0;
	  private long reportTime = 0;

    /**
     * Returns true only when every guard passes: timeout exceeded, network up, own board shown,
     * game activity in front, no tutorial running, and at least 300 ticks since the last board
     * switch, which is about 10 seconds at 30 ticks per second.
     */
    protected boolean performTimedOutLogin() {
      GameContext gameContext = GameContext.instance();
      boolean didPerformLogin = false;
      if (gameContext.appConstants.loginTimeout != 0 &&
          gameContext.secondsSinceLastLogin() > gameContext.appConstants.loginTimeout &&
          AppBase.isNetworkAlive &&
          !gameContext.isCurrentBoardForeign() &&
          (AppBase.instance().currentActivity() == CallCenter.getGameActivity()) &&
          !TutorialParser.instance().isUserInTutorial() && totalUpdates >= 300) {
        didPerformLogin = true;
        ViewUtil.setProcessing(true);
        // Completes queued actions first so their change events are included in the save below.
        flushPendingStateChanges();
        // The login time is reset before the request goes out, so the following ticks do not start
        // another forced login while this one is pending.
        GameContext.instance().updateLoginTime();
        // Unsaved changes are sent first and the login happens in the response handler; with no
        // changes, login starts directly.
        if(gameContext.hasChangeEvents()) {
          StormApi.instance().applyChanges(new StormApiRequestDelegate() {
            @Override
            public void apiCalledWithResult(StormHashMap callResult) {
              receiveSaveFarmStateResponse(callResult);        
            }
          });
        } else {
          AppBase.instance().login();
        }
      } 
     
      return didPerformLogin;
    }

    /**
     * Logs in only if the call succeeded and the server reported success. Any other result goes to
     * AppBase's handler and hides the processing indicator.
     */
    protected void receiveSaveFarmStateResponse(StormHashMap callResult) {
      if(StormApi.callSucceeded(callResult) && callResult != null && callResult.getBoolean("success")) {
        AppBase.instance().login();        
      } else {
        AppBase.instance().receiveSaveFarmStateResponse(callResult);
        ViewUtil.setProcessing(false);
      }
    }

	  /**
	   * Called on every tick. A level-up counts only when the level rose from a recorded non-zero
	   * value and has reached the limit (2, or 1 for an RPG story). A rise from 3 to 4 fires; a
	   * first reading of 5 with level 0 just records 5; a drop simply records the lower level.
	   */
	  public boolean checkIfUserLeveledUp() {
	    boolean leveledUp;
	    int currentLevel = GameContext.instance().userInfo.getLevel();
	    int levelLimit = 2;
	    if (AppBase.RPG_STORY()) {
	      levelLimit = 1;
	    }
      if (currentLevel > level && currentLevel >= levelLimit && level != 0) {
        // instantly collect all the experience
        InteractiveReward.instance().instantlyCollectAll(InteractiveReward.RewardType.Experience);        
        // Stored before the board refresh and the dialog, which receives the new level.
        level = currentLevel;
        OnBoardExpansion.instance().refreshView();
        // Re-reads the allowed farm size and resizes the scene only if the grid differs.
        updateFarmSize();
        CallCenter.getGameActivity().showLevelUpMessage(level);    
        leveledUp = true;
      } else {        
        level = currentLevel;
        leveledUp = false;
      }
      return leveledUp;
    }

	  /**
	   * Each selector is keyed by name, so calling this again replaces these five rather than
	   * adding copies. They fire inside updateGameState on the UI thread, in the order registered
	   * here.
	   */
	  public void setupGameLoopTimer() {
	    // Query and refresh the inputBuffer
	    GameLoopTimerSelector inputTimer = GameLoopTimerSelector.
	        timerSelector("GameInputHandler.processInputQueue()", 
	            new Runnable() {
	              public void run() {
	                GameInputHandler.instance().processInputQueue();
	              }
	            }, 0.0, 0.02, true);

	    addGameLoopTimerSelector(inputTimer);

	    // Process the action queue
	    GameLoopTimerSelector gameLoopTimer = GameLoopTimerSelector.
	        timerSelector("GameController.handleActionQueue()", new Runnable() {
	          public void run() {
	            GameController.instance().handleActionQueue();
	          }
	        }, 0.0, 0.2, true);
	    addGameLoopTimerSelector(gameLoopTimer);
	    
      // check for updated frame in board
      gameLoopTimer = GameLoopTimerSelector.
          timerSelector("Board.checkForUpdatedFrame()", new Runnable() {
            public void run() {
              // check to see if the board has an updated frame to display
              Board.currentBoard().checkForUpdatedFrame();
            }
          }, 0.0, 0.95, true);
      addGameLoopTimerSelector(gameLoopTimer);

      // refresh the details view
      gameLoopTimer = GameLoopTimerSelector.
          timerSelector("GameController.updateDetailsView()", new Runnable() {
            public void run() {
              GameController.instance().updateDetailsView();
            }
          }, 0.0, 1.0, true);
      addGameLoopTimerSelector(gameLoopTimer);

	    // Generate change requests
	    GameLoopTimerSelector saveTimer = GameLoopTimerSelector.
	        timerSelector("App.saveFarmStateToServer()", new Runnable() {
	          public void run() {
	            AppBase.instance().saveFarmStateToServer();
	          }
	        }, 0.0, 3.0, true);
	    // Registered last, so in a tick where several are due the save runs after input, the
	    // action queue, the frame check and the details view.
	    addGameLoopTimerSelector(saveTimer);
    }
	  
	  /**
	   * Only invalidates the two tutorial selectors added in processLoginResponse; they are swept
	   * on the next tick.
	   */
	  public void endTutorial() {
	    removeGameLoopTimerSelector("TutorialParser.tick()");
	    removeGameLoopTimerSelector("TutorialParser.arrowTick()");
	  }
	  
	  /**
	   * Credits a visit only when an unfinished quest part asks for one of these visit types and
	   * the shown board belongs to someone else or to a rival.
	   */
	  public void applyVisitQuestAction() {
	    final GameContext gameContext = GameContext.instance();

	    final UserInfo userInfo = gameContext.userInfo;
	    // quest action types: 9 = visit neighbor, 7 = visit stranger
	    final boolean needBoardChangeEvent = userInfo.
	        hasUnfinishedQuestPartWithQuestActionTypes(9, 7);
	    
	    if (needBoardChangeEvent && (gameContext.isCurrentBoardForeign() || gameContext.isCurrentBoardRival())) {
	      final ProfileInfo profileInfo = gameContext.foreignProfileInfo;
	      boolean isNeighbor = false;
	      
	      // A null member list leaves isNeighbor false, so the visit counts as a stranger visit.
	      if(gameContext.groupMembers != null) {
  	      for (Object item : gameContext.groupMembers) {
            StormHashMap groupMemberObj = (StormHashMap)item;
            String profileId = groupMemberObj.getString("profileId");
            if (profileId != null && profileId.equals(profileInfo.profileId)) {
              isNeighbor = true;
              break;
            }
          }
	      }
	      
	      ChangeEvent.DisplayBoard change = new ChangeEvent.DisplayBoard();
	      change.time = gameContext.now();
	      change.boardOwnerProfileId = profileInfo.profileId;
	      // Board type 2 for a neighbor and 3 otherwise, following the same split as the 9 and 7
	      // quest types below.
	      change.boardType = (!isNeighbor) ? 3 : 2;
	      
	      UserInfo.GainQuestMasteryResult result;
	      if (isNeighbor) {
	        result = userInfo.gainQuestMasteryForItemId(0, 9, change);
	      } else {
	        result = userInfo.gainQuestMasteryForItemId(0, 7, change);
	      }
	      BoardManagerBase.showQuestMasteryRankedUpDialog(result);
	    }
	  }
	  
	  public void handleActionQueue() {
	    ActionQueue.instance().handleFrame();
	  }
	  
	  public void updateDetailsView() {
	    CallCenter.getGameActivity().updateDetailsView();
	  }
	  
	  // ================================

	  public void flushPendingStateChanges() {
	    // Posted to the UI thread so that the action queue is completed there even when this is
	    // called from another thread.
	    AppBase.runOnUiThread(new Runnable() {      
        @Override
        public void run() {
          ActionQueue.instance().instantlyCompleteQueue();
        }
      }, true);
	  }
	  
	  public void resetAvatars() {
	    
	  }
	  
	  //
	  // ============================================
	  //

	  public void receiveForeignBoardResponse(StormHashMap callResult) {
      // On success the order is: clear avatars, finish queued actions on the old board, mark the
      // board type as foreign, then read Board.currentBoard() and switch to it.
      if (callResult.getBoolean("success")) {
        // Kill off any 3D figures on the original board
        resetAvatars();

        flushPendingStateChanges();
        
        GameContext.instance().setBoardType(CurrentBoardType.Foreign);
        Board foreignBoard = Board.currentBoard();        
        switchToNewBoard(foreignBoard, false);
        
        CallCenter.getGameActivity().showFriendMenu();
        CallCenter.getGameActivity().setMode(0);
              
        StormHashMap neighborVisitBonus = callResult.getDictionary("neighborVisitBonus");
        // The bonus is optional in the response; when present it is applied after the board
        // switch.
        if(neighborVisitBonus != null) {
          applyNeighborVisitBonus(neighborVisitBonus);        
        }
        
        CallCenter.getGameActivity().showInfoMessage(R.string.tap_to_water, 0, 3);
      } else {
        // The board could not be loaded
        MessageDialogView messageDialogView = MessageDialogView.getView(AppBase.instance().currentActivity(), 
            R.drawable.header_failure, CallCenter.getGameActivity().getResources().getString(R.string.error_board_not_load), null, 0, null);
        messageDialogView.show();
        TutorialParser.instance().complete();
      }
    }

	  /**
	   * Must run only once: it calls Thread.start on the timer, which throws
	   * IllegalThreadStateException on a second call. It prepares the current board and switches
	   * to it through GameController.instance(), so subclass overrides apply, and only then starts
	   * ticking.
	   */
	  public void loadGame() {
	    Board currentBoard = Board.currentBoard();
	    currentBoard.prepare();
	    GameController.instance().switchToNewBoard(currentBoard, false);

	    if (TutorialParser.instance().isUserInTutorial()) {
        TutorialParser.instance().updateTutorialUI();
      }

	    timer.start();
	  }

	  /**
	   * Returns the controller to a neutral state and moves the 3D world to newBoard.
	   * loadingNewBoard is captured before displayedBoard changes and gates the visit-quest
	   * credit, so switching again to the same board gives no credit.
	   */
	  public void switchToNewBoard(Board newBoard, boolean saveCamera) {
	    final boolean loadingNewBoard = displayedBoard != newBoard;

	    // Restarts the 300-tick grace period used by performTimedOutLogin.
	    totalUpdates = 0;
	    InteractiveReward.instance().instantlyCollectAll();
	    CallCenter.getGameActivity().hideInfoMessageInstantly();

	    clearVars();
	    setToDefaultState();
	    
	    // If switching off another board
	    if (displayedBoard != newBoard && displayedBoard != null) { 
	      // The old board leaves the world only when a different, non-null board was shown.
	      removeBoardFromWorld(displayedBoard);
          CallCenter.getGameActivity().refreshOpenGLResource();
          GameInputHandler.instance().resetStateForDPad();
	    }
	    
	    newBoard.updateRoadCells();
	    displayedBoard = newBoard;
	    
	    // The vertex is copied in the Runnable's instance initializer on the calling thread, so
	    // the GL thread works on its own copy.
	    final Vertex point = Vertex.make();
	    point.setWithServerPoint(displayedBoard.width, 0, displayedBoard.height);
	    AppBase.runOnGLThread(new Runnable() {
	        private Vertex point_;

	        { 
                point_ = Vertex.make(point);                            
            }
	        
	        @Override
	        public void run() {
	          // Scene dimensions are taken from the converted board corner and truncated to ints.
	          DriveEngine.currentScene.resize((int)point_.x, (int)point_.z);
              DriveEngine.currentScene.updateZoom();
	        }	        
	    });

	    addBoardToWorld(newBoard);
	    
	    CallCenter.getGameActivity().refreshHeader();
	    ItemDetailsView.instance().update(null);

	    if (TutorialParser.instance().isUserInTutorial()) {
        TutorialParser.instance().farmVisited();
      }
	    
	    OnBoardExpansion.instance().refreshView();
	    
	    if (loadingNewBoard) {
	      applyVisitQuestAction();
	    }	    
	  }

    /**
     * Skipped while GameContext holds no items.
     */
    public void addBoardToWorld(Board newBoard) {
      if(GameContext.instance().items.size() != 0) {
        newBoard.addToWorld();
      }
    }
    
    public void removeBoardFromWorld(Board board) {
      board.removeFromWorld();
    }
    
	  /**
	   * Detaches the cursor, clears the selection and resets any pending confirmation.
	   */
	  public void setToDefaultState() {
	    Cursor.instance().setAttachedCell(null);
	    setSelectedCell(null);
	    ConfirmModel.instance().reset();
	  }

	  /**
	   * Refreshes the new selection before the old one. An old phantom cell has its view cleared
	   * instead of refreshed. The detail views are updated even when the same cell is passed
	   * again: a null cell clears both, and in modes 10 and 8 the details view is left untouched.
	   */
	  public void setSelectedCell(Cell cell) {
      GameActivity gvc = CallCenter.getGameActivity();
      if(AppConfig.ACTION_LOGGING) {
	      Log.d(AppConfig.LOG_TAG, "GameControllerBase.setSelectedCell(" + cell + ") -@(" + 
	          selectedCell + "," + GameMode.modeToString(gvc.mode) + ")");
	    }
	    if (this.selectedCell != cell) {
	      Cell oldCell = this.selectedCell;

	      this.selectedCell = cell;
        if(this.selectedCell != null) {
          this.selectedCell.refreshView();
        }

        if (oldCell != null) {
          if (oldCell.phantom) {
            oldCell.clearAssociatedView();
          }
	        else {
	          oldCell.refreshView();
	        }
	      }
	    }

      if(this.selectedCell == null) {
        ItemDetailsView.instance().update(null);
        ItemModifyView.instance().update(null);
      } else if(gvc.mode != 10 && gvc.mode != 8) {
        ItemDetailsView.instance().update(this.selectedCell, GameContext.instance().isCurrentBoardForeign());
        ItemDetailsView.instance().show();
      }
	  }
	  
	  //
	  // ============================================
	  //

	  public void preUpdateGameData(StormHashMap newGameData) {
      // Only a payload carrying userInfo cancels interactive rewards; null data does nothing.
      if(newGameData != null && newGameData.containsKey("userInfo")) {
        InteractiveReward.instance().cancelAll();
      }
	  }
	  
	  /**
	   * newGameData must be non-null. After the forced hook, each registered delegate is told
	   * about every data name present with a non-null value, with names visited in HashMap order.
	   * A delegate must not register or unregister for the same name inside gameDataDidUpdate,
	   * because that changes the list being iterated. A changed current board resets board data
	   * and is switched to last.
	   */
	  public void postUpdateGameData(StormHashMap newGameData) {
	    final GameContext gameContext = GameContext.instance();
      final UserInfo userInfo = gameContext.userInfo;
      
      userInfo.setExperience(userInfo.experience);
      
      if(newGameData.get("availableGameApps") != null) {
        CallCenter.getGameActivity().refreshMisaVikButton();
      }
      
      postUpdateGameDataForced(newGameData);
      
      // let view controller know
      Iterator<String> dataNames = postGameDataUpdateDelegates.keySet().iterator();
      while(dataNames.hasNext()) {
        final String dataName = dataNames.next();
        if(newGameData.get(dataName) != null) {
          Iterator<PostGameDataUpdateDelegate> it = 
              postGameDataUpdateDelegates.get(dataName).iterator();
          while(it.hasNext()) {
            PostGameDataUpdateDelegate d = it.next();
            d.gameDataDidUpdate(dataName);
          }
        }
      }      	  
  
      Board newBoard = Board.currentBoard();
      if (displayedBoard != newBoard) {
        BoardManager.instance().reset(); // destroy board data
        switchToNewBoard(newBoard, AppBase.hasLoaded);        
      }
    }
	  
    /**
     * Recomputes the on-sale flag only when products are known and the payload carries product
     * infos. The flag is cleared first, then set if any product has a non-zero discount: discounts
     * of 0, 0 and 20 set it true.
     */
    public void postUpdateGameDataForced(StormHashMap newGameData) {
      if(GameContext.instance().androidMarketProductInfos != null && 
          GameContext.instance().androidMarketProductInfos.size() > 0 &&
          newGameData.get("androidMarketProductInfos") != null) { 
        StoreManager.instance().setHasProductsOnSale(false); // make sure we update the status
        for(ProductInfo product : GameContext.instance().androidMarketProductInfos) {
          if (product.discount != 0) {
            StoreManager.instance().setHasProductsOnSale(true);
            break;
          }
        }              
      }
    }
    
    /**
     * Converts the allowed server size into scene grid units and snaps it to the grid. The scene
     * is resized and the land refreshed only when the grid size differs.
     */
    protected void updateFarmSize() {
      final BoardManager boardManager = BoardManager.instance();
      final int width = boardManager.allowedWidth();
      final int height = boardManager.allowedHeight();
      final Vertex point = Vertex.make();
      point.setWithServerPoint(width, 0, height);
      point.snapToGrid();
      if( DriveEngine.currentScene.getGridWidth() != point.x || 
          DriveEngine.currentScene.getGridWidth() != point.z) {
        DriveEngine.currentScene.resize((int)point.x, (int)point.z);
        Board.currentBoard().getLand().refreshView();
      }
    } 

	  /**
	   * Guards the tutorial selector setup so it happens once per controller, on the first login
	   * response. Later logins never add the selectors, even if a tutorial is running by then.
	   */
	  private boolean tutorialTimerSetupCodeExecuted;
	  public void processLoginResponse(StormHashMap callResult) {
	    if(!tutorialTimerSetupCodeExecuted) {
	      if (TutorialParser.instance().isUserInTutorial()) {
	        addGameLoopTimerSelector(GameLoopTimerSelector.
	            timerSelector("TutorialParser.tick()", new Runnable() {
	              public void run() {
	                TutorialParser.instance().tick();
	              }
	            }, 0.0, 1, true));
	        addGameLoopTimerSelector(GameLoopTimerSelector.
	            timerSelector("TutorialParser.arrowTick()", new Runnable() {
                public void run() {
                  TutorialParser.instance().arrowTick();
                }
              }, 0.0, 0.1, true));
	      }
	      tutorialTimerSetupCodeExecuted = true;
	    }

	    ConfirmModel.instance().reset();

	    // Set displayBoard to the new board if it isn't already set
	    // For some reason it can be set to a new Board before the processLoginResponse
	    displayedBoard = Board.currentBoard();
	    // Re-checks the allowed farm size against the scene after each login.
	    updateFarmSize();
	  }

    /**
     * Hook for subclasses; the default ignores the result.
     */
    public void handleSaveFarmStateResponse(StormHashMap result) {
      // no need to do anything in default implementation
    }
      
	  //
	  // ============================================
	  //

    public void playTapSoundIfNeeded(Cell cell) {
      // to be override in sub class
    }
    
	  /**
	   * Set on the first stop; gameDidResume reloads the playlist only after one has happened.
	   */
	  private boolean gameStoppedBefore;
	  /**
	   * Ticking stops first so no update runs during teardown. Then music is saved and released,
	   * queued actions are finished, image tasks and overlays are dropped, and the heartbeat is
	   * stopped before a second flush. Any change events are then sent with a null delegate, so no
	   * response is handled.
	   */
	  protected void gameDidStop() {
      if(AppConfig.INFO_LOGGING) {
        Log.d(AppConfig.LOG_TAG, "GameControllerBase.gameDidStop()");
      }

      if (TutorialParser.instance().isUserInTutorial()) {
        TutorialParser.instance().forceToEnd();
      }

      timer.pauseUpdate();
      MusicController.instance().savePlaylistToDisk();
      MusicController.instance().releaseResource();
      flushPendingStateChanges();
      ImageLoader.instance().clearTasks();
      ViewUtil.popAllOverlays();
    	//  Stop the C2DM heart beat after the view is popped and data is flushed.
      C2DMBaseReceiver.gameStopped(AppBase.instance().getApplicationContext());
      // Flush pending state changes once more after stopping the heartbeat
      GameController.instance().flushPendingStateChanges();

      if (GameContext.instance().hasChangeEvents()) {
        // Fire off the farm state changes without waiting for the response.
        StormApi.instance().applyChanges(null);
      }          
	  }
	  
	  /**
	   * Runs gameDidStop once per stop; repeated calls while already stopped are ignored.
	   */
	  public void gameStopped() {
      if(AppConfig.INFO_LOGGING) {
        Log.d(AppConfig.LOG_TAG, "GameControllerBase.gameStopped()");
      }
      
      if(!isGameStopped) {
        isGameStopped = true;
        gameStoppedBefore = true;
        
        gameDidStop();
      }
	  }
	  
	  /**
	   * The music status selector is registered by name, so each resume replaces it rather than
	   * stacking copies. Before loadGame starts the thread, resumeUpdate does nothing because the
	   * timer was never paused.
	   */
	  protected void gameDidResume() {
      if(AppConfig.INFO_LOGGING) {
        Log.d(AppConfig.LOG_TAG, "GameControllerBase.gameDidResume()");
      }
      if (gameStoppedBefore) {
        MusicController.instance().loadPlaylistFromDisk();
      }
      GameLoopTimerSelector selector = GameLoopTimerSelector.timerSelector("MusicController.checkAudioStatus()", 
          new Runnable() {
            public void run() {
              MusicController.instance().checkAudioStatus();
            }
          }, 0.0, 1, true);
      addGameLoopTimerSelector(selector);

	    // Restart the C2DM heart beat
      C2DMBaseReceiver.gameStarted(AppBase.instance().getApplicationContext());
      
      if (!AppBase.isNetworkAlive && !ViewUtil.isConnectionErrorShowing()) {
        ConnectionErrorDialogView.getView(AppBase.instance().currentActivity(), "").show();
      }
      
      timer.resumeUpdate();
      
      // In-app purchase support is reset and queried again on every resume.
      StoreManager.instance().resetIAPSupported();
      StoreManager.instance().isIAPSupported();
	  }
	  
	  /**
	   * Clears the stopped flag. If the screen is off, the resume work waits for screenOn, which
	   * then calls gameDidResume.
	   */
	  public void gameResumed() {
      if(AppConfig.INFO_LOGGING) {
        Log.d(AppConfig.LOG_TAG, "GameControllerBase.gameResumed()");
      }
      
      if(isGameStopped) {
        isGameStopped = false;
        
        if(!isScreenOff()) {
          gameDidResume();
        }
      }
	  }
	  
    protected void openGLDidResume() {
      if(AppConfig.INFO_LOGGING) {
        Log.d(AppConfig.LOG_TAG, "GameControllerBase.openGLDidResume()");
      }
    }
    
    public boolean isGameStopped() {
      return isGameStopped;
    }
    
    public boolean isScreenOff() {
      return this.isScreenOff;
    }

    /**
     * Runs screenIsOff once per transition; the default implementation stops the game.
     */
    public void screenOff() {
      if(!isScreenOff) {
        isScreenOff = true;
        
        screenIsOff();
      }
    }
    
    protected void screenIsOff() {
      gameStopped();
    }
    
    public void screenOn() {
      if(isScreenOff) {
        isScreenOff = false;
        
        screenIsOn();
      }
    }
    
    /**
     * Resumes when the game was not stopped or the game activity is active. It clears
     * isGameStopped so that a later gameStopped still runs its teardown.
     */
    protected void screenIsOn() {
      if(!isGameStopped || CallCenter.getGameActivity().isActive()) {
        isGameStopped = false;        
        gameDidResume();
      }
    }
    
    /**
     * The default market tab hooks do nothing, and marketTabVisible reports false.
     */
    public void showAllMarketTabs() {
    }
    
    public void hideAllMarketTabs() {
    }
    
    public void minimizeMarketTabs() {
    }
    
    public boolean marketTabVisible() {
      return false;
    }
    
    /**
     * Cash and experience are added before deciding whether to show the dialog. The dialog shows
     * when either reward is positive or the payload forces it: cash 0 with experience 5 shows it,
     * while both at 0 without the flag does not.
     */
    protected void applyNeighborVisitBonus(StormHashMap neighborVisitBonus) {
      int rewardCash = neighborVisitBonus.getInt("rewardCash");
      int rewardExperience = neighborVisitBonus.getInt("rewardExperience");
      
      GameContext gameContext = GameContext.instance();
      UserInfo userInfo = gameContext.userInfo;
      
      userInfo.cash += rewardCash;
      userInfo.setExperience(userInfo.experience + rewardExperience);
      
      if (rewardCash > 0 || rewardExperience > 0 || neighborVisitBonus.getBoolean("forceToShowDialog")) {
        String avatar = gameContext.foreignProfileInfo.avatar;
        NeighborVisitBonusView neighborVisitBonusView = 
            new NeighborVisitBonusView(AppBase.instance().currentActivity(), 
                gameContext.foreignProfileInfo.name, rewardCash, rewardExperience, avatar);
        neighborVisitBonusView.show();
      }
    }
    
    /**
     * Maps a data name to its delegates. Lists are created on first registration and left in
     * place, possibly empty, after unregistering.
     */
    private Map<String, List<PostGameDataUpdateDelegate>> postGameDataUpdateDelegates;
    /**
     * Duplicates are detected by identity, so one delegate object is added at most once per name,
     * though it may register under several names.
     */
    public void registerPostGameDataUpdateDelegate(String gameDataName,
        PostGameDataUpdateDelegate updateDelegate) {
      List<PostGameDataUpdateDelegate> delegates = postGameDataUpdateDelegates.get(gameDataName);
      if(delegates != null) {
        Iterator<PostGameDataUpdateDelegate> it = delegates.iterator();
        while(it.hasNext()) {
          PostGameDataUpdateDelegate d = it.next();
          if(d == updateDelegate) {
            // no need to insert again
            return;
          }
        }
        delegates.add(updateDelegate);
      } else {
        postGameDataUpdateDelegates.put(gameDataName, new ArrayList<PostGameDataUpdateDelegate>());
        delegates = postGameDataUpdateDelegates.get(gameDataName);
        delegates.add(updateDelegate);
      }
    }
    
    public void unregisterPostGameDataUpdateDelegate(String gameDataName,
        PostGameDataUpdateDelegate updateDelegate) {
      List<PostGameDataUpdateDelegate> delegates = postGameDataUpdateDelegates.get(gameDataName);
      if(delegates != null) {
        // remove(Object) uses equals and drops only the first match.
        delegates.remove(updateDelegate);
      }
    }

    public void questOpened(Quest quest) {      
    }

    /**
     * Static, so it can be called without a controller instance.
     */
    public static void initiateMusic() {
      MusicController.instance().loadPlaylistFromDisk();
    }

    /**
     * The default finds no avatar at any point.
     */
    public AvatarBase avatarAtPoint(CGPoint viewPoint) {
      return null;
    }
}
