/*
 * Reads the karma rating schedule from the app constants, where entry i is the minimum karma for
 * level i + 1, and derives a level, thresholds and progress ratios from it. Entries are parsed
 * from their string form. Unparseable entries are skipped when finding a level and count as
 * threshold 0. A null or empty schedule gives max level 0, so every amount counts as at max and
 * both ratios are 1.
 */
package com.belratix.dolphin.controllers.helpers;

import com.belratix.app.model.GameContext;

import java.util.ArrayList;

public class KarmaHelper {

  public static int getKarmaMaxLevel() {
    int maxLevel = 0;

    ArrayList<Object> list = GameContext.instance().appConstants.karmaRatingSchedule;
    if (null != list) {
      maxLevel = list.size();
    }

    return maxLevel;
  }

  public static boolean isKarmaLevelAtMax(int karmaLevel) {
    return karmaLevel == getKarmaMaxLevel();
  }

  /**
   * With schedule [10, 50, 200], level 2 gives 50, level 5 is clamped to the last entry 200, and
   * level 0 or below gives 0.
   */
  public static int getKarmaThresholdForLevel(int level) {
    int karmaThreshold = 0;

    ArrayList<Object> list = GameContext.instance().appConstants.karmaRatingSchedule;
    if (null != list && level > 0) {
      Integer value;
      if (level <= list.size()) {
        try {
          value = Integer.parseInt(list.get(level - 1).toString());
          karmaThreshold = value.intValue();
        }
        catch(NumberFormatException nfe) {
        }
      }
      else { // beyond the last level use the threshold of the max level
          try {
            value = Integer.parseInt(list.get(getKarmaMaxLevel() - 1).toString());
            karmaThreshold = value.intValue();
          }
          catch (NumberFormatException nfe) {
          }
      }
    }

    return karmaThreshold;
  }

  /**
   * Scans from the top, so the highest threshold reached wins; with [10, 50, 200], 60 gives level
   * 2 and 5 gives level 0.
   */
  public static int getKarmaLevel(int karmaAmount) {
    int levelResult = 0;
    
    ArrayList<Object> list = GameContext.instance().appConstants.karmaRatingSchedule;
    if (null != list) {
      for (int i = list.size() - 1; i >= 0; --i) {
        try {
          Integer value = Integer.parseInt(list.get(i).toString());
          if (karmaAmount >= value.intValue()) {
            levelResult = i + 1;
            break;
          }
        }
        catch(NumberFormatException nfe) {
        }
      }
    }

    return levelResult;

  }

  /**
   * Below max, the ratio is taken against the last threshold and not the next level's: 60 karma
   * with [10, 50, 200] gives 60 / 200 = 0.3.
   */
  public static float getKarmaPercentToMaxLevel(int karmaAmount) {
    int karmaLevel = getKarmaLevel(karmaAmount);
    float ratio = 0;
    
      if (isKarmaLevelAtMax(karmaLevel)) {
        ratio = 1;
    }
    else {
      int threshold = KarmaHelper.getKarmaThresholdForLevel(KarmaHelper.getKarmaMaxLevel());
      ratio = (float) karmaAmount / (float) threshold;
    }
    
    return ratio;
  }

  /**
   * Gives the progress between the current level's threshold and the next one's. 60 karma with
   * [10, 50, 200] gives (60 - 50) / (200 - 50), about 0.067; level 0 uses 0 as its lower bound. A
   * gap of zero or less leaves the ratio at 1.
   */
  public static float getKarmaPercentToNextLevel(int karmaAmount) {
    float ratio = 1;
    int level = KarmaHelper.getKarmaLevel(karmaAmount);
    if (!isKarmaLevelAtMax(level)) {
        int lowerThreshold = KarmaHelper.getKarmaThresholdForLevel(level);
        int upperThreshold = KarmaHelper.getKarmaThresholdForLevel(level+1);
        if ((upperThreshold - lowerThreshold) > 0) {
          ratio = (float) (karmaAmount - lowerThreshold) / (float)(upperThreshold - lowerThreshold);
        }
    }

    return ratio;
  }
}
