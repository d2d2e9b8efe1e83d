/*
 * Shows a captured bitmap in a dialog with buttons to close, save, publish or send it, and reports
 * the tapped button to a Delegate. The constructor inflates the layout, binds each button to a
 * handler method and shows the image. Every handler dismisses the dialog, which also releases the
 * image, before it calls the matching Delegate method.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.belratix.app.R;
import com.belratix.base.view.DialogView;

public class SaveScreenShotDialogView extends DialogView{
    /**
     * Callbacks for the four choices, each one invoked after the dialog has already been
     * dismissed.
     */
    public interface Delegate {
        public void discard();
        public void saveToPhotos();
        public void publishToFacebook();
        public void sendToFriends();
    }

    private Delegate screenShotDelegate;
    private ImageView screenShotImageView;
    private ImageButton closeButton;
    private ImageButton saveToPhotosButton;
    private ImageButton publishToFacebookButton;
    private ImageButton sendToFriendsButton;

    public static SaveScreenShotDialogView dialogWithImage(Context context, Bitmap image, Delegate delegate) {
        return new SaveScreenShotDialogView(context, image, delegate);
    }

    public SaveScreenShotDialogView(Context context_, Bitmap image, Delegate delegate) {
        super(context_);

        screenShotDelegate = delegate;

        LayoutInflater inflater = (LayoutInflater) context_.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.save_screen_shot_dialog_view, this, true);

        screenShotImageView = (ImageView) findViewById(R.id.screen_shot_image_view);

        closeButton = (ImageButton) findViewById(R.id.close_button);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View sender) {
                closeButtonTapped(sender);
            }
        });

        saveToPhotosButton = (ImageButton) findViewById(R.id.save_to_photos_button);
        saveToPhotosButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View sender) {
                saveToPhotosTapped(sender);
            }
        });

        publishToFacebookButton = (ImageButton) findViewById(R.id.publish_to_facebook_button);

        // The publish and send buttons are looked up with null checks, so a layout without them
        // still builds; the close and save buttons get no such check and must exist in the layout.
        if( null != publishToFacebookButton ) {
            publishToFacebookButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View sender) {
                    publishToFacebookTapped(sender);
                }
            });
        }

        sendToFriendsButton = (ImageButton) findViewById(R.id.send_to_friends_button);
        if (sendToFriendsButton != null) {
            sendToFriendsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View sender) {
                    sendToFriendsTapped(sender);
                }
            });
        }

        screenShotImageView.setImageBitmap(image);
        // The publish button is wired above but set to GONE here, so it takes no space in the
        // layout and cannot be tapped.
        publishToFacebookButton.setVisibility(View.GONE);
    }

    public void dismiss() {
        // Clearing the drawable's callback and the view's image drops the view's hold on the
        // bitmap; nulling the field makes a second dismiss skip this block instead of calling
        // getDrawable again.
        if( null != screenShotImageView ) {
            screenShotImageView.getDrawable().setCallback(null);
            screenShotImageView.setImageDrawable(null);
            screenShotImageView = null;
        }

        super.dismiss();
    }

    public void closeButtonTapped(View sender) {
        dismiss();
        // Dismiss runs before the callback, so the delegate sees the dialog already closed and its
        // image released.
        screenShotDelegate.discard();
    }

    public void saveToPhotosTapped(View sender) {
        dismiss();
        screenShotDelegate.saveToPhotos();
    }

    public void publishToFacebookTapped(View sender) {
        dismiss();
        screenShotDelegate.publishToFacebook();
    }
    
    /**
     * Private, unlike the other handlers; only the send button's listener reaches it.
     */
    private void sendToFriendsTapped(View sender) {
        dismiss();
        screenShotDelegate.sendToFriends();
    }
}
