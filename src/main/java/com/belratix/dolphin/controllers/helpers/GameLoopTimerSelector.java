/*
 * Holds a task with a due time for a polling game loop. fireIfReady runs the task once the wall
 * clock passes fireTime, and fire then reschedules it when a repeat interval is set or marks it
 * invalid otherwise. Interval arguments are in seconds, while fireTime is in epoch milliseconds.
 */
package com.belratix.dolphin.controllers.helpers;

import com.belratix.dolphin.AppBase;

/*
 * GameLoopTimerSelector -
 * Runs a task once or repeatedly; setting the runInUiThread flag to true
 * runs the task on the UI thread.
 */
public class GameLoopTimerSelector {
    
    public String name;
    public Runnable task;
    
    public boolean isValid;
    /**
     * Absolute due time in milliseconds from System.currentTimeMillis; a 1.5 s fire interval
     * created at 20000 ms gives 21500.
     */
    public double fireTime;
    /**
     * In seconds; 0 or less makes the timer one-shot.
     */
    public double repeatInterval;
    public boolean runInUiThread;
    
    public static GameLoopTimerSelector timerSelectorWithNoParams(String inputName, Runnable inputTask, double inputFireIntervalInSeconds, boolean inputRunInUiThread) {
        return GameLoopTimerSelector.timerSelector(inputName, inputTask,
                                                   inputFireIntervalInSeconds, 0.0, inputRunInUiThread);
    }
    
    public static GameLoopTimerSelector timerSelector(String inputName, Runnable inputTask, 
            double inputFireIntervalInSeconds, double inputRepeatIntervalInSeconds, boolean inputRunInUiThread) 
    {    
        return new GameLoopTimerSelector(inputName, inputTask, 
                inputFireIntervalInSeconds, inputRepeatIntervalInSeconds, inputRunInUiThread);
    }
    
    public GameLoopTimerSelector(String inputName, Runnable inputTask, 
            double inputFireIntervalInSeconds, double inputRepeatIntervalInSeconds, boolean inputRunInUiThread) 
    {    
        name = inputName != null ? inputName : "UnnamedTimer_"+hashCode();
        task = inputTask;
        isValid = true;
        fireTime = System.currentTimeMillis() + inputFireIntervalInSeconds*1000;
        repeatInterval = inputRepeatIntervalInSeconds;
        runInUiThread = inputRunInUiThread;
    }
    
    /**
     * Runs the task inline unless it must run on the UI thread and the caller is on another
     * thread; then the task is handed to AppBase.runOnUiThread. The scheduling below is updated as
     * soon as that call returns.
     */
    public void fire() {
      if (runInUiThread) {
        if (AppBase.isCurrentUIThread()) {
          task.run();
        }
        else {
          AppBase.runOnUiThread(task);
        }
      }
      else {
        task.run();
      }

        if (isValid && isRepeating()) {
            repeatSelector();
        }
        else {
            // A one-shot timer, or one whose isValid was cleared before firing, ends up invalid
            // here.
            isValid = false;
        }
    }
    
    public void fireIfReady() {
        double delta = fireTime - System.currentTimeMillis();
        
        if (delta <= 0.0) { // fire time is now or was in the past
            fire();
        }
    }
    
    public boolean isRepeating() {
        return repeatInterval > 0.0;
    }
    
    /**
     * The next due time is measured from when fire runs, not from the previous fireTime, so a late
     * firing shifts every later one.
     */
    public void repeatSelector() {
        if (isRepeating()) {
            isValid = true;
            fireTime = System.currentTimeMillis() + repeatInterval*1000; // advance the repeat time by the repeat interval
        }
    }

}
