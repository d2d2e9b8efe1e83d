/*
 * Shows one wall comment row with the sender name, the message text, its relative age and an
 * optional delete button. setWithProfileId fills the row and stores the sender and message ids
 * that the click handlers use later. Tapping the name or the arrow opens the sender's board, and
 * the delete button removes the comment through the hosting profile screen.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.model.GameContext;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.StringUtil;
import com.belratix.dolphin.activity.ProfileActivity;
import com.belratix.dolphin.activity.VisitingActivity;

public class WallRowView extends RelativeLayout {

	String profileId;
	String fromId;
	String messageId;
	TextView nameLabel;
	TextView messageLabel;
	TextView dateLabel;
	ImageButton removeCommentButton;
	ImageView arrowImage;
	
	public WallRowView(Context context) {
		super(context);

		LayoutInflater li = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.wall_row_view, this, true);

		// The name label is inflated as a Button but kept in a TextView field; it shares the
		// navigation handler with the arrow.
		nameLabel = (Button)(findViewById(R.id.name_label));
		nameLabel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View sender) {
				goToFriendsFarm(sender);
			}			
		});
		
		messageLabel = (TextView)findViewById(R.id.message_label);
		dateLabel = (TextView)findViewById(R.id.date_label);
		removeCommentButton  = (ImageButton)findViewById(R.id.remove_comment_button);
		arrowImage = (ImageView)findViewById(R.id.small_right_arrow);
		// The arrow stays hidden until setWithProfileId receives a non-empty profile id.
		arrowImage.setVisibility(View.INVISIBLE);
		arrowImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View sender) {
				goToFriendsFarm(sender);
			}			
		});
		removeCommentButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View sender) {
				removeComment(sender);
			}			
		});
	}
	
	protected void goToFriendsFarm(View sender) {
		// Navigation only happens inside the profile or visiting screen; in any other host the tap
		// does nothing. The current screen is dismissed before the board for fromId opens.
		if (getContext() instanceof ProfileActivity) {
			((ProfileActivity)getContext()).dismissed(sender);
			CallCenter.getGameActivity().gotoFriendsBoard(fromId);
		} else if (getContext() instanceof VisitingActivity) {
			((VisitingActivity)getContext()).dismissed(sender);
			CallCenter.getGameActivity().gotoFriendsBoard(fromId);
		} 
	}
	
	public void setWithProfileId(String profileId, String profileName, String fromId, String message, String messageId,
			int serverCreatedTime) {
		this.profileId = profileId;
		this.fromId = fromId;
		if (profileId.length() > 0)
		{
			nameLabel.setVisibility(View.VISIBLE);
			arrowImage.setVisibility(View.VISIBLE);
			nameLabel.setText(profileName);
		}
		else
		{
			nameLabel.setVisibility(View.INVISIBLE);
			arrowImage.setVisibility(View.INVISIBLE);
		}
		messageLabel.setText(message);
		this.messageId = messageId;
		
		// Delete is offered only on the viewer's own wall ("me") and never for message id "-1".
		if (profileId.equals("me") && !messageId.equals("-1"))
			removeCommentButton.setVisibility(View.VISIBLE);
		else
			removeCommentButton.setVisibility(View.GONE);
		
		// The label is cleared first, so it stays empty unless both the creation time and the age
		// are positive; for example, now 1000 and created 940 give a 60-second interval.
		dateLabel.setText("");
		if (serverCreatedTime > 0) {
			int timeInterval = GameContext.instance().now() - serverCreatedTime;
			if (timeInterval > 0) {
				dateLabel.setText(StringUtil.friendlyStringForTimeInterval(timeInterval));
			}
		}
	}
	
	protected void removeComment(View sender) {
		// Deleting works only from the profile screen, which is refreshed right after the delete.
		if (getContext() instanceof ProfileActivity) {
			ProfileActivity activity = (ProfileActivity)getContext();
			activity.deleteComment(messageId);
			activity.refresh();
		}
	}
	
}
