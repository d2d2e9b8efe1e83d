/*
 * Android profile panel that, for the logged-in profile only, adds a neighbor count and a
 * happiness rating to the base details, and opens an explanation dialog when the happiness info
 * button is tapped.
 */
package com.belratix.app.view;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.model.GameContext;
import com.belratix.dolphin.model.UserInfo;
import com.belratix.dolphin.view.MessageDialogView;
import com.belratix.dolphin.view.ProfileDetailsViewBase;

/**
 * ProfileDetail view shows basic data about the profile that's logged in
 */
public class ProfileDetailsView extends ProfileDetailsViewBase {
    protected TextView ratingLabel;
    
    public ProfileDetailsView(Context context, String profileId) {
        super(context, profileId);
        this.ratingLabel = (TextView) findViewById(R.id.rating_label);
        findViewById(R.id.happiness_info_button).setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                happinessInfoButtonPressed();
            }
        });
    }
    
    public void refresh() {
        // Only the "me" profile is refreshed; for any other profileId the labels keep what they
        // had, and super.refresh is skipped too. The neighbor label shows one less than groupSize,
        // so a groupSize of 5 displays 4.
        if (profileId.equals("me")) {
            super.refresh();
            UserInfo user = GameContext.instance().userInfo;
			neighborLabel.setText(String.valueOf(user.groupSize - 1));
			ratingLabel.setText(String.valueOf(user.happiness));
		}
	}

    public void happinessInfoButtonPressed()
    {
		// Shows the happiness instruction text under the success header image, with the remaining
		// three dialog arguments left null.
		MessageDialogView messageView = MessageDialogView.getView(
                                            this.getContext(),
                                            "header_success.png",
                                            getResources().getString(R.string.happiness_instruction),
                                            null,
                                            null,
                                            null);
		messageView.show();
    }
}
