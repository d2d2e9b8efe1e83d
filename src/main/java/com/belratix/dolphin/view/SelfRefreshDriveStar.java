/*
 * Gives a drive star a repeating game-loop timer that calls the subclass's selfRefresh at a set
 * rate. setRefreshFrequency drives the timer state: it removes any registered timer, stores the
 * rate, and registers a new timer when the rate is positive. clear sets the rate to 0 and dealloc
 * removes the timer.
 */
package com.belratix.dolphin.view;

import com.belratix.app.controllers.GameController;
import com.belratix.dolphin.controllers.helpers.GameLoopTimerSelector;
import com.belratix.dolphin.drive.DriveModel;
import com.belratix.dolphin.drive.DriveStar;

/**
 * Class representing a drive star that refreshes itself on a frequent basis
 */
public abstract class SelfRefreshDriveStar extends DriveStar {

    private int refreshFrequency;
    private String timerName;
    private GameLoopTimerSelector timerSelector;


    protected SelfRefreshDriveStar(DriveModel model) {
        this(model, 0);
    }

    protected SelfRefreshDriveStar(DriveModel model, int refreshFrequency) {
        super(model);
        // The name is built from hashCode and is the key used to remove this star's timer from the
        // game controller.
        timerName = "SRDS_" + hashCode();
        setRefreshFrequency(refreshFrequency);
    }

    public void clearTimerSelector(){
        if (timerSelector != null) {
            GameController.instance().removeGameLoopTimerSelector(timerName);
            timerSelector = null;
        }
    }

    /**
     * Initialize the refresh timer
     * Refresh at a certain frequency (times per second)
     */
    public void initTimerSelector() {
        if ((timerSelector == null) && (refreshFrequency > 0)) {
            // The interval is the reciprocal of the rate, so 15 per second gives about 0.067 s;
            // the null check keeps a second call from registering a duplicate timer.
            timerSelector = new GameLoopTimerSelector(timerName, getTimerTask(), 1, 1.0 / refreshFrequency, true);
            GameController.instance().addGameLoopTimerSelector(timerSelector, true);
        }
    }

    private Runnable getTimerTask() {
        return new Runnable() {
            public void run() {
                selfRefresh();
            }
        };
    }

    /**
     * Refreshes the object at a certain interval so the object can animate
     */
    protected abstract void selfRefresh();

    public int refreshFrequency() {
        return refreshFrequency;
    }

    public void setRefreshFrequency(int refreshFrequency) {
        // Clearing first stops the old rate's timer and lets initTimerSelector's null check pass;
        // a rate of 0 or less leaves no timer registered.
        clearTimerSelector();
        this.refreshFrequency = refreshFrequency;
        initTimerSelector();
    }

    @Override
    public void clear() {
        setRefreshFrequency(0);
        super.clear();
    }

    @Override
    public void dealloc() {
        clearTimerSelector();
        super.dealloc();
    }
}
