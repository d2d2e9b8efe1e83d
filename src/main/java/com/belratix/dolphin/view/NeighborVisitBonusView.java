/*
 * Shows a dialog that welcomes the player to a named store and lists the cash, experience and, in
 * one variant, energy awarded for the visit. Each constructor inflates the layout through
 * bindViews and then fills it through the init overload that matches its arguments. The avatar is
 * built from the extra profile attributes JSON and drawn into whichever avatar view the layout
 * provides. Any award of zero has its icon and label hidden, and when every award passed in is
 * zero the bonus block is swapped for the no-bonus block.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.base.util.StringUtil;
import com.belratix.base.view.DialogView;
import com.belratix.dolphin.model.ProfileAvatar;
import com.belratix.dolphin.utilities.ImageUtilExtensions;

public class NeighborVisitBonusView extends DialogView {

    /**
     * Only one of this and avatarDisplayView has to exist in the inflated layout; init checks this
     * one first and uses avatarDisplayView only when this lookup returned null.
     */
    private ImageView avatarImageView;
    private TextView storeNameLabel;
    private ImageView energyImageView;
    private TextView energyLabel;
    private ImageView cashImageView;
    private TextView cashLabel;
    private ImageView experienceImageView;
    private TextView experienceLabel;
    /**
     * Both block views are null-checked before each use, so a layout may leave either one out.
     */
    private View noBonusView;
    private View showBonusView;
    private AvatarDisplayView avatarDisplayView;

    /**
     * Three-reward variant: the energy views are never touched, so they keep whatever the layout
     * defines.
     */
    public NeighborVisitBonusView(Context context, String nameOfStore, int cashAward,
            int experienceAward, String extraProfileAttributesJson) {
        super(context);
        init(nameOfStore, cashAward, experienceAward, extraProfileAttributesJson);
    }

    /**
     * Variant that also reports energy; it requires the layout to contain the tagged energy views,
     * because its init calls them without null checks.
     */
    public NeighborVisitBonusView(Context context, String nameOfStore, int energyAward,
            int cashAward, int experienceAward, String extraProfileAttributesJson) {
        super(context);
        init(nameOfStore, energyAward, cashAward, experienceAward, extraProfileAttributesJson);
    }

    private void bindViews() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing true attaches the inflated tree to this dialog, which is what lets the
        // findViewById calls below find the children.
        inflater.inflate(R.layout.neighbor_visit_bonus_view, this, true);

        avatarImageView = (ImageView) findViewById(R.id.avatar_image_view);
        avatarDisplayView = (AvatarDisplayView) findViewById(R.id.avatar_display_view);
        storeNameLabel = (TextView) findViewById(R.id.store_name_label);
        // The energy views are looked up by tag rather than by id, so they resolve only in a
        // layout that sets these exact tag strings.
        energyImageView = (ImageView) findViewWithTag("energyImageView");
        energyLabel = (TextView) findViewWithTag("energyLabel");
        cashImageView = (ImageView) findViewById(R.id.cash_image_view);
        cashLabel = (TextView) findViewById(R.id.cash_label);
        experienceImageView = (ImageView) findViewById(R.id.experience_image_view);
        experienceLabel = (TextView) findViewById(R.id.experience_label);
        noBonusView = findViewById(R.id.no_bonus_view);
        showBonusView = findViewById(R.id.show_bonus_view);

        View okayButton = findViewById(R.id.okay_button);
        okayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    private void init(String nameOfStore, int cashAward, int experienceAward, String extraProfileAttributesJson) {
        bindViews();

        if (avatarImageView != null) {
            // The value from the avatar helper is a drawable resource shown as this view's image.
            avatarImageView.setImageResource(ImageUtilExtensions.avatarProfileImageWithAvatar(extraProfileAttributesJson));
        }
        else if (avatarDisplayView != null) {
            ProfileAvatar pa = ProfileAvatar.profileAvatarFromJson(extraProfileAttributesJson);
            avatarDisplayView.setupWithAvatar(pa);
        }
        // For a store named "Seaside" the heading reads "Welcome to Seaside!".
        storeNameLabel.setText(String.format("Welcome to %s!", nameOfStore));
        cashLabel.setText(StringUtil.stringWithAmount(cashAward));
        experienceLabel.setText(StringUtil.stringWithAmount(experienceAward));

        // Only an exact zero hides a row; a negative amount is still formatted and shown.
        if (cashAward == 0) {
            cashImageView.setVisibility(View.GONE);
            cashLabel.setVisibility(View.GONE);
        }
        if (experienceAward == 0) {
            experienceImageView.setVisibility(View.GONE);
            experienceLabel.setVisibility(View.GONE);
        }
        // With cash 0 and experience 0 the no-bonus block replaces the bonus block; with cash 0
        // and experience 15 the bonus block stays visible with only the experience row left.
        if (cashAward == 0 && experienceAward == 0) {
            if (showBonusView != null) {
                showBonusView.setVisibility(View.GONE);
            }
            if (noBonusView != null) {
                noBonusView.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (showBonusView != null) {
                showBonusView.setVisibility(View.VISIBLE);
            }
            if (noBonusView != null) {
                noBonusView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Same steps as the three-reward init, plus the energy row, and the no-bonus case now requires
     * all three awards to be zero.
     */
    private void init(String nameOfStore, int energyAward, int cashAward, int experienceAward, String extraProfileAttributesJson) {
        bindViews();

        if (avatarImageView != null) {
            avatarImageView.setImageResource(ImageUtilExtensions.avatarProfileImageWithAvatar(extraProfileAttributesJson));
        }
        else if (avatarDisplayView != null) {
            ProfileAvatar pa = ProfileAvatar.profileAvatarFromJson(extraProfileAttributesJson);
            avatarDisplayView.setupWithAvatar(pa);
        }
        storeNameLabel.setText(String.format("Welcome to %s!", nameOfStore));
        energyLabel.setText(StringUtil.stringWithAmount(energyAward));
        cashLabel.setText(StringUtil.stringWithAmount(cashAward));
        experienceLabel.setText(StringUtil.stringWithAmount(experienceAward));

        if (energyAward == 0) {
            energyImageView.setVisibility(View.GONE);
            energyLabel.setVisibility(View.GONE);
        }
        if (cashAward == 0) {
            cashImageView.setVisibility(View.GONE);
            cashLabel.setVisibility(View.GONE);
        }
        if (experienceAward == 0) {
            experienceImageView.setVisibility(View.GONE);
            experienceLabel.setVisibility(View.GONE);
        }
        // With energy 5 and the other two at 0 the bonus block stays visible, showing only the
        // energy row.
        if (cashAward == 0 && experienceAward == 0 && energyAward == 0) {
			if (showBonusView != null) {
                showBonusView.setVisibility(View.GONE);
            }
			if (noBonusView != null) {
                noBonusView.setVisibility(View.VISIBLE);
            }
		}
		else {
			if (showBonusView != null) {
                showBonusView.setVisibility(View.VISIBLE);
            }
			if (noBonusView != null) {
                noBonusView.setVisibility(View.GONE);
            }
		}
    }

}
