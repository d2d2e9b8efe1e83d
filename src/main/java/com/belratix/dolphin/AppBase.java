/*
 * The Application object for a family of board-building games. At startup it picks a product from
 * the package name, reads store settings from the manifest, and sets up the shared singleton,
 * sounds, a main-thread handler and a screen-state receiver. Static helpers use that singleton to
 * find the current screen, show overlays, move between pages and send work to the UI or GL thread.
 * It also handles API traffic: login results, queued notices, and a throttled upload of game
 * changes whose reply updates the player's totals and water tiles.
 */
package com.belratix.dolphin;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.c2dm.C2DMBaseReceiver;
import com.belratix.app.AppConfig;
import com.belratix.app.R;
import com.belratix.app.activity.GameActivity;
import com.belratix.app.controllers.GameController;
import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.app.model.AppConstants;
import com.belratix.app.model.Board;
import com.belratix.app.model.Cell;
import com.belratix.app.model.GameContext;
import com.belratix.base.StormApiDelegate;
import com.belratix.base.StormApiRequestDelegate;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.ViewUtil;
import com.belratix.dolphin.activity.S8Activity;
import com.belratix.dolphin.controllers.DeviceStateBroadcastReceiver;
import com.belratix.dolphin.controllers.InputHandling.InteractiveReward;
import com.belratix.dolphin.controllers.MusicController;
import com.belratix.dolphin.drive.GLView;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.GiftSaleNotice;
import com.belratix.dolphin.model.MandatoryNotice;
import com.belratix.dolphin.model.SaleNotice;
import com.belratix.dolphin.model.UserInfo;
import com.belratix.dolphin.utilities.DialogManager;
import com.belratix.dolphin.view.ConnectionErrorDialogView;
import com.belratix.dolphin.view.GiftSaleDialogView;
import com.belratix.dolphin.view.MandatoryDialogView;
import com.belratix.dolphin.view.MessageDialogView;
import com.belratix.dolphin.view.ProcessingView;
import com.belratix.dolphin.view.SaleDialogView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

/**
 * Also serves as the API delegate. Static helpers reach it through the instance field, so they
 * only work after onCreate has run.
 */
public class AppBase extends Application implements StormApiDelegate {
    /**
     * Product flags, set once in onCreate from the package name. Each package sets at most one
     * flag, except the one that sets both CRIME_STORY and RPG_STORY.
     */
    private static boolean FARM_STORY = false;
    private static boolean CITY_STORY = false;
    private static boolean RESTAURANT_STORY = false;
    private static boolean BAKERY_STORY = false;
    private static boolean TREASURE_STORY = false;
    private static boolean FASHION_STORY = false;
    private static boolean ZOO_STORY = false;
    private static boolean NIGHTCLUB_STORY = false;
    private static boolean RPG_STORY = false;
    private static boolean CRIME_STORY = false;
    private static boolean EMPIRE_STORY = false;
    
    public static boolean FARM_STORY() {
        return FARM_STORY;
    }
    
    public static boolean CITY_STORY() {
        return CITY_STORY;
    }
    
    public static boolean RESTAURANT_STORY() {
        return RESTAURANT_STORY;
    }
    public static boolean BAKERY_STORY() {
        return BAKERY_STORY;
    }
    
    public static boolean TREASURE_STORY() {
        return TREASURE_STORY;
    }
    
    public static boolean FASHION_STORY() {
        return FASHION_STORY;
    }
    
    public static boolean ZOO_STORY() {
        return ZOO_STORY;
    }

    public static boolean NIGHTCLUB_STORY() {
        return NIGHTCLUB_STORY;
    }

    public static boolean RPG_STORY() {
        return RPG_STORY;
    }

    public static boolean CRIME_STORY() {
        return CRIME_STORY;
    }

    public static boolean EMPIRE_STORY() {
        return EMPIRE_STORY;
    }
    
    /**
     * Derived feature switches: each is an OR or a negation of the product flags, so it is fixed
     * once onCreate has run. For example, a restaurant build gets walls and ground, tables and
     * chairs, and contracts.
     */
    public static boolean HAS_WALLS_AND_GROUND() {
        return RESTAURANT_STORY || BAKERY_STORY || FASHION_STORY || NIGHTCLUB_STORY;
    }

    public static boolean HAS_TABLES_AND_CHAIRS() {
        return RESTAURANT_STORY || BAKERY_STORY || NIGHTCLUB_STORY;
    }

    public static boolean HAS_CONTRACTS() {
        return CITY_STORY || RESTAURANT_STORY || BAKERY_STORY || FASHION_STORY || ZOO_STORY || NIGHTCLUB_STORY || EMPIRE_STORY;
    }
    
    public static boolean HAS_CATEGORY_ACTIVTIY() {
        return CITY_STORY || EMPIRE_STORY;
    }

    /**
     * True for every product except city and empire, and also true when the package name matched
     * no product.
     */
    public static boolean HAS_4DAY_DAILY_BONUS() {
        return !CITY_STORY && !EMPIRE_STORY;
    }

    public static boolean HAS_ON_BOARD_EXPANSION() {
        return !EMPIRE_STORY;
    }

    public static boolean HAS_UNLOCK_FOR_GEMS() {
        return !EMPIRE_STORY;
    }

    
    public GLView eaglView;
    
    /**
     * Set in onCreate. Any static helper called before then throws a NullPointerException.
     */
    protected static AppBase instance;
    
    /**
     * Set true after a successful login and false by showConnectionError. While false,
     * saveFarmStateToServer sends nothing.
     */
    public static boolean isNetworkAlive;
    
    /**
     * Screens with the most recent at the head. When it is empty, the game activity counts as the
     * current screen.
     */
    protected LinkedList<S8Activity> activityStack;
    
    /**
     * Guards the one-time game start in processLoginResponse, so later logins only forward their
     * results.
     */
    public static boolean hasLoaded;
    /**
     * Time in seconds of the last sync check that sent or found nothing pending. The sync interval
     * is measured from here.
     */
    protected long syncTime;
    /**
     * False while a login call is in flight, so a second login() call does nothing until the reply
     * arrives.
     */
    protected boolean apiCallCompleted;
    /**
     * When false, login replies are held in loginCallResult instead of being processed. In this
     * class it is only set true when the offline cache is disabled.
     */
    protected boolean offlineCachePopulated;
    protected boolean hasRequestedPushNotification;
    
    protected ImageView titleImage;
    /**
     * Non-null only while the processing overlay is shown.
     */
    protected ProcessingView processingView;
    
    public static boolean hasNotifiedTapjoy;
    
    protected SoundPool soundPool;
 
    protected SharedPreferences preferences;
    
    protected Handler handler;
    
    /**
     * Login reply kept by completedLoginApiCall when it cannot be processed yet.
     */
    protected StormHashMap loginCallResult;
    
    static {
        // Runs when the class is first loaded, before onCreate, so native code is available from
        // then on.
        System.loadLibrary("s8");
    }
    
    // show toast message
    public static void toast(String text) {
        // Uses the current screen as the context, so it needs onCreate to have run.
        if (AppConfig.ENABLE_TOAST) {
            Toast.makeText(instance.currentActivity(), text, Toast.LENGTH_SHORT).show();
        }
    }
    
    public static void showProcessing() {
        // Does nothing when no screen exists or an overlay is already up, so two calls never stack
        // two overlays.
        if (instance.currentActivity() != null && instance.processingView == null) {
            instance.processingView = new ProcessingView(instance.currentActivity());
            ViewUtil.showOverlay(instance.processingView);
        }
    }
    
    public static void hideProcessing() {
        if (instance.processingView != null) {
            ViewUtil.hideOverlay(instance.processingView);
            instance.processingView = null;
        }
    }
    
    /**
     * The name is split on dots: the first part names the page and the second part a section, and
     * anything after that is ignored. For example, "ShopViewController.gems" looks up
     * "ShopActivity" with section "gems". Any failure is only logged.
     */
    public static void jumpToPage(String name, int enterAnim, int exitAnim, int sound) {
        String[] pieces = name.split("\\.");

        try {
            S8Activity currentActivity = instance.currentActivity();

            Intent intent = CallCenter.getActivityIntent(instance, pieces[0].replace("ViewController", "Activity"));

            // The target page is already showing, so only its section changes and no new activity
            // starts.
            if (currentActivity.getClass().getName().equals(intent.getComponent().getClassName())) {
                if (pieces.length > 1) {
                    currentActivity.jumpToSection(pieces[1]);
                }
            } else {
                if (pieces.length > 1) {
                    // The section is stored under the original page name, before the
                    // ViewController replacement, for the new page to read.
                    CallCenter.set(pieces[0], "currentSection", pieces[1]);
                }
                
                // The game activity gets only the enter animation and sound. Other screens also
                // get an exit animation.
                if (currentActivity instanceof GameActivity) {
                    currentActivity.startActivity(intent, enterAnim, sound);
                } else {
                    currentActivity.transitToActivity(intent, enterAnim, exitAnim, sound);
                }
            }
        } catch (Exception e) {
            Log.d(AppConfig.LOG_TAG, "jump to page \"" + name + "\" failed", e);
        }
    }
    
    public static boolean isCurrentUIThread() {
        return Thread.currentThread() == Looper.getMainLooper().getThread();
    }

    public static void runOnUiThread(Runnable runnable) {
        runOnUiThread(runnable, false);
    }
    
    /**
     * Runs the task inline only when the caller asked for that and is already on the main thread.
     * Otherwise it is posted and runs later, even when the caller is on the UI thread.
     */
    public static void runOnUiThread(Runnable runnable, boolean immediately) {
        if (isCurrentUIThread() && immediately) {
            runnable.run();
        } else {
            instance.handler.post(runnable);
        }
    }
    
    /**
     * Depends on the game activity being available through CallCenter.
     */
    public static boolean isCurrentGLThread() {
        return CallCenter.getGameActivity().isCurrentGLThread();
    }
    
    /**
     * Runs the task at once on the GL thread; otherwise it is queued to run on the game view's
     * renderer.
     */
    public static void runOnGLThread(Runnable runnable) {
        if (isCurrentGLThread()) {
            runnable.run();
        } else {
            CallCenter.getGameActivity().queueGLEvent(runnable);
        }
    }
    
    public static AppBase instance() {
        return instance;
    }
    
    public static int toolsSlideSound;
    public static int menuSlideOutSound;
    public static int menuSlideInSound;
    /**
     * Stays silent before user info exists or when effects are turned off. It plays at full left
     * and right volume, priority 0, with no loop and at normal rate.
     */
    public void playSound(int soundId) {
        UserInfo userInfo = GameContext.instance().userInfo;
        if (userInfo != null) {
            if (userInfo.isEffectsSoundEnabled) {
                soundPool.play(soundId, 1, 1, 0, 0, 1);
            }
        }
    }
    
    public static int menuFlipOverSound;
    /**
     * The head of the stack, or the game activity when the stack is empty.
     */
    public S8Activity currentActivity() {
        if (activityStack.size() == 0) {
            return CallCenter.getGameActivity();
        } else {
            return activityStack.getFirst();
        }
    }
    
    /**
     * Skips an activity that is already current, so the head never holds the same screen twice in
     * a row.
     */
    public void pushActivity(S8Activity activity) {
        if (activity != currentActivity()) {
            activityStack.addFirst(activity);
        }
    }
    
    /**
     * Removes the first entry for that activity; does nothing if it is absent.
     */
    public void popActivity(S8Activity activity) {
        activityStack.remove(activity);
    }
    
    public void popAllActivities() {
        // Loops over a copy so the stack can change while the activities finish. The game activity
        // is never finished.
        LinkedList<S8Activity> activities = (LinkedList<S8Activity>)activityStack.clone();
        
        for (S8Activity activity: activities) {
            if (activity != CallCenter.getGameActivity()) {
                activity.finish();
            }
        }
    }

    @Override
    public void onCreate() {
        if (AppConfig.INFO_LOGGING) {
            Log.d(AppConfig.LOG_TAG, "AppBase.onCreate()");
        }
        
        super.onCreate();

        String packageName = getApplicationInfo().packageName;
        if (AppConfig.INFO_LOGGING) {
            Log.d(AppConfig.LOG_TAG, "packageName = " + packageName);
        }

        // Only the first matching suffix counts. A package name that matches none leaves every
        // flag false.
        if (packageName.endsWith("farmstory")) {
            FARM_STORY = true;
        } else if (packageName.endsWith("citystory")) {
            CITY_STORY = true;
        } else if (packageName.endsWith("restaurantstory")) {
            RESTAURANT_STORY = true;
        } else if (packageName.endsWith("bakerystory")) {
            BAKERY_STORY = true;
        } else if (packageName.endsWith("treasurestory")) {
            TREASURE_STORY = true;
        } else if (packageName.endsWith("fashionstory")) {
            FASHION_STORY = true;
        } else if (packageName.endsWith("zoostory")) {
            ZOO_STORY = true;
        } else if (packageName.endsWith("nightclubstory")) {
            NIGHTCLUB_STORY = true;
        } else if (packageName.endsWith("empirestory")) {
            EMPIRE_STORY = true;
        } else if (packageName.endsWith("mobsterwars")) {
            CRIME_STORY = true;
            RPG_STORY = true;
        } 

        // Called only after the product flags are set.
        AppConfig.init();
        
        // read market source from manifest
        try {
            // Any failure here, such as a missing package entry, is ignored, and the config keeps
            // its defaults.
            PackageManager manager = getPackageManager();
            ApplicationInfo appInfo = manager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            Bundle metaData = appInfo.metaData;
            
            if (AppConfig.INFO_LOGGING) {
                Log.d(AppConfig.LOG_TAG, "metaData=" + metaData);
            }
            
            if (metaData != null) {
                String source = metaData.getString("market_source");
                if (source != null) {
                    AppConfig.MARKET_SOURCE = source;
                    if (AppConfig.INFO_LOGGING) {
                        Log.d(AppConfig.LOG_TAG, "source=" + source); 
                    }
                }
                
                // Bundle.getBoolean returns false for a missing key, so metadata without
                // enable_iap turns in-app purchases off.
                AppConfig.ENABLE_IAP = metaData.getBoolean("enable_iap");
            }
        } catch (Exception e) {
        }
        
        // Assigned only after the flags and config are ready; static helpers called earlier would
        // see null.
        instance = this;
        
        activityStack = new LinkedList<S8Activity>();
        
        StormApi.instance().delegate = this;
        syncTime = 0;
        titleImage = null;
        processingView = null;
        hasLoaded = false;
        // Starts true so the first login() call goes through.
        apiCallCompleted = true;
        hasNotifiedTapjoy = false;
        
        // Plays at most three sounds at once, on the music stream.
        soundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
        
        // Mode 0 is private to the app, and the file is named after the package.
        preferences = getSharedPreferences(packageName, 0);
        
        // With no offline cache to wait for, login replies are processed as soon as they arrive.
        if (AppConfig.DISABLE_OFFLINE_CACHE) {
            offlineCachePopulated = true;
        }
        
        // Created during Application.onCreate, which runs on the main thread, so posted tasks run
        // on the main looper.
        handler = new Handler();
        
        // Must run after the sound pool is created on the line above.
        loadSound();
        
        registerActivities();
        
        // Screen on and off events reach only receivers registered in code, which is why this
        // receiver is registered here.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        
        registerReceiver(new DeviceStateBroadcastReceiver(), filter);
    }
    
    public void onLowMemory() {
        if (AppConfig.INFO_LOGGING) {
            Log.d(AppConfig.LOG_TAG, "AppBase.onLowMemory()");
        }
        
        super.onLowMemory();
    }
    
    public void onTerminate() {
        if (AppConfig.INFO_LOGGING) {
            Log.d(AppConfig.LOG_TAG, "AppBase.onTerminate()");
        }
        
        super.onTerminate();
        
        // Pending state changes are flushed first, so hasChangeEvents also sees them. They are
        // sent with no delegate, so the reply is ignored.
        GameController.instance().flushPendingStateChanges();
        
        if (GameContext.instance().hasChangeEvents()) {
            StormApi.instance().applyChanges(null);
        }
    }
    
    /**
     * Maps sound names to sound pool ids. Both loadSound variants fill it, and playSound(String)
     * reads it.
     */
    private Hashtable<String, Integer> loadedSounds = new Hashtable<String, Integer>();
    
    /**
     * Loads the four menu sounds. It keeps their ids in static fields as well as in the name map.
     */
    protected void loadSound() {
        toolsSlideSound = soundPool.load(this, R.raw.action_menu_slide_in, 1);
        loadedSounds.put("action_menu_slide_in", toolsSlideSound);
        
        menuSlideOutSound = soundPool.load(this, R.raw.main_menu_slide_out, 1);
        loadedSounds.put("main_menu_slide_out", menuSlideOutSound);
        
        menuSlideInSound = soundPool.load(this, R.raw.main_menu_slide_in, 1);
        loadedSounds.put("main_menu_slide_in", menuSlideInSound);
        
        menuFlipOverSound = soundPool.load(this, R.raw.main_menu_flip, 1);
        loadedSounds.put("main_menu_flip", menuFlipOverSound);
    }
    
    /**
     * Finds the resource id by reflecting on R.raw. An unknown name causes an exception, which is
     * only logged, and the map stays unchanged.
     */
    protected void loadSound(String filename) {
        try {
            Class<R.raw> c = R.raw.class;
            Field f = c.getField(filename);
            int resId = f.getInt(null);
            int soundId = soundPool.load(this, resId, 1);
            loadedSounds.put(filename, soundId);
            Log.d(AppConfig.LOG_TAG, "loaded sound " + filename);
            
        } catch (Exception e) {
            Log.e(AppConfig.LOG_TAG, "Unable to load the sound named " + filename);
        }
    }
    
    /**
     * An unknown name only logs an error; it throws nothing.
     */
    public void playSound(String filename) {
        Integer soundId = loadedSounds.get(filename);
        if (soundId != null) {
            playSound(soundId);
            Log.d(AppConfig.LOG_TAG, "play sound " + filename);
            
        } else {
            Log.e(AppConfig.LOG_TAG, "Unable to play the sound named " + filename);
        }
    }
    
    /**
     * Plays only after loadSound("main_menu_clicked") has added it to the map, because the default
     * loads do not include it.
     */
    public void playTapSound() {
        playSound("main_menu_clicked");
    }
    
    /**
     * Empty hook called at the end of onCreate, after the sounds load.
     */
    protected void registerActivities() {
    }
    
    public void completed(Object someResult) {
        // need override in derived class
    }
    
    /**
     * A non-zero request code, for example 3, shows "Request Error 3". Among server errors only
     * sessionTimeOut shows a dialog, and a null result is ignored.
     */
    public void willReceiveResult(StormHashMap result) {
        if (result != null) {
            int code = result.getInt("requestErrorCode");
            if (code != 0) {
                showConnectionError("Request Error " + code);
            } else {
                String errorCode = result.getString("serverErrorCode");
                if (errorCode.equals("sessionTimeOut")) {
                    showConnectionError("Server Error " + errorCode);
                }
            }
        }
    }
    
    /**
     * Both branches close every screen except the game activity. A notice without a button
     * attaches its dialog to the game activity, and one with a button attaches it to the current
     * screen.
     */
    private void showMandatoryDialog(MandatoryNotice notice)
    {
        if (notice.hasButton == false)
        {
            // in this case we cleanup the view stack
            instance().popAllActivities();
            
            MandatoryDialogView mandatoryDialogView = new MandatoryDialogView(CallCenter.getGameActivity());
            mandatoryDialogView.init(notice);
            mandatoryDialogView.show();
        }
        else
        {
            instance().popAllActivities();
            
            MandatoryDialogView mandatoryDialogView = new MandatoryDialogView(currentActivity());
            mandatoryDialogView.init(notice);
            mandatoryDialogView.show();
        }
    }
    
    /**
     * Shows any queued notices, then clears the queue and syncs the music settings on every
     * result.
     */
    public void didReceiveResult(StormHashMap result) {
        ArrayList<Object> mandatoryNotices = GameContext.instance().mandatoryNotices;
        
        if (mandatoryNotices != null && mandatoryNotices.size() > 0)
        {
            // Reverses the shared list in place, so notices are shown in the opposite order from
            // how they are stored.
            Collections.reverse(mandatoryNotices);
            
            for (Object notice: mandatoryNotices)
            {
                if ( notice instanceof MandatoryNotice)
                {
                    MandatoryNotice mandatoryNotice = (MandatoryNotice)notice;
                    
                    if (mandatoryNotice.text != null && mandatoryNotice.text.length() > 0)
                    {
                        // A notice with text and no button gets the blocking dialog. A notice with
                        // a button gets a message dialog that carries its action.
                        if (mandatoryNotice.hasButton == false)
                        {
                            showMandatoryDialog(mandatoryNotice);
                        }
                        else
                        {
                            MessageDialogView dialogView = MessageDialogView.getView(currentActivity(), "header_success.png", mandatoryNotice.text, null, null, mandatoryNotice.action);
                            dialogView.show();
                        }
                    }
                    else
                    {
                        // A notice with no text always gets the mandatory dialog.
                        showMandatoryDialog(mandatoryNotice);
                    }
                }
                else
                {
                    // Sale and gift offers need store product info. Without it, or for any other
                    // notice type, nothing is shown.
                    if (GameContext.instance().androidMarketProductInfos != null && !GameContext.instance().androidMarketProductInfos.isEmpty()) {
                        if ( notice instanceof SaleNotice )
                        {
                            SaleNotice saleNotice = (SaleNotice)notice;
                            
                            SaleDialogView dialogView = new SaleDialogView(currentActivity(), saleNotice);
                            dialogView.show();
                        }
                        else if ( notice instanceof GiftSaleNotice )
                        {
                            GiftSaleNotice giftSaleNotice = (GiftSaleNotice)notice;
                            
                            GiftSaleDialogView dialogView = new GiftSaleDialogView(currentActivity(), giftSaleNotice);
                            dialogView.show();
                        }
                    }
                }
            }
        }
        
        GameContext.instance().mandatoryNotices = null;
        
        MusicController.instance().syncMusicSettings();
    }
    
    /**
     * Ignored while an earlier login is still running.
     */
    public void login() {
        if (apiCallCompleted) {
            apiCallCompleted = false;
            StormApi.instance().login(this, new StormApiRequestDelegate() {
                @Override
                public void apiCalledWithResult(StormHashMap result) {
                    completedLoginApiCall(result);
                }
            });
        }
    }
    
    /**
     * Keeps the reply and processes it at once only when the offline cache is ready. Otherwise it
     * waits in loginCallResult.
     */
    public void completedLoginApiCall(StormHashMap result) {
        ViewUtil.setProcessing(false);
        
        GameContext.instance().updateLoginTime();
        
        apiCallCompleted = true;
        loginCallResult = result;
        
        if (offlineCachePopulated) {
            processLoginResponse(loginCallResult);
            loginCallResult = null;
        }
    }
    
    /**
     * Does nothing when the call itself failed. A reply marked unsuccessful shows "Login Failed".
     */
    public void processLoginResponse(StormHashMap result) {
        if (StormApi.callSucceeded(result)) {
            if (!result.getBoolean("success")) {
                showConnectionError("Login Failed");
            } else {
                GameContext context = GameContext.instance();
                
                // Missing items and category slots are filled from the cache. If either is still
                // missing, the else branch shows "Prefetch Failed".
                if (context.items == null) {
                    context.items = context.cachedItems;
                }
                
                if (context.categorySlots == null) {
                    context.categorySlots = context.cachedCategorySlots;
                }
                
                if (context.items != null && context.categorySlots != null) {
                    if (!AppConfig.DISABLE_OFFLINE_CACHE) {
                        // The cache is refreshed when the server version differs from the cached
                        // copy or from the stored preference. A missing preference reads as "", so
                        // it also causes a refresh.
                        if (!context.systemDataVersion.equals(context.cachedSystemDataVersion) || !context.systemDataVersion.equals(preferences.getString("systemDataVersion", ""))) {
                            context.cachedSystemDataVersion = context.systemDataVersion;
                            context.cachedItems = context.items;
                            context.cachedCategorySlots = context.categorySlots;
                        }
                    }
                    isNetworkAlive = true;
                    AppConstants appConstants = context.appConstants;
                    if (appConstants.googleAnalyticsAccountId.length() > 0) {
                    }
                    
                    final GameController gc = GameController.instance();
                    
                    String c2dmSenderId = result.getString("c2dmSenderId");
                    if (AppConfig.C2DM_LOGGING) {
                        Log.d(AppConfig.LOG_TAG, "callResult.c2dmSenderId=" + c2dmSenderId);
                    }
                    // An empty sender id from the server is replaced by a built-in one.
                    if (c2dmSenderId.length() == 0) {
                        c2dmSenderId = "c2dm@sender.example";
                    }
                    
                    final String senderId = c2dmSenderId;
                    String registrationId = C2DMBaseReceiver.registerC2DM(this, senderId);
                    // The registration id is sent only when registration returns a non-empty id.
                    if (registrationId != null && registrationId.length() > 0) {
                        StormApi.instance().setDeviceToken(registrationId, null);
                    }
                    
                    // Runs only on the first successful login: it initializes the game activity,
                    // loads the game, and resumes it if the activity is already active.
                    if (!hasLoaded) {
                        hasLoaded = true;
                        
                        CallCenter.getGameActivity().initialize();
                        
                        GameController.instance().loadGame();
                        
                        if (CallCenter.getGameActivity().isActive()) {
                            GameController.instance().gameResumed();
                        }
                    }

                    // Forwarded on every successful login, after the one-time start.
                    gc.processLoginResponse(result);
                    
                } else {
                    showConnectionError("Prefetch Failed");
                }
            }
        }
    }
    
    /**
     * Marking the network as down stops state syncs until a later successful login.
     */
    public void showConnectionError(String text) {
        isNetworkAlive = false;
        ViewUtil.setProcessing(false);
        ConnectionErrorDialogView.getView(currentActivity(), text).show();
    }
    
    /**
     * Sends changes at most once per sync interval. For example, with a 60-second interval and
     * syncTime 1000, a call at 1050 does nothing and a call at 1061 sends.
     */
    public void saveFarmStateToServer() {
        if (isNetworkAlive) {
            long currentTime = System.currentTimeMillis() / 1000; 
            int changeEventSyncInterval = GameContext.instance().appConstants.changeEventSyncInterval;
            // With nothing pending, the clock moves to now, so the first change after an idle
            // spell waits a full interval.
            if (!GameContext.instance().hasChangeEvents()) {
                syncTime = currentTime;
            } else if (syncTime + changeEventSyncInterval < currentTime) {
                syncTime = currentTime;
                StormApi.instance().applyChanges(new StormApiRequestDelegate() {
                    @Override
                    public void apiCalledWithResult(StormHashMap result) {
                        receiveSaveFarmStateResponse(result);
                    }
                });
            }
        }
    }
    
    /**
     * A failed reply shows a connection dialog when the connection is at fault, and otherwise an
     * out-of-sync dialog. Both cases complete the tutorial.
     */
    public void receiveSaveFarmStateResponse(StormHashMap result) {
        if (StormApi.callSucceeded(result)) {
            if (!result.getBoolean("success")) {
                if (result.getBoolean("connectionError")) {
                    showConnectionError("Call Error");
                } else {
                    DialogManager.instance().showDialog(currentActivity(), "dialogOutOfSync");
                }
                
                TutorialParser.instance().complete();
            } else {
                // Server totals are applied only when no new changes are queued, since queued
                // changes are not yet part of them.
                if (!GameContext.instance().hasChangeEvents()) {
                    UserInfo userInfo = GameContext.instance().userInfo;
                    
                    // The float is cut to an int, so 12.9 becomes 12.
                    userInfo.favorAmount = (int)result.getFloat("favorAmount");
                    // Cash still floating on the board is in the server's total already; it is
                    // added when collected.
                    userInfo.cash = result.getInt("cash") - InteractiveReward.instance().interactiveRewardDriveStar().uncollectedValue(InteractiveReward.RewardType.Cash);
                    userInfo.groupSize = result.getInt("groupSize");
                    
                    if( RPG_STORY() )
                    {
                        userInfo.experience = result.getInt("experience");
                    }
                        
                    GameController.instance().handleSaveFarmStateResponse(result);
                    
                    // add water tiles
                    String waterMaskString = result.getString("waterMask");
                    // The format is "x,z;x,z". Entries with fewer than two parts, such as a
                    // trailing empty one, are skipped, and a non-numeric part throws
                    // NumberFormatException.
                    String[] cellStrings = waterMaskString.split(";");
                    Board board = GameContext.instance().board;
                    for (String cellString: cellStrings) {
                        String[] pieces = cellString.split(",");
                        if (pieces.length >= 2) {
                            int x = Integer.parseInt(pieces[0]);
                            int z = Integer.parseInt(pieces[1]);
                            Vertex v = Vertex.make();
                            // Server coordinates are converted to board coordinates first; the
                            // ground flags and cell lookup both use the result.
                            v.setWithServerPoint(x, 0, z);
                            
                            board.setGroundFlags((int)v.x, (int)v.z);
                            Cell cell = board.getCell(v);
                            if (cell != null) {
                                // Sets bit 1 on the cell, then refreshes its view so the water
                                // shows.
                                cell.flags |= 1;
                                cell.refreshView();
                            }
                        }
                    }
                }
            }
        }
    }
    
    public SharedPreferences getPreferences() {
        return preferences;
    }

    /**
     * A null intent gives false. Otherwise the result is true when at least one activity can
     * handle the intent as a default.
     */
    public static boolean isCallable(Intent intent) {
        boolean isIntentSafe = false;
        if (intent != null) {
            List<ResolveInfo> list = instance.getPackageManager().queryIntentActivities(intent,PackageManager.MATCH_DEFAULT_ONLY);
            isIntentSafe = !list.isEmpty();
        }
        return isIntentSafe;
    }
    
    /**
     * Uses the current screen's package manager. It returns null if the package cannot be found.
     */
    public static String getVersionName() {
        String versionName = null;
        try {
            final S8Activity context = instance().currentActivity();
            final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            versionName = null;
        }
        return versionName;
    }
}
