/*
 * Adds a sparkle animation to a market tile. After each setup, a java.util.Timer ticks every 125
 * ms and posts work to the UI thread. The animation step cycles through sixteen frames, showing
 * one of three sparkles on frames 0 to 2 and switching the tile background every two frames. The
 * timer runs until dealloc or clearTimer cancels it, and initTimer does nothing while a timer
 * already exists.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.belratix.app.R;
import com.belratix.base.Deallocable;
import com.belratix.dolphin.AppBase;

import java.util.Timer;
import java.util.TimerTask;

public class MarketItemViewAnimated extends MarketItemView implements Deallocable {
    private static final int CYCLELENGTH = 2;
    /**
     * Ticks per second. The period is (long)(1000/8) = 125 ms, so a full 16-frame cycle takes 2
     * seconds.
     */
    private static final float REFRESHFREQUENCY = 8f;
    
    protected ImageView sparkle1View;
    protected ImageView sparkle2View;
    protected ImageView sparkle3View;
    protected int showingFrameId;    
    private Timer timer;    

    public MarketItemViewAnimated(Context context) {
        super(context);
        sparkle1View = (ImageView)findViewById(R.id.sparkle1_view);
        sparkle2View = (ImageView)findViewById(R.id.sparkle2_view);
        sparkle3View = (ImageView)findViewById(R.id.sparkle3_view);
    }
    
    @Override
    public int getLayout() {
        return R.layout.market_item_view_animated;
    }
    
    @Override
    public void setup(Object object) {
        super.setup(object);
        this.initTimer();
    }

    /**
     * Cancelling and nulling the timer lets the next initTimer create a fresh one that starts from
     * frame 0.
     */
    public void clearTimer() {
        if (this.timer != null) {
            timer.cancel();
            this.timer = null;
        }
        this.showingFrameId = 0;
    }
    public void initTimer() {
        if (this.timer == null) {
            this.timer = new Timer("MarketItemViewAnimated for item: " + this.item.name);
            
            // Construct a new runnable task and throw it onto the UI thread
            Runnable actualTask = new AnimationRunnable(this.timer, this);
            // The timer fires on its own thread, and views must be changed on the UI thread, so
            // each tick only posts the runnable there.
            TimerTask wrapperTask = new TimerTask() {            
                private final Runnable task;
                {
                    this.task = actualTask;
                }
                @Override
                public void run() {
                    AppBase.runOnUiThread(task);
                }
            };
            this.timer.scheduleAtFixedRate(wrapperTask, 100, (long)(1000.0/REFRESHFREQUENCY));

            // Draws frame 0 at once. That call advances showingFrameId to 1, so it is reset so
            // that the first scheduled tick draws frame 0 again.
            animation(timer);
            showingFrameId = 0;
        }
    }
   
    void animation(Timer theTimer) {
        // Adjust frame.
        this.showingFrameId = this.showingFrameId % 16;
        sparkle1View.setVisibility(View.INVISIBLE);
        sparkle2View.setVisibility(View.INVISIBLE);
        sparkle3View.setVisibility(View.INVISIBLE);
        switch (showingFrameId) {
            case 0:
                sparkle1View.setVisibility(View.VISIBLE);
                break;
            case 1:
                sparkle2View.setVisibility(View.VISIBLE);
                break;
            case 2:
                sparkle3View.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }

        // Go to another frame.
        switch (showingFrameId % 4) {
            case 0:
                this.itemButton.setBackgroundResource(R.drawable.thumbnail_backgr);
                break;
            case 2:
                this.itemButton.setBackgroundResource(R.drawable.thumbnail_backgr_02);
                break;
            default:
                break;
        }
        showingFrameId++;
    }


    @Override
    public void dealloc() {
        // Stops the timer; without this call, the timer's thread keeps firing ticks for this tile.
        this.clearTimer();
    }
}
