/*
 * Offers invitations by email and by text message, using invitation text from AppConstants. Each
 * invite button is shown only when AppBase.isCallable accepts the intent built for it. The back
 * button flips to the main menu, and the close button slides to the game screen.
 */
package com.belratix.dolphin.activity;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageButton;

import com.belratix.app.R;
import com.belratix.app.model.AppConstants;
import com.belratix.app.model.GameContext;
import com.belratix.dolphin.AppBase;

public class InviteActivity extends S8Activity {
  
  private ImageButton backButton, closeButton, inviteWithEmailButton, inviteWithTextButton;

  /**
   * Returns null while appConstants is not loaded; that null is what isCallable and the chooser
   * receive.
   */
  private Intent intentForEmail() {
    GameContext gcontext = GameContext.instance();
    AppConstants appConstants = gcontext.appConstants;
    if (appConstants == null) {
      return null;
    }
    String emailSubject = appConstants.invitationEmailSubject;
    String emailBody = appConstants.invitationEmailBody;
    Intent newEmailIntent = new Intent(android.content.Intent.ACTION_SEND);
    newEmailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, emailSubject);
    newEmailIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailBody);
    // The plain-text type lets the chooser offer any app that accepts a text send, not only mail
    // apps.
    newEmailIntent.setType("text/plain");
    return newEmailIntent;
  }
  
  public void loadInviteWithEmailView (View view) {
    // The intent is rebuilt on each click, so it carries the constants current at that moment.
    startExternalActivity(Intent.createChooser(intentForEmail(), "Send invite mail..."));
  }
  
  private Intent intentForText() {
    GameContext gcontext = GameContext.instance();
    AppConstants appConstants = gcontext.appConstants;
    if (appConstants == null) {
      return null;
    }
    String body = appConstants.invitationTextBody;
    // The empty "sms" address leaves the recipient for the user to fill in; the body travels in
    // the "sms_body" extra.
    Intent newSmsIntent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", "", ""));
    newSmsIntent.putExtra("sms_body", body);
    return newSmsIntent;
  }
  
  public void loadInviteWithTextMessageView (View view) {
    startExternalActivity(intentForText());
  }
  
  public void playTapSound (View view) {
    AppBase.instance().playTapSound();
  }

  public void goBack (View view) {
    AppBase.jumpToPage("MainMenuActivity", R.anim.flip_show, R.anim.flip_hide, AppBase.menuFlipOverSound);
  }

  public void dismissed (View view) {
    AppBase.jumpToPage("GameActivity", 0, R.anim.slide_left, AppBase.menuSlideInSound);
  }

  public int getLayout () {
    return R.layout.invite_activity;
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    setContentView(getLayout());
    
    closeButton = (ImageButton) findViewById(R.id.close_button);
    closeButton.setOnClickListener(new View.OnClickListener() {

      public void onClick(View v) {
        InviteActivity.this.dismissed(v);
      }
    });
    
    backButton = (ImageButton) findViewById(R.id.back_button);
    backButton.setOnClickListener(new View.OnClickListener() {

      public void onClick(View v) {
        InviteActivity.this.goBack(v);
      }
    });
    
    inviteWithEmailButton = (ImageButton) findViewById(R.id.invite_with_email_button);
    inviteWithEmailButton.setOnClickListener(new View.OnClickListener() {

      public void onClick(View v) {
        InviteActivity.this.loadInviteWithEmailView(v);
      }
    });
    // Visibility is decided once, in onCreate; it is not re-checked if the constants change later.
    inviteWithEmailButton.setVisibility(AppBase.isCallable(intentForEmail()) ? View.VISIBLE : View.GONE);
    
    inviteWithTextButton = (ImageButton) findViewById(R.id.invite_with_text_button);
    inviteWithTextButton.setOnClickListener(new View.OnClickListener() {

      public void onClick(View v) {
        InviteActivity.this.loadInviteWithTextMessageView(v);
      }
    });
    inviteWithTextButton.setVisibility(AppBase.isCallable(intentForText()) ? View.VISIBLE : View.GONE);
  }
}
