/*
 * Displays one news-feed row: the sender's name with an arrow, the message text, its age, and a
 * delete button for the owner's own stories. The adapter calls setUp each time it binds a row, and
 * the click listeners installed once in init read fromId and messageId at click time, so they act
 * on the most recently bound data. The name, arrow and delete actions do anything only when the
 * hosting context is a ProfileActivity.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.model.GameContext;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.StringUtil;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.activity.ProfileActivity;

public class NewsFeedRowView extends FrameLayout {

    protected TextView nameButton;
    protected ImageView arrowImage;
    protected TextView messageLabel;
    protected ImageButton removeCommentButton;
    protected TextView dateLabel;

    /**
     * An empty profileId marks a placeholder row (name and arrow hidden), and the value "me"
     * allows the delete button; setUp requires it to be non-null.
     */
    protected String profileId;
    protected String fromId;
    protected String messageId;

    public NewsFeedRowView(Context context) {
        super(context);
        init();
    }

    protected void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.news_feed_row_view, this, true);

        nameButton = (TextView) findViewById(R.id.name_button);
        messageLabel = (TextView) findViewById(R.id.message_label);
        removeCommentButton = (ImageButton) findViewById(R.id.remove_comment_button);
        arrowImage = (ImageView) findViewById(R.id.arrow_button);
        dateLabel = (TextView) findViewById(R.id.date_label);

        // Shared by the name and the arrow: it dismisses the profile screen and then opens the
        // friend's board for the sender of the last bound story.
        OnClickListener profileClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getContext() instanceof ProfileActivity) {
                    ProfileActivity pvc = (ProfileActivity) getContext();
                    pvc.dismissed(v);

                    CallCenter.getGameActivity().gotoFriendsBoard(fromId);
                }
            }
        };

        nameButton.setOnClickListener(profileClickListener);

        arrowImage = (ImageView) findViewById(R.id.arrow_button);
        // Attaching the same listener makes tapping the arrow behave the same as tapping the name.
        arrowImage.setOnClickListener(profileClickListener);

        removeCommentButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getContext() instanceof ProfileActivity) {
                    ProfileActivity pvc = (ProfileActivity) getContext();
                    // Uses the storyId saved by the last setUp call.
                    pvc.deleteComment(messageId);
                }
            }
        });
    }

    public void playTapSound() {
        AppBase.instance().playTapSound();
    }

    public void setUp(String profileId, String fromName, String fromId, String content,
            String storyId, int serverCreatedTime) {
        this.profileId = profileId;
        this.fromId = fromId;

        // INVISIBLE rather than GONE keeps the name and arrow space reserved, so placeholder rows
        // keep the same layout.
        if (profileId.length() > 0) {
            nameButton.setVisibility(View.VISIBLE);
            arrowImage.setVisibility(View.VISIBLE);
            nameButton.setText(fromName);
        }
        else {
            nameButton.setVisibility(View.INVISIBLE);
            arrowImage.setVisibility(View.INVISIBLE);
        }

        messageLabel.setText(content);
        messageId = storyId;
        // The delete button shows only when profileId is exactly "me" and the story id is not
        // "-1"; any other profile hides it.
        if (!profileId.equals("me") || storyId.equals("-1")) {
            removeCommentButton.setVisibility(View.GONE);
        }
        else {
            removeCommentButton.setVisibility(View.VISIBLE);
        }

        // Cleared first so a recycled row never keeps a previous story's date.
        dateLabel.setText("");
        if (serverCreatedTime > 0) {
            int now = GameContext.instance().now();
            // Example: now 1000 and created 940 give an age of 60 for the formatter; a created
            // time of 0 (as in placeholder rows) or an age of 0 or less leaves the date blank.
            int age = now - serverCreatedTime;
            if (age > 0) {
                dateLabel.setText(StringUtil.friendlyStringForTimeInterval(age));
            }
        }
    }

}
