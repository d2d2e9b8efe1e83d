/*
 * Holder for login-time bonus cash, daily bonus count, gift suggestion and fertilize hint.
 */
package com.belratix.dolphin.model;

import com.belratix.base.StormHashMap;

public class LoginInfo {
    public long bonusCash;
    public int dailyBonusCount;
    public StormHashMap dailyGiftSuggestion;
    public boolean suggestsFertilizeAll;
}
