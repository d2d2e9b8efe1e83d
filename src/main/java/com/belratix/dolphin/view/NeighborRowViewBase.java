/*
 * Row view for one neighbor, with avatar, name, level, karma level and gift, visit and delete
 * buttons. setUp copies the neighbor's ids and gift flag into fields that the button handlers read
 * later. It also chooses button visibility from the editing flag, so setEditing must be called
 * before setUp to take effect. Visit and delete go through the hosting SocialActivity. Gift either
 * opens the gift screen through CallCenter or shows a message when a gift was already sent.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.view.S8ImageView;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.activity.S8Activity;
import com.belratix.dolphin.activity.SocialActivity;
import com.belratix.dolphin.controllers.helpers.KarmaHelper;
import com.belratix.dolphin.utilities.ImageUtilExtensions;

public class NeighborRowViewBase extends FrameLayout {

    /**
     * Read only inside setUp; changing it does nothing to the buttons until setUp runs again.
     */
    protected boolean editing;
    protected String profileId;
    protected int accountId;
    /**
     * Taken from the neighbor's canSendGift entry; it decides both what a gift tap does and
     * whether the button is dimmed.
     */
    protected boolean canSendGift;

    protected S8ImageView avatarImageView;
    protected TextView nameLabel;
    protected TextView levelLabel;
    protected View karmaView;
    protected TextView karmaLabel;
    protected ImageButton giftButton;
    protected Button visitButton;
    protected Button deleteButton;

    public NeighborRowViewBase(Context context) {
        super(context);

        LayoutInflater inflater = (LayoutInflater)(getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        inflater.inflate(R.layout.neighbor_row_view, this, true);
        avatarImageView = (S8ImageView)findViewById(R.id.avatar_image_view);
        nameLabel = (TextView)findViewById(R.id.name_label);
        levelLabel = (TextView)findViewById(R.id.level_label);
        karmaView = (View)findViewById(R.id.karma_view);
        karmaLabel = (TextView)findViewById(R.id.karma_label);
        giftButton = (ImageButton)findViewById(R.id.gift_button);

        // Mutate the drawable so later alpha changes stay local to this button
        if (giftButton != null && giftButton.getDrawable() != null) {
            giftButton.getDrawable().mutate();
        }
        giftButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                giftButtonTapped();
            }
        });
        visitButton = (Button)findViewById(R.id.visit_button);
        visitButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                visit();
            }
        });
        deleteButton = (Button)findViewById(R.id.delete_button);
        deleteButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                remove();
            }
        });
    }

    /**
     * Does nothing when the row is hosted outside a SocialActivity.
     */
    protected void visit() {
        if (getContext() instanceof SocialActivity) {
            SocialActivity socialActivity = (SocialActivity)getContext();
            socialActivity.visit(profileId);
        }
    }

    /**
     * All CallCenter values for GiftActivity are set before its intent is built: recipient
     * account, the page to return to, and the return animations.
     */
    protected void giftButtonTapped() {
        if (canSendGift) {
            CallCenter.set("GiftActivity", "recipientAccountId", accountId);
            CallCenter.set("GiftActivity", "onClosePageName", "SocialActivity");
            CallCenter.set("GiftActivity", "onCloseEnterAnimation", R.anim.slide_right);
            CallCenter.set("GiftActivity", "onCloseExitAnimation", R.anim.slide_in_to_right);
            // The transition below casts the context to S8Activity, so this path requires the row
            // to be hosted in one.
            Intent i = CallCenter.getActivityIntent(getContext(), "GiftActivity");
            ((S8Activity)getContext()).transitToActivity(i, R.anim.slide_out_from_right, R.anim.slide_left, AppBase.menuSlideInSound);
        } else {
            // The message uses the current name label text, which names the neighbor from the last
            // setUp.
            MessageDialogView view = MessageDialogView.getView(getContext(), "header_failure.png", String.format("You have already sent a gift to %s today. You can send them another gift tomorrow.", nameLabel.getText()), "", "", "");
            view.show();
        }
    }

    /**
     * Like visit, this does nothing outside a SocialActivity; removal goes through the activity by
     * profileId.
     */
    protected void remove() {
        if (getContext() instanceof SocialActivity) {
            SocialActivity socialActivity = (SocialActivity)getContext();
            socialActivity.removeGroupMember(profileId);
        }
    }

    /**
     * Only stores the flag; the buttons change on the next setUp, which the adapter calls right
     * after this.
     */
    public void setEditing(boolean editing) {
        this.editing = editing;
    }

    /**
     * Called on every bind, including recycled rows, so ids, labels and button visibility are
     * reset each time.
     */
    public void setUp(StormHashMap neighborItem) {
        profileId = neighborItem.getString("profileId");
        accountId = neighborItem.getInt("accountId");
        String name = neighborItem.getName("name");
        int level = neighborItem.getInt("level");
        int karmaAmount = neighborItem.getInt("karmaAmount");
        String avatar = neighborItem.getString("avatar");

        canSendGift = neighborItem.getBoolean("canSendGift");

        if (avatarImageView != null) {
            avatarImageView.setImageResource(ImageUtilExtensions.avatarThumbnailImageWithAvatar(avatar));
        }

        nameLabel.setText(name);
        levelLabel.setText(String.format("Level %d", level));
        // Like the request row, it shows the karma level from KarmaHelper, formatted with %d.
        karmaLabel.setText(String.format("%d", KarmaHelper.getKarmaLevel(karmaAmount)));

        // Editing hides gift and visit with INVISIBLE, which keeps their layout space, and shows
        // delete.
        if (editing) {
            giftButton.setVisibility(INVISIBLE);
            visitButton.setVisibility(INVISIBLE);
            deleteButton.setVisibility(VISIBLE);
        } else {
            giftButton.setVisibility(VISIBLE);
            visitButton.setVisibility(VISIBLE);
            deleteButton.setVisibility(INVISIBLE);
            // Alpha 128 out of 255 dims the gift button to about half when no gift can be sent. In
            // editing mode alpha is left as it was, since the button is hidden there.
            if (!canSendGift) {
                giftButton.setAlpha(128);
            } else {
                giftButton.setAlpha(255);
            }
        }
    }

}
