/*
 * Runs a camera mode over the game scene. Tapping the camera button disables it and schedules a
 * capture on the game loop. The frame is read on the GL thread, and the bitmap is handed back to
 * the UI thread. There a white full-screen view fades out with a shutter sound, and then a save
 * dialog is shown with this activity as its delegate. The delegate methods save the bitmap to the
 * public pictures directory, pass the saved file to a share chooser, or discard it. The bitmap and
 * dialog are shared fields released on discard and on pause.
 */
package com.belratix.dolphin.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.belratix.app.AppConfig;
import com.belratix.app.R;
import com.belratix.app.controllers.GameController;
import com.belratix.app.controllers.InputHandling.Cursor;
import com.belratix.app.model.AppConstants;
import com.belratix.app.model.GameContext;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.DialogView;
import com.belratix.base.view.ImageUtil;
import com.belratix.base.view.Refreshable;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.controllers.InputHandling.ConfirmModel;
import com.belratix.dolphin.controllers.InputHandling.RawInputHandler;
import com.belratix.dolphin.controllers.helpers.GameLoopTimerSelector;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.model.OnBoardExpansion;
import com.belratix.dolphin.view.SaveScreenShotDialogView;

import java.io.File;
import java.util.Date;

public class ScreenShotActivity extends S8Activity implements Refreshable, SaveScreenShotDialogView.Delegate {

    private ImageButton cameraButton;
    private ImageButton closeButton;
    /**
     * White overlay added over the whole content in onCreate; it stays GONE except while the flash
     * animation runs.
     */
    private ImageView flashView;
    /**
     * Save dialog currently shown, or null; every path that closes it also nulls the field, so a
     * later path does not dismiss it a second time.
     */
    private DialogView screenShotDialogView;
    /**
     * Bitmap from the last capture; it is set on the UI thread, read by saveToSdCard, and recycled
     * and cleared by discard and onPause.
     */
    private Bitmap screenShotImage;

    public int getLayout() {
        return R.layout.screen_shot_activity;
    }

    //calls when the scene is about to appear

    public void refresh() {
        GameController gc = GameController.instance();
        gc.setSelectedCell(null);

        ConfirmModel cfm = ConfirmModel.instance();
        cfm.removeSuggestion();

        Cursor.instance().setAttachedCell(null);

        cameraButton.setEnabled(true);
        // Alpha works on a 0 to 255 scale: 255 is fully opaque, and the 127 used while a capture
        // is pending is about half.
        cameraButton.setAlpha(255);

        OnBoardExpansion.instance().refreshView();
        CallCenter.getGameActivity().showMisaVikView(false);
    }

    //UIIHandlers

    public void closeButtonTapped(View sender) {
        exitCameraMode();
    }

    public void cameraButtonTapped(View sender) {

        DriveEngine.currentScene.dirtyScene();

        // The button stays disabled until cameraFlashDidStop, exitCameraMode or refresh re-enables
        // it, so a second tap cannot queue another capture. If the capture returns null, no flash
        // runs and the button stays disabled until one of those runs.
        cameraButton.setEnabled(false);
        cameraButton.setAlpha(127);

        GameController gameController = GameController.instance();

        gameController.addGameLoopTimerSelector(
                GameLoopTimerSelector.timerSelector("ScreenShotActivity.takeScreenShotInGLThread", new Runnable() {
                    public void run() {
                        takeScreenShotInGLThread();
                    }
                }, 0.2, 0.0, false)
        );
    }

    private void takeScreenShotInGLThread() {
        // The frame is read inside a GL-thread runnable, and the result is posted to the UI thread
        // because Android views may only be changed there; a null bitmap ends the chain with no
        // feedback.
        AppBase.runOnGLThread(new Runnable() {
            public void run() {
                final Bitmap image = DriveEngine.takeScreenShotGivenOrientation(RawInputHandler.instance().orientation);
                if (image != null) {
                    AppBase.runOnUiThread(new Runnable() {
                        public void run() {
                            screenShotImage = image;
                            // 160 is the Android baseline (mdpi) density, so one bitmap pixel is
                            // treated as one density-independent pixel when drawn.
                            screenShotImage.setDensity(160);
                            startFlashAnimation();
                        }
                    });
                }
            }
        });
    }

    private void startFlashAnimation() {
        flashView.setVisibility(View.VISIBLE);

        // Fades the overlay from opaque to transparent over 750 ms; fillAfter holds the final
        // transparent state, and the end callback moves on to the dialog.
        AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
        anim.setDuration(750);
        anim.setFillAfter(true);
        anim.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                cameraFlashDidStop(animation);
            }
        });
        flashView.startAnimation(anim);

        AppBase.instance().playSound("camera_snap");
    }

    private void cameraFlashDidStop(Animation animation) {
        flashView.setVisibility(View.GONE);
        // The activity is passed both as context and as the SaveScreenShotDialogView.Delegate
        // whose methods this class implements.
        screenShotDialogView = SaveScreenShotDialogView.dialogWithImage(this, screenShotImage, this);
        ViewUtil.showOverlay(screenShotDialogView);
        cameraButton.setEnabled(true);
        cameraButton.setAlpha(255);
    }

    /**
     * After recycle the bitmap can no longer be drawn or saved, so the field is nulled to stop
     * later use; System.gc only requests a collection.
     */
    public void discard() {
        if (screenShotDialogView != null) {
            screenShotDialogView.dismiss();
            screenShotDialogView = null;
        }
        if (screenShotImage != null) {
            screenShotImage.recycle();
            screenShotImage = null;
        }
        System.gc();
    }

    public File saveToSdCard() {
        // Builds the file name from the app name, lowercased, with each whitespace run turned into
        // one underscore, plus the formatted time; for example "Big  Farm" becomes "big_farm-"
        // followed by the timestamp.
        String outfileName = getResources().getString(R.string.app_name);

        if (outfileName != null) {
            outfileName = outfileName.toLowerCase().replaceAll("\\s+", "_");
        } else {
            outfileName = "captured";
        }

        CharSequence dateStr = DateFormat.format("yyyy-MM-dd-hh-mm-ss", new Date());
        outfileName = outfileName + "-" + dateStr;

        Log.e(AppConfig.LOG_TAG, outfileName);

        // Callers treat a null result as a failed save.
        File screenShotFile = ImageUtil.storeBitmapInPublicPictureDirectory(this, screenShotImage, outfileName, true);
        return screenShotFile;
    }

    public void saveToPhotos() {
        // Reports success or failure based on whether a file came back, and leaves camera mode in
        // both cases.
        File screenShotFile = saveToSdCard();

        if (screenShotFile != null) {
            CallCenter.getGameActivity().showInfoMessage("Your photo has been saved!", Toast.LENGTH_LONG, 2);
        } else {
            CallCenter.getGameActivity().showInfoMessage("Unable to save the photo to your SD card. Please make sure the SD card is mounted.", Toast.LENGTH_LONG, 2);
        }

        exitCameraMode();
    }

    public void publishToFacebook() {
        Log.e(AppConfig.LOG_TAG, "publishToFacebook has not been implemented yet.");
        return;
    }

    private Intent intentForEmail(File screenShotFile) {
        Intent intent = null;

        GameContext gameContext = GameContext.instance();
        AppConstants settings = gameContext.appConstants;
        if (settings != null && screenShotFile != null) {
            intent = new Intent(Intent.ACTION_SEND);

            intent.putExtra(Intent.EXTRA_SUBJECT, settings.invitationEmailSubject);
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(screenShotFile));
            intent.putExtra(Intent.EXTRA_TEXT, settings.invitationEmailBody);

            intent.setType("image/png");
        }

        return intent;
    }

    public void sendToFriends() {
        File screenShotFile = saveToSdCard();

        // On a failed save the error is shown and camera mode is left; on success the email intent
        // is wrapped in a chooser, and camera mode is not exited on that path.
        if (screenShotFile == null) {
            CallCenter.getGameActivity().showInfoMessage("Unable to save the photo to your SD card. Please make sure the SD card is mounted.", Toast.LENGTH_LONG, 2);
            this.exitCameraMode();
            return;
        }

        CharSequence chooserTitle = "Send screen shot...";
        Intent intent = Intent.createChooser(intentForEmail(screenShotFile), chooserTitle);

        startExternalActivity(intent);
    }

    private void exitCameraMode() {
        // Only the dialog is dropped here; the bitmap is left for discard or onPause to recycle.
        if (screenShotDialogView != null) {
            screenShotDialogView.dismiss();
            screenShotDialogView = null;
        }
        AppBase.jumpToPage("GameActivity", 0, 0, 0);
        cameraButton.setEnabled(true);
        cameraButton.setAlpha(255);
    }

    public void showSaleDialog() {
    }

    @Override
    public void onCreate() {
        super.onCreate();

        setContentView(getLayout());
        
        cameraButton = (ImageButton)findViewById(R.id.camera_button);
        cameraButton.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {cameraButtonTapped(v);}});

        closeButton = (ImageButton)findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {closeButtonTapped(v);}});

        // The flash view is built in code and added last with addContentView, so it sits above
        // every layout view and fills the screen.
        flashView = new ImageView(this);
        flashView.setBackgroundColor(Color.WHITE);
        flashView.setAlpha(0);
        flashView.setVisibility(View.GONE);

        //make the camera roll images more transparent
        int imageViewIds[] = {R.id.imageView1,R.id.imageView2,R.id.imageView3,R.id.imageView4,R.id.imageView5};

        // Ids missing from the layout give null and are skipped.
        for(int imageViewId: imageViewIds){
            ImageView imageView = (ImageView)findViewById(imageViewId);
            if(imageView != null){
                imageView.setAlpha(127);
            }
        }

        addContentView(flashView,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume runs refresh again, which re-enables the camera button and clears the game
        // selection, and then sets the game update rate to 30.
        refresh();
        GameController.instance().setUpdateRate(30);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Releases the dialog and the bitmap on every pause, so returning to this screen never
        // shows an old dialog or a recycled image.
        if (screenShotDialogView != null) {
            screenShotDialogView.dismiss();
            screenShotDialogView = null;
        }
        if (screenShotImage != null) {
            screenShotImage.recycle();
            screenShotImage = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        OnBoardExpansion.instance().refreshView();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches that reach the activity are passed to the game activity's GL view, and its
        // result is returned as this event's result.
        return CallCenter.getGameActivity().getGLView().onTouchEvent(event);
    }
}
