/*
 * Row view for a pending neighbor request, showing the sender's avatar, name, level and karma
 * level with accept and decline buttons. setWithRequestItem stores the request's profileId. The
 * buttons later pass that id to SocialActivity: through the hosting activity when there is one, or
 * through its static variant with a null activity otherwise. init, called from the constructor,
 * looks up the layout's views once.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.base.StormHashMap;
import com.belratix.base.view.S8ImageView;
import com.belratix.dolphin.activity.SocialActivity;
import com.belratix.dolphin.controllers.helpers.KarmaHelper;
import com.belratix.dolphin.utilities.ImageUtilExtensions;

public class NeighborRequestRowViewBase extends FrameLayout {

    protected String profileId;
    protected S8ImageView avatarImageView;
    protected TextView nameLabel;
    protected TextView levelLabel;
    protected View karmaView;
    protected TextView karmaLabel;

    protected Button acceptButton;
    protected Button declineButton;

    public NeighborRequestRowViewBase(Context context) {
        super(context);
        init();
    }

    /**
     * Sends the profileId stored by the last setWithRequestItem call, or null if none has been
     * made yet.
     */
    void acceptInvite(View view) {
        Context context = getContext();
        if (context instanceof SocialActivity) {
            SocialActivity socialActivity = (SocialActivity)context;
            socialActivity.acceptInvite(profileId);
        } else {
            SocialActivity.acceptInvite((SocialActivity)null, profileId);
        }
    }

    void rejectInvite(View view) {
        Context context = getContext();
        if (context instanceof SocialActivity) {
            SocialActivity socialActivity = (SocialActivity)context;
            socialActivity.rejectInvite(profileId);
        } else {
            SocialActivity.rejectInvite((SocialActivity)null, profileId);
        }
    }

    /**
     * Overwrites name, level and id on each call, so a recycled row shows the new request. Avatar
     * and karma are set only when their views exist in the layout.
     */
    public void setWithRequestItem(StormHashMap requestItem) {
        profileId = requestItem.getString("profileId");

        String name = requestItem.getName("name");
        int level = requestItem.getInt("level");

        nameLabel.setText(name);
        // Level is formatted with %d; for example, 7 becomes "Level 7".
        levelLabel.setText(String.format("Level %d", level));

        int karmaAmount = requestItem.getInt("karmaAmount");
        String avatar = requestItem.getString("avatar");
        if (avatarImageView != null) {
            avatarImageView.setImageResource(ImageUtilExtensions.avatarThumbnailImageWithAvatar(avatar));
        }
        if (karmaLabel != null) {
            // Shows the karma level that KarmaHelper derives from the raw amount, not the amount
            // itself.
            karmaLabel.setText(String.valueOf(KarmaHelper.getKarmaLevel(karmaAmount)));
        }
    }

    /**
     * Overridable, but the constructor calls it, so an override runs before the subclass's own
     * field initializers.
     */
    protected void init() {
        LayoutInflater inflater = (LayoutInflater)(getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        inflater.inflate(R.layout.neighbor_request_row_view, this, true);

        nameLabel = (TextView)findViewById(R.id.name_label);
        levelLabel = (TextView)findViewById(R.id.level_label);
        acceptButton = (Button)findViewById(R.id.accept_button);
        declineButton = (Button)findViewById(R.id.decline_button);

        acceptButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                acceptInvite(v);
            }
        });

        declineButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                rejectInvite(v);
            }
        });

        // These two may be absent from the inflated layout, which is why setWithRequestItem checks
        // them for null.
        avatarImageView = (S8ImageView)findViewById(R.id.avatar_image_view);
        karmaLabel = (TextView)findViewById(R.id.karma_label);
    }
}
