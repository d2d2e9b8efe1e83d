/*
 * Shows the comment wall of the foreign profile held in GameContext. reset builds a fresh
 * ProfileCommentsView for that profile in the container and titles the screen with the owner's
 * name. onCreate and refresh both run reset. postComment sends a comment, and the response reloads
 * the comments view and shows a result dialog.
 */
package com.belratix.dolphin.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.model.GameContext;
import com.belratix.base.StormApiRequestDelegate;
import com.belratix.base.StormHashMap;
import com.belratix.base.util.ViewUtil;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.StormApi;
import com.belratix.dolphin.utilities.DialogManager;
import com.belratix.dolphin.view.ProfileCommentsView;

public class VisitingActivity extends S8Activity {
    protected ViewGroup xibContainer;
    protected TextView nameLabel;
    protected ProfileCommentsView commentsView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.visiting_activity);
        nameLabel = (TextView)findViewById(R.id.name_label);
        xibContainer = (ViewGroup)findViewById(R.id.xib_container);
        refresh();
    }

    void reset() {
        // Without foreign profile info both values stay empty, so the title reads "'s Wall" and
        // the view gets an empty profile id.
        String profileId = "";
        String name = "";
        if (GameContext.instance().foreignProfileInfo != null) {
            profileId = GameContext.instance().foreignProfileInfo.profileId;
            name = GameContext.instance().foreignProfileInfo.name;
        }
        commentsView = new ProfileCommentsView(this, profileId);
        nameLabel.setText(String.format("%s's Wall", name));
        xibContainer.removeAllViews();
        xibContainer.addView(commentsView);
        commentsView.refresh();
    }
    
    public void postComment(String commentText, String profileId) {
        ViewUtil.setProcessing(true);
        StormApi.instance().postComment(commentText, profileId, new StormApiRequestDelegate() {
            public void apiCalledWithResult(StormHashMap result) {
                VisitingActivity.this.receivePostCommentResponse(result);
            }
        });
    }
    
    void receivePostCommentResponse(StormHashMap result) {
        ViewUtil.setProcessing(false);
        // This reloads the view built by the last reset, so the new comment appears before the
        // result dialog.
        commentsView.hardRefresh();
        DialogManager.instance().showDialog(this, result);
    }
    
    @Override
    public void refresh() {
        reset();
    }
    
    // return to game
    public void goBack() {
        dismissed(null);
    }
    
    public void dismissed(View v) {
        // Closing always returns to GameActivity with a slide-down animation.
        AppBase.jumpToPage("GameActivity", 0, R.anim.slide_down, AppBase.menuSlideInSound);
    }
}
