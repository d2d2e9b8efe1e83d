/*
 * Dialog where the user enters a name. It is shown as free when no name is set yet, and otherwise
 * with the gem cost from the app constants. Submitting, by the keyboard Done action or the okay
 * button, checks that the text is not empty, hides the keyboard, shows a processing state and
 * snapshots the current quests before calling StormApi.setUserName. The callback clears processing
 * and passes the result on. On success the dialog closes, a ranked-up dialog is shown for each
 * snapshot quest now found completed, and the quest button and current activity are refreshed.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.os.Build;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.model.GameContext;
import com.belratix.base.StormApiRequestDelegate;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.DialogView;
import com.belratix.base.view.ImageUtil;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.StormApi;
import com.belratix.dolphin.model.BoardManagerBase;
import com.belratix.dolphin.model.Quest;
import com.belratix.dolphin.model.UserInfo;
import com.belratix.dolphin.utilities.DialogManager;

import java.util.ArrayList;
import java.util.List;

public class ChangeUserNameDialogView extends DialogView {
    private EditText nameField;
    
    /**
     * Taken just before the request, so the response handler can compare quests before and after
     * the rename.
     */
    private List<Quest> currentQuestsBeforeSettingName;
    
    private ImageButton okayButton;
    
    private TextView freeView;
    private View paidView;
    private TextView gemCostView;

    /**
     * Creates a new ChangeUserNameDialogView
     */
    public ChangeUserNameDialogView(Context context) {
        super(context);
        
        LayoutInflater inflater = (LayoutInflater)context.getSystemService
          		      (Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.change_user_name_dialog_view, this, true);
        
        // Setup the name field
        nameField = (EditText)findViewById(R.id.nameField);
        
        // Setup the okay button
        okayButton = (ImageButton)findViewById(R.id.okayButton);
        
        // Setup the cost
        freeView = (TextView)findViewById(R.id.freeView);
        paidView = findViewById(R.id.paidView);
        gemCostView = (TextView)findViewById(R.id.gemCostView);
        // needToSetUserName picks which panel shows: free when no name exists yet, paid with the
        // gem cost otherwise.
        if (needToSetUserName() == true) {
          freeView.setVisibility(VISIBLE);
          paidView.setVisibility(INVISIBLE);
        }
        else {
          freeView.setVisibility(INVISIBLE);
          paidView.setVisibility(VISIBLE);
          gemCostView.setText(Integer.valueOf(GameContext.instance().appConstants.changeNameCost).toString());
        }
        
        nameField.setOnEditorActionListener(new TextView.OnEditorActionListener() {          
          @Override
          public boolean onEditorAction(TextView v, int actionId,
              KeyEvent event) {
            
            // Only the IME Done action submits. Returning false for other actions leaves them to
            // the default handling.
            if(actionId==EditorInfo.IME_ACTION_DONE){
              setUserName();
              return true;
            }
            else {
              return false;
            }            
          }
        });
        
        View closeButton = findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
          public void onClick(View sender) {
            ChangeUserNameDialogView.this.dismiss();
          }
        });
        
        okayButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View arg0) {
            setUserName();
          }
        });
        
        
        // Adjusts the field padding only when the device model string matches exactly.
        if("Kindle Fire".equals(Build.MODEL)) {
            nameField.setPadding(4, 1, 0, 2);
          }
    }
    
    protected void setUserName() {
      
      // Empty text shows a failure message and sends no request.
      if(nameField.getText()==null||nameField.getText().toString()==null||nameField.getText().toString().length()==0){
        MessageDialogView mv = MessageDialogView.getViewWithFailureMessage(getContext(), getResources().getString(R.string.need_valid_name));
        mv.show();
        return;
      }
      
      nameField.clearFocus();
      InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService(
              Context.INPUT_METHOD_SERVICE);
      inputManager.hideSoftInputFromWindow(getWindowToken(),
          InputMethodManager.RESULT_UNCHANGED_SHOWN);            
      
      // Processing is turned on here and cleared in the callback before the response is handled.
      ViewUtil.setProcessing(true);
      
      // Copied into a new list, so later changes to the user's quest list do not change the
      // snapshot.
      this.currentQuestsBeforeSettingName = new ArrayList<Quest>(GameContext.instance().userInfo.currentQuests());
      
      StormApi.instance().setUserName(nameField.getText().toString(), new StormApiRequestDelegate() {
        @Override
        public void apiCalledWithResult(StormHashMap result) {
          ViewUtil.setProcessing(false);
          receiveSetUserNameResponse(result);
        }
      });
    }
    
    // Checks to see if we need to set the user name
    public static boolean needToSetUserName() {
        GameContext gcontext = GameContext.instance();    
        UserInfo userInfo = gcontext.userInfo;                      
        // A null or empty name counts as not set, and this decides the free versus paid display.
        return (userInfo.name == null) || (userInfo.name.length() == 0);
    }
    
    protected void receiveSetUserNameResponse(StormHashMap result) {      
      // The result goes to DialogManager whatever the outcome, before success is checked.
      DialogManager.instance().showDialog(getContext(), result);
      if (result.getBoolean("success") == true) {
        
        this.dismiss();
        
        // Only quests from the pre-request snapshot are checked, and each one now found completed
        // gets its own ranked-up dialog.
        List<Quest> completedQuests = GameContext.instance().userInfo.findCompletedQuestsIn(currentQuestsBeforeSettingName);
        
        for (Quest q: completedQuests) {
          BoardManagerBase.showQuestMasteryRankedUpDialogForQuest(q);
        }
        
        CallCenter.getGameActivity().refreshQuestButton();
        AppBase.instance().currentActivity().refresh();
      }
    }
    
    @Override
    public void dismiss() {
      super.dismiss();
      // The keyboard is hidden only while nameField is still set, and nameField is then nulled, so
      // a second dismiss skips this step.
      if(nameField!=null) {
        InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(getWindowToken(),
            InputMethodManager.RESULT_UNCHANGED_SHOWN);
        nameField = null;
      }
      ImageUtil.deallocImageView(okayButton);
      
      freeView = null;
      freeView = null;
      gemCostView = null;
    }

}
