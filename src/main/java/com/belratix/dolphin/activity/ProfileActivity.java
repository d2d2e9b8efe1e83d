/*
 * Profile screen that shows one of three section views (profile details, news feed or comments)
 * inside a single container, swapping them like tabs. It passes comment, gift, avatar and
 * group-member actions on to StormApi. Each action sets the shared processing indicator; its
 * callback clears it, shows the result through DialogManager and refreshes the visible section. At
 * creation, the section comes from currentSection, which the base class may already have restored.
 * currentView holds the last loaded section view, and the previous one is deallocated when it is
 * replaced or when the activity is destroyed.
 */
package com.belratix.dolphin.activity;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.belratix.app.R;
import com.belratix.app.model.GameContext;
import com.belratix.app.view.ProfileDetailsView;
import com.belratix.base.Deallocable;
import com.belratix.base.StormApiRequestDelegate;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.Refreshable;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.StormApi;
import com.belratix.dolphin.model.UserInfo;
import com.belratix.dolphin.utilities.DialogManager;
import com.belratix.dolphin.view.ProfileCommentsView;
import com.belratix.dolphin.view.ProfileNewsFeedView;

import java.util.ArrayList;

public class ProfileActivity extends S8Activity
{
	/**
	 * Section keys read by jumpToSection; any other value, including null, selects the comments
	 * section.
	 */
	public static final String PROFILE = "profile";
	public static final String NEWSFEED = "newsfeed";
	public static final String COMMENTS = "comments";
	
	Button newsfeedButton;
	Button profileButton;
	Button commentsButton;
	protected ViewGroup xibContainer;
	/**
	 * Null until a section has loaded and again after onDestroy; the gift and avatar handlers
	 * check for null before refreshing it.
	 */
	protected Refreshable currentView;
	/**
	 * Public so that S8Activity.saveStates and restoreStates can carry it through CallCenter by
	 * reflection, letting onCreate reopen the section last shown.
	 */
	public String currentSection;
	
	ArrayList<Object> socialList;
	
	@Override
	protected void onCreate()
	{
		// The base onCreate(Bundle) restores public fields before calling this hook, so
		// currentSection may already hold a saved section here.
		super.onCreate();
		setContentView(R.layout.profile_activity);
		xibContainer = (ViewGroup)findViewById(R.id.xib_container);
		commentsButton = (Button)findViewById(R.id.karma_board_button);
		newsfeedButton = (Button)findViewById(R.id.my_neighbors_button);
		profileButton = (Button)findViewById(R.id.invite_friends_button);
		
		// The title keeps its layout text unless a non-empty user name is available.
		UserInfo userInfo = GameContext.instance().userInfo;
		if (userInfo != null  && userInfo.name != null && userInfo.name.length() > 0)
		{
			((TextView)findViewById(R.id.profile_title)).setText(userInfo.name);
		}
		
		// With nothing restored, currentSection is null and the comments section is shown.
		jumpToSection(currentSection);
	}
	
	/**
	 * Overrides the empty base hook: re-reads the user name into the title, then passes the
	 * refresh on to the visible section view.
	 */
	public void refresh()
	{
		UserInfo userInfo = GameContext.instance().userInfo;
		if (userInfo != null  && userInfo.name != null && userInfo.name.length() > 0)
		{
			((TextView)findViewById(R.id.profile_title)).setText(userInfo.name);
		}
		
		if (currentView != null)
		{
			currentView.refresh();
		}
	}
	
	public void loadProfileView(View view)
	{
		currentSection = PROFILE;
		
		ProfileDetailsView v = new ProfileDetailsView(this, "me");
		// The old view is detached here and deallocated below, before currentView is pointed at
		// the new one.
		xibContainer.removeAllViews();
		xibContainer.addView(v);
		
		commentsButton.setBackgroundResource(R.drawable.dialog_tab_profile_comments);
		newsfeedButton.setBackgroundResource(R.drawable.dialog_tab_newsfeed);
		profileButton.setBackgroundResource(R.drawable.dialog_tab_profile_selected);
		
		deallocCurrentView();
		currentView = v;
		
		currentView.refresh();
	}
	
	public void loadNewsfeedView(View view)
	{
		currentSection = NEWSFEED;
		
		ProfileNewsFeedView v = new ProfileNewsFeedView(this, "me");
		xibContainer.removeAllViews();
		xibContainer.addView(v);
		
		commentsButton.setBackgroundResource(R.drawable.dialog_tab_profile_comments);
		newsfeedButton.setBackgroundResource(R.drawable.dialog_tab_newsfeed_selected);
		profileButton.setBackgroundResource(R.drawable.dialog_tab_profile);
	
		deallocCurrentView();
		currentView = v;
		
		currentView.refresh();
	}
	
	public void loadCommentsView(View view)
	{
		// currentSection changes even when userInfo is missing; in that case the previous view and
		// the tab backgrounds stay as they were.
		currentSection = COMMENTS;
		
		if (GameContext.instance().userInfo != null)
		{
			ProfileCommentsView v = new ProfileCommentsView(this, "me");
			xibContainer.removeAllViews();
			xibContainer.addView(v);
			
			commentsButton.setBackgroundResource(R.drawable.dialog_tab_profile_comments_selected);
			newsfeedButton.setBackgroundResource(R.drawable.dialog_tab_newsfeed);
			profileButton.setBackgroundResource(R.drawable.dialog_tab_profile);
		
			deallocCurrentView();
			currentView = v;
			
			currentView.refresh();
		}
		
	}
	
	@Override
	public void onBackPressed()
	{
		// The back key goes to ViewUtil first; only when it reports the press unhandled does the
		// screen return to the main menu.
		if (!ViewUtil.handleBackPressed())
		{
			goBack(null);
		}
	}
	
	public void goBack(View v)
	{
		// transitToActivity also finishes this activity, and does nothing while another transition
		// started less than a second ago is pending.
		Intent intent = CallCenter.getActivityIntent(this, "MainMenuActivity");	
		
		transitToActivity(intent,
				R.anim.flip_show, R.anim.flip_hide, AppBase.menuFlipOverSound);	
	}
	
	public void removeGroupMember(String memberAccountId)
	{
		// The request is sent before the processing indicator is set; the callback clears it in
		// receiveProcessInviteResponse.
		StormApi.instance().removeGroupMember(memberAccountId, new StormApiRequestDelegate()
			{
				public void apiCalledWithResult(StormHashMap result)
				{
					receiveProcessInviteResponse(result);
				}
			}
		);
    	ViewUtil.setProcessing(true);
	}
	
	void receiveProcessInviteResponse(StormHashMap params)
	{
		ViewUtil.setProcessing(false);
		
		DialogManager.instance().showDialog(this, params);
		
		currentView.refresh();
	}

	public void dismissed(View view)
	{
	    AppBase.jumpToPage("GameActivity", 0, R.anim.slide_left, AppBase.menuSlideInSound);
	}
	
	public void jumpToSection(String section)
	{
		if (PROFILE.equals(section))
		{
			loadProfileView(null);
		}
		else if (NEWSFEED.equals(section))
		{
			loadNewsfeedView(null);
		}
		else
		{
			loadCommentsView(null);
		}
	}
	
	public void postComment(String commentText, String toAccountId)
	{
		ViewUtil.setProcessing(true);
		
		StormApi.instance().postComment(commentText, toAccountId,
			new StormApiRequestDelegate()
			{
				public void apiCalledWithResult(StormHashMap result)
				{
					receivePostCommentResponse(result);
				}
			}
		);
	}
	
    void receivePostCommentResponse(StormHashMap params)
    {
		ViewUtil.setProcessing(false);
		
		// Only the comments view has a hard refresh; other sections are not reloaded after a post.
		if (currentView instanceof ProfileCommentsView)
		{
			((ProfileCommentsView)currentView).hardRefresh();
		}
		
		DialogManager.instance().showDialog(this, params);
    }
    
    public void deleteComment(String commentId)
	{
		ViewUtil.setProcessing(true);
		
		StormApi.instance().deleteComment(commentId, new StormApiRequestDelegate()
			{
				public void apiCalledWithResult(StormHashMap result)
				{
					receiveDeleteCommentResponse(result);
				}
			}
		);
	}
	
    void receiveDeleteCommentResponse(StormHashMap params)
    {
		ViewUtil.setProcessing(false);
		
		if (currentView instanceof ProfileCommentsView)
		{
			((ProfileCommentsView)currentView).hardRefresh();
		}
		
		DialogManager.instance().showDialog(this, params);
    }
    
    /**
     * Static so staticAcceptGift works without a ProfileActivity; the dialog goes to whichever
     * activity AppBase reports as current when the response arrives.
     */
    private static void didReceiveAcceptGiftDelegate(StormHashMap result, Refreshable currentView)
    {
		ViewUtil.setProcessing(false);
		
		S8Activity currentActivity = AppBase.instance().currentActivity();
		DialogManager.instance().showDialog(currentActivity, result);
		
		// Stores parameters for a later GiftActivity: the gift's sender becomes the recipient, and
		// closing that page returns to this profile page with slide animations.
		CallCenter.set("GiftActivity", "recipientAccountId", result.getInt("senderAccountId"));
		CallCenter.set("GiftActivity", "onClosePageName", "ProfileActivity");
		CallCenter.set("GiftActivity", "onCloseEnterAnimation", R.anim.slide_right);
		CallCenter.set("GiftActivity", "onCloseExitAnimation", R.anim.slide_in_to_right);
		
		if (currentView != null)
		{
			currentView.refresh();
		}
    }
    
    private static void didReceiveIgnoreGiftDelegate(StormHashMap result, Refreshable currentView)
    {
		ViewUtil.setProcessing(false);
		
		S8Activity currentActivity = AppBase.instance().currentActivity();
		DialogManager.instance().showDialog(currentActivity, result);
		
		// Unlike an accepted gift, an ignored one refreshes only a news feed view.
		if (currentView != null && currentView instanceof ProfileNewsFeedView)
		{
			currentView.refresh();
		}
    }
    
    /**
     * The Refreshable is captured when the request is sent, so the response refreshes that view
     * even if the section has changed since.
     */
    public static void staticAcceptGift(String gotoId, final Refreshable currentView)
    {
		StormApi.instance().acceptGift(gotoId, new StormApiRequestDelegate()
		{
			public void apiCalledWithResult(StormHashMap result)
			{
				didReceiveAcceptGiftDelegate(result, currentView);
			}
		});
		
		ViewUtil.setProcessing(true);
    }
    
    public void acceptGift(String gotoId)
    {
    	staticAcceptGift(gotoId, this.currentView);
    }
    
    public static void staticIgnoreGift(String giftId, final Refreshable currentView)
    {
		StormApi.instance().ignoreGift(giftId, new StormApiRequestDelegate()
		{
			public void apiCalledWithResult(StormHashMap result)
			{
				didReceiveIgnoreGiftDelegate(result, currentView);
			}
		});
		
		ViewUtil.setProcessing(true);
    }
    
    public void ignoreGift(String giftId)
    {
    	staticIgnoreGift(giftId, this.currentView);
    }
    
    /**
     * Static so any Context can change the avatar; on success the caller is refreshed if it is a
     * ProfileActivity or a Refreshable.
     */
    public static void setAvatar(final Context context, String filename)
	{
		ViewUtil.setProcessing(true);
	
		StormApi.instance().setAvatar(filename, new StormApiRequestDelegate()
		{
			public void apiCalledWithResult(final StormHashMap result)
			{
				ViewUtil.setProcessing(false);

				if (!result.getBoolean("success"))
				{
					DialogManager.instance().showDialog(context, result);
				}
				else
				{
					Toast.makeText(context, "Your avatar was successfully changed!", Toast.LENGTH_SHORT).show();
					
					// This check must come first: ProfileActivity is also Refreshable through
					// S8Activity, and this branch refreshes only the section view, not the title.
					if (context instanceof ProfileActivity)
					{
						Refreshable sectionView = ((ProfileActivity)context).currentView;
						if (sectionView != null)
						{
							sectionView.refresh();
						}
					}
					else if (context instanceof Refreshable)
					{
						((Refreshable)context).refresh();
					}
				}
			}
		});
	}
	
	public void setAvatar(final String avatarUrl)
	{
		setAvatar(this, avatarUrl);
	}
	
	private void deallocCurrentView()
	{
		// Views that are not Deallocable are just dropped; currentView stays null until the caller
		// assigns the new view.
		if (currentView instanceof Deallocable)
		{
			((Deallocable)currentView).dealloc();
		}
		currentView = null;
	}
	
	@Override
    protected void onDestroy()
    {
    	// Runs after the base class has taken this activity off AppBase's stack; the section view
    	// is released and the container emptied.
    	super.onDestroy();
    	deallocCurrentView();
    	if (xibContainer != null)
    	{
    		xibContainer.removeAllViews();
    		xibContainer = null;
    	}
    }
}
