/*
 * Header for a profile wall, with a text field and a post button that submit a comment for
 * profileId through the hosting activity. Both the button and the keyboard's Done action go
 * through sendWallMessage, which first requires a user name. Without a name it opens a name dialog
 * with this view as its delegate, and dialogDidClose then either posts the comment or shows a
 * failure message. sendMessage hides the keyboard, checks the text and hands it to a
 * ProfileActivity or VisitingActivity host.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.os.Build;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.model.GameContext;
import com.belratix.base.StormHashMap;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.DialogView;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.activity.ProfileActivity;
import com.belratix.dolphin.activity.VisitingActivity;

public class WallCommentHeader extends RelativeLayout implements DialogView.Delegate
{
    protected EditText messageLabel;
    protected Button button;
    protected String profileId;
    
    public WallCommentHeader(Context context, String profileId_)
    {
        super(context);
        
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.wall_comment_header, this, true);
        messageLabel = (EditText) findViewById(R.id.message_label);
        button = (Button) findViewById(R.id.post_comment_button);
        profileId = profileId_;
        
        // On one device model, matched by Build.MODEL, the text field gets tighter padding.
        if ("Kindle Fire".equals(Build.MODEL)) {
            messageLabel.setPadding(4,1,0,2);
        }
        
        messageLabel.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                boolean handled = false;
                // The IME Done action posts through the same name check that the button makes.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    sendWallMessage();
                    handled = true;
                }
                return handled;
            }
        });
        
        button.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                sendWallMessage();
            }
        });
    }
    
    private void sendMessage(){
        messageLabel.clearFocus();
        
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard for this view's window before the text is read and sent.
        imm.hideSoftInputFromWindow(this.getWindowToken(), 0);
        
        String comment = messageLabel.getText().toString();
        // A valid comment is non-empty and holds no newline; any other text shows a failure dialog
        // and stays in the field.
        if (comment != null && comment.length() != 0 && comment.indexOf('\n') < 0) {
            // If the host is neither activity type, the comment is not posted, but the field is
            // still cleared.
            if(getContext() instanceof ProfileActivity){
                ProfileActivity activity = (ProfileActivity)getContext();
                activity.postComment(comment, profileId);
            } else if (getContext() instanceof VisitingActivity) {
                VisitingActivity activity = (VisitingActivity)getContext();
                activity.postComment(comment, profileId);
            }
            messageLabel.setText("");
        } else {
            MessageDialogView.getViewWithFailureMessage(getContext(), getResources().getString(R.string.need_valid_wall_comment)).show();
        }
    }
    
    public void sendWallMessage(){
        // A null or empty name blocks posting until the name dialog closes.
        if(GameContext.instance().userInfo.name == null || GameContext.instance().userInfo.name.length() <= 0){
            ChangeUserNameDialogView theDialog = new ChangeUserNameDialogView(AppBase.instance().currentActivity());
            theDialog.setDelegate(this);
            ViewUtil.showOverlay(theDialog);
        } else {
            sendMessage();
        }
    }
    
    @Override
    public void dialogDidClose(View sender){
        // The name is checked again because the dialog can close without a name being set; only
        // when one is present is the comment sent.
        if(GameContext.instance().userInfo.name == null || GameContext.instance().userInfo.name.length() <= 0){
            StormHashMap params = new StormHashMap();
            params.put("headerImage", "header_failure.png");
            params.put("description", getResources().getString(R.string.wall_need_name));
            ViewUtil.showOverlay(MessageDialogView.getView(getContext(), params));
        } else {
            sendMessage();
        }
    }
}
