/*
 * Shows one incoming part request as a list row, with accept and ignore buttons and a way to jump
 * to the sender's board. setWithRequestItem fills the fields and labels from a server dictionary,
 * then refresh shows or hides the buttons from hasAcceptedRequest. Accept and ignore both turn on
 * the processing indicator and send a StormApi call with this row as delegate. apiCalledWithResult
 * clears the indicator and shows the result dialog; on success it marks the request processed and
 * refreshes a hosting ProfileActivity.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.model.Item;
import com.belratix.base.StormApiRequestDelegate;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.S8ImageView;
import com.belratix.dolphin.StormApi;
import com.belratix.dolphin.activity.MessageCenterActivity;
import com.belratix.dolphin.activity.ProfileActivity;
import com.belratix.dolphin.utilities.DialogManager;
import com.belratix.dolphin.utilities.ImageUtilExtensions;

public class PartRequestRowView extends FrameLayout implements StormApiRequestDelegate {
    protected Button acceptRequestButton;
    protected Button nameButton;
    protected TextView requestedItemLabel;
    protected Button arrowButton;
    protected S8ImageView itemImageView;
    protected Button ignoreRequestButton;

    public String senderName;
    public int partId;
    public int senderAccountId;
    /**
     * Read from the "wasProcessed" key, and set to true after any successful server reply, so the
     * buttons also disappear after an ignore.
     */
    public boolean hasAcceptedRequest;
    public String senderProfileId;
	/**
	 * Identifies the request to the server in both sendPart and ignorePartRequest.
	 */
	public String storyId;
	public int serverCreatedTime;

    public PartRequestRowView(Context context) {
        super(context);
        this.init();
    }

    protected void init() {
        LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.part_request_row_view, this, true);

        acceptRequestButton = (Button) this.findViewById(R.id.accept_button);
        ignoreRequestButton = (Button) this.findViewById(R.id.decline_button);
        itemImageView = (S8ImageView) this.findViewById(R.id.item_image_view);

        nameButton = (Button) this.findViewById(R.id.name_button);
        arrowButton = (Button) this.findViewById(R.id.arrow_button);
        requestedItemLabel = (TextView) this.findViewById(R.id.requested_item_label);

        // The name and arrow buttons share this one listener, so both navigate the same way.
        OnClickListener gotoFriendsTown = new OnClickListener() {
            public void onClick(View v) {
                gotoFriendsFarm(v);
            }
        };

        nameButton.setOnClickListener(gotoFriendsTown);
        arrowButton.setOnClickListener(gotoFriendsTown);

        acceptRequestButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                acceptRequestButtonPressed(v);
            }
        });

        ignoreRequestButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                ignoreRequestButtonPressed(v);
            }
        });

    }

    private void acceptRequestButtonPressed(View sender) {

        // A processed request gets an error dialog instead of a second server call.
        if(hasAcceptedRequest) {
            MessageDialogView messageDialog = MessageDialogView.getView(this.getContext(), R.drawable.header_failure, this.getContext().getResources().getString(R.string.error_already_accepted_request), null, 0, null);
            messageDialog.show();
        } else {
            // The indicator stays on until apiCalledWithResult turns it off.
            ViewUtil.setProcessing(true);
            StormApi.instance().sendPart(storyId, this);
        }

        // The flag only changes when the server answers, so this call still shows the buttons
        // after a new request; they hide later in apiCalledWithResult.
        this.updateButtonsState();
    }

    private void ignoreRequestButtonPressed(View sender) {

        if(hasAcceptedRequest) {
            MessageDialogView messageDialog = MessageDialogView.getView(this.getContext(), R.drawable.header_failure, this.getContext().getResources().getString(R.string.error_already_accepted_request), null, 0, null);
            messageDialog.show();
        } else {
            ViewUtil.setProcessing(true);
            StormApi.instance().ignorePartRequest(storyId, this);
        }

        this.updateButtonsState();
    }

    private void gotoFriendsFarm(View sender) {
        // Navigation happens only when the row is hosted by MessageCenterActivity; anywhere else
        // the click does nothing.
        if (this.getContext() instanceof MessageCenterActivity) {
            ((MessageCenterActivity)this.getContext()).dismissed(sender);
            // The message center is dismissed first, then the game activity opens the sender's
            // board by profile id.
            CallCenter.getGameActivity().gotoFriendsBoard(this.senderProfileId);
        }
    }

    public void setWithRequestItem(StormHashMap dictionary) {
        senderName          = dictionary.getString("fromName");
        partId              = dictionary.getInt("partId");

        // The part id is resolved to an Item for its display name and thumbnail path, so the label
        // reads the item name followed by "!".
        Item item           = Item.loadById(partId);

        requestedItemLabel.setText(item.name + "!");
        senderAccountId     = dictionary.getInt("fromAccountId");
        nameButton.setText(senderName);
        hasAcceptedRequest  = dictionary.getBoolean("wasProcessed");
        senderProfileId     = dictionary.getString("fromProfileId");
        storyId             = dictionary.getString("storyId");

        String path = ImageUtilExtensions.itemThumbnailImageUrlWithFileName(item.imagePath);
        itemImageView.setImageUrl(path);

        // Runs after hasAcceptedRequest is set, so button visibility matches the server's
        // processed state.
        this.refresh();
    }

    public void refresh() {
        this.updateButtonsState();
    }

    public void updateButtonsState() {
        if(hasAcceptedRequest) {
			acceptRequestButton.setVisibility(INVISIBLE);
			ignoreRequestButton.setVisibility(INVISIBLE);
        } else {
            acceptRequestButton.setVisibility(VISIBLE);
			ignoreRequestButton.setVisibility(VISIBLE);
        }
    }

    //StormApiRequestDelegate implementation
    public void apiCalledWithResult(StormHashMap result) {
        // The same callback serves both accept and ignore replies, and the dialog is shown whether
        // or not the call succeeded.
        ViewUtil.setProcessing(false);
        DialogManager.instance().showDialog(this.getContext(), result);

        if (result.getBoolean("success")) {
            hasAcceptedRequest = true;

            refresh();

            // A row inside a profile screen also asks that screen to reload its data.
            if (getContext() instanceof ProfileActivity) {
                ProfileActivity profileActivity = (ProfileActivity) getContext();
                profileActivity.refresh();

            }
        }
    }
}
