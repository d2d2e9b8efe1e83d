/*
 * Shows one selectable row in the gift-recipient list, with an avatar, a level label, a name and a
 * check button. The constructor inflates the row layout and wires the check button. setUp fills
 * the row for one profile and sets its starting selection. Each tap flips the selection, redraws
 * the check image and tells the hosting activity to add or drop the profile id. The view must be
 * created with a GiftRecipientActivity as its context, because the tap handler casts getContext()
 * to that class.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.base.view.S8ImageView;
import com.belratix.dolphin.activity.GiftRecipientActivity;
import com.belratix.dolphin.model.ProfileAvatar;
import com.belratix.dolphin.utilities.ImageUtilExtensions;

public class RecipientsRowView extends RelativeLayout 
{
	protected S8ImageView avatarImageView;
	protected AvatarThumbDisplayView avatarDisplayView;
	protected TextView levelLabel;
	protected TextView nameLabel;
	protected ImageButton checkButton;

	protected String profileId;
	protected boolean selected;

	public RecipientsRowView(Context context) 
	{
		super(context);
		LayoutInflater inflator =  (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflator.inflate(R.layout.recipients_row_view, this, true);
		
		avatarImageView  = (S8ImageView) this.findViewById(R.id.avatar_image_view);			
		avatarDisplayView = (AvatarThumbDisplayView) this.findViewById(R.id.avatar_display_view);
		levelLabel  = (TextView) this.findViewById(R.id.level_label);		
		nameLabel  = (TextView) this.findViewById(R.id.name_label);
		checkButton = (ImageButton) this.findViewById(R.id.check_button);
		checkButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) 
			{
				selectedStateChanged();
			}						
		});
	}
	protected void updateCheckButton()
	{
		if (selected)
		{
			checkButton.setImageResource(R.drawable.dialog_checkbutton_selected);
		}else{			
			checkButton.setImageResource(R.drawable.dialog_checkbutton);
		}
	}
	/**
	 * Can be called again on an existing row: it replaces the id, labels and selection. The static
	 * flag chooses between the composite avatar view and the plain thumbnail image, and the other
	 * one is hidden.
	 */
	public void setUp(String profileId_, int level_, String name_, String jSonAvatar_, boolean selected_)
	{
		profileId = profileId_;
		// For level_ 12 the label reads "Level 12".
		levelLabel.setText(String.format("Level %d", level_));
		nameLabel.setText(name_);
		selected = selected_;
		updateCheckButton();
		
		if (AvatarThumbDisplayView.shouldShowAvatarThumbnail) {
			avatarDisplayView.setupWithAvatar(ProfileAvatar.profileAvatarFromJson(jSonAvatar_));
			avatarDisplayView.setVisibility(VISIBLE);
			if(avatarImageView!=null)avatarImageView.setVisibility(GONE);
		} else {
			avatarImageView.setImageResource(ImageUtilExtensions.avatarThumbnailImageWithAvatar(jSonAvatar_));
			avatarImageView.setVisibility(VISIBLE);
			if(avatarDisplayView!=null)avatarDisplayView.setVisibility(GONE);
		}
	}
	
	/**
	 * The state is toggled first, so the activity gets the new state: selectRecipient when the row
	 * became selected, deselectRecipient when it was cleared.
	 */
	void selectedStateChanged()
	{
		selected = !selected;
		updateCheckButton();
		GiftRecipientActivity activity = (GiftRecipientActivity) getContext();
		if (selected)
		{
			activity.selectRecipient(profileId);
		}else{
			activity.deselectRecipient(profileId);
		}		
	}
}
