/*
 * Lets the player choose which neighbors receive the item picked on the gift screen, then sends
 * it. The public fields are filled through CallCenter by GiftActivityBase.itemSelected. onCreate
 * wires the views and then calls reset, which either requests group data or builds the list from
 * cached group members. Selections are kept in allSelectedRecipientProfileIds, keyed by profile
 * id; the adapter reads this map to draw checked state. The send button is drawn at alpha 128
 * while nothing is selected and at 255 otherwise. Sending takes a snapshot of current quests,
 * calls sendGifts, and on the response shows mastery dialogs, updates the sent count and closes.
 */
package com.belratix.dolphin.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.belratix.app.R;
import com.belratix.app.model.GameContext;
import com.belratix.base.StormApiRequestDelegate;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.DialogView;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.StormApi;
import com.belratix.dolphin.model.BoardManagerBase;
import com.belratix.dolphin.model.Quest;
import com.belratix.dolphin.model.UserInfo;
import com.belratix.dolphin.utilities.DialogManager;
import com.belratix.dolphin.view.MessageDialogView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GiftRecipientActivity extends S8Activity implements DialogView.Delegate {
	public int accountId;
	public String onClosePageName;
	public int itemId;
	public int onCloseEnterAnimation;
	public int onCloseExitAnimation;
	
	protected List<Object> giftableNeighbors;
	protected Map<String, Object> allSelectedRecipientProfileIds;
	protected List<Quest> currentQuestsBeforeSendingGift;
	protected ListView tableView;
	protected GiftRecipientActivityAdapter tableViewAdapter;
	protected ImageView sendButton;

	/**
	 * An empty onClosePageName makes closeView fall back to GameActivity.
	 */
	public GiftRecipientActivity() {
		giftableNeighbors = new ArrayList<Object>();
		allSelectedRecipientProfileIds = new HashMap<String, Object>();
		onClosePageName = "";
		onCloseEnterAnimation = 0;
		onCloseExitAnimation = R.anim.slide_down;
	}


	/**
	 * Needs sendButton and tableViewAdapter from onCreate, so it must not run before them.
	 */
	protected void reset () {
		allSelectedRecipientProfileIds.clear();
		giftableNeighbors.clear();
		sendButton.setAlpha(128);
		currentQuestsBeforeSendingGift = null;
		// When the "groupMarker" key is not valid for 30, the list is filled in the request
		// callback; otherwise it is filled at once. In the request case, the reload below first
		// shows an empty table.
		if (!GameContext.instance().isKeyValid ("groupMarker", 30)) {
			StormApi.instance().getGroupData(new StormApiRequestDelegate () {
				public void apiCalledWithResult(StormHashMap result) {
					didReceiveNeighborInfo(result);
				}
			});
		} else {
			setPotentialRecipients();
		}
        tableViewAdapter.reloadData();
	}

	protected int getContentViewId() {
		return R.layout.gift_recipient_activity;
	}
	
	public int labelImageId() {
		return R.drawable.label_send_to_neighbors;
	}

	@Override
	protected void onCreate() {
		super.onCreate();
		
		setContentView(getContentViewId());
        tableView = (ListView) findViewById(R.id.table_view);
        tableViewAdapter = new GiftRecipientActivityAdapter(GiftRecipientActivity.this);
		tableView.setAdapter(tableViewAdapter); 

		sendButton = (ImageView) findViewById(R.id.send_button);
    sendButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View button) {
        sendButtonClicked();
      }
    });
    
		// Mutate the drawable so its state isn't shared with other users of the same resource
	    if (sendButton != null) {
	        final Drawable drawable = sendButton.getDrawable();
	        if (drawable != null) {
	            drawable.mutate();
	        }
	    }

        View backButton = findViewById(R.id.back_button);
    	backButton.setOnClickListener(new View.OnClickListener() {
      		public void onClick(View v) {
      			GiftRecipientActivity.this.goBack();
      		}
    	});

    	View closeButton = findViewById(R.id.close_button);
    	closeButton.setOnClickListener(new View.OnClickListener() {
      		public void onClick(View v) {
      			GiftRecipientActivity.this.closeView();
      		}
    	});
    	// Called last, because reset touches sendButton and tableViewAdapter.
    	reset();
	}
	
	protected void goBack () {
		Intent intent = CallCenter.getActivityIntent(GiftRecipientActivity.this, "GiftActivity");
		transitToActivity(intent, R.anim.flip_show, R.anim.flip_hide, AppBase.menuFlipOverSound);
	}
	
	public void closeView () {
		if (onClosePageName.equals("ProfileActivity")) {
			// Tell the page we return to which section to show
			CallCenter.set("ProfileActivity", "currentSection", "newsfeed");
		}else if(onClosePageName.equals("SocialActivity")){
			CallCenter.set("SocialActivity", "currentSection", "neighborList");
		}
		// If the named page cannot be started, the catch falls back to the game screen so the user
		// is not stranded.
		if (onClosePageName != null && onClosePageName.length() != 0) {
			try {
				AppBase.jumpToPage(onClosePageName, onCloseEnterAnimation, onCloseExitAnimation, AppBase.menuSlideInSound);
			} catch (ActivityNotFoundException exception) {
				AppBase.jumpToPage("GameActivity", 0, onCloseExitAnimation, AppBase.menuSlideOutSound);
			}
		} else {
			AppBase.jumpToPage("GameActivity", 0, onCloseExitAnimation, AppBase.menuSlideOutSound);
		}
	}
	
	/**
	 * Closing the result dialog from didReceiveSendGiftsResponse also closes this screen.
	 */
	public void dialogDidClose(View dialog) {
		closeView();
	}
	
	protected void didReceiveSendGiftsResponse (StormHashMap result) {
		GameContext gc = GameContext.instance();
		// Dropping the marker makes the next reset fetch group data again instead of using the
		// cached members.
		gc.removeTimestampForKey("groupMarker");
		ViewUtil.setProcessing(false);
		if (result.getBoolean("success")) {
			if (result.getBoolean("userInfoIncluded")) {
				// Quests in the pre-send snapshot that the new user info now reports as completed
				// each get a ranked-up dialog.
				for (Quest quest : gc.userInfo.findCompletedQuestsIn(currentQuestsBeforeSendingGift)) {
					BoardManagerBase.showQuestMasteryRankedUpDialogForQuest(quest);
				}
				CallCenter.getGameActivity().refreshQuestButton();
			} else {
				UserInfo.GainQuestMasteryResult questMasteryResult = gc.userInfo.gainQuestMasteryForItemId(itemId, 11);
				BoardManagerBase.showQuestMasteryRankedUpDialog(questMasteryResult);
			}
		}
		// The count is added whether or not success is true.
		gc.userInfo.totalSentGifts += result.getInt("sentGiftCount");
		DialogManager.instance().showDialog(this, result, this);
		// When a dialog message is present, closing is left to dialogDidClose.
		if (result == null || result.get("dialogMessageDictionary") == null) {
			closeView();
		}
	}
	
	protected void didReceiveNeighborInfo (StormHashMap result) {
		setPotentialRecipients();
		tableViewAdapter.reloadData();
	}
	
	protected void setPotentialRecipients () {
		ArrayList<Object> allGroupMembers = GameContext.instance().groupMembers;
		// A new list replaces the old one, but the selection map is kept; only reset clears it.
		giftableNeighbors = new ArrayList<Object>();
		if (allGroupMembers != null) {
			
			for (Object group: allGroupMembers) {
				StormHashMap neighbor = (StormHashMap) group;  
				// Only neighbors flagged canSendGift are listed.
				if (neighbor.getBoolean("canSendGift")) {
					giftableNeighbors.add(neighbor);
	          
					// Preselect the neighbor this gift was opened for, if enabled
					if (neighbor.getInt("accountId") == accountId && GameContext.instance().appConstants.giftRecipientPreSelect) {
						selectRecipient(neighbor.getString("profileId"));
					}
				}
			}
		}
	}
	  
	void sendButtonClicked() {
		if (allSelectedRecipientProfileIds.size() <= 0) {
			MessageDialogView.getView(this, "header_failure.png", "You must select a friend first.", "", "", "").show();
		} else {
			performSend();
			// The processing indicator is turned on after the request is issued;
			// didReceiveSendGiftsResponse turns it off.
			ViewUtil.setProcessing(true);
		}
	}
	  
	protected void performSend () {
		// Copied so that the later comparison sees the quests as they were before the send.
		currentQuestsBeforeSendingGift = new ArrayList<Quest>(GameContext.instance().userInfo.currentQuests());
		StormApi.instance().sendGifts(itemId, allSelectedRecipientProfileIds.keySet(), new StormApiRequestDelegate () {
			public void apiCalledWithResult (StormHashMap result) {
				didReceiveSendGiftsResponse(result);
			}
		});
	}
	
	public void selectRecipient(String recipientProfileId) {
		// The value is only a marker: the adapter tests for non-null, and selecting the same id
		// twice changes nothing.
		allSelectedRecipientProfileIds.put(recipientProfileId, "1");
		sendButton.setAlpha(255);
	}
	  
	public void deselectRecipient(String recipientProfileId) {
		allSelectedRecipientProfileIds.remove(recipientProfileId);
		// Dims the button again only when the last selection is removed.
		if (allSelectedRecipientProfileIds.size() < 1) {
			sendButton.setAlpha(128);
		}
	}
}
