/*
 * Runs the main game screen. It builds the HUD views on top of an OpenGL board view, switches
 * between numbered action modes and GameDisplayState layouts, and keeps the header counters, quest
 * buttons, notices and gifting button in step with GameContext. Start-up goes through onCreate,
 * which either shows a title screen and starts login or calls initialize; initialize creates the
 * GL view, inflates the HUD, sets the display state and mode, then replaces the title screen and
 * starts rendering. A game-loop timer registered under a fixed name runs refreshHeader, which
 * schedules the cash and experience count animations and re-evaluates the notice and gifting
 * buttons; onPause removes that timer and onResume adds it back. Most handlers use views that
 * initialize looks up, so they expect initialize to have run first.
 */
package com.belratix.dolphin.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belratix.app.AppConfig;
import com.belratix.app.R;
import com.belratix.app.activity.MarketActivity;
import com.belratix.app.controllers.GameController;
import com.belratix.app.controllers.InputHandling.Cursor;
import com.belratix.app.controllers.InputHandling.GameInputHandler;
import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.app.model.AppConstants;
import com.belratix.app.model.Board;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.Cell;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.app.view.ItemDetailsView;
import com.belratix.app.view.ItemModifyView;
import com.belratix.base.StormApiRequestDelegate;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.StoreManager;
import com.belratix.base.util.StringUtil;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.DialogView;
import com.belratix.base.view.ImageUtil;
import com.belratix.base.view.S8ImageButton;
import com.belratix.base.view.S8ImageView;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.StormApi;
import com.belratix.dolphin.controllers.InputHandling.ConfirmModel;
import com.belratix.dolphin.controllers.InputHandling.InteractiveReward;
import com.belratix.dolphin.controllers.InputHandling.RawInputHandler;
import com.belratix.dolphin.controllers.InputHandling.SelectionHelper;
import com.belratix.dolphin.controllers.MusicController;
import com.belratix.dolphin.controllers.PostGameDataUpdateDelegate;
import com.belratix.dolphin.controllers.helpers.GameLoopTimerSelector;
import com.belratix.dolphin.controllers.helpers.GameMode;
import com.belratix.dolphin.controllers.helpers.KarmaHelper;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.GLView;
import com.belratix.dolphin.drive.ScreenMetrics;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.Rect;
import com.belratix.dolphin.drive.geometry.Size;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.BoardManagerBase;
import com.belratix.dolphin.model.ChangeEvent;
import com.belratix.dolphin.model.CurrentBoardType;
import com.belratix.dolphin.model.GameAppDescription;
import com.belratix.dolphin.model.LoginInfo;
import com.belratix.dolphin.model.OnBoardExpansion;
import com.belratix.dolphin.model.OptionalNotice;
import com.belratix.dolphin.model.ProfileInfo;
import com.belratix.dolphin.model.Quest;
import com.belratix.dolphin.model.QuestPart;
import com.belratix.dolphin.model.UserInfo;
import com.belratix.dolphin.utilities.ImageUtilExtensions;
import com.belratix.dolphin.view.AnimatedLabelView;
import com.belratix.dolphin.view.ConfirmSellDialogView;
import com.belratix.dolphin.view.DailyBonusView;
import com.belratix.dolphin.view.GameAppListView;
import com.belratix.dolphin.view.LevelUpView;
import com.belratix.dolphin.view.MessageDialogView;
import com.belratix.dolphin.view.QuestIntroDialogView;
import com.belratix.dolphin.view.QuestProgressDialogView;
import com.belratix.dolphin.view.ReviveCropsDialogView;
import com.belratix.dolphin.view.TitleScreenView;
import com.belratix.dolphin.view.UnsupportedHardwareDialogView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * Holds the view references, cached counters and mode flags for the game screen. Most view fields
 * are filled in by initializeContentView and stay null until initialize runs. Several of them are
 * optional in the layout, which is why the code checks them for null before use while others are
 * used directly.
 */
public class GameActivityBase extends S8Activity implements PostGameDataUpdateDelegate, AnimatedLabelInterface {
  
  /**
   * Budget for one count-up of the cash or experience header. coinsAnimation divides it by
   * HUD_ANIMATION_INTERVAL to get the steps left, which is 1500 / 250 + 1 = 7 at the start.
   */
  public static final int HUD_ANIMATION_LENGTH = 1500;
  /**
   * Amount taken off the remaining budget on each animation tick. With the 1500 budget, a count-up
   * takes at most six ticks, and the last tick jumps straight to the exact value.
   */
  public static final int HUD_ANIMATION_INTERVAL = 250;
  /**
   * Static, so every instance shares it. saveGameStates and restoreGameStates do nothing while it
   * is null, and the two methods must keep their key names identical.
   */
  protected static Bundle savedStates;

  /**
   * Root of the HUD inside contentView. showMisaVikButton hides its button whenever this view is
   * not visible, and setUIEnabled enables or disables it.
   */
  private ViewGroup hudView;
  protected ViewGroup contentView;
  protected ViewGroup dynamicInfoView;
  protected ViewGroup marketView;
  protected GLView glview;
  protected TitleScreenView titleScreenView;
  protected TextView infoLabel;
  protected TextView buildLabel;
  protected TextView framesPerSecLabel;
  protected ItemDetailsView itemDetailsView;
  protected ItemModifyView itemModifyView;

  protected View topHeaderView;
  protected Button cashButton;
  protected Button favorButton;
  protected TextView levelLabel;
  protected Button experienceButton;
  protected View experienceBarBackgr;
  protected View experienceBarView;
  protected ImageButton socialButton;
  protected ImageButton cameraButton;

  protected View tutorialView;
  public TextView tutorialLabel;
  public ImageView visitorHomeArrowView;

  protected View navigationView;
  protected View toolMenuView;
  protected Button toolMenuButton;
  public boolean toolMenuOpen;
  protected S8ImageView marketMenuItemImageView;
  protected S8ImageView storageItemImageView;
  protected Button modeActionButton;
  protected View modeActionMenuView;

  public Button marketButton;
  protected Button exitMarketModeButton;

  public Button mainMenuButton;
  protected View homeMenuView;

  protected View visitorHeader;
  protected TextView visitorLevelLabel;
  protected TextView visitorNameLabel;
  public Button visitorHomeButton;
  protected Button visitorSocialButton;

  protected View friendMenuView;
  protected Button commentButton;
  protected Button happinessImageView;
  protected ImageView favorSaleImageView;
  protected Button populationButton;
  protected TextView wateringLabel;

  protected S8ImageButton noticeButton;
  /**
   * Index into GameContext.optionalNotices of the notice shown on noticeButton, or -1 when there
   * is none. showNoticeDialog removes that entry, so updateNoticeButton must recompute the index
   * after every change to the list.
   */
  protected int currentOptionalNoticeIndex;
  protected ViewGroup misaVikContentView;

  protected View karmaView;
  protected View karmaLowLevelView;
  protected View karmaMaxLevelView;
  protected View karmaBarView;
  protected View karmaBarBackgr;
  protected TextView karmaBarLabel;
  protected TextView karmaBarMaxLevelLabel;

  protected View myGiftsView;
  protected ImageButton myGiftsButton;
  protected TextView myGiftsLabel;
  protected int unprocessedGiftCount;
  protected int oldUnprocessedGiftCount;

  protected ImageButton neighborGiftingButton;

  protected View editMenuView;
  protected Button exitEditModeButton;
  protected Button editMoveButton;
  protected Button editSellButton;

  protected View questButtonView1;
  protected View questButtonView2;
  protected View questButtonView3;
  /**
   * Parallel to questButtons. Entry i is the container whose visibility decides whether quest
   * button i counts as shown; showQuestButton toggles these containers, not the buttons
   * themselves.
   */
  private View[] questButtonViews;
  protected View allQuestButtonView;
  protected S8ImageButton questButton1;
  protected S8ImageButton questButton2;
  protected S8ImageButton questButton3;
  private S8ImageButton[] questButtons;
  protected ImageView newQuestArrowImageView1;
  protected ImageView newQuestArrowImageView2;
  protected ImageView newQuestArrowImageView3;
  /**
   * Quests behind the visible quest buttons, in display order starting at the first shown button.
   * questButtonPressed maps a tapped button to an entry here, and showQuestButton compares this
   * list with the fresh one to detect changes.
   */
  private ArrayList<Quest> currentQuestsDisplayed; 
  /**
   * Threshold totals for each displayed quest, stored as strings in the same order as
   * currentQuestsDisplayed. Only currentQuestsDidChange writes it.
   */
  private ArrayList<String> currentSumsOfQuestPartThresholds;

  protected View utilityMenuView;
  protected S8ImageButton misaVikButton;
  protected Button utilityButton;
  protected GameAppListView misaVikView;
  /**
   * The list object the notification total was last computed from. showMisaVikButton recomputes
   * only when GameContext holds a different list object, so edits made inside the same list are
   * not counted again.
   */
  private ArrayList<GameAppDescription> cachedAppsForMisaVikButton;
  /**
   * Sum of notification counts over the launchable apps in cachedAppsForMisaVikButton.
   */
  private int misaVikNotification;
  /**
   * The visibility last requested by a caller, before the tutorial, empty-list and hidden-HUD
   * overrides. refreshMisaVikButton replays it.
   */
  private boolean wasMisaVikButtonShown;

  protected TextView cropInfoTitle;
  protected TextView foodLabel;
  protected TextView giftingLabel;
  protected TextView toolLabel;
  protected Button toggleSoundButton;

  protected View hotTipView;
  protected S8ImageView hotTipImageView;

  /**
   * Set to true at the end of initialize. onResume, onPause, onBackPressed and dispatchKeyEvent
   * skip their game-specific work while it is false.
   */
  protected boolean initialized;
  /**
   * True between onResume and onPause.
   */
  protected boolean active;
  public float toolsOffset;
  public boolean fadeAllButDisplays;
  public boolean fadeAllButRacks;

  private CGPoint cashRewardPosition;
  private CGPoint expRewardPosition;
  private CGPoint karmaRewardPosition;
  private CGPoint itemRewardPosition;
  private CGPoint foodRewardPosition;

  /**
   * Static and not final. The constructor raises it to 1 for some app flavors, and the new value
   * then applies to every instance.
   */
  private static int FOREIGN_BOARD_FIRST_QUEST_BUTTON_INDEX = 0;
  /**
   * Non-null while the header timer is registered with the game loop. onPause clears it and
   * removes the timer by name. initialize and onResume register a new timer only when it is null,
   * so at most one is registered at a time.
   */
  private GameLoopTimerSelector refreshHeaderTimer;
  protected String currentHint;
    
  public void showAllMarketTabs() {
      }
  
  private static final int DEFAULT_FIRST_QUEST_BUTTON_INDEX = 0;
  /**
   * Cap on the home board. showQuestButton also limits the count to the number of quest buttons
   * the layout provides.
   */
  private static final int MAX_NUM_QUESTS_TO_DISPLAY = 3;
  /**
   * Cap on a foreign board, where only quests with an unfinished friend part are listed.
   */
  private static final int MAX_NUM_QUESTS_TO_DISPLAY_ON_FOREIGN_BOARD = 1;
  
  /**
   * Cash value the header currently displays. It starts at -1 so the first refreshHeader differs
   * from any real balance and starts a count-up from there.
   */
  protected long oldCashValue = -1;
  protected int oldFavorValue = -1;
  protected int oldExperienceValue = -1;
  protected int oldPopulationValue = -1;
  protected int oldHappinessValue = -1;

  /**
   * Current action mode number. setMode is the usual way to change it because it also clears the
   * selection and redraws menus, but gotoBoard and restoreGameStates assign it directly.
   */
  public int mode = 0;
  /**
   * Item chosen for placement or market actions. getCurrentItemId replaces it with 2 when it is 0
   * or mode 7 is active or suggested.
   */
  protected int currentItemId = 0;
  protected boolean marketTabMode = false;
  private boolean placingGroundTile = false;
  private boolean placingWallItems = false;
  protected String hotTipImageUrl;
  protected boolean wasQuestButtonShown;
  
  public Cell selectedCell;
  
  protected Toast activeToast = null; 

  /**
   * Ring of four reusable floating labels, created on first use by getAnimatedLabelLoop.
   */
  protected Queue<AnimatedLabelView> animatedLabelLoop = null;
  /**
   * Batch of one-off labels collected by addNewAnimatedLabel and played by
   * showDynamicAnimatedLabels, which then sets this back to null.
   */
  protected List<AnimatedLabelView> dynamicLabelLoop = null;

  /**
   * Holds GL events queued before the GL view existed. initialize hands them to the view in their
   * original order.
   */
  private List<Runnable> queuedGLEvents = new ArrayList<Runnable>();


  /**
   * Sets the first quest button used on a foreign board to index 1 when any of the four AppBase
   * flavor flags checked here is set. Otherwise the static value stays 0.
   */
  public GameActivityBase() {
    if (AppBase.BAKERY_STORY() || AppBase.RESTAURANT_STORY() || AppBase.NIGHTCLUB_STORY() || AppBase.FASHION_STORY()) {
      FOREIGN_BOARD_FIRST_QUEST_BUTTON_INDEX = 1;
    }
  }
  
  public void handleExitMarketMode(int farmMode) {
        
  }
  
  /**
   * Changes the action mode and redraws the menus for it. Modes 2 and 6 show the market menu, 3
   * shows harvest, 7 shows plow, 8 shows sell, 9 and 10 show move, and 11 sets up fertilizing for
   * some flavors. Other modes only reset the selection and refresh the expansion view.
   */
  public void setMode(int newMode) {

    if (AppConfig.ACTION_LOGGING) { Log.d(AppConfig.LOG_TAG, String.format("setMode - from %s to %s", GameMode.modeToString(mode), GameMode.modeToString(newMode))); }

    // Clears the pending suggestion, the selected cell and the cursor's attached cell before
    // switching, so nothing selected in the old mode carries into the new one.
    ConfirmModel.instance().removeSuggestion();

    GameController.instance().setSelectedCell(null);

    Cursor.instance().setAttachedCell(null);

    // Kept so that modes 9 and 10 can tell whether they are being entered from mode 9.
    int previousMode = mode;
    mode = newMode;

    
    switch (mode) {
    case 2:
    case 6:
        showMarketMenu();

      break;

    case 3:
        showHarvestMode();
      break;

    case 7:
        // Mode 7 forces currentItemId to 2 before the plow menu is drawn. getCurrentItemId also
        // returns 2 whenever mode is 7.
        currentItemId = 2;
        showPlowMode();
      break;

    case 8:
        showSellMode();
      break;

    case 9:
      // Coming from any mode except 9, and outside market tab mode, this switches the HUD to the
      // Unstore display state. Re-entering 9 from 9, or entering it in market tab mode, keeps the
      // current display state.
      if (previousMode != 9 && !isMarketTabMode()) {
        setDisplayState(GameDisplayState.Unstore);
      }
      showMoveMode();
        OnBoardExpansion.instance().refreshView();
      break;

    case 10:
      // Uses the same guard as mode 9 and still compares with 9, so going from 9 to 10 keeps the
      // Unstore display state. setMarketTabMode calls setMode(10) before it sets marketTabMode, so
      // the Design state is applied on that path.
      if (previousMode != 9 && !isMarketTabMode()) {
        setDisplayState(GameDisplayState.Design);
      }
      showMoveMode();
        OnBoardExpansion.instance().refreshView();
      break;

    // handle fertilize here for non zoo story
    case 11:
        if (!AppBase.ZOO_STORY()) {
            
            // Takes the fertilizer item id from the app constants, then shows it as the market
            // item.
            setCurrentItemId(GameContext.instance().appConstants.fertilizerItemId);
            showMarketMenu();
        }

      break;

    default:
      break;
    }
    
    // Runs after every mode change, including modes with no case above. For modes 9 and 10 this is
    // a second refresh.
    OnBoardExpansion.instance().refreshView();
    
  }

  /**
   * Schedules the board switch through a game-loop timer, passing the timing arguments 0.6 and
   * 0.0, and requests a garbage collection first. The timer reaches the target through
   * CallCenter.getGameActivity(), not through this instance.
   */
  public void gotoFriendsBoard(final String profileId) {
    System.gc();
    GameController.instance().addGameLoopTimerSelector(GameLoopTimerSelector.timerSelector("GameActivity.gotoBoard(String)", new Runnable() {
      String pid = profileId;
      @Override
      public void run() {
        CallCenter.getGameActivity().gotoBoard(pid);
      }
    }, 0.6, 0.0, true));
  }
  
  /**
   * The literal id "me" means the player's own board and goes through gotoMyFarm. Any other id is
   * requested from the server, and the processing indicator stays on until the response is handed
   * to GameController. A null id throws on the equals call.
   */
  public void gotoBoard(String profileId) {
    if (profileId.equals("me")) {
      gotoMyFarm(null);
    } else {
      hideInfoMessage();

      ViewUtil.setProcessing(true);
      StormApi.instance().getBoardForProfileId(profileId,
          new StormApiRequestDelegate() {
        @Override
        public void apiCalledWithResult(StormHashMap callResult) {
          GameController.instance().receiveForeignBoardResponse(callResult);
          ViewUtil.setProcessing(false);
        }
      });
      // Runs right after the request is sent, before the response arrives. It sets the mode
      // directly, without setMode's clearing of suggestion, selection and cursor.
      mode = 0;
    }
  }

  /**
   * Flushes pending state changes first, then sets the board type to Home, and only after that
   * reads Board.currentBoard(). It resets the mode, switches GameController to that board and
   * rebuilds the home HUD. The button argument is not used, so callers pass null.
   */
  public void gotoMyFarm(View button) {
    hideInfoMessage();

    GameController.instance().flushPendingStateChanges();

    GameContext.instance().setBoardType(CurrentBoardType.Home);
    Board myBoard = Board.currentBoard();
    setMode(0);
    GameController.instance().switchToNewBoard(myBoard, true);
    showMyFarm();
  }

  public void showMarketFromPlowed() {
  }
  
  public void showMarket() {
    // These CallCenter values are set before the intent is built. They tell MarketActivity to
    // return to GameActivity with no enter animation and a slide-down exit.
    CallCenter.set("MarketActivity", "onBackPageName", "GameActivity");
    CallCenter.set("MarketActivity", "onBackEnterAnimation", 0);
    CallCenter.set("MarketActivity", "onBackExitAnimation", R.anim.slide_down);

    Intent intent = CallCenter.getActivityIntent(this, "MarketActivity");
    startActivity(intent, R.anim.slide_up, AppBase.menuSlideOutSound);
  }

  public void setMarketMode() {
    hideMarketItemButton();
  }

  /**
   * Enters mode 10, which marks the move button as selected, and shows a drag hint with the same
   * two extra arguments, 0 and 3, that the other mode setters pass.
   */
  public void setMoveMode(View button) {
    setMode(10);
    showInfoMessage("Drag items to move them", 0, 3);
  }

  public void setSellMode(View button) {
    setMode(8);
    showInfoMessage("Tap on items to sell them", 0, 3);
  }

  public void setNoneMode() {
    setMode(0);
  }

  /**
   * Enters mode 3. The hint is skipped while the tutorial runs.
   */
  public void setHarvestMode(View view) {
    setMode(3);
    if (!TutorialParser.instance().isUserInTutorial()) {
      showInfoMessage("Tap on items to collect them", 0, 3);
    }
  }
  
  /**
   * Enters mode 7, which forces item 2 and shows the plow menu. The hint comes from a string
   * resource and is skipped during the tutorial.
   */
  public void setPlowMode(View view) {
    setMode(7);

    if (!TutorialParser.instance().isUserInTutorial()) {
      showInfoMessage(getResources().getString(R.string.setup_tile), 0, 3);
    }
  }

    public void setFertilizeMode() {
        setMode(11);
        
    }

  /**
   * Called when the market screen closes. In mode 2 it replays the touch that opened the market
   * and shows the chosen item's button; in mode 6 it shows the market menu again. Other modes
   * leave the HUD unchanged.
   */
  public void marketViewDidClose() {
    if (mode == 2) {
      SelectionHelper.instance().marketReplayTouch();
      showMarketItemButton();
    } else if (mode == 6) {
      showMarketMenu();
    }
  }

  /**
   * Uses the player's own karma, even when a foreign board is on screen.
   */
  public void updateKarmaBar() {
    updateKarmaBar(GameContext.instance().userInfo.karmaAmount);
  }
  
  public void updateWateringLabel() {
    // Reads the water value of the foreign profile, so it expects a foreign profile to be loaded.
    updateWateringLabel(GameContext.instance().foreignProfileInfo.water);
  }
  
  /**
   * Shows the level-up overlay and passes the new level to the tutorial only while the tutorial
   * runs. It then re-runs the last quest-button request through refreshQuestButton.
   */
  public void showLevelUpMessage(int level) {
    LevelUpView view = new LevelUpView(AppBase.instance().currentActivity());
    ViewUtil.showOverlay(view);
    if (TutorialParser.instance().isUserInTutorial()) {
      TutorialParser.instance().leveledUpTo(level);
    }
    refreshQuestButton();
  }
  
  public void showMainMenu(View button) {
    // Leaves market tab mode before opening the main menu, so the HUD is restored when the player
    // comes back.
    if (isMarketTabMode()) {
      hideMarketTabMode();
    }
    Intent intent = CallCenter.getActivityIntent(this, "MainMenuActivity");

    startActivity(intent, R.anim.slide_right, AppBase.menuSlideOutSound);
  }

  /**
   * The main menu button and the mode action button are always shown and hidden together by this
   * pair of methods.
   */
  public void showMainMenuButton() {
    mainMenuButton.setVisibility(View.VISIBLE);
    modeActionButton.setVisibility(View.VISIBLE);
  }

  public void hideMainMenuButton() {
    mainMenuButton.setVisibility(View.INVISIBLE);
    modeActionButton.setVisibility(View.INVISIBLE);
  }

  /**
   * Rebuilds the app list from GameContext before showing it. Hiding uses GONE, so the list takes
   * no layout space while it is closed.
   */
  public void showMisaVikView(boolean show) {
    if (show) {
      misaVikView.setup(GameContext.instance().availableGameApps);
    }
    misaVikView.setVisibility(show ? View.VISIBLE : View.GONE);
  }

  /**
   * Works out the app button's visibility. A running tutorial, a null or empty app list, or a HUD
   * that is not visible forces it hidden, whatever the caller asked for. When the button is shown
   * and the app list object has changed, the notification total is recomputed before the
   * visibility is applied.
   */
  public void showMisaVikButton(boolean show) {
    // Stores the caller's request before the tutorial, empty-list and hidden-HUD overrides, so
    // refreshMisaVikButton can replay it.
    wasMisaVikButtonShown = show;
    
    if (TutorialParser.instance().isUserInTutorial()) {
      show = false;
    }
    ArrayList<GameAppDescription> availableGameApps = GameContext.instance().availableGameApps;
    if (availableGameApps == null || availableGameApps.size() == 0) {
      show = false;
    }
    
    if (show && hudView != null && hudView.getVisibility() != View.VISIBLE) {
      show = false;
    }
    
    if (show) {
      // Compares by reference. Apps with notifications 2, 0 and 3, where the second app is not
      // launchable, give a total of 5. An app whose launch check throws ActivityNotFoundException
      // is logged and left out of the sum.
      if (cachedAppsForMisaVikButton != availableGameApps) {
        cachedAppsForMisaVikButton = availableGameApps;
        
        int sumOfNotifications = 0;
        for (GameAppDescription desc : cachedAppsForMisaVikButton) {
          try {
            if (desc.launchable(this)) {
              sumOfNotifications += desc.notification;
            }
          } catch (ActivityNotFoundException ex) {
            Log.e(AppConfig.LOG_TAG, "Server sent wrong package name: "+desc.appLaunchUrl, ex);
          }
        }
        
        misaVikNotification = sumOfNotifications;
      }

      if (misaVikNotification > 0) {
      }
    }

    // The button does not exist until initializeMisavikView has run.
    if (misaVikButton != null) {
      misaVikButton.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }
  }
  
  /**
   * Replays the last requested state, because the overrides in showMisaVikButton can change later
   * (tutorial ends, new app list, HUD shown or hidden). An open app list is rebuilt as well.
   * misaVikView is used without a check, so initializeMisavikView must have run.
   */
  public void refreshMisaVikButton() {
    showMisaVikButton(wasMisaVikButtonShown);
    
    if (misaVikView.getVisibility() == View.VISIBLE) {
      showMisaVikView(true);
    }
  }
  
  public void toggleToolMenu(View view) {
    if (toolMenuOpen) {
      hideToolMenu();
    } else {
      showToolMenu();
    }
  }

  /**
   * Also disables modeActionButton so it cannot be tapped while hidden. modeActionMenuView and
   * exitMarketModeButton are optional in the layout.
   */
  public void hideActionModeMenu() {
    if (modeActionMenuView != null) {
      modeActionMenuView.setVisibility(View.INVISIBLE);
    }
    modeActionButton.setVisibility(View.INVISIBLE);
    marketMenuItemImageView.setVisibility(View.INVISIBLE);
    if (exitMarketModeButton != null)
    	exitMarketModeButton.setVisibility(View.INVISIBLE);
    modeActionButton.setEnabled(false);
  }

  /**
   * Shows the action bar with modeImage as the action button's background. The button stays
   * disabled and the item thumbnail stays hidden; showMarketItemButton and showMarketMenu enable
   * and reveal them afterwards. Passing 0 clears the background resource.
   */
  public void showActionModeMenu(int modeImage) {
    if (modeActionMenuView != null) {
      modeActionMenuView.setVisibility(View.VISIBLE);
    }
    modeActionButton.setVisibility(View.VISIBLE);
    marketMenuItemImageView.setVisibility(View.INVISIBLE);
    if (exitMarketModeButton != null)
    	exitMarketModeButton.setVisibility(View.INVISIBLE);
    modeActionButton.setEnabled(false);
    modeActionButton.setBackgroundResource(modeImage);
  }

  /**
   * Opens the tool menu by placing it at x = 0 and 60 dp down, while hideToolMenu moves it to x =
   * 280 dp at the same height. The menu moves by layout position, not by animation; at density 2.0
   * the open position is (0, 120) px.
   */
  public void showToolMenu() {
    hideInfoMessage();

    toolMenuOpen = true;
    ViewGroup toolsView = (ViewGroup)contentView.findViewById(R.id.tool_menu_view);
    Button toolsButton = (Button)contentView.findViewById(R.id.tools_button);
        
    float scale = getResources().getDisplayMetrics().density;
    toolsView.setLayoutParams(new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                                              ViewGroup.LayoutParams.WRAP_CONTENT, 0, (int) (60.0f * scale)));
    toolsButton.setBackgroundResource(R.drawable.left_arrow);

    // hide the action mode menu as it overlaps the tools menu
    hideActionModeMenu();
    
    // disallow modifying items when the toolMenu is open 
    setNoneMode();
    
    AppBase.instance().playSound(AppBase.toolsSlideSound);    
  }
 
  public void hideToolMenu() {
    toolMenuOpen = false;
    ViewGroup toolsView = (ViewGroup)contentView.findViewById(R.id.tool_menu_view);
    Button toolsButton = (Button)contentView.findViewById(R.id.tools_button);
        
    float scale = getResources().getDisplayMetrics().density;
    // At density 1.5 the closed menu sits at x = 420 px, y = 90 px. The slide sound plays on every
    // call, including the calls that mode and display-state changes make while the menu is already
    // closed.
    float delta = 280 * scale;
    toolsView.setLayoutParams(new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                                              ViewGroup.LayoutParams.WRAP_CONTENT, (int)delta, (int) (60.0f * scale)));
    toolsButton.setBackgroundResource(R.drawable.right_arrow);
    
    AppBase.instance().playSound(AppBase.toolsSlideSound);
  }

  /**
   * Uses getCurrentItemId, so in mode 7 or with no item chosen the thumbnail is that of item 2. It
   * expects Item.loadById to return an item for that id.
   */
  public void showMarketItemButton() {
    showActionModeMenu(0);
    marketMenuItemImageView.setVisibility(View.VISIBLE);
    if (exitMarketModeButton != null) {
      exitMarketModeButton.setVisibility(View.VISIBLE);
    }
    modeActionButton.setEnabled(true);

    Item item = Item.loadById(getCurrentItemId());
    marketMenuItemImageView.setImageUrl( ImageUtilExtensions.itemThumbnailImageUrlWithFileName(item.imagePath) );
  }
  
  public void hideMarketItemButton() {
    marketMenuItemImageView.setVisibility(View.INVISIBLE);
    if (exitMarketModeButton != null) {
      exitMarketModeButton.setVisibility(View.INVISIBLE);
    }
    hideActionModeMenu();
  }
    
  /**
   * Unlike showMarketItemButton, this also closes the tool menu and reads currentItemId directly,
   * without getCurrentItemId's overrides. When no item is found, the previous thumbnail stays in
   * place.
   */
  public void showMarketMenu() {
    showActionModeMenu(0);

    hideToolMenu();
        
    marketMenuItemImageView.setVisibility(View.VISIBLE);
    if (exitMarketModeButton != null) {
      exitMarketModeButton.setVisibility(View.VISIBLE);
    }
    modeActionButton.setEnabled(true);
    
    Item item = Item.loadById(currentItemId);
    if (item != null) {
      marketMenuItemImageView.setImageUrl( ImageUtilExtensions.itemThumbnailImageUrlWithFileName(item.imagePath) );
    }
  }

  /**
   * setMode(10) applies Design only when the previous mode was not 9 and market tab mode is off,
   * so the Design state is set here explicitly before the edit menu opens. setMode goes through
   * CallCenter.getGameActivity(), while the rest runs on this instance.
   */
  public void editButtonTapped(View button) {
    CallCenter.getGameActivity().setMode(10);
        setDisplayState(GameDisplayState.Design);
    showEditMenu();
  }

  void showEditMenuButton() {
    toolMenuView.setVisibility(View.INVISIBLE);
    exitEditModeButton.setVisibility(View.VISIBLE);
  }
  
  public void hideTools() {
    toolMenuView.setVisibility(View.INVISIBLE);
    marketButton.setVisibility(View.INVISIBLE);
  }
  
  public void showTools() {
    toolMenuView.setVisibility(View.VISIBLE);
    marketButton.setVisibility(View.VISIBLE);
  }
  
  /**
   * The action mode menu is hidden while the edit menu is up; hideEditMenu shows it again.
   */
  protected void showEditMenu() {
    editMenuView.setVisibility(View.VISIBLE);
    if (modeActionMenuView != null) {
      modeActionMenuView.setVisibility(View.INVISIBLE);
    }
    showInfoMessage("Drag items to move them", 0, 3);
    hideToolMenu();
  }
  
  protected void hideEditMenu() {
    hideInfoMessage();
    editMenuView.setVisibility(View.INVISIBLE);
    if (modeActionMenuView != null) {
      modeActionMenuView.setVisibility(View.VISIBLE);
    }
  }

  public void showProfileComments(View button) {
    Intent intent = CallCenter.getActivityIntent(this, "VisitingActivity");
    startActivity(intent, R.anim.slide_up, AppBase.menuSlideOutSound);
  }

  public void showFriendMenu() {
    setDisplayState(GameDisplayState.Foreign);
  }
  

  /**
   * Unlike displayStateShowHome, this shows the main menu button even during the tutorial.
   */
  public void showHome() {
    topHeaderView.setVisibility(View.VISIBLE);
    toolMenuView.setVisibility(View.VISIBLE);
    
    showSocialButton();
    
    mainMenuButton.setVisibility(View.VISIBLE);
  }
   /**
    * At the top karma level only the level number is shown. Below it, the bar's width is the
    * background width times the fraction toward the next level; for example, a 200 px background
    * at 0.25 gives a 50 px bar.
    */
   public void updateKarmaBar(int karmaAmount) {
    int karmaLevel = KarmaHelper.getKarmaLevel(karmaAmount);
    if (KarmaHelper.isKarmaLevelAtMax(karmaLevel)) {
      karmaBarMaxLevelLabel.setText(String.format("%d", karmaLevel));
      karmaMaxLevelView.setVisibility(View.VISIBLE);
      karmaLowLevelView.setVisibility(View.INVISIBLE);
    } else {
      karmaMaxLevelView.setVisibility(View.INVISIBLE);
      karmaLowLevelView.setVisibility(View.VISIBLE);

      karmaBarLabel.setText(String.format("%d", karmaLevel));

      RelativeLayout.LayoutParams backgroundParams = (RelativeLayout.LayoutParams)karmaBarBackgr.getLayoutParams();
      RelativeLayout.LayoutParams foregroundParams = (RelativeLayout.LayoutParams)karmaBarView.getLayoutParams();
      foregroundParams.width = (int)(backgroundParams.width * KarmaHelper.getKarmaPercentToNextLevel(karmaAmount));
      karmaBarView.setLayoutParams(foregroundParams);
    }
  }

  public void showCategory(View view) {
    // Cancels any pending market touch replay before leaving for the category screen.
    SelectionHelper.instance().cancelMarketReplay();
    
    Intent intent = CallCenter.getActivityIntent(this, "CategoryActivity");
    startActivity(intent, R.anim.slide_up, AppBase.menuSlideOutSound);
  }

  public void showPlowMode() {
    showActionModeMenu(R.drawable.plow_button);
    hideToolMenu();
  }
  
  public void showHarvestMode() {
    showActionModeMenu(R.drawable.harvest_button);
    hideToolMenu();
  }

  /**
   * Selects the sell button and deselects the move button, swapping both backgrounds by hand to
   * match. showMoveMode does the reverse.
   */
  void showSellMode() {
    editSellButton.setSelected(true);
    editSellButton.setBackgroundResource(R.drawable.delete_button_selected);
    editMoveButton.setSelected(false);
    editMoveButton.setBackgroundResource(R.drawable.move_button);
  }
  
  /**
   * Switches to the Unstore display state and shows a placement hint.
   */
  public void showStorageMode() {
    setDisplayState(GameDisplayState.Unstore);
    showInfoMessage("Tap on empty land to place", 0, 3);
  }
  
  void showMoveMode() {
    editSellButton.setSelected(false);
    editSellButton.setBackgroundResource(R.drawable.delete_button);
    editMoveButton.setSelected(true);
    editMoveButton.setBackgroundResource(R.drawable.move_button_selected);
  }

  public void showStorage(View button) {
    // These values tell StorageActivity to come back to GameActivity with no enter animation and a
    // slide exit to the right.
    CallCenter.set("StorageActivity", "onBackEnterAnimation", 0);
    CallCenter.set("StorageActivity", "onBackExitAnimation", R.anim.slide_in_to_right);
    CallCenter.set("StorageActivity", "onBackPageName", "GameActivity");

    Intent intent = CallCenter.getActivityIntent(this, "StorageActivity");
    startActivity(intent, R.anim.slide_out_from_right, AppBase.menuSlideOutSound);
  }

  public void socialButtonTapped(View view) {
    Intent intent = CallCenter.getActivityIntent(this, "SocialActivity");
    startActivity(intent, R.anim.slide_right, AppBase.menuSlideOutSound);
  }

  /**
   * Applies the Home display state and makes the drive star visible again, then shows the welcome
   * message with arguments 1 and 2.
   */
  public void showMyFarm() {
    setDisplayState(GameDisplayState.Home);

    InteractiveReward.instance().interactiveRewardDriveStar().setVisible(true);
  
    showInfoMessage("Welcome Home!", 1, 2);
    }
  
  public void updateWateringLabel(int water) {
    wateringLabel.setText(StringUtil.stringWithAmount(water));
  }
  
  public void wateringButtonTapped() {
    showInfoMessage(getResources().getString(R.string.tap_to_water), 1, 2);
  }
  
  /**
   * Shows the navigation view and social button. During the tutorial the camera button, quest
   * buttons, app button and the app content view stay hidden.
   */
  public void showNavigationView() {
    if (navigationView != null) {
      navigationView.setVisibility(View.VISIBLE);
    }

    showSocialButton();
    boolean inTutorial = TutorialParser.instance().isUserInTutorial();
    
    int buttonVisibilityInTutorial;
    
    if (inTutorial) {
      buttonVisibilityInTutorial = View.INVISIBLE;
    } else {
      buttonVisibilityInTutorial = View.VISIBLE;
    }
    
    if (cameraButton != null) {
      cameraButton.setVisibility(buttonVisibilityInTutorial);
    }
    
    showQuestButton(!inTutorial);
    showMisaVikButton(!inTutorial);
    if (misaVikContentView != null) {
      misaVikContentView.setVisibility(buttonVisibilityInTutorial);
    }
  }
  
  /**
   * Passing false to showQuestButton and showMisaVikButton also records that request. Later
   * refreshes therefore keep those buttons hidden until something asks to show them.
   */
  public void hideNavigationView() {
    if (navigationView != null) {
      navigationView.setVisibility(View.INVISIBLE);
    }
    
    hideSocialButton();
    
    if (cameraButton != null) {
      cameraButton.setVisibility(View.INVISIBLE);
    }
    
    showQuestButton(false);
    showMisaVikButton(false);
    
    if (misaVikContentView != null) {
      misaVikContentView.setVisibility(View.INVISIBLE);
    }
  }
  
  /**
   * Reads back what saveGameStates wrote, including mode and currentItemId, which initialize later
   * reapplies through setMode(mode). A missing key gives the Bundle default, such as 0, false or
   * null.
   */
  protected void restoreGameStates() {
    if (savedStates != null) {
    if (AppConfig.INFO_LOGGING) { Log.d(AppConfig.LOG_TAG, "GameActivity.restoreGameStates()"); }
      
      hotTipImageUrl = savedStates.getString("hotTipImageUrl");
      oldCashValue = savedStates.getLong("oldCashValue");
      oldFavorValue = savedStates.getInt("oldFavorValue");
      oldExperienceValue = savedStates.getInt("oldExperienceValue");
      oldPopulationValue = savedStates.getInt("oldPopulationValue");
      oldHappinessValue = savedStates.getInt("oldHappinessValue");

      cachedCanGiftNeighbor = savedStates.getBoolean("cachedCanGiftNeighbor");
      oldCachedCanGiftNeighbor = savedStates.getBoolean("oldCachedCanGiftNeighbor");
      cachedIsForeignPlayerANeighbor = savedStates.getBoolean("cachedIsForeignPlayerANeighbor");
      
      unprocessedGiftCount = savedStates.getInt("unprocessedGiftCount");
      oldUnprocessedGiftCount = savedStates.getInt("oldUnprocessedGiftCount");

      currentOptionalNoticeIndex = savedStates.getInt("currentOptionalNoticeIndex");
      
      timeForCashAnimation = savedStates.getInt("timeForCashAnimation");
      timeForExpAnimation = savedStates.getInt("timeForExpAnimation");

      toolsOffset = savedStates.getFloat("toolsOffset");
      toolMenuOpen = savedStates.getBoolean("toolMenuOpen");
      mode = savedStates.getInt("mode");
      currentItemId = savedStates.getInt("currentItemId");
    }
  }

  /**
   * Writes the same keys that restoreGameStates reads. Add any new key to both methods.
   */
  protected void saveGameStates() {
    if (savedStates != null) {
    if (AppConfig.INFO_LOGGING) { Log.d(AppConfig.LOG_TAG, "GameActivity.saveGameStates()"); }

      savedStates.putString("hotTipImageUrl", hotTipImageUrl);
      savedStates.putLong("oldCashValue", oldCashValue);
      savedStates.putInt("oldFavorValue", oldFavorValue);
      savedStates.putInt("oldExperienceValue", oldExperienceValue);
      savedStates.putInt("oldPopulationValue", oldPopulationValue);
      savedStates.putInt("oldHappinessValue", oldHappinessValue);

      savedStates.putBoolean("cachedCanGiftNeighbor", cachedCanGiftNeighbor);
      savedStates.putBoolean("oldCachedCanGiftNeighbor", oldCachedCanGiftNeighbor);
      savedStates.putBoolean("cachedIsForeignPlayerANeighbor", cachedIsForeignPlayerANeighbor);
      
      savedStates.putInt("unprocessedGiftCount", unprocessedGiftCount);
      savedStates.putInt("oldUnprocessedGiftCount", oldUnprocessedGiftCount);

      savedStates.putInt("currentOptionalNoticeIndex", currentOptionalNoticeIndex);

      savedStates.putInt("timeForCashAnimation", timeForCashAnimation);
      savedStates.putInt("timeForExpAnimation", timeForExpAnimation);

      savedStates.putFloat("toolsOffset", toolsOffset);
      savedStates.putBoolean("toolMenuOpen", toolMenuOpen);
      savedStates.putInt("mode", mode);
      savedStates.putInt("currentItemId", currentItemId);
    }
  }

  @Override
  protected void onCreate() {
    super.onCreate();

    // volume keys control the music stream
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    initialized = false;
    
    GameController.initiateMusic();
    
    StoreManager.instance().setContext(this);
    
    if (!AppBase.hasLoaded) {
      showTitleScreen();

      AppBase.instance().login();
    } else {
      initialize();
    }
    
    
  }

  /**
   * Offers the fertilize-all item only when the login reply asks for it and the constants give a
   * nonzero item id. The dialog receives that item's favor cost.
   */
  public void suggestFertilizeAll() {
    LoginInfo loginInfo = GameContext.instance().loginInfo;
    if (loginInfo.suggestsFertilizeAll) {
      if (GameContext.instance().appConstants.fertilizeAllItemId != 0) {
        Item fertilizeAllItem = Item.loadById(GameContext.instance().appConstants.fertilizeAllItemId);
        
        ReviveCropsDialogView confirmDialogView = new ReviveCropsDialogView(this, fertilizeAllItem.favorCost);
        confirmDialogView.show();
      }
    }
  }

  
  protected void showTitleScreen() {
    if (AppConfig.INFO_LOGGING) { Log.d(AppConfig.LOG_TAG, "GameActivityBase.showTitleScreen()"); }

    titleScreenView = new TitleScreenView(this);
    setContentView(titleScreenView);
  }
  
  /**
   * setContentView(glview) replaces the title screen. Each overlay is then added on top in turn,
   * so the stacking from bottom to top is GL view, dynamic labels, HUD, market view, app list
   * content. Overlays that are still null are skipped.
   */
  public void hideTitleScreen() {
    if (AppConfig.INFO_LOGGING) { Log.d(AppConfig.LOG_TAG, "GameActivityBase.hideTitleScreen()"); }
    
    if (glview != null) {
      setContentView(glview);
    }

    if (dynamicInfoView != null) {
      addContentView(dynamicInfoView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));             
    }
    
    if (contentView != null) {
        addContentView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));           
    }

    if (marketView != null) {
      addContentView(marketView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
    }
    if (misaVikContentView != null) {
      addContentView(misaVikContentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
    }
    
    titleScreenView = null;
  }
  
  /**
   * Returns false and shows a dialog that finishes the activity when the display is smaller than
   * 480 by 320 pixels. For example, a 320 × 480 report fails the width test. Build fields are
   * logged only with INFO_LOGGING.
   */
  protected boolean checkSystemRequirements() {
      
    boolean supported = false;
    if (AppConfig.INFO_LOGGING) {
      Log.d(AppConfig.LOG_TAG, "System Info:");
      Log.d(AppConfig.LOG_TAG, "  BOARD=" + Build.BOARD);
      Log.d(AppConfig.LOG_TAG, "  BOOTLOADER=" + Build.BRAND);
      Log.d(AppConfig.LOG_TAG, "  CPU_ABI=" + Build.CPU_ABI);
      Log.d(AppConfig.LOG_TAG, "  DEVICE=" + Build.DEVICE);
      Log.d(AppConfig.LOG_TAG, "  DISPLAY=" + Build.DISPLAY);
      Log.d(AppConfig.LOG_TAG, "  FINGERPRINT=" + Build.FINGERPRINT);
      Log.d(AppConfig.LOG_TAG, "  HOST=" + Build.HOST);
      Log.d(AppConfig.LOG_TAG, "  ID=" + Build.ID);
      Log.d(AppConfig.LOG_TAG, "  MANUFACTURER=" + Build.MANUFACTURER);
      Log.d(AppConfig.LOG_TAG, "  MODEL=" + Build.MODEL);
      Log.d(AppConfig.LOG_TAG, "  PRODUCT=" + Build.PRODUCT);
      Log.d(AppConfig.LOG_TAG, "  TAGS=" + Build.TAGS);
      Log.d(AppConfig.LOG_TAG, "  TIME=" + Build.TIME);
      Log.d(AppConfig.LOG_TAG, "  TYPE=" + Build.TYPE);
      Log.d(AppConfig.LOG_TAG, "  USER=" + Build.USER);
    }
    
    DisplayMetrics metrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(metrics);
    String msg = null;
    if (metrics.widthPixels < 480 || metrics.heightPixels < 320) {
      // Unsupported screen resolution
      msg = String.format(getString(R.string.unsupported_screen_resolution), getString(R.string.app_name));
    }    
    
    if (msg != null) {
      UnsupportedHardwareDialogView view = UnsupportedHardwareDialogView.getView(this, msg);
      view.show(new DialogView.Delegate() {
        @Override
        public void dialogDidClose(View sender) {
          GameActivityBase.this.finish();
        }
      });
    } else {
      supported = true;
    }
    return supported;
  }
  
  protected void setUpDelegate() {    
  }

  /**
   * Before the GL view exists, any thread counts as the GL thread.
   */
  public boolean isCurrentGLThread() {
    return glview == null || glview.isCurrentGLThread();
  }

  /**
   * Sizes the GL view from the window's content area, swapping the sides so the width is the
   * longer one; a 720 × 1280 area becomes 1280 × 720. The same size is passed to ScreenMetrics.
   */
  protected void startOpenGL() {
    glview = new GLView(this);
    
    // landscape only support
    RawInputHandler.instance().orientation = 3;
    
    View contentView = getWindow().findViewById(android.R.id.content);    
    int width = contentView.getWidth();
    int height = contentView.getHeight();

    // landscape only support
    if (width < height) {
      int tmp = width;
      width = height;
      height = tmp;
    }
    
    // initialize the view, set view size
    glview.setViewSize(width, height);
    ScreenMetrics.setNativeDimensions(width, height);
  }
  
  public GLView getGLView() {
    return glview;
  }
  
  /**
   * Creates the layer for the item details panel, the item modify panel and the floating labels.
   * Both panels start out GONE.
   */
  protected void initializeDynamicInfoView() {
    dynamicInfoView  = new RelativeLayout(this);

    itemDetailsView = new ItemDetailsView(this);
    dynamicInfoView.addView(itemDetailsView);
    itemDetailsView.setVisibility(View.GONE);
    
    itemModifyView = new ItemModifyView(this);
    dynamicInfoView.addView(itemModifyView);
    itemModifyView.setVisibility(View.GONE);
  }

  /**
   * Inflates the app button and the app list as their own overlay; hideTitleScreen adds it on top
   * of everything else. The list is filled from GameContext right away.
   */
  protected void initializeMisavikView() {
    LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    misaVikContentView = (ViewGroup)inflater.inflate(R.layout.game_activity_misavik, null, false);
    
    misaVikButton =  (S8ImageButton)misaVikContentView.findViewById(R.id.misavik_button) ;
    misaVikButton.setImageUrl(ImageUtilExtensions.uiImagePathWithName("misavik_button_image"));

    misaVikView = (GameAppListView)misaVikContentView.findViewById(R.id.game_app_list);
    misaVikView.setup(GameContext.instance().availableGameApps);
  }

  /**
   * Inflates the HUD layout, looks up every view field and wires the click handlers. It also
   * registers this activity for "userInfo" and "availableGameApps" updates, which
   * gameDataDidUpdate handles. Views checked for null here are optional in the layout; the others
   * are assumed present.
   */
  protected void initializeContentView() {
    LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    contentView = (ViewGroup)inflater.inflate(R.layout.main_activity, null, false);

    navigationView = (ViewGroup)contentView.findViewById(R.id.navigation_view);

    hudView = (ViewGroup)contentView.findViewById(R.id.content_view);
    infoMessageView = contentView.findViewById(R.id.info_message_view);
    infoMessageLabel = (TextView)contentView.findViewById(R.id.info_message_label);
    infoMessageView.setVisibility(View.GONE);

    // top header view    
    topHeaderView  = (View)contentView.findViewById(R.id.top_header_view);
    
    infoLabel = (TextView)contentView.findViewById(R.id.info_label);
    // The info label is visible only in QA builds; refreshHeader later writes debug figures into
    // it.
    if (AppConfig.IS_QA) {
      infoLabel.setVisibility(View.VISIBLE);
    } else {
      infoLabel.setVisibility(View.INVISIBLE);
    }
    
    cashButton  = (Button)contentView.findViewById(R.id.cash_button);
    favorButton  = (Button)contentView.findViewById(R.id.favor_button);
    experienceButton  = (Button)contentView.findViewById(R.id.experience_button);
    levelLabel = (TextView)contentView.findViewById(R.id.level_label);
    experienceBarBackgr = (View)contentView.findViewById(R.id.experience_bar_backgr);
    experienceBarView = (View)contentView.findViewById(R.id.experience_bar_view);
    socialButton = (ImageButton)contentView.findViewById(R.id.social_button);
    cameraButton = (ImageButton)contentView.findViewById(R.id.camera_button);
    if (cameraButton != null) {
      cameraButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
          cameraButtonPressed();
        }
      });
    }

    // tool menu
    toolMenuView = (View)contentView.findViewById(R.id.tool_menu_view);
    toolMenuButton = (Button)contentView.findViewById(R.id.tools_button);
    marketMenuItemImageView = (S8ImageView)contentView.findViewById(R.id.market_menu_item_image_view);
    marketMenuItemImageView.setUsePrivateDrawable(true);
    marketMenuItemImageView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Two flavor flags open the market directly. Otherwise the category screen opens, but only
        // when the flavor has one and the tutorial is not running.
        if (AppBase.FARM_STORY() || AppBase.ZOO_STORY()) {
          showMarket();
        } else if (AppBase.HAS_CATEGORY_ACTIVTIY() && !TutorialParser.instance().isUserInTutorial()) {
          showCategory(null);
        }
      }
    });
    
    storageItemImageView = (S8ImageView)contentView.findViewById(R.id.storage_item_image_view);
    if (storageItemImageView != null) {
      storageItemImageView.setUsePrivateDrawable(true);
    }
    
    modeActionButton = (Button)contentView.findViewById(R.id.mode_action_button);
    modeActionButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // During the tutorial the action button does nothing.
        if (!TutorialParser.instance().isUserInTutorial()) {
          showMarket();
        }
      }
    });
    
    modeActionMenuView = (View)contentView.findViewById(R.id.mode_action_menu_view);
    mainMenuButton = (Button)contentView.findViewById(R.id.main_menu_button);

    // visitor header
    visitorHeader = (View)contentView.findViewById(R.id.visitor_header);
    visitorLevelLabel = (TextView)contentView.findViewById(R.id.visitor_level_label);
    visitorNameLabel = (TextView)contentView.findViewById(R.id.visitor_name_label);
    visitorHomeButton = (Button)contentView.findViewById(R.id.visitor_home_button);
      
    // friend menu
    friendMenuView = (View)contentView.findViewById(R.id.friend_menu_view);
    commentButton = (Button)contentView.findViewById(R.id.comments_button);
    wateringLabel = (TextView)contentView.findViewById(R.id.watering_label);
    neighborGiftingButton = (ImageButton)contentView.findViewById(R.id.neighbor_gifting_button);
    if (neighborGiftingButton != null) {
      neighborGiftingButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View sender) {
          giftingButtonTapped();
        }
      });
    }
    
    View wateringButton = (View)contentView.findViewById(R.id.watering_button);
    if (wateringButton != null) {
      wateringButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View button) {
          wateringButtonTapped();
        }
      });
    }
    
    cashButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        goToCashStore();
      }
    });
    
    favorButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        goToFPStore();
      }
    });
    
    // karma bar
    karmaView = (View)contentView.findViewById(R.id.karma_view);
    karmaLowLevelView = (View)contentView.findViewById(R.id.karma_low_level_view);
    karmaMaxLevelView = (View)contentView.findViewById(R.id.karma_max_level_view);
    karmaBarView = (View)contentView.findViewById(R.id.karma_bar_view);
    karmaBarBackgr = (View)contentView.findViewById(R.id.karma_bar_backgr);
    karmaBarLabel = (TextView)contentView.findViewById(R.id.karma_bar_label);
    karmaBarMaxLevelLabel = (TextView)contentView.findViewById(R.id.karma_bar_max_level_label);
      
    // my gifts
    myGiftsView = (View)contentView.findViewById(R.id.my_gifts_view);
    myGiftsButton = (ImageButton)contentView.findViewById(R.id.my_gifts_button);
    myGiftsButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View sender) {
        myGiftsButtonPressed();
      }
    });
    myGiftsLabel = (TextView)contentView.findViewById(R.id.my_gifts_label);
      
    noticeButton = (S8ImageButton)contentView.findViewById(R.id.notice_button);
    noticeButton.setOnClickListener(new View.OnClickListener() {
       @Override
       public void onClick(View arg0) {
         showNoticeDialog();
       }
     });
    
    marketButton = (Button)contentView.findViewById(R.id.market_button);
    editMenuView = (View)contentView.findViewById(R.id.edit_menu_view);
    
    exitEditModeButton = (Button)contentView.findViewById(R.id.exit_edit_mode_button);
    editMoveButton = (Button)contentView.findViewById(R.id.edit_move_button);
    editSellButton = (Button)contentView.findViewById(R.id.edit_sell_button);

    // Visitor, friend, karma and edit views start hidden; setDisplayState reveals the ones needed
    // for the current board.
    visitorHeader.setVisibility(View.INVISIBLE);
    friendMenuView.setVisibility(View.INVISIBLE);  
    if (commentButton != null) {
      commentButton.setVisibility(View.INVISIBLE);
    }
    if (karmaView != null) {
      karmaView.setVisibility(View.INVISIBLE);
    }
    
    editMenuView.setVisibility(View.INVISIBLE); 

    tutorialView = (View)contentView.findViewById(R.id.tutorial_view);
    tutorialLabel = (TextView)contentView.findViewById(R.id.tutorial_label);
    visitorHomeArrowView = (ImageView)contentView.findViewById(R.id.tutorial_home_arrow);
    tutorialView.setVisibility(View.INVISIBLE);
    visitorHomeArrowView.setVisibility(View.INVISIBLE);

    favorSaleImageView = (ImageView)contentView.findViewById(R.id.sale_tag);
    // The sale tag appears only when the store has products on sale and the tutorial is not
    // running. It is set once here, not on each refresh.
    if (StoreManager.instance().hasProductsOnSale() && !TutorialParser.instance().isUserInTutorial()) {
       favorSaleImageView.setVisibility(View.VISIBLE); 
    } else {
      favorSaleImageView.setVisibility(View.INVISIBLE);
    }
    
    allQuestButtonView = (View)contentView.findViewById(R.id.all_quest_button_view);
    questButton1 = (S8ImageButton)contentView.findViewById(R.id.quest_button1);
    questButton2 = (S8ImageButton)contentView.findViewById(R.id.quest_button2);
    questButton3 = (S8ImageButton)contentView.findViewById(R.id.quest_button3);
    
    newQuestArrowImageView1 = (ImageView)contentView.findViewById(R.id.new_quest_arrow_image_view1);
    newQuestArrowImageView2 = (ImageView)contentView.findViewById(R.id.new_quest_arrow_image_view2);
    newQuestArrowImageView3 = (ImageView)contentView.findViewById(R.id.new_quest_arrow_image_view3);
    
    questButtonView1 = (View)contentView.findViewById(R.id.quest_button_view1);
    questButtonView2 = (View)contentView.findViewById(R.id.quest_button_view2);
    questButtonView3 = (View)contentView.findViewById(R.id.quest_button_view3);
    
    // Built in layout order; questButtonPressed and showQuestButton rely on index i matching
    // questButtonViews[i] and the arrow views.
    questButtons = new S8ImageButton[] {
        questButton1,
        questButton2,
        questButton3,
      };
    
    View.OnClickListener questButtonListener = new View.OnClickListener() {
      @Override
      public void onClick(View sender) {
        questButtonPressed(sender);
      }
    };
    // Missing buttons are skipped here, and showQuestButton limits the number of quests to the
    // buttons present before the first missing one.
    for (S8ImageButton b : questButtons) {
      if (b != null) {
        b.setOnClickListener(questButtonListener);
      }
    }
    
    questButtonViews = new View[] {
        questButtonView1,
        questButtonView2,
        questButtonView3,
      };
    
    GameController gc = GameController.instance();
    gc.registerPostGameDataUpdateDelegate("userInfo", (PostGameDataUpdateDelegate)this);
    gc.registerPostGameDataUpdateDelegate("availableGameApps", (PostGameDataUpdateDelegate)this);
    
    S8Activity.startUIEnabledMonitoring();
  }

  /**
   * Opens the favor store only at level 3 or higher, outside the tutorial, and when in-app
   * purchases are enabled.
   */
  public void goToFPStore() {
    if (GameContext.instance().userInfo.getLevel() >= 3 && !TutorialParser.instance().isUserInTutorial()) {
      if (AppConfig.ENABLE_IAP) {
        MarketActivity.goToFPStore(null);
      }      
    }   
  }

  /**
   * Opens the cash store only at level 3 or higher, outside the tutorial, and when the constants
   * give a nonzero cash store category.
   */
  public void goToCashStore() {
    GameContext gcontext = GameContext.instance();
    if (gcontext.userInfo.getLevel() >= 3 && !TutorialParser.instance().isUserInTutorial()) {
      AppConstants appConstants = GameContext.instance().appConstants;
      if (appConstants.cashStoreCategory != 0) {
      try {
          
        // Loaded by name, so builds without this view class still compile. Any failure to find,
        // construct or invoke it ends in the catch, which logs the error and, in QA builds, shows
        // a dialog.
        Class<?> viewClass = Class.forName("com.belratix.dolphin.view.CashStoreView");

        Constructor<?> constructor = viewClass.getConstructor(Context.class);
        Object viewObj = constructor.newInstance(this);

        Method refreshMethod = viewClass.getMethod("refresh");
        refreshMethod.invoke(viewObj);

        Method showMethod = viewClass.getMethod("show");
        showMethod.invoke(viewObj);
      } catch (Exception e) {
          Log.e(AppConfig.LOG_TAG, "GameActivityBase: Override goToCashStore in GameActivity or add CashStoreView in build path.", e);
          if (AppConfig.IS_QA) {
            MessageDialogView.getViewWithFailureMessage(this, "QA only messaage. CashStoreView is not included in build path. Check LogCat for detailed info").show();
          }
        }
      }

    }

  }

  public boolean isInitialized() {
    return initialized;
  }
  
  
  /**
   * Builds the game screen once; later calls do nothing. The order matters: density is stored
   * before views are built, the GL view exists before the HUD, the display state and mode are
   * applied before the title screen is replaced, and GL events queued early are handed over only
   * after rendering starts.
   */
  public void initialize() {
    if (!initialized) {
      if (AppConfig.INFO_LOGGING) { Log.d(AppConfig.LOG_TAG, "GameActivityBase.initialize()");}
          
      ScreenMetrics.density = getResources().getDisplayMetrics().density;
      
      setUpDelegate();    

      startOpenGL();
      initializeDynamicInfoView();
      initializeContentView();
      initializeMisavikView();

      GameContext gcontext = GameContext.instance();
          
      ArrayList<OptionalNotice> optionalNotices = gcontext.optionalNotices;
      boolean foundReceiveGiftNotice = false;
      // Adds a placeholder notice with the action "receiveGift:" when none exists, so
      // updateNoticeButton always reaches updateMyGiftsButton while scanning the list.
      for (OptionalNotice notice : optionalNotices) {
        if (notice.action != null && notice.action.startsWith("receiveGift:")) {
          foundReceiveGiftNotice = true;
          break;
        }
      }
      if (!foundReceiveGiftNotice) {
        OptionalNotice notice = new OptionalNotice();
        notice.action = "receiveGift:";
        optionalNotices.add(notice);
      }

      refreshHeader();
      updateLevelBar(0.5f);
      
      // A board that is neither foreign nor home leaves displayState unchanged, which is null for
      // a new instance.
      if (gcontext.isCurrentBoardForeign()) {
        setDisplayState(GameDisplayState.Foreign);
      } else if (gcontext.isCurrentBoardHome()) {
        setDisplayState(GameDisplayState.Home);
      }
      // Reapplies the current mode, which may have been restored from savedStates, so its menus
      // are drawn on the new views.
      setMode(mode);
      hideTitleScreen();
      // After the title screen's content is replaced, so the offer stays on screen.
      suggestFertilizeAll();
      
      LoginInfo loginInfo = GameContext.instance().loginInfo;
      if (loginInfo.bonusCash > 0) {
        DailyBonusView dailyBonusView =
          new DailyBonusView(AppBase.instance().currentActivity(),
                             loginInfo.bonusCash, loginInfo.dailyBonusCount);
        dailyBonusView.show();
        // Cleared so the daily bonus view is not shown again the next time this screen is built.
        loginInfo.bonusCash = 0; // reset it
      }

      StormHashMap dailyGiftSuggestion = loginInfo.dailyGiftSuggestion;
      // A non-empty gift suggestion from login sends the player to the suggestion page right after
      // start-up.
      if (dailyGiftSuggestion != null && !dailyGiftSuggestion.isEmpty()) {
        AppBase.jumpToPage("DailyGiftSuggestionActivity", 0, 0, 0);
      }
          
      glview.startRendering();

      glview.requestRender();

      // Events queued through queueGLEvent before the GL view existed are passed on in their
      // original order, then the buffer is emptied.
      for (Runnable event : queuedGLEvents) {
        glview.queueEvent(event);
      }
      queuedGLEvents.clear();
          
      initialized = true;
          
      showHUD();

      // Registered under the same name that onPause uses to remove it, and only when no timer is
      // held.
      if (refreshHeaderTimer == null) {
        refreshHeaderTimer = GameLoopTimerSelector.timerSelector("GameActivity.refreshHeader()", new Runnable() {
          @Override
          public void run() {
            GameActivityBase.this.refreshHeader();
          }
        }, 0.0, 0.2, true);
        GameController.instance().addGameLoopTimerSelector(refreshHeaderTimer);
      }
    }
  }
  
  public void releaseOpenGLResource() {
    if (glview != null) {

      glview.releaseResource();
    }
  }
  
  public void refreshOpenGLResource() {
    if (glview != null) {
      // refresh open GL resource
      glview.refreshResource();
    }
  }
  
  /**
   * Before the GL view exists, events are kept in queuedGLEvents and handed over by initialize.
   */
  public void queueGLEvent(Runnable event) {
    if (glview != null) {
      glview.queueEvent(event);
    } else {
      queuedGLEvents.add(event);
    }
  }
  
  public void renderGLFrame() {
    if (glview != null) {

      glview.requestRender();
    }
  }
  
  public boolean isActive() {
    return active;
  }
  
  @Override
  protected void onStart() {
    super.onStart();
  }

  /**
   * Restarts rendering stopped in onStop and rebuilds the app list, since its contents may have
   * changed while the screen was away.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
  
    if (glview != null) {
      glview.startRendering();
    }
    if (misaVikView != null) {
      misaVikView.setup(GameContext.instance().availableGameApps);
    }
  }

  /**
   * Beyond super, the work runs only after initialize. It re-enables the views, sets the game loop
   * update rate to 30, shows the HUD and re-registers the header timer removed in onPause.
   */
  @Override
  protected void onResume() {
    super.onResume();
    
    active = true;
    if (initialized) {
      if (contentView != null) {
        contentView.setEnabled(true);
      }

      if (dynamicInfoView != null) {
        dynamicInfoView.setEnabled(true);
      }
      
      GameController.instance().setUpdateRate(30.0f);
      
      showHUD();

      if (refreshHeaderTimer == null) {
        refreshHeaderTimer = GameLoopTimerSelector.timerSelector("GameActivity.refreshHeader()", new Runnable() {
          @Override
          public void run() {
            GameActivityBase.this.refreshHeader();
          }
        }, 0.0, 0.2, true);
        GameController.instance().addGameLoopTimerSelector(refreshHeaderTimer);
      }
      
      // clean garbage on resume
      System.gc();

    } 
	    
  }
  
  /**
   * The header timer is removed by the name it was registered under, before super.onPause. The
   * views are then disabled and the HUD hidden, but only once initialize has run.
   */
  @Override
  protected void onPause() {
    if (refreshHeaderTimer != null) {
      refreshHeaderTimer = null;
      GameController.instance().removeGameLoopTimerSelector("GameActivity.refreshHeader()");
    }
    super.onPause();
    
    active = false;
    if (initialized) {
      if (contentView != null) {
        contentView.setEnabled(false);
      }
      
      if (dynamicInfoView != null) {
        dynamicInfoView.setEnabled(false);
      }

      hideHUD();      
    }
  }

  /**
   * Tells GameController the game stopped only after loading has finished. Rendering stops either
   * way.
   */
  @Override
  protected void onStop() {
    super.onStop();
    
    if (AppBase.hasLoaded) {
      GameController.instance().gameStopped();      
    }
    
    if (glview != null) {
      glview.stopRendering();
    }

  }

  /**
   * Leaves rendering on when isInternalActivityTransition() reports true.
   */
  public void stopGlView() {
    if (glview != null && !isInternalActivityTransition()) {
      glview.stopRendering();
    }
  }
  
  public void startGlView() {
    if (glview != null) {
      glview.startRendering();
      glview.postInvalidate();
    }
  }
    
  @Override
  protected void onDestroy() {
    super.onDestroy();
  }
  
  /**
   * Returning false keeps the system options menu from appearing. Instead, the menu key leaves
   * edit mode and opens the main menu when the network is up, the screen is initialized and the
   * tutorial is not running.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    if (AppBase.isNetworkAlive && isInitialized() && !TutorialParser.instance().isUserInTutorial()) {
      exitEditMode(null);
      showMainMenu(null);
    }
  
    return false; 
  }
  
  /**
   * Closes one thing per press, in this order: a view handled by ViewUtil, market tab mode, a
   * non-zero mode, the open app list, a visit to a foreign board. With nothing left, or before
   * initialization or during the tutorial, it asks whether to exit.
   */
  @Override  
  public void onBackPressed() {
      
    if (AppConfig.INFO_LOGGING) { Log.d(AppConfig.LOG_TAG, "GameActivity.onBackPressed()"); }

    if (initialized && !TutorialParser.instance().isUserInTutorial()) {
      
      if (ViewUtil.handleBackPressed()) {
        return;
      }
          
      if (isMarketTabMode()) {
        hideMarketTabMode();
        return;
      }

      if (mode != 0) {
        exitEditMode(null);
        return;
      }

      if (misaVikView != null && misaVikView.getVisibility() == View.VISIBLE) {
        misaVikView.setVisibility(View.GONE);
        return;
      }
      
      if (GameContext.instance().isCurrentBoardForeign()) {
        GameActivityBase.this.gotoMyFarm(null);
        return;
      }
      
    }
    
    // nothing else to close, ask to exit
	  exit();
  }
  
  /**
   * On "Yes", after loading has finished, it flushes pending state, saves the music playlist and
   * releases music resources. Pending change events are sent to the server before the process
   * exits; "No" only closes the dialog.
   */
  public void exit() {
    AlertDialog.Builder builder = new AlertDialog.Builder(CallCenter.getGameActivity());
    builder.setMessage("Are you sure you want to exit?")
      .setCancelable(false)
      .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
          if (AppBase.hasLoaded) {
            GameController.instance().flushPendingStateChanges();
            
            MusicController mc = MusicController.instance();
            mc.savePlaylistToDisk();
            mc.releaseResource();

            // try to apply changes before exit
            if (GameContext.instance().hasChangeEvents()) {
              // The server callback exits the process when the changes have been applied. The
              // game-loop timer below, created with 10.0, also exits, so whichever runs first ends
              // the process.
              StormApi.instance().applyChanges(new StormApiRequestDelegate() {
                @Override
                public void apiCalledWithResult(StormHashMap callResult) {
                  ViewUtil.setProcessing(false);
                  System.exit(0);
                }
              });
              
              ViewUtil.setProcessing(true);

              GameController.instance().addGameLoopTimerSelector(GameLoopTimerSelector.timerSelector("GameActivityBase.exit", new Runnable() {
                @Override
                public void run() {
                  ViewUtil.setProcessing(false);
                  System.exit(0);
                }
              }, 10.0, 0.0, true));
            } else {
              System.exit(0);
            }
          } else {
            System.exit(0);
          }
        }
      })
      .setNegativeButton("No", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
          dialog.cancel();
        }
      });
    AlertDialog alert = builder.create();
    alert.show();
  }
  

  /**
   * Refreshes the header from userInfo: QA debug text, a count-up for cash and experience,
   * immediate favor, population and happiness values, and the level bar. It first lets
   * GameController check for a level-up, and it finishes by re-evaluating the notice and gifting
   * buttons.
   */
  public void refreshHeader() {
    GameController.instance().checkIfUserLeveledUp();

    UserInfo userInfo = GameContext.instance().userInfo;

    if (userInfo != null) {
      if (AppConfig.IS_QA) {
        float memMB = Debug.getNativeHeapAllocatedSize() / (1024.0f * 1024.0f);
        // Shows the user id, the GL frame rate and the allocated native heap in MB; 3,145,728
        // bytes shows as 3.00MB.
        String debugHeader = String.format("id: %d, %.1fFPS, native heap: %.2fMB", userInfo.id, glview.getCurrentFrameRate(), memMB);
        infoLabel.setText(debugHeader);
        infoLabel.setVisibility(View.VISIBLE);
      } else {
        infoLabel.setText("");
        infoLabel.setVisibility(View.VISIBLE);
      }
          
      // Scheduled on every refresh while the displayed cash lags the real value. headerAnimation
      // ignores the request when a timer with the same name is already running.
      if (oldCashValue != userInfo.cash) {
        headerAnimation(new Runnable() {
          @Override
          public void run() {
            coinsAnimation();
          }
          
          @Override
          public String toString() {
            // Must match the name that coinsAnimation passes to removeGameLoopTimerSelector, or
            // the finished animation would never be removed.
            return "coinsAnimation";
          }
        });
      }
          
          // Favor is updated in one step, without a count-up.
          if (oldFavorValue != userInfo.favorAmount) {
            oldFavorValue = userInfo.favorAmount;
            favorButton.setText(StringUtil.stringWithAmount(userInfo.favorAmount));
      }
          if (populationButton != null && happinessImageView != null) {
            if (userInfo.population != oldPopulationValue || userInfo.happiness != oldHappinessValue) {
              oldPopulationValue = userInfo.population;
              populationButton.setText(StringUtil.stringWithAmount(oldPopulationValue));

              oldHappinessValue = userInfo.happiness;
              
              String happinessIcon;
              // A population of 40 with happiness 30 gives a ratio of 0.75. With no population,
              // the neutral constant is used instead of dividing by zero.
              if (oldPopulationValue > 0) {
                happinessIcon = UserInfo.happinessIconForRatio((float)oldHappinessValue / (float)oldPopulationValue);
              } else {
                happinessIcon = UserInfo.happinessIconForRatio(GameContext.instance().appConstants.happinessNeutral);
              }
              
          happinessImageView.setBackgroundResource(ImageUtil.getResourceIdByName(happinessIcon));
        }
      }
          if (oldExperienceValue != userInfo.displayExperience) {
        headerAnimation(new Runnable() {
          @Override
          public void run() {
            experienceAnimation();
          }
          
          @Override
          public String toString() {
            return "experienceAnimation";
          }
        });

        // From level 2 on, levelSchedule[level - 2] is the start of the level and
        // levelSchedule[level - 1] the target. With a schedule [100, 250] at level 2 and 175
        // experience, the bar shows (175 - 100) / 150 = 0.5.
        if (userInfo.getLevel() >= 2) {
          int baseExperience = (Integer) GameContext.instance().levelSchedule.get(userInfo.getLevel() - 2);
          int experienceRequired = (Integer) GameContext.instance().levelSchedule.get(userInfo.getLevel() - 1);            
              // Experience below the start of the current level is raised to that start, so the
              // bar never gets a negative fraction from this branch.
              if (userInfo.displayExperience < baseExperience) {
            userInfo.displayExperience = baseExperience;
          }
              updateLevelBar((userInfo.displayExperience - baseExperience) / (float)(experienceRequired - baseExperience));
        } else {
          // At level 1 the bar fills from 0; with a first schedule entry of 100 and 40 experience
          // it shows 0.4.
          int experienceRequired = (Integer) GameContext.instance().levelSchedule.get(userInfo.getLevel() - 1);
          updateLevelBar(userInfo.displayExperience / (float)experienceRequired);
        }
            
            levelLabel.setText(String.valueOf(userInfo.getLevel()));
      }
    }

        
    updateNoticeButton();
    updateNeighborGiftingButton();
  }
    
  /**
   * Uses the Runnable's toString() as the timer name, both to skip a duplicate and to register the
   * timer with the timing values 0.0 and 0.25. Each animation must therefore return a unique,
   * stable name.
   */
  protected void headerAnimation(Runnable r) {
    if (!GameController.instance().isInGameLoopTimedSelector(r.toString())) {
      GameLoopTimerSelector timer = new GameLoopTimerSelector(r.toString(), r, 0.0, 0.25, true);
      GameController.instance().addGameLoopTimerSelector(timer, false);      
    }
  }
  
  public void setEditMode(View view) {
    hideToolMenu();
  }
  
  /**
   * Values above 1 are capped at 1; 0.4 on a 150 px background gives a 60 px bar. The width is
   * written into the layout params object that the bar already holds.
   */
  public void updateLevelBar(float percent) {
    ViewGroup.LayoutParams backgroundFrame;
    
    float clamped = percent > 1.0f ? 1.0f : percent;
    backgroundFrame = experienceBarBackgr.getLayoutParams();
    ViewGroup.LayoutParams foregroundFrame = experienceBarView.getLayoutParams();
    foregroundFrame.width = (int)(backgroundFrame.width * clamped);
  }
  
  /**
   * The app button's visibility depends on the HUD's, so it is re-evaluated after every HUD show
   * or hide.
   */
  public void showHUD() {
    if (hudView != null) {
      hudView.setVisibility(View.VISIBLE);
    }
    refreshMisaVikButton();
  }
  
  public void hideHUD() {
    if (hudView != null) {
      hudView.setVisibility(View.INVISIBLE);
    }
    refreshMisaVikButton();
  }
  
  /**
   * Creates four labels on first use and adds them to dynamicInfoView, so that view must already
   * exist. The same four views are reused for the life of the activity.
   */
  public Queue<AnimatedLabelView> getAnimatedLabelLoop() {
    if ( animatedLabelLoop == null ) {
      animatedLabelLoop = new LinkedList<AnimatedLabelView>();
      animatedLabelLoop.add(new AnimatedLabelView(this));
      animatedLabelLoop.add(new AnimatedLabelView(this));
      animatedLabelLoop.add(new AnimatedLabelView(this));
      animatedLabelLoop.add(new AnimatedLabelView(this));
        
      for (AnimatedLabelView label : animatedLabelLoop) {
        dynamicInfoView.addView(label);
      }
    }
    return animatedLabelLoop;      
  }
    
  /**
   * Each call adds a new view to dynamicInfoView; this method does not remove it again.
   */
  public void addNewAnimatedLabel(List<Long> data, Vertex point) {
    // create a label outside the shared loop and add it to the view;
    // it is animated later by showDynamicAnimatedLabels()
    AnimatedLabelView animatedLabel = new AnimatedLabelView(this);
    animatedLabel.setupAnimatedLabel(data, point); 
    dynamicInfoView.addView(animatedLabel);
    
    if ( dynamicLabelLoop == null ) {
      dynamicLabelLoop = new LinkedList<AnimatedLabelView>();
    }
    dynamicLabelLoop.add(animatedLabel);
    // do not execute animation here
  }
  
  /**
   * Call only after at least one addNewAnimatedLabel, since the batch list is null between
   * batches.
   */
  public void showDynamicAnimatedLabels() {
    // loop and execute animation here with playFloatUp()
    for (AnimatedLabelView animatedLabel : dynamicLabelLoop) {
      animatedLabel.playFloatUp();
    }
    
    // reset the loop
    dynamicLabelLoop = null;
  }
  
  /**
   * Takes the oldest label from the ring and puts it back at the tail. Calls cycle through the
   * four views, and a fifth call restarts the label used by the first.
   */
  @Override
  public void showAnimatedLabel(List<Long> data, Vertex point) {
    AnimatedLabelView animatedLabel = getAnimatedLabelLoop().poll();
    getAnimatedLabelLoop().offer(animatedLabel);
    animatedLabel.setupAnimatedLabel(data, point);
    animatedLabel.playFloatUp();
  }
  
  @Override
  public void showAnimatedLabel(long coins, long gems, long exp, long karma, Vertex point) {
    // The shorter overloads pass 0 for water and energy; a 0 amount sets no text for that
    // resource.
    this.showAnimatedLabel(coins, gems, exp, karma, 0L, 0, point);
  }
  @Override
  public void showAnimatedLabel(long coins, long gems, long exp, long karma, long water, Vertex point) {
      this.showAnimatedLabel(coins, gems, exp, karma, water, 0, point);
  }
  /**
   * Reuses the oldest label from the ring, fills one line per non-zero amount and floats it up
   * above the grid cell of point.
   */
  @Override
  public void showAnimatedLabel(long coins, long gems, long exp, long karma, long water, int energy, Vertex point) {
    AnimatedLabelView animatedLabel = getAnimatedLabelLoop().poll();
      
    getAnimatedLabelLoop().offer(animatedLabel);
    animatedLabel.initialize();
    
    if (coins != 0) {
      // Formats with a sign and grouping, so 1250 becomes "+1,250" and -40 becomes "-40" in an
      // English locale.
      animatedLabel.setCoins(String.format("%+,d",coins));     
      // Resets the header count-up to its full budget, so the cash counter takes the whole
      // animation time to reach the new value.
      timeForCashAnimation = HUD_ANIMATION_LENGTH;
    }
    if (gems != 0) {
      animatedLabel.setGems(String.format("%+,d",gems));
    }
    if (exp != 0) {
      animatedLabel.setExperience(String.format("%+,d",exp));
      timeForExpAnimation = HUD_ANIMATION_LENGTH;
    }
    if (karma != 0) {
      animatedLabel.setKarma(String.format("%+,d",karma));
    }
    if (water != 0) {
      animatedLabel.setWater(String.format("%+,d",water));     
    }
    if (energy != 0) {
        animatedLabel.setEnergy(String.format("%+,d",energy));
    }

    // Changes the caller's Vertex: it is snapped to the grid, then moved back by a quarter cell on
    // x and z before being converted to screen coordinates.
    point.snapToGrid();      
    point.x -= 0.25f;
    point.z -= 0.25f;
    
    CGPoint center = DriveEngine.currentScene.screenCoordinatesForVertex(point);
    animatedLabel.setCenter((int)center.x, (int)center.y);
    animatedLabel.playFloatUp();
  }

  public void setCurrentItemId(int itemId) {
    this.currentItemId = itemId;
  }
  
  /**
   * Returns 2 when no item is set, or when mode 7 is active or suggested; otherwise it returns the
   * stored id.
   */
  public int getCurrentItemId() {
    if (currentItemId == 0 || ConfirmModel.instance().getSuggestedMode() == 7 || mode == 7) {
      return 2;
    }
    return currentItemId;
  }
  
  public void setPlantMode() {
  }
  
  /**
   * Does nothing unless the tutorial allows leaving edit mode. Foreign and Mission keep their
   * display state; any other state returns to Home. The tutorial is then told that market mode
   * ended.
   */
  public void exitEditMode(View button) {
    if (TutorialParser.instance().canExitEditMode()) {
      setMode(0);
      editMenuView.setVisibility(View.INVISIBLE);
      
      switch (displayState) {
        case Foreign:
        case Mission:
          break;   
        default:
          setDisplayState(GameDisplayState.Home);
          break;
      }
      
      TutorialParser.instance().marketModeExited();   
    }
  }
    
  public void updateDetailsView() {
    // Refreshes the details panel only while it is visible and timeSinceLastUpdate() has reached
    // at least 1.
    if (ItemDetailsView.instance().getVisibility() == View.VISIBLE && ItemDetailsView.instance().timeSinceLastUpdate() >= 1) {
      ItemDetailsView.instance().refresh();
    }
  }

  public void sellCell(Cell cell) {
    Item item = Item.loadById(cell.itemId);
    // no confirmation for cheap items without favor cost
    if (item.favorCost > 0 || item.cost >= GameContext.instance().appConstants.sellItemCostConfirmThreshold) {
      ConfirmSellDialogView view = new ConfirmSellDialogView(this, cell);
      ViewUtil.showOverlay(view);
    } else {
      confirmedSellCell(cell);
    }
  }
  
  /**
   * Measures the cash before and after the sale to get the amount for the floating label; going
   * from 1200 to 1450 shows "+250". It then clears the suggestion, the selection and the details
   * panel.
   */
  public void confirmedSellCell(Cell cell) {
    long oldCash = GameContext.instance().userInfo.cash;    
    BoardManager.instance().sellCell(cell);    
    showAnimatedLabel(GameContext.instance().userInfo.cash - oldCash, 0L, 0L, 0L, cell.getPoint());

    ConfirmModel.instance().removeSuggestion();
    GameController.instance().setSelectedCell(null);
    ItemDetailsView.instance().update(null);
    AppBase.instance().playSound("delete_item");
  }

  /**
   * Checks whether the rotated variant fits at the same point before moving, and if so moves the
   * cell to the rotated item's id and re-attaches it to the cursor.
   */
  public void rotateCell(Cell cell) {
    Item item = cell.getItem();
    if (!BoardManager.instance().canMoveCell(cell, cell.getPoint(), item.getRotatedItem().id)) {
      int msgDuration = 1;
      showInfoMessage("This item can't be rotated here.  Try moving it first.", msgDuration, 2);
    } else {
      BoardManager.instance().moveCell(cell, cell.getPoint(), item.getRotatedItem().id);
      Cursor.instance().setAttachedCell(cell);
      ItemModifyView.instance().update(cell);
      AppBase.instance().playSound("plant_decoration");
    }
  }

  /**
   * The cursor and the modify panel are cleared only when storing succeeds; the sound plays either
   * way.
   */
  public void storeCell(Cell cell) {
    if (BoardManager.instance().storeCell(cell)) {
      Cursor.instance().setAttachedCell(null);
      ItemModifyView.instance().hide();
    }
    AppBase.instance().playSound("delete_item");
  }
  
  /**
   * Shows the gifts view only with unread news. The gift icon is used when gift news make up more
   * than half of it: 5 unread with 3 gifts gives the gift icon, with 2 gifts the message icon.
   */
  protected void updateMyGiftsButton() {
    if (myGiftsLabel != null) {
      int unreadNewsCount = MessageCenterActivity.unreadNewsCount();
      myGiftsLabel.setText(String.valueOf(unreadNewsCount));
      if (unreadNewsCount > 0) {
        int unreadGiftNewsCount = MessageCenterActivity.unreadGiftNewsCount();
        if (unreadGiftNewsCount > unreadNewsCount / 2.0f) {
          myGiftsButton.setImageResource(R.drawable.gifting_my_gifts_button);
        } else {
          myGiftsButton.setImageResource(R.drawable.notice_message_button);
        }
        myGiftsView.setVisibility(View.VISIBLE);
      } else {
        myGiftsView.setVisibility(View.INVISIBLE);
      }
    }
  }

  /**
   * Both buttons are hidden first, so every early return leaves them hidden. The notices are
   * scanned in order: a receiveGift notice updates the gifts view and stops the scan if that view
   * became visible, and the first other notice fills the notice button and records its index.
   */
  protected void updateNoticeButton() {
    noticeButton.setVisibility(View.INVISIBLE);
    myGiftsView.setVisibility(View.INVISIBLE);

    if (displayState != GameDisplayState.Home || TutorialParser.instance().isUserInTutorial()) {
      return;
    }

    if (mainMenuButton.getVisibility() != View.VISIBLE) {
      return;
    }
        
    // Reset before the scan, so that with no eligible notice showNoticeDialog does nothing.
    currentOptionalNoticeIndex = -1;
        
    ArrayList<OptionalNotice> optionalNotices = GameContext.instance().optionalNotices;
        
    for (int i = 0; optionalNotices != null && i < optionalNotices.size(); i++) {
      OptionalNotice notice = optionalNotices.get(i);
          
      if (notice.action != null && notice.action.startsWith("receiveGift:")) {
        updateMyGiftsButton();
        // With notices [receiveGift, news], unread gifts stop the scan here and the notice button
        // stays hidden. With none unread, the scan goes on and shows the news notice at index 1.
        if (myGiftsView.getVisibility() == View.VISIBLE) {
          break;
        }
      } else {
        String icon = notice.icon;
        if (icon == null || icon.length() == 0) {
          noticeButton.setImageResource(R.drawable.notice_news_button);
        } else {
          noticeButton.setImageUrl(icon);
        }
            
        noticeButton.setVisibility(View.VISIBLE);
        
        currentOptionalNoticeIndex = i;
        break;
      }
    }
  }

  /**
   * Shows the notice recorded by updateNoticeButton, using default header and button images when
   * the notice gives none, then removes it from the list. The button is recomputed because the
   * later indices have shifted.
   */
  protected void showNoticeDialog() {
    if (AppBase.hasLoaded) { 
      if (currentOptionalNoticeIndex >= 0) {
        ArrayList<OptionalNotice> optionalNotices = GameContext.instance().optionalNotices;
        OptionalNotice notice = optionalNotices.get(currentOptionalNoticeIndex);

        String headerImage = (notice.headerImage != null && notice.headerImage.length() > 0) ? notice.headerImage : "header_success.png";
        String buttonImage = (notice.buttonImage != null && notice.buttonImage.length() > 0) ? notice.buttonImage : "";
        String action = (notice.action != null && notice.action.length() > 0) ? notice.action : "";

        MessageDialogView.getView(this, headerImage, notice.text, null, buttonImage, action).show();
          
        optionalNotices.remove(currentOptionalNoticeIndex);
            
        updateNoticeButton();
      }
    } 
  } 
  
  /**
   * Kept hidden during the tutorial; socialButton is optional in the layout.
   */
  public void showSocialButton() {
    if (socialButton != null) {
      socialButton.setVisibility(TutorialParser.instance().isUserInTutorial() ? View.INVISIBLE : View.VISIBLE);
    }
  }
  
  public void hideSocialButton() {
    if (socialButton != null) {
      socialButton.setVisibility(View.INVISIBLE);
    }
  }
  
  protected void cameraButtonPressed() {
    if (AppBase.hasLoaded) {
      AppBase.jumpToPage("ScreenShotActivity", 0, 0, 0);
    }
  }
  
  protected void myGiftsButtonPressed() { 
    if (AppBase.hasLoaded) {
      CallCenter.set("MessageCenterActivity", "onBackEnterAnimation", 0);
      CallCenter.set("MessageCenterActivity", "onBackExitAnimation", 0);
      Intent intent = CallCenter.getActivityIntent(this, "MessageCenterActivity");
      startActivity(intent, R.anim.slide_right, AppBase.menuSlideOutSound);
    }
  }
    
  /**
   * Neighbor gifting state cached by updateNeighborGiftingButton and read by giftingButtonTapped;
   * the first three fields are also saved and restored.
   */
  protected boolean cachedCanGiftNeighbor;
  protected boolean oldCachedCanGiftNeighbor;
  protected ProfileInfo cachedForeignProfileInfo;
  protected ArrayList<Object> cachedGroupMembers;
  protected boolean cachedIsForeignPlayerANeighbor;

  /**
   * The button is visible only on a foreign board whose owner is in the group member list. The
   * membership lookup runs again only when the foreign profile or the member list is a different
   * object than last time; otherwise the cached flags are reused.
   */
  protected void updateNeighborGiftingButton() {
    boolean neighborGiftingHidden = true;
    
    if (GameContext.instance().isCurrentBoardForeign()) {  
      int imageId;
      
      if (cachedForeignProfileInfo != GameContext.instance().foreignProfileInfo 
          || cachedGroupMembers != GameContext.instance().groupMembers) {
        cachedCanGiftNeighbor = false;
        cachedIsForeignPlayerANeighbor = false;
    
        cachedForeignProfileInfo = GameContext.instance().foreignProfileInfo;
        cachedGroupMembers = GameContext.instance().groupMembers;

        if (cachedForeignProfileInfo != null && cachedGroupMembers != null) {
          for (Object obj : cachedGroupMembers) {
            StormHashMap neighborItem = (StormHashMap)obj;
            // Matches on accountId; the member's canSendGift flag chooses between the enabled and
            // disabled gift image.
            if (cachedForeignProfileInfo.accountId == neighborItem.getInt("accountId")) {
              cachedIsForeignPlayerANeighbor = true;
              cachedCanGiftNeighbor = neighborItem.getBoolean("canSendGift");
              
              if (cachedCanGiftNeighbor) {
                imageId = R.drawable.gifting_send_gift_button;
              } else {
                imageId = R.drawable.gifting_send_gift_button_disabled;
              }

          neighborGiftingButton.setVisibility(View.VISIBLE);
      neighborGiftingButton.setImageResource(imageId);
                 
      break;
            }
          }
        }
      }
       
      if (cachedIsForeignPlayerANeighbor) {
        // Reapplies the image when the cached flag differs from oldCachedCanGiftNeighbor.
        if (cachedCanGiftNeighbor != oldCachedCanGiftNeighbor) {
          if (cachedCanGiftNeighbor) {
            imageId = R.drawable.gifting_send_gift_button;
          } else {
            imageId = R.drawable.gifting_send_gift_button_disabled;
          }
          neighborGiftingButton.setImageResource(imageId);  
        }
        neighborGiftingHidden = false;
      }
    }    
        neighborGiftingButton.setVisibility(neighborGiftingHidden ? View.INVISIBLE : View.VISIBLE);    
  }
  
  /**
   * Opens the gift screen for the visited neighbor when a gift can be sent today. When it cannot,
   * a dialog names the neighbor. For a non-neighbor only an error is logged.
   */
  protected void giftingButtonTapped() {
    if (AppBase.hasLoaded) {
      if (cachedIsForeignPlayerANeighbor) {
        if (cachedCanGiftNeighbor) {
          // These CallCenter values must be set before the intent is built, so the gift screen
          // knows the recipient and how to close.
          CallCenter.set("GiftActivity", "recipientAccountId", cachedForeignProfileInfo.accountId);
          CallCenter.set("GiftActivity", "onClosePageName", ""); 
          CallCenter.set("GiftActivity", "onCloseExitAnimation", R.anim.slide_in_to_right);
          Intent intent = CallCenter.getActivityIntent(this, "GiftActivity");
          startActivity(intent, R.anim.slide_out_from_right, AppBase.menuSlideInSound);          
        } else {
          MessageDialogView.getView(this, "header_failure.png", 
                                    String.format("You have already sent a gift to %s today. You can send them another gift tomorrow.", cachedForeignProfileInfo.name), 
                                    "", "", "").show();
        }
      } else {
        Log.e(AppConfig.LOG_TAG, "How can this be triggered for non-neighbor??");
      }
    }
  }
  
  public ViewGroup getContentView() {
    return contentView;
  }
  
  public ViewGroup getDynamicInfoView() {
    return dynamicInfoView;
  }

  /**
   * Outside the tutorial this hides the tutorial view instead of showing it.
   */
  public void showTutorial() {
    if (!TutorialParser.instance().isUserInTutorial()) {
      hideTutorial();
    } else {
      if (tutorialView.getVisibility() != View.VISIBLE) {
        tutorialView.setVisibility(View.VISIBLE);
      }
      
    }
  }

  public void hideTutorial() {
    tutorialView.setVisibility(View.INVISIBLE);
  }

  /**
   * Changes the arrow only when its visibility actually changes. Showing it also starts the
   * tutorial flash, so repeated calls do not restart the flash.
   */
  public void setArrowHidden(boolean hidden) {
    int newVisibility;

    if (hidden) {
      newVisibility = View.INVISIBLE;
    } else {
      newVisibility = View.VISIBLE;
    }

    if (visitorHomeArrowView.getVisibility() != newVisibility) {
      visitorHomeArrowView.setVisibility(newVisibility);
      
      if (!hidden) {
        TutorialParser.flashArrow(visitorHomeArrowView, 1);
      }
    }

  }

  public ItemDetailsView getItemDetailsView() {
    return itemDetailsView;
  }
  
  public ItemModifyView getItemModifyView() {
    return itemModifyView;
  }

  /**
   * Remaining count-up budget for the cash header. showAnimatedLabel resets it to
   * HUD_ANIMATION_LENGTH, and coinsAnimation uses it up by HUD_ANIMATION_INTERVAL per tick.
   */
  public int timeForCashAnimation;
  public int timeForExpAnimation;

  /**
   * Moves the displayed cash one step toward the real value per tick and removes its own timer
   * once they match. With a full budget and a gap of 700, the steps are 100, 100, 100, 100, 100
   * and a final 200, because the last tick, with the budget at 0, jumps the rest.
   */
  public void coinsAnimation() {
    UserInfo userInfo = GameContext.instance().userInfo;

    if (userInfo.cash == oldCashValue) {
      timeForCashAnimation = 0;
      GameController.instance().removeGameLoopTimerSelector("coinsAnimation");
    } else {
        if (timeForCashAnimation <= 0) {
            timeForCashAnimation = HUD_ANIMATION_LENGTH;
        }
      // The integer division gives the steps left, including this one: 1500 → 7, 1250 → 6 and so
      // on down to 250 → 2.
      long numOfIntervals = (long)(Math.floor(timeForCashAnimation / HUD_ANIMATION_INTERVAL)) + 1;
      timeForCashAnimation = Math.max(0, timeForCashAnimation - HUD_ANIMATION_INTERVAL);
      
      long cashIncrement;
      // A gap smaller than the step count moves by 1 at a time; a gap of 3 with 7 steps left moves
      // +1.
      if (Math.abs(userInfo.cash -  oldCashValue) < numOfIntervals) {
        cashIncrement = userInfo.cash > oldCashValue ? 1 : -1;
      } else {
        cashIncrement = (long)Math.floor((userInfo.cash - oldCashValue) / numOfIntervals);
      }
      
      if (timeForCashAnimation == 0) {
        cashIncrement = userInfo.cash - oldCashValue;
      }
      
      oldCashValue += cashIncrement;
      
      // Stops the counter from passing the target when the step overshoots.
      if ((cashIncrement > 0 && oldCashValue > userInfo.cash) || 
          (cashIncrement < 0 && oldCashValue < userInfo.cash)) {
        oldCashValue = userInfo.cash;
      }

      cashButton.setText(StringUtil.stringWithAmount(oldCashValue));      
    }
  }

  /**
   * Same stepping as coinsAnimation, applied to displayExperience and timeForExpAnimation. The
   * result is narrowed back to int after adding the long step.
   */
  public void experienceAnimation() {
    UserInfo userInfo = GameContext.instance().userInfo;
    
    if (userInfo.displayExperience == oldExperienceValue) {
      timeForExpAnimation = 0;
      GameController.instance().removeGameLoopTimerSelector("experienceAnimation");
    } else {
        
        if (timeForExpAnimation <= 0) {
            timeForExpAnimation = HUD_ANIMATION_LENGTH;
        }
      long numOfIntervals = (long)(Math.floor(timeForExpAnimation / HUD_ANIMATION_INTERVAL)) + 1;
      timeForExpAnimation = Math.max(0, timeForExpAnimation - HUD_ANIMATION_INTERVAL);
      
      long expIncrement;
      if (Math.abs(userInfo.displayExperience -  oldExperienceValue) < numOfIntervals) {
        expIncrement = userInfo.displayExperience > oldExperienceValue ? 1 : -1;
      } else {
        expIncrement = (long)Math.floor((userInfo.displayExperience - oldExperienceValue) / numOfIntervals);
      }
      
      if (timeForExpAnimation == 0) {
        expIncrement = userInfo.displayExperience - oldExperienceValue;
      }
      
      oldExperienceValue = (int)(oldExperienceValue + expIncrement);
      
      if ((expIncrement > 0 && oldExperienceValue > userInfo.displayExperience) || 
          (expIncrement < 0 && oldExperienceValue < userInfo.displayExperience)) {
        oldExperienceValue = userInfo.displayExperience;
      }

      experienceButton.setText(StringUtil.stringWithAmount(oldExperienceValue));      

    }
  }
  
  public boolean getMarketTabMode() {
    return marketTabMode;
  }
  
  /**
   * Enters mode 10 first, while marketTabMode is still false, so setMode applies the Design state
   * unless the previous mode was 9. It then hides the header, social, camera, app, quest and
   * navigation views, and refreshes the cells, the star target and the expansion view.
   */
  public void setMarketTabMode() {
    setMode(10);

    topHeaderView.setVisibility(View.INVISIBLE);
    editMenuView.setVisibility(View.INVISIBLE);
    hideSocialButton();
    if (cameraButton != null) {
      cameraButton.setVisibility(View.INVISIBLE);
    }
    showMisaVikButton(false);

    if (misaVikContentView != null) {
      misaVikContentView.setVisibility(View.INVISIBLE);
    }
    showQuestButton(false);
    
    if (navigationView != null) {
      navigationView.setVisibility(View.INVISIBLE);
    }
    
    marketTabMode = true;          
    

    BoardManager.instance().refreshAllCells();


    InteractiveReward.instance().interactiveRewardDriveStar().updateCollectionTarget();
    
    OnBoardExpansion.instance().refreshView();
    
  }
  
  public void refreshMarketTabView() {
    
  }
  
  /**
   * Hides the same views as setMarketTabMode but does not change the mode or refresh the board.
   */
  public void refreshMarketTabMode() {
    topHeaderView.setVisibility(View.INVISIBLE);
    hideSocialButton();
    if (cameraButton != null) {
      cameraButton.setVisibility(View.INVISIBLE);
    }
    showMisaVikButton(false);
    showQuestButton(false);
    
    if (navigationView != null) {
      navigationView.setVisibility(View.INVISIBLE);
    }
    
    marketTabMode = true;  
  }

  public boolean isMarketTabMode() {
    return marketTabMode;
  }
  
  /**
   * Resets the mode while marketTabMode is still true, restores the header and buttons, then sets
   * the flag false before refresh. It ends in the Home display state and releases cached images.
   */
  public void hideMarketTabMode() {
    setNoneMode();

    topHeaderView.setVisibility(View.VISIBLE);
    showSocialButton();
    displayStateShowCamera();
    showMisaVikButton(true);
    showQuestButton(true);

    
    if (navigationView != null) {
      navigationView.setVisibility(View.VISIBLE);
    }
    
    marketTabMode = false;
    refresh();

    BoardManager.instance().refreshAllCells();

    TutorialParser.instance().marketClosedNoSelection();
    
    setDisplayState(GameDisplayState.Home);      
    
    InteractiveReward.instance().interactiveRewardDriveStar().updateCollectionTarget();
    
    OnBoardExpansion.instance().refreshView();
    
    ImageUtil.instance().releaseImages();
    
  }
  
  public void minimizeMarketTabs() {
  }
  
  public boolean marketTabVisible() {
    return false;
  }

  /**
   * Marks the scene dirty only when the flag actually changes, so repeated calls with the same
   * value cause no redraw.
   */
  public void setPlacingGroundTile(boolean value) {    
    if(placingGroundTile != value) {
      placingGroundTile = value;
      DriveEngine.currentScene.dirtyScene();
    }
  }
  
  public boolean isPlacingGroundTile() {
    return placingGroundTile;
  }
  
  public void setPlacingWallItems(boolean value) {
    if (placingWallItems != value) {
      placingWallItems = value;
      DriveEngine.currentScene.dirtyScene();
    }
  }
  
  public boolean isPlacingWallItems() {
    return placingWallItems;
  }

  public void misaVikButtonTapped(View view) {
    // Shows the list as it was last set up, without rebuilding it; showMisaVikView(true) rebuilds
    // it first.
    misaVikView.setVisibility(View.VISIBLE);
  }

  /**
   * A missing target app is ignored. The app list is closed whether or not the launch succeeded.
   */
  public void startGameApp(String packageName) {
    try {
      Intent intent = CallCenter.getGameAppIntent(this, packageName);
      
      startActivity(intent);
    } catch (ActivityNotFoundException e) {
    }

    if (misaVikView != null) {
      misaVikView.setVisibility(View.GONE);
    }
  }

  /**
   * After initialization, keys that GameInputHandler can consume are queued for the game loop and
   * reported as handled. All other keys go through normal dispatch.
   */
  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {                       
    boolean consumed;
    
    if (initialized && GameInputHandler.instance().canConsume(event)) {
      GameInputHandler.instance().enqueueInput(event);
      consumed = true;

    } else {
      consumed = super.dispatchKeyEvent(event);
    }
    return consumed;
  }

  /**
   * setDisplayState has specific layouts only for Home, Foreign and Digging. The other states keep
   * everything that displayStateHideAll hid.
   */
  public static enum GameDisplayState {
    Home,
    Foreign,
    Digging,
    Design,
    Unstore,
    BuyFromMarket,
    CashFpStore,
    Mission,
  }

  /**
   * Hides every HUD group that a display state might show. Passing false to the quest and app
   * buttons also records that request, so later refreshes keep them hidden.
   */
  protected void displayStateHideAll() {
    mainMenuButton.setVisibility(View.INVISIBLE);
    friendMenuView.setVisibility(View.INVISIBLE);

    if (karmaView != null) {
      karmaView.setVisibility(View.INVISIBLE);
    }
    if (commentButton != null) {
      commentButton.setVisibility(View.INVISIBLE);
    }

    visitorHeader.setVisibility(View.INVISIBLE);
    visitorHomeButton.setVisibility(View.INVISIBLE);

    displayStateHideHome();

    noticeButton.setVisibility(View.INVISIBLE);
    if (cameraButton != null) {
      cameraButton.setVisibility(View.INVISIBLE);
    }

    if (storageItemImageView != null) {
      storageItemImageView.setVisibility(View.INVISIBLE);
    }
    
    showQuestButton(false);
    showMisaVikButton(false);

  }

  /**
   * Shows the visitor layout with the visited profile's name, level and water. The home button
   * appears only if the tutorial allows it, and the karma bar shows the player's own karma.
   */
  protected void displayStateShowFriendMenu() {
    mainMenuButton.setVisibility(View.VISIBLE);
    showSocialButton();
    
    friendMenuView.setVisibility(View.VISIBLE);  
    if (karmaView != null) {
      karmaView.setVisibility(View.VISIBLE);
    }
    
    
    if (commentButton != null) {
      if (TutorialParser.instance().isUserInTutorial()) {
        commentButton.setVisibility(View.INVISIBLE);
      } else {
        commentButton.setVisibility(View.VISIBLE);
      }
    }    
    
    visitorHeader.setVisibility(View.VISIBLE);
    
    if (TutorialParser.instance().homeButtonAllowed()) {
      visitorHomeButton.setVisibility(View.VISIBLE);
    } else {
      visitorHomeButton.setVisibility(View.INVISIBLE);
    }
    
    GameContext gcontext = GameContext.instance();
    ProfileInfo foreignProfileInfo = gcontext.foreignProfileInfo;
    if (foreignProfileInfo != null) {
      visitorNameLabel.setText(foreignProfileInfo.name);
      visitorLevelLabel.setText(String.valueOf(foreignProfileInfo.level));
      
      updateWateringLabel(foreignProfileInfo.water);
    }
    
    updateKarmaBar(gcontext.userInfo.karmaAmount);
  }

  /**
   * Like showMarketItemButton, but exitMarketModeButton is used without a null check, so the
   * layout must provide it when this runs.
   */
  protected void displayStateShowMarketItemButton() {
    showActionModeMenu(0);
    marketMenuItemImageView.setVisibility(View.VISIBLE);
    exitMarketModeButton.setVisibility(View.VISIBLE);
    modeActionButton.setEnabled(true);
    
    Item item = Item.loadById(getCurrentItemId());
    marketMenuItemImageView.setImageUrl( ImageUtilExtensions.itemThumbnailImageUrlWithFileName(item.imagePath) );
  }

    /**
     * The main menu button is left as it was while the tutorial runs.
     */
    protected void displayStateShowHome() {
        topHeaderView.setVisibility(View.VISIBLE);
        toolMenuView.setVisibility(View.VISIBLE);

        showSocialButton();

        if (!TutorialParser.instance().isUserInTutorial()) {
            mainMenuButton.setVisibility(View.VISIBLE);
        }
  }

  protected void displayStateHideHome() {
        topHeaderView.setVisibility(View.INVISIBLE);
        toolMenuView.setVisibility(View.INVISIBLE);

        hideSocialButton();

        if (!TutorialParser.instance().isUserInTutorial()) {
            mainMenuButton.setVisibility(View.INVISIBLE);
        }
  }

  protected void displayStateShowCamera() {
    if (cameraButton != null) {
      cameraButton.setVisibility(TutorialParser.instance().isUserInTutorial() ? View.INVISIBLE : View.VISIBLE);
    }
  }

  /**
   * Shows the storage thumbnail for getCurrentItemId, or hides it when no item is found for that
   * id.
   */
  protected void displayStateShowStorageItemButton() {
    if (storageItemImageView != null) {
      
      Item item = Item.loadById(getCurrentItemId());
      if (item != null) {
      storageItemImageView.setImageUrl( ImageUtilExtensions.itemThumbnailImageUrlWithFileName(item.imagePath) );
        storageItemImageView.setVisibility(View.VISIBLE);
      } else {
        storageItemImageView.setVisibility(View.INVISIBLE);
      }
    }    
  }

  public void displayStateHideStorageItemButton() {
    if (storageItemImageView != null) {
      storageItemImageView.setVisibility(View.INVISIBLE);
    }
  }

  /**
   * Null until the first setDisplayState call.
   */
  private GameDisplayState displayState;

  public GameDisplayState displayState() {
    return displayState;
  }

  /**
   * Always hides everything first, then shows the groups for the new state. Home adds the notice
   * button; Foreign closes the tool, edit and action menus and shows quests only when a friend
   * quest part is unfinished.
   */
  public void setDisplayState(GameDisplayState state) {
    displayState = state;

    displayStateHideAll();

    switch (displayState) {
      case Home:
        displayStateShowHome();
        displayStateShowCamera();
        updateNoticeButton();
        showQuestButton(true);
        showMisaVikButton(true);
        break;

      case Foreign:
        displayStateShowFriendMenu();
        displayStateShowCamera();
        hideToolMenu();
        hideEditMenu();
        hideActionModeMenu();
        showQuestButton(GameContext.instance().userInfo.hasUnfinishedFriendQuestPart());
        showMisaVikButton(true);
        break;

      case Digging:
        showQuestButton(true);
        showMisaVikButton(true);
        break;

      default:
        break;
    }
      
  }
  
  /**
   * Finds which button was tapped, hides its new-quest arrow and opens the progress dialog for the
   * matching quest. The intro dialog follows the first time a quest is opened.
   */
  public void questButtonPressed(View sender) {
    if (AppBase.hasLoaded) {
      Quest quest = null;
      int numHiddenButtons = 0;
      for (int i = 0, count = questButtons.length; i < count; i++) {
        S8ImageButton questButton = questButtons[i];
        if (sender == questButton) {
          // currentQuestsDisplayed has no entries for hidden buttons, so the hidden containers
          // before the tapped one are skipped. With button 0 hidden on a foreign board, tapping
          // button 1 reads entry 0.
          quest = currentQuestsDisplayed.get(i - numHiddenButtons);
          
          ImageView newQuestArrowImageView = null;
          switch (i) {
            case 0:
              newQuestArrowImageView = newQuestArrowImageView1;
              break;
            case 1:
              newQuestArrowImageView = newQuestArrowImageView2;
              break;
            case 2:
              newQuestArrowImageView = newQuestArrowImageView3;
              break;
          }
          if (newQuestArrowImageView != null) {
            newQuestArrowImageView.clearAnimation();
            newQuestArrowImageView.setVisibility(View.INVISIBLE);
          }
          break;
        } else if (questButtonViews[i].getVisibility() != View.VISIBLE) {
          // quest buttons may not be visible sequentially 
          ++numHiddenButtons;
        }
      }
      if (quest == null) {
        return;
      }
      
      // Under one AppBase flavor flag, opening a quest with no progress entry records a StartQuest
      // change event and stores its start time. The event is therefore recorded once per quest,
      // and GameController is then told the quest was opened.
      if (AppBase.CRIME_STORY()) {
        String questIdString = String.valueOf(quest.id);
        GameContext gcontext = GameContext.instance();
        StormHashMap questProgressMap = gcontext.userInfo.questProgressMap().getDictionary(questIdString);
        if (questProgressMap == null) {
          int now = gcontext.now();
          ChangeEvent.StartQuest changeEvent = new ChangeEvent.StartQuest();
          changeEvent.time = now;
          changeEvent.questId = quest.id;
          gcontext.addChangeEvent(changeEvent);
          StormHashMap startTimeMap = new StormHashMap();
          startTimeMap.put("startTime", now);
          gcontext.userInfo.questProgressMap().put(questIdString, startTimeMap);
        }
        
       GameController.instance().questOpened(quest); 
      }
      
      QuestProgressDialogView dialogView = QuestProgressDialogView.viewWithQuest(this, quest);
      ViewUtil.showOverlay(dialogView);

      // The flag is set before the dialog is shown, so the intro appears only on the first open.
      if (!quest.introShown) {
        quest.introShown = true;
        QuestIntroDialogView introDialogView = QuestIntroDialogView.viewWithQuest(this, quest);
        ViewUtil.showOverlay(introDialogView);
      }
    }
  }


  /**
   * Accepts indices 0 to 2 only, matching the three arrow views.
   */
  private void hideNewQuestArrow(int index) {
    ImageView newQuestArrowImageView = null;
    switch (index) {
      case 0:
        newQuestArrowImageView = newQuestArrowImageView1;
        break;
      case 1:
        newQuestArrowImageView = newQuestArrowImageView2;
        break;
      case 2:
        newQuestArrowImageView = newQuestArrowImageView3;
        break;
    }
    newQuestArrowImageView.setVisibility(View.INVISIBLE);
  }

  /**
   * Makes the arrow blink: 42 passes of 700 ms, about 29.4 s, alternating fade-out and fade-in. An
   * even number of passes ends on a fade-in, so with fillAfter the arrow stays fully opaque
   * afterwards.
   */
  private void showNewQuestArrow(int index) {
    ImageView newQuestArrowImageView = null;
    switch (index) {
      case 0:
        newQuestArrowImageView = newQuestArrowImageView1;
        break;
      case 1:
        newQuestArrowImageView = newQuestArrowImageView2;
        break;
      case 2:
        newQuestArrowImageView = newQuestArrowImageView3;
        break;
    }
    newQuestArrowImageView.setVisibility(View.VISIBLE);      
    newQuestArrowImageView.setAlpha(255);
    final AlphaAnimation anim = new AlphaAnimation(1, 0);
    anim.setDuration(700);
    anim.setRepeatCount(41);
    anim.setRepeatMode(Animation.REVERSE);
    anim.setFillAfter(true);
    newQuestArrowImageView.startAnimation(anim);
  }
      
  /**
   * Shows the player's current quests, up to three, on a home board, or the quests with an
   * unfinished friend part, up to one, on a foreign board, starting at that board's first button
   * index. Icons are redrawn only when the list, its order or the first visible slot has changed.
   * The tutorial forces everything hidden.
   */
  public void showQuestButton(boolean show) {
    if (allQuestButtonView != null) {
      if (TutorialParser.instance().isUserInTutorial()) {
        show = false;
      }
      boolean showAllNewArrows = false;
      // A switch from hidden to shown marks every visible quest whose intro has not been seen with
      // an arrow.
      if (!wasQuestButtonShown && show) {
        showAllNewArrows = true;
      }
      wasQuestButtonShown = show;
      
      GameContext gcontext = GameContext.instance();
      if (show) {
        boolean currentQuestsChanged = false;
        int minHookedViews = 0;
        int numOfCurrentQuestsToShow;
        int numOfCurrentQuestsToStartShowingAt;
        int rowOfNewQuests = -1;
        List<Quest> currentQuests;
        UserInfo userInfo = gcontext.userInfo;
        
          if (gcontext.boardType() != CurrentBoardType.Foreign) {
              currentQuests = userInfo.currentQuests();
            
              numOfCurrentQuestsToStartShowingAt = DEFAULT_FIRST_QUEST_BUTTON_INDEX;
              
            numOfCurrentQuestsToShow = currentQuests.size();
              
            if (numOfCurrentQuestsToShow > MAX_NUM_QUESTS_TO_DISPLAY) {
              numOfCurrentQuestsToShow = MAX_NUM_QUESTS_TO_DISPLAY;
            }
          } else {
              currentQuests = userInfo.questsWithUnfinishedFriendQuestPart();

              numOfCurrentQuestsToStartShowingAt = FOREIGN_BOARD_FIRST_QUEST_BUTTON_INDEX;

            numOfCurrentQuestsToShow = currentQuests.size();

            if (numOfCurrentQuestsToShow > MAX_NUM_QUESTS_TO_DISPLAY_ON_FOREIGN_BOARD) {
              numOfCurrentQuestsToShow = MAX_NUM_QUESTS_TO_DISPLAY_ON_FOREIGN_BOARD;
            }
          }

          
          // Counts only the leading buttons present in the layout, stopping at the first missing
          // one; buttons [a, b, null] give 2.
          for (S8ImageButton b : questButtons) {
              
          if (b == null) {
            break;
          } else {
            ++minHookedViews;
          }
        }
        
        // With 3 buttons and a start index of 1, at most 2 quests fit; on a foreign board the cap
        // of 1 still applies.
        numOfCurrentQuestsToShow = Math.min(numOfCurrentQuestsToShow, minHookedViews - numOfCurrentQuestsToStartShowingAt);
        
        if (numOfCurrentQuestsToShow > 0) {
          int previousNumQuests;
          if (currentQuestsDisplayed == null) {
            previousNumQuests = 0;
          } else {
            previousNumQuests = currentQuestsDisplayed.size();
          }
          
          // A change in count is treated as a new quest, and its row is the first shown quest with
          // zero progress.
          if (numOfCurrentQuestsToShow != previousNumQuests) {
            currentQuestsChanged = true;
            // There must be a new quest if the numbers of quests don't match
            
            for (int i = 0; i < numOfCurrentQuestsToShow; ++i) {
              int planProgress = userInfo.sumOfQuestProgressForQuestId(currentQuests.get(i).id);
              
              if (planProgress == 0) {
                rowOfNewQuests = i;
                break;
              }
            }
          } else {
            // Check if the IDs of each of the current quests match
            for (int i = 0; i < numOfCurrentQuestsToShow; ++i) {
              if (currentQuestsDisplayed == null || currentQuestsDisplayed.get(i).id != currentQuests.get(i).id) {
                currentQuestsChanged = true;
                rowOfNewQuests = i;
                break;
              }
            }
          }
          
          // see if we need to hide excess quest buttons
          if (!currentQuestsChanged) {
            // A visible button before the start index also counts as a change, so it gets hidden
            // below.
            for (int i = 0; i < numOfCurrentQuestsToStartShowingAt; ++i) {
              if (questButtonViews[i].getVisibility() == View.VISIBLE) {
                currentQuestsChanged = true;
                break;
              }
            }
          }
          
          // need to show a quest button
          if (!currentQuestsChanged && questButtonViews[numOfCurrentQuestsToStartShowingAt].getVisibility() != View.VISIBLE) {
            currentQuestsChanged = true;
          }
          
          if (currentQuestsChanged) {
            // True means quest progress was awarded and the list was refreshed, so this call stops
            // without touching the buttons.
            if (currentQuestsDidChange(currentQuests, numOfCurrentQuestsToStartShowingAt, numOfCurrentQuestsToShow)) {
              return;
            }
          }
          
          // hide everything before the buttons to show
          for (int i = 0; i < numOfCurrentQuestsToStartShowingAt; ++i) {
            questButtonViews[i].setVisibility(View.INVISIBLE);
          }          
          
          // show it
          for (int i = 0; i < numOfCurrentQuestsToShow; ++i) {
            questButtonViews[numOfCurrentQuestsToStartShowingAt + i].setVisibility(View.VISIBLE);
          }
          // hide everything else
          for (int i = 0, count = questButtonViews.length, hideStartIndex = numOfCurrentQuestsToStartShowingAt + numOfCurrentQuestsToShow; i < count; ++i) {
            if (i >= hideStartIndex) {
              questButtonViews[i].setVisibility(View.INVISIBLE);
              hideNewQuestArrow(i);
            }
          }
          
          // Arrows are placed by row index i among the shown quests. After a change, every quest
          // whose intro has not been seen gets one; otherwise only the new row does.
          if (rowOfNewQuests >= 0 || showAllNewArrows) {
            if (showAllNewArrows || currentQuestsChanged) {
              for (int i = 0; i < numOfCurrentQuestsToShow; ++i) {
                Quest quest = currentQuests.get(i);
                
                if (!quest.introShown) {
                  showNewQuestArrow(i);
                }
              }
            } else {
              showNewQuestArrow(rowOfNewQuests);
            }
          }
          
          allQuestButtonView.setVisibility(View.VISIBLE);
          
          return;
        }
      }

      allQuestButtonView.setVisibility(View.INVISIBLE); 
    }
  }
  
  /**
   * Replays the last requested visibility, so quest list changes show up without knowing who asked
   * to show the buttons.
   */
  public void refreshQuestButton() {
    showQuestButton(wasQuestButtonShown);
  }

  /**
   * Before redrawing, settles progress the player has already earned: parts of types 5, 12, 13 and
   * 14 that the local data already satisfies gain mastery, and a quest whose total progress equals
   * its total thresholds is finished and rewarded. Either case can return true, telling
   * showQuestButton to stop. Otherwise it sets the icons and replaces currentQuestsDisplayed.
   */
  private boolean currentQuestsDidChange(List<Quest> currentQuests, int numOfCurrentQuestsToStartShowingAt, int numOfCurrentQuestsToShow) {
    GameContext gc = GameContext.instance();
    UserInfo userInfo = gc.userInfo;

      ArrayList<Quest> newQuestsToDisplay = new ArrayList<Quest>(numOfCurrentQuestsToShow);
      ArrayList<String> newSumsOfQuestPartThresholds = new ArrayList<String>(numOfCurrentQuestsToShow);
      for (int i = 0; i < numOfCurrentQuestsToShow; ++i) {
        Quest newQuest = currentQuests.get(i);

        int sumOfQuestPartThresholds = 0;
        int sumOfProgress = 0;
        int newQuestId = newQuest.id;
        if (newQuest.parts != null) {
          for (QuestPart part : newQuest.parts.values()) {
            sumOfQuestPartThresholds += part.threshold;
              int progress = userInfo.questProgressForQuestId(newQuestId, part.partId);
            sumOfProgress += progress;
            // Checked only for parts still below their threshold: type 5 when the board already
            // holds the maximum of that item, 12 with a non-empty name, 13 with a non-empty
            // account name, and 14 in every case.
            if (progress < part.threshold) {
              // check if needed data for the current quest part is already present in the users account
              boolean onceInGameActionDone = false;
              int itemId = 0;
              switch (part.questType) {
                case 5:
                  if (BoardManager.instance().hasMaxItems(Item.loadById(part.itemId))) {
                    onceInGameActionDone = true;
                    itemId = part.itemId;
                  }
                  break;
                case 12:
                  if (userInfo.name != null && userInfo.name.length() > 0) {
                    onceInGameActionDone = true;
                  }
                  break;
                case 13:
                  if (userInfo.accountName != null && userInfo.accountName.length() > 0) {
                    onceInGameActionDone = true;
                  }
                  break;
                case 14:
                  onceInGameActionDone = true;
                  break;
                default:
                  break;
              }

              // User had already done the action, awarding them their mastery progress
              if (onceInGameActionDone) {
                ChangeEvent.QuestAction ce = new ChangeEvent.QuestAction();
                ce.time = GameContext.instance().now();          
                ce.questType = part.questType;
                ce.itemId = itemId;
 
                UserInfo.GainQuestMasteryResult questMasteryResult = userInfo.gainQuestMasteryForItemId(itemId, part.questType, ce);
                BoardManagerBase.showQuestMasteryRankedUpDialog(questMasteryResult);
                // When the mastery gain refreshed the quests, the list being drawn is out of date,
                // so drawing stops here.
                if (questMasteryResult.questRefreshed) {
                  return true;
                }
              }

            }
          }
          // Parts with thresholds 5 and 3 and progress 5 and 3 sum to 8 == 8, so the quest is
          // finished. The progress > 0 test keeps a quest with no parts, or all-zero thresholds,
          // from counting as done.
          if (sumOfProgress > 0 && sumOfProgress == sumOfQuestPartThresholds) {
            // User has cleared this quest, award them
            Quest completedQuest = newQuest;
            
            ChangeEvent.FinishQuest ce = new ChangeEvent.FinishQuest();
            ce.time = gc.now();
            ce.questId = completedQuest.id;
            gc.addChangeEvent(ce);

            userInfo.awardUserForCompletingQuest(completedQuest);
            BoardManagerBase.showQuestMasteryRankedUpDialogForQuest(completedQuest);

            // Redraws with the updated quest list before reporting true to the caller.
            refreshQuestButton();

            return true;
          }

          // Icons go to the button at start plus i, so on a foreign board with start 1 the first
          // quest fills button 1.
          if ((numOfCurrentQuestsToStartShowingAt + i) < questButtons.length && questButtons != null)  {
            questButtons[numOfCurrentQuestsToStartShowingAt + i].setImageUrl(ImageUtilExtensions.questThumbnailImageUrlWithFileName(newQuest.icon));
          }

          newQuestsToDisplay.add(newQuest);
          newSumsOfQuestPartThresholds.add(String.valueOf(sumOfQuestPartThresholds));
        }
      }
      
      currentQuestsDisplayed = newQuestsToDisplay;
      currentSumsOfQuestPartThresholds = newSumsOfQuestPartThresholds;
      
      return false;
  }
  
  /**
   * Only a cell under construction opens the construction page; the close and return animations
   * are set before the jump, and the mode is reset afterwards.
   */
  public void showConstructableActionsIfNeeded(Cell cell) {
    if (cell.isUnderConstruction()) {
      CallCenter.set("ConstructableActivity", "cell", cell);
      CallCenter.set("ConstructableActivity", "onClosePageName", "GameActivity");
      CallCenter.set("ConstructableActivity", "onCloseEnterAnimation", R.anim.slide_out_from_right);
      CallCenter.set("ConstructableActivity", "onCloseExitAnimation", R.anim.slide_in_to_right);
      AppBase.jumpToPage("ConstructableActivity", R.anim.slide_out_from_right, R.anim.slide_in_to_right, AppBase.menuSlideOutSound);
      setMode(0);
    }
  }
  
  @Override
  public void setUIEnabled(boolean enabled) {
    // The HUD is enabled or disabled along with the rest of the UI handled by the superclass.
    if (hudView != null) {
      hudView.setEnabled(enabled);
    }
    
    super.setUIEnabled(enabled);
  }
  
  /**
   * Handles the two names registered in initializeContentView; any other name is ignored.
   */
  @Override
  public void gameDataDidUpdate(String updatedDataName) {
    if (updatedDataName.equals("userInfo")) {
      refreshQuestButton();
    } else if (updatedDataName.equals("availableGameApps")) {
      refreshMisaVikButton();
    }
  }
  
  /**
   * Uses a square of the view's height anchored at its left edge. A view at (20, 10) that is 120
   * wide and 40 high gives the center (40, 30). A null view gives a CGPoint from the no-argument
   * constructor.
   */
  protected CGPoint calculateRewardPosition(View view) {
    CGPoint point;
    if (view == null) {
      point = new CGPoint();
    } else {
      int[] location = new int[2];
      view.getLocationInWindow(location);
      Rect r = new Rect(location[0], location[1], view.getMeasuredWidth(), view.getMeasuredHeight());
      
      // use a square of the view's height
      r.width = r.height;
      
      point = new CGPoint(r.x + r.width / 2.0f, r.y + r.height / 2.0f);
    }
    return point;
  }
  
  /**
   * All five positions are computed together on the first call and cached; later layout changes do
   * not move them.
   */
  protected void initRewardPositions() {
    if (cashRewardPosition == null) {
      cashRewardPosition = calculateRewardPosition(cashButton);
      expRewardPosition = calculateRewardPosition(experienceButton);
      karmaRewardPosition = calculateRewardPosition(karmaView);
      foodRewardPosition = calculateRewardPosition(foodLabel); 
      itemRewardPosition = calculateRewardPosition(mainMenuButton); 
    }    
  }
  
  public CGPoint cashRewardPosition() {
    initRewardPositions();
    // On a foreign board, cash, experience and food rewards fly to the karma view instead of their
    // own counters.
    return GameContext.instance().isCurrentBoardForeign() ? karmaRewardPosition : cashRewardPosition;
  }
  
  public Size cashRewardSize() {
    // Fixed reward sizes for cash, experience, food and karma; only item rewards use 1.0 by 0.5.
    return new Size(0.45f, 0.45f);
  }
  
  public CGPoint expRewardPosition() {
    initRewardPositions();
    return GameContext.instance().isCurrentBoardForeign() ? karmaRewardPosition : expRewardPosition;  
  }

  public Size expRewardSize() {
    return new Size(0.45f, 0.45f);
  }
  
  public CGPoint foodRewardPosition() {
    initRewardPositions();
    return GameContext.instance().isCurrentBoardForeign() ? karmaRewardPosition : foodRewardPosition;  
  }

  public Size foodRewardSize() {
    return new Size(0.45f, 0.45f);
  }
  
  public CGPoint collectionRewardPosition() {
    initRewardPositions();
    // The home branch goes through cashRewardPosition(), which checks the board again and gives
    // the cash counter's position.
    return GameContext.instance().isCurrentBoardForeign() ? karmaRewardPosition : cashRewardPosition();  
  }

  public Size collectionRewardSize() {
    return cashRewardSize();
  }

  public CGPoint karmaRewardPosition() {
    initRewardPositions();
    return karmaRewardPosition;  
  }

  public Size karmaRewardSize() {
    return new Size(0.45f, 0.45f);
  }

  public CGPoint itemRewardPosition() {
    initRewardPositions();
    return itemRewardPosition;
  }
  
  public Size itemRewardSize() {
    return new Size(1.0f, 0.5f);
  }
  
  /**
   * Stores the hint for later readers; this class only keeps and returns it.
   */
  public void setCurrentHint(String newHint) {
    currentHint = newHint;
  }
  
  public String currentHint() {
    return currentHint;
  }
  
  
}
