/*
 * Builds a message dialog from an inflated layout with a header image, a description, a main
 * button and a close button. Static factories create the view and then call one of the init
 * overloads. The overloads take resource ids, image names resolved through ImageUtil, or a
 * StormHashMap whose string keys feed the name-based overload. The main button runs the stored
 * action through DialogManager when it is non-empty, notifies the tutorial if one is active, and
 * then dismisses.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.base.StormHashMap;
import com.belratix.base.view.DialogView;
import com.belratix.base.view.ImageUtil;
import com.belratix.dolphin.utilities.DialogManager;

public class MessageDialogView extends DialogView {

	protected ImageView headerImageView;
	protected TextView descriptionLabel;
	protected ImageButton mainButton;
	protected ImageButton closeButton;

	/**
	 * Action name passed to DialogManager on a main-button press; null or empty means no action,
	 * and the close button is hidden.
	 */
	protected String action;

	
	public MessageDialogView(Context context) {
		super(context);
		LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(getLayout(), this, true);

		headerImageView = (ImageView)findViewById(R.id.header_image);
		descriptionLabel = (TextView)findViewById(R.id.description_label);
		mainButton = (ImageButton)findViewById(R.id.main_button);
		closeButton = (ImageButton)findViewById(R.id.close_button);

		closeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
			
		});
		
		mainButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mainButtonClicked();
			}
			
		});
	}

	protected int getLayout() {
		return R.layout.message_dialog_view;
	}
	
	/**
	 * Non-empty button text clears the main button's image. Failing that, a non-zero buttonImage
	 * replaces it; otherwise the layout's image stays.
	 */
	protected void init(int headerImage, String description, String buttonText, int buttonImage, String actionName)
    {
        if(headerImageView != null)
        {
        	headerImageView.setImageResource(headerImage);
        }

        descriptionLabel.setText(description);
        
        if(buttonText != null && buttonText.length()>0) { 
        	mainButton.setImageResource(0);
        }
        else if (buttonImage != 0) {
        	mainButton.setImageResource(buttonImage);
        }

         action = actionName;
         // With no action the close button is hidden, leaving the main button as the on-screen way
         // out.
         if(action == null || action.length()==0) {
        	closeButton.setVisibility(View.INVISIBLE);
         }
    }

	/**
	 * Same rules as the id-based init, after resolving both names to resource ids; a name
	 * resolving to 0 leaves the button's layout image but clears the header.
	 */
	protected void init(String headerImage, String description, String buttonText, String buttonImage, String actionName)
    {
		int headerResource = ImageUtil.getResourceIdByName(getContext(), headerImage);
		int buttonResource = ImageUtil.getResourceIdByName(getContext(), buttonImage);
		if (headerImageView != null) {
        	headerImageView.setImageResource(headerResource);
        }

        descriptionLabel.setText(description);
        
        if (buttonText != null && buttonText.length()>0) { 
        	mainButton.setImageResource(0);
        }
        else if (buttonResource != 0) {
        	mainButton.setImageResource(buttonResource);
        }

         action = actionName;
         if (action == null || action.length() == 0) {
        	closeButton.setVisibility(View.INVISIBLE);
         }
    }

	
	public static MessageDialogView getView(Context context, String headerImage, String description, String buttonText, String buttonImage, String action)
    {
        MessageDialogView mdv = new MessageDialogView(context);
        mdv.init(headerImage, description, buttonText, buttonImage, action);
        return mdv;
    }

	public static MessageDialogView getView(Context context, int headerImage, String description, String buttonText, int buttonImage, String action)
    {
        MessageDialogView mdv = new MessageDialogView(context);
        mdv.init(headerImage, description, buttonText, buttonImage, action);
        return mdv;
    }

	/**
	 * Delegates to init(StormHashMap), which reads the named keys and calls the name-based init.
	 */
	public static MessageDialogView getView(Context context, StormHashMap dict)
    {
        MessageDialogView mdv = new MessageDialogView(context);
        mdv.init(dict);
        return mdv;
    }

    public static MessageDialogView getViewWithFailureMessage(Context context, String message)
    {
        // Passes no button text, image or action, so the close button is hidden and the main
        // button keeps its layout image.
        return getView(context, "header_failure.png", message, null, null, null);
    }

    public static MessageDialogView getViewWithSuccessMessage(Context context, String message)
    {
        return getView(context, "header_success.png", message, null, null, null);
    }

	@Override
	public void init(StormHashMap dict) {
		// Missing keys arrive as whatever getString returns; null text or action falls into the
		// empty-value branches of init.
		init(dict.getString("headerImage"), dict.getString("description"), dict.getString("buttonText"), dict.getString("buttonImage"), dict.getString("action"));
	}

    /**
     * The tutorial is notified before dismissing, so it sees the press while the dialog is still
     * up.
     */
    public void mainButtonClicked()
    {
        if(action != null && action.length()>0) {
        	DialogManager.instance().handleAction(getContext(), action);
        }

        if(TutorialParser.instance().isUserInTutorial())  {
            TutorialParser.instance().messageDialogViewButtonClicked();
        }

        dismiss();
    }
}
