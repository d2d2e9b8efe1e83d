/*
 * Builds the profile summary panel: it inflates the layout, looks up its labels and connects the
 * name and avatar buttons to dialogs. refresh fills in the name, avatar, level, experience left,
 * neighbor count and karma star bar, but only for the profile id "me", using GameContext's
 * userInfo and levelSchedule. The name dialog is opened with this panel as its delegate, so
 * dialogDidClose refreshes it after a rename. dealloc releases the image views and drops the view
 * references once the panel is no longer needed.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.model.GameContext;
import com.belratix.base.Deallocable;
import com.belratix.base.util.StringUtil;
import com.belratix.base.view.DialogView;
import com.belratix.base.view.ImageUtil;
import com.belratix.base.view.Refreshable;
import com.belratix.base.view.S8ImageView;
import com.belratix.dolphin.controllers.helpers.KarmaHelper;
import com.belratix.dolphin.model.UserInfo;
import com.belratix.dolphin.utilities.ImageUtilExtensions;

import java.util.List;

public class ProfileDetailsViewBase extends RelativeLayout implements Refreshable, DialogView.Delegate, Deallocable {
    /**
     * Only the value "me" makes refresh fill the panel; any other id leaves the labels as
     * inflated.
     */
    protected String profileId;
    protected View  scrollView;

    protected View hasNameView;
    protected View noNameView;
    protected Button happinessInfoButton;

    protected TextView farmerNameLabel;
    protected TextView coinLabel;
    protected TextView gemLabel;
    protected TextView levelLabel;
    protected TextView experienceLabel;
    protected TextView neighborLabel;
    protected TextView karmaStarLabel;
    protected S8ImageView avatarImageView;
    protected ImageView karmaStarsView;

    public ProfileDetailsViewBase(Context context, String profileId) {
        super(context);

        this.profileId = profileId;

        LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.profile_details_view, this, true);

        this.noNameView             = this.findViewById(R.id.has_no_name);
        this.hasNameView            = this.findViewById(R.id.has_a_name);
        // The name label is looked up inside hasNameView, so it is shown only when that view is
        // visible.
        this.farmerNameLabel        = (TextView) this.hasNameView.findViewById(R.id.farmer_name_label);
        this.levelLabel             = (TextView) this.findViewById(R.id.level_label);
        this.experienceLabel        = (TextView) this.findViewById(R.id.experience_label);
        this.neighborLabel          = (TextView) this.findViewById(R.id.neighbor_label);
        this.karmaStarLabel         = (TextView) this.findViewById(R.id.karma_star_label);
        this.avatarImageView        = (S8ImageView) this.findViewById(R.id.avatar_image_view);
        this.karmaStarsView         = (ImageView) this.findViewById(R.id.karma_stars_view);

        // Both the choose-name and change-name buttons open the same rename dialog.
        this.noNameView.findViewById(R.id.choose_name_button).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                chooseNameButtonPressed();
            }
        });

        this.hasNameView.findViewById(R.id.change_name_button).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                chooseNameButtonPressed();
            }
        });

        this.findViewById(R.id.avatar_button).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                chooseAvatarButtonPressed();
            }
        });
    }

    /* Refreshable */
    public void refresh() {
        // Comparing the literal against profileId means a null profileId throws here.
        if (this.profileId.equals("me")) {
            UserInfo me = GameContext.instance().userInfo;

            // Experience left until the next level
            List<Object> levelSchedule = GameContext.instance().levelSchedule;
            // The schedule is indexed by level minus one, and its entry is the experience total
            // for the next level. For example, at level 3 with index 2 holding 500 and 420
            // experience, the label shows 80 XP. The level must be at least 1.
            int newLevel =  Integer.parseInt(levelSchedule.get(me.getLevel()-1).toString());
            int experienceNeeded = newLevel - me.experience;

            farmerNameLabel.setText(me.name);

            // A null or empty name shows the choose-name view in place of the name view.
            if ((me.name != null) && (me.name.length() > 0)) {
                this.noNameView.setVisibility(INVISIBLE);
                this.hasNameView.setVisibility(VISIBLE);
            } else {
                this.noNameView.setVisibility(VISIBLE);
                this.hasNameView.setVisibility(INVISIBLE);
            }

            // Checked for null because dealloc clears this field.
            if(avatarImageView != null) {
                avatarImageView.setImageResource(ImageUtilExtensions.avatarProfileImageWithAvatar(me.avatar));
            }

            levelLabel.setText(String.format("%d", me.getLevel()));
            experienceLabel.setText(StringUtil.stringWithAmount(experienceNeeded) + " XP");
            // One is subtracted from the group size, so a group size of 4 shows "3 Neighbors".
            neighborLabel.setText(String.format("%d Neighbors", me.groupSize - 1));

            ViewGroup.LayoutParams params = this.karmaStarsView.getLayoutParams();
            // The full bar width is 105 dp converted to pixels; with a density of 2 it is 210
            // pixels.
            int maxStarWidth = (int)(105 * getResources().getDisplayMetrics().density);
            // The width grows with karma level: level 3 of a maximum of 5 on a 210-pixel bar gives
            // 126 pixels. The layout params object is changed in place.
            params.width = (int) ((float) (KarmaHelper.getKarmaLevel(me.karmaAmount) * maxStarWidth) / KarmaHelper.getKarmaMaxLevel());
            this.karmaStarLabel.setText(String.format("%d", KarmaHelper.getKarmaLevel(me.karmaAmount)));
        }
    }

    /* Handlers */
    public void chooseNameButtonPressed() {
        ChangeUserNameDialogView dialog = new ChangeUserNameDialogView(this.getContext());
        // This panel is passed as the delegate, so closing the dialog calls dialogDidClose.
        dialog.show(this);
    }

    public void chooseAvatarButtonPressed() {
        ChangeAvatarDialogView dialog = new ChangeAvatarDialogView(this.getContext());
        dialog.show();
    }

    /* DialogView.Delegate */
    public void dialogDidClose(View dialogView) {
        // Redraws after the rename dialog closes, so a new name shows at once.
        this.refresh();
    }

    /* Deallocable */
    public void dealloc() {
        this.scrollView = null;

        // Each image view is released through ImageUtil before its reference is dropped.
        ImageUtil.deallocImageView(avatarImageView);
        avatarImageView = null;

        ImageUtil.deallocImageView(karmaStarsView);
        karmaStarsView = null;

        this.noNameView = null;
        this.hasNameView = null;
        this.happinessInfoButton = null;
    }
}
