/*
 * Shows a countdown to expiredTime on six digit labels. A Runnable on a Handler redraws the labels
 * and reposts itself every 900 ms, from init until cleanup removes it. The labels pair up as
 * seconds, minutes and hours, with the units digit first in each pair.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.model.GameContext;

public class TimerView extends FrameLayout
{
    protected TextView[] timerTexts;
    protected int expiredTime;
    
    private Handler tickHandler = new Handler();
    
    public TimerView(Context context)
    {
        super(context);
        init();
    }
    
    public TimerView(Context context, AttributeSet attr)
    {
        super(context, attr);
        init();
    }
    
    public void init()
    {
        Context context = getContext();
        Resources res = getResources();
        String pkg = context.getPackageName();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.timer_view, this, true);
        timerTexts = new TextView[6];
        for (int i = 0; i < 6; i++) {
            // Labels are found by resource name, so timerTexts[i] is timer_text_(i+1).
            timerTexts[i] = (TextView) findViewById(res.getIdentifier("timer_text_" + (i + 1), "id", pkg));
        }
        // Removing before posting keeps a repeated init from starting a second update chain.
        tickHandler.removeCallbacks(updateTimer);
        tickHandler.post(updateTimer);
    }
    
    public void cleanup()
    {
        tickHandler.removeCallbacks(updateTimer);
    }
    
    private Runnable updateTimer = new Runnable()
    {
        @Override
        public void run()
        {
            int timeSpan = expiredTime - GameContext.instance().now();
            
            // Once the time has passed, the timer shows all zeros instead of negative digits.
            if (timeSpan < 0) {
                timeSpan = 0;
            }
            // With 3725 seconds left, 1 hour goes to labels 4 and 5, the remainder of 125 gives 2
            // minutes for labels 2 and 3, and 5 seconds go to labels 0 and 1.
            setNumberText(timeSpan / 3600, timerTexts, 4);
            timeSpan %= 3600;
            setNumberText(timeSpan / 60, timerTexts, 2);
            timeSpan %= 60;
            setNumberText(timeSpan, timerTexts, 0);
            
            tickHandler.postDelayed(this, 900);
        }
    };
    
    public void setExpiredTime(int expiredTime)
    {
        this.expiredTime = expiredTime;
    }
    
    /**
     * Writes the units digit at idx and the tens at idx + 1; numbers of 100 or more put all
     * leading digits in the tens label, so 123 gives "3" and "12".
     */
    protected static void setNumberText(int number, TextView[] labels, int idx)
    {
        labels[idx + 0].setText(String.valueOf(number % 10));
        labels[idx + 1].setText(String.valueOf(number / 10));
    }
}
