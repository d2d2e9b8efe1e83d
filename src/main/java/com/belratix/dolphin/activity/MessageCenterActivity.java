/*
 * Shows the player's messages in a sectioned list, all read from one MessageSources object that is
 * created and fetched on first use and then shared. The static accessors let other screens ask for
 * new or unread counts without this activity existing. onCreate attaches the adapter and button
 * listeners, then refresh fetches every source again and reloads the list. onResume refreshes and
 * then marks everything just fetched as read, so unread counts fall to zero once this screen is
 * shown. Game data updates also lead to refresh.
 */
package com.belratix.dolphin.activity;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import com.belratix.app.R;
import com.belratix.base.view.Refreshable;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.controllers.PostGameDataUpdateDelegate;
import com.belratix.dolphin.view.ReceivedGiftRowView;

public class MessageCenterActivity extends S8Activity implements ReceivedGiftRowView.PageSource, PostGameDataUpdateDelegate, Refreshable {
    private static MessageSources messageSources;
    /**
     * Lazily builds the shared instance, whose constructor registers it for game data updates;
     * fetchAll runs at once so every list is non-null before any count method reads it.
     */
    static MessageSources messageSources() {
        if (messageSources == null) {
            messageSources = new MessageSources();
            messageSources.fetchAll();
        }
        return messageSources;
    }

    private ListView mainView;
    private MessageCenterActivityAdapter mainViewAdapter;

    private ImageButton backButton; 
    private ImageButton closeButton;

    /**
     * Passed to jumpToPage by goBack; a value of 0 also makes refresh hide the back button.
     */
    private int onBackEnterAnimation;
    private int onBackExitAnimation;
    
    private void reset() {
        refresh();
    }
    
    public static void fetchAll() {
        messageSources().fetchAll();
    }
    
    public void goBack(View sender) {
        AppBase.jumpToPage("MainMenuActivity", onBackEnterAnimation, onBackExitAnimation, 0);
    }
    
    public static boolean hasNewMessages() {
        return messageSources().hasNewMessages();
    }
    
    public static int unreadNewsCount() {
        return messageSources().unreadNewsCount();
    }
    
    public static int unreadGiftNewsCount() {
        return messageSources().unreadGiftNewsCount();
    }
    
    public int newMessagesCount() {
        return messageSources().newMessagesCount();
    }
    
    /* Interfaces */
    @Override
    public void refresh() {
        // Fetches again before reloading so the adapter reads the current lists and not the ones
        // from the last visit.
        messageSources().fetchAll();
            
        // The back button may be missing from the layout, so it is null-checked here and in
        // onCreate.
        if (backButton != null)
            backButton.setVisibility((onBackEnterAnimation == 0) ? View.INVISIBLE : View.VISIBLE);
        mainViewAdapter.reloadData();
    }
    
    public void playTabSound() {
        AppBase.instance().playTapSound();
    }
    
    /* Page Source */
    @Override
    public void dismissed(View sender) {
        AppBase.jumpToPage("GameActivity", 0, R.anim.slide_left, AppBase.menuSlideInSound);
    }
    
    @Override
    public String pageNameToReturn(View sender, ReceivedGiftRowView.ActionType actionType) {
        // Stays on this screen unless a gift is used outside the five listed story builds; for
        // example, a Use action in a build where all five flags are false returns "GameActivity".
        String page = "MessageCenterActivity";
        if (actionType == ReceivedGiftRowView.ActionType.Use) {
            if (!AppBase.RESTAURANT_STORY() && !AppBase.BAKERY_STORY() && !AppBase.TREASURE_STORY() && !AppBase.NIGHTCLUB_STORY() && !AppBase.FASHION_STORY()) {
                page = "GameActivity";
            }
        }
        
        return page;
    }
        
    /* Post Data Update Delegate Interface */
    @Override
    public void gameDataDidUpdate(String updatedDataName) {
        refresh();
    }

    /* Life Cycles */
    public int getLayout(){
    	return R.layout.message_center_activity;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();

        setContentView(getLayout());

        mainViewAdapter = new MessageCenterActivityAdapter(this);
        mainView = (ListView)findViewById(R.id.main_view);
        mainView.setAdapter(mainViewAdapter);
        
        backButton = (ImageButton)findViewById(R.id.back_button);
        if (backButton != null)
            backButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    goBack(v);
                }
            });

        closeButton = (ImageButton)findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismissed(v);
            }
        });

        // Must run after the adapter is created, because refresh calls mainViewAdapter.reloadData.
        reset();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Refresh comes before the reset so the read marks cover the freshly fetched lists.
        refresh();
        messageSources().resetUnreadNewsCount();
    }
    
    @Override    
    protected void onPause() {
        super.onPause();
    }
}
