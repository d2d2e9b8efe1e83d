/*
 * Runs a social screen with three tabs (karma board, neighbor list, friend invites) that share one
 * container. jumpToSection picks the tab from currentSection. Each load method swaps the
 * container's child, highlights its own tab button and records the view as currentView, which is
 * the view refresh reaches. The invite and accept-invite flows first call checkAllNames, which
 * opens a name dialog and stops if the account name or user name is empty, so the server call goes
 * out only when both are set. Before an invite request, the user's quests are copied into a static
 * list. The response handler uses that copy to show dialogs for quests completed by the invite,
 * shows a dialog built from the result and refreshes whatever activity is current.
 */
package com.belratix.dolphin.activity;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.belratix.app.R;
import com.belratix.app.model.GameContext;
import com.belratix.app.view.ChangeAccountNameDialogView;
import com.belratix.base.StormApiRequestDelegate;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.Refreshable;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.StormApi;
import com.belratix.dolphin.model.BoardManagerBase;
import com.belratix.dolphin.model.Quest;
import com.belratix.dolphin.model.UserInfo;
import com.belratix.dolphin.utilities.DialogManager;
import com.belratix.dolphin.view.ChangeUserNameDialogView;
import com.belratix.dolphin.view.FriendListView;
import com.belratix.dolphin.view.KarmaBoardView;
import com.belratix.dolphin.view.NeighborListView;

import java.util.ArrayList;
import java.util.List;

public class SocialActivity extends S8Activity {
    /**
     * These section keys are compared by jumpToSection; any other value, null included, selects
     * the karma board.
     */
    public static final String KARMABOARD = "karmaBoard";
    public static final String NEIGHBORLIST = "neighborList";
    public static final String INVITEFRIEND = "inviteFriend";
    protected ViewGroup xibContainer;
    protected Button karmaBoardButton;
    protected Button myNeighborsButton;
    protected Button inviteFriendsButton;
    /**
     * Each load method sets this. onCreate passes it to jumpToSection, so a value assigned before
     * onCreate chooses the first tab shown.
     */
    public String currentSection;
    /**
     * Holds the tab view shown now, and refresh forwards to it. It is null until a load method
     * runs.
     */
    protected Refreshable currentView;
    protected ArrayList<Object> socialList;
    /**
     * Set when checkAllNames opens a name dialog for this activity. The instance invite and
     * acceptInvite clear it before checking again.
     */
    protected boolean isChangingUserName;
    protected boolean isChangingAccountName;
    /**
     * Holds the account name or profile id of a request that may be held up by a name dialog. It
     * is cleared only once the name check passes and the call is sent.
     */
    protected String pendingAccountName;
    protected String pendingProfileId;
    /**
     * Static snapshot of quests taken just before an invite request. The invite response handler
     * compares against it and then nulls it, and dismissed also nulls it.
     */
    private static List<Quest> currentQuestsBeforeInvitingNeighbor;

    @Override
    protected void onCreate() {
        super.onCreate();
        setContentView(R.layout.social_activity);
        xibContainer = (ViewGroup)findViewById(R.id.xib_container);
        karmaBoardButton = (Button)findViewById(R.id.karma_board_button);
        myNeighborsButton = (Button)findViewById(R.id.my_neighbors_button);
        inviteFriendsButton = (Button)findViewById(R.id.invite_friends_button);
        // This must follow the findViewById calls, because every load method sets the backgrounds
        // of all three buttons.
        jumpToSection(currentSection);
    }
    
    @Override
    public void refresh() {
        if (currentView != null) {
            currentView.refresh();
        }
    }
    
    /**
     * activity may be null; then no flag is set. The dialog is built on, and overlaid over,
     * whatever activity AppBase reports as current.
     */
    public static void loadUserNameView(SocialActivity activity) {
        if (activity != null) {
            activity.isChangingUserName = true;
        }
        ChangeUserNameDialogView theDialog = new ChangeUserNameDialogView(AppBase.instance().currentActivity());
        ViewUtil.showOverlay(theDialog);
    }
    
    /**
     * Like loadUserNameView, but it calls setAccountName on the dialog instead of showing an
     * overlay here.
     */
    public static void loadAccountNameView(SocialActivity activity) {
        if (activity != null) {
            activity.isChangingAccountName = true;
        }
        ChangeAccountNameDialogView theDialog = new ChangeAccountNameDialogView(AppBase.instance().currentActivity());
        theDialog.setAccountName();
    }
    
    /**
     * The account name is checked before the user name, and at most one dialog is opened. For
     * example, account name "" and name "Bob" opens the account dialog and returns false; two
     * non-empty names return true with no dialog.
     */
    private static boolean checkAllNames(SocialActivity activity) {
        UserInfo userInfo = GameContext.instance().userInfo;
        boolean nameChecked = false;
        if ((userInfo.accountName == null) || (userInfo.accountName.length() == 0)) {
                loadAccountNameView(activity);
        } else {
            if ((userInfo.name == null) || (userInfo.name.length() == 0)) {
                loadUserNameView(activity);
            } else {
                nameChecked = true;
            }
        }
        return nameChecked;
    }
    
    static void callAcceptGroupInviteApi(String profileId) {
        // A null or empty id sends nothing and leaves the processing indicator unchanged;
        // otherwise the indicator stays on until the callback.
        if (profileId != null && profileId.length() > 0) {
            ViewUtil.setProcessing(true);
            StormApi.instance().acceptGroupInvite(profileId, new StormApiRequestDelegate() {
                public void apiCalledWithResult(StormHashMap result) {
                    ViewUtil.setProcessing(false);
                    receiveProcessInviteResponse(result);
                }
            });
        }
    }
    
    static void callInviteWithAccountNameApi(String accountName) {
        if (accountName != null && accountName.length() > 0) {
             ViewUtil.setProcessing(true);
            UserInfo ui = GameContext.instance().userInfo;
            // Copying into a new list keeps the snapshot fixed while the user's quest list changes
            // during the request.
            currentQuestsBeforeInvitingNeighbor = new ArrayList<Quest>(ui.currentQuests());
            StormApi.instance().inviteWithAccountName(accountName, new StormApiRequestDelegate() {
                public void apiCalledWithResult(StormHashMap result) {
                    ViewUtil.setProcessing(false);
                    receiveSendAccountInviteResponse(result);
                }
            });
        }
    }
    
    public void loadInviteFriendView(View v) {
        currentSection = SocialActivity.INVITEFRIEND;
        FriendListView friendListView = new FriendListView(this);
        // Clearing the container first keeps exactly one tab view in it; the same steps appear in
        // the two methods below.
        xibContainer.removeAllViews();
        xibContainer.addView(friendListView);
        karmaBoardButton.setBackgroundResource(R.drawable.dialog_tab_karma_board);
        myNeighborsButton.setBackgroundResource(R.drawable.dialog_tab_my_neighbors);
        inviteFriendsButton.setBackgroundResource(R.drawable.dialog_tab_invite_friends_selected);
        currentView = friendListView;
        currentView.refresh();
        // Asks for a collection after the previous tab view was dropped from the container.
        System.gc();
    }
    
    public void loadNeighborListView(View v) {
        currentSection = SocialActivity.NEIGHBORLIST;
        NeighborListView neighborListView = new NeighborListView(this);
        xibContainer.removeAllViews();
        xibContainer.addView(neighborListView);
        karmaBoardButton.setBackgroundResource(R.drawable.dialog_tab_karma_board);
        myNeighborsButton.setBackgroundResource(R.drawable.dialog_tab_my_neighbors_selected);
        inviteFriendsButton.setBackgroundResource(R.drawable.dialog_tab_invite_friends);
        currentView = neighborListView;
        currentView.refresh();
        System.gc();
    }
    
    public void loadKarmaBoardView(View v) {
        currentSection = SocialActivity.KARMABOARD;
        KarmaBoardView karmaBoardView = new KarmaBoardView(this);
        xibContainer.removeAllViews();
        xibContainer.addView(karmaBoardView);
        karmaBoardButton.setBackgroundResource(R.drawable.dialog_tab_karma_board_selected);
        myNeighborsButton.setBackgroundResource(R.drawable.dialog_tab_my_neighbors);
        inviteFriendsButton.setBackgroundResource(R.drawable.dialog_tab_invite_friends);
        currentView = karmaBoardView;
        currentView.refresh();
        System.gc();
    }
    
    @Override
    public void onBackPressed() {
        // ViewUtil gets the first chance to handle the key, and only when it declines does the
        // screen return to the main menu.
        if (!ViewUtil.handleBackPressed()) {
            goBack(null);
        }
    }

    // close and return to menu
    public void goBack(View v) {
        Intent intent = CallCenter.getActivityIntent(this, "MainMenuActivity");
        transitToActivity(intent, R.anim.flip_show, R.anim.flip_hide, AppBase.menuFlipOverSound);
    }
    
    /**
     * Because this is static, it reports to the current activity from AppBase rather than to a
     * particular SocialActivity. A mastery dialog is shown for each quest found completed, before
     * the result dialog.
     */
    private static void receiveSendAccountInviteResponse(StormHashMap result) {
        S8Activity currentActivity = AppBase.instance().currentActivity();
        UserInfo ui = GameContext.instance().userInfo;
        List<Quest> completedQuests = ui.findCompletedQuestsIn(currentQuestsBeforeInvitingNeighbor);
        for (Quest q : completedQuests) {
            BoardManagerBase.showQuestMasteryRankedUpDialogForQuest(q);
        }
        // The snapshot is cleared once used; the next invite takes a fresh one.
        currentQuestsBeforeInvitingNeighbor = null;
        CallCenter.getGameActivity().refreshQuestButton();
        DialogManager.instance().showDialog(currentActivity, result);
        currentActivity.refresh();
    }
    
    private static void receiveProcessInviteResponse(StormHashMap result) {
        S8Activity currentActivity = AppBase.instance().currentActivity();
        ViewUtil.setProcessing(false);
        DialogManager.instance().showDialog(currentActivity, result);
        currentActivity.refresh();
    }
    
    /**
     * If a name dialog opens instead, nothing is sent and pendingAccountName keeps its value. A
     * null activity skips only the bookkeeping.
     */
    public static void invite(SocialActivity activity, String accountName) {
        if (checkAllNames(activity)) {
            callInviteWithAccountNameApi(accountName);
            if (activity != null) {
                activity.pendingAccountName = null;
            }
        }
    }
    
    /**
     * The name is stored before the check, and both dialog flags are reset so that checkAllNames
     * sets just the one for the dialog it opens.
     */
    public void invite(String accountName) {
        pendingAccountName = accountName;
        isChangingUserName = false;
        isChangingAccountName = false;
        invite(this, accountName);
    }
    
    /**
     * Same pattern as invite, but it sends an accept for a group invite.
     */
    public static void acceptInvite(SocialActivity activity, String profileId) {
        if (checkAllNames(activity)) {
            callAcceptGroupInviteApi(profileId);
            if (activity != null) {
                activity.pendingProfileId = null;
            }
        }
    }
    
    public void acceptInvite(String profileId) {
        pendingProfileId = profileId;
        isChangingUserName = false;
        isChangingAccountName = false;
        acceptInvite(this, profileId);
    }
    
    /**
     * Unlike acceptInvite, this runs no name check and no empty-id guard. The shared handler turns
     * processing off when the response arrives.
     */
    public static void rejectInvite(SocialActivity activity, String profileId) {
        StormApi.instance().rejectGroupInvite(profileId, new StormApiRequestDelegate() {
            public void apiCalledWithResult(StormHashMap result) {
                receiveProcessInviteResponse(result);
            }
        });
        ViewUtil.setProcessing(true);
    }
    public void rejectInvite(String profileId) {
        rejectInvite(this, profileId);
    }
    
    public void visit(String profileId) {
        // It leaves for the game screen first, then has the game activity load that profile's
        // board.
        dismissed(null);
        CallCenter.getGameActivity().gotoFriendsBoard(profileId);
    }
    
    /**
     * The response goes through the same handler as invite processing, which shows the result and
     * refreshes the current activity.
     */
    public void removeGroupMember(String profileId) {
        StormApi.instance().removeGroupMember(profileId, new StormApiRequestDelegate() {
            public void apiCalledWithResult(StormHashMap result) {
                 receiveProcessInviteResponse(result);
            }
        });
        ViewUtil.setProcessing(true);
    }
    
    // close and return to game
    public void dismissed(View v) {
        AppBase.jumpToPage("GameActivity", 0, R.anim.slide_left, AppBase.menuSlideInSound);
        // Drops the quest snapshot when leaving this screen.
        currentQuestsBeforeInvitingNeighbor = null;
    }
    
    @Override
    public void jumpToSection(String section) {
        if (NEIGHBORLIST.equals(section)) {
            loadNeighborListView(null);
        } else if (INVITEFRIEND.equals(section)) {
            loadInviteFriendView(null);
        } else {
            loadKarmaBoardView(null);
        }
    }
}
