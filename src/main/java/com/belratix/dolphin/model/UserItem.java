/*
 * A stored item record with a count and a last-stored time in whole seconds, plus a sort that
 * orders records by that time.
 */
package com.belratix.dolphin.model;

import android.util.Log;

import com.belratix.app.AppConfig;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class UserItem {
    public int itemId;
    public int count;
    public String giftName;
    public int lastStoredTime;
    
    static private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Accepts either an integer count of seconds or a "yyyy-MM-dd HH:mm:ss" date read in the
     * device's default time zone and turned into epoch seconds. If both fail, it logs and keeps
     * the previous value.
     */
    public void setLastStoredTime(String newLastStoredTime) {
        try {
            lastStoredTime = Integer.parseInt(newLastStoredTime);
        } catch (NumberFormatException e) {
            try {
                Date d = dateFormat.parse(newLastStoredTime);
                lastStoredTime = (int) (d.getTime() / 1000);
            } catch (ParseException e1) {
                Log.e(AppConfig.LOG_TAG, "cannot parse lastStoredTime:" + newLastStoredTime);
            }
        }
    }
    
    /**
     * Sorts ascending by lastStoredTime, e.g. 100 before 250. Any pair that includes an object
     * other than a UserItem compares equal.
     */
    static public void sortByLastStoredTime(List<Object> allItems) {
        Collections.sort(allItems, new Comparator<Object>() {
            @Override
            public int compare(Object object1, Object object2) {
                int cmp = 0;
                if (object1 instanceof UserItem && object2 instanceof UserItem) {
                    UserItem item1 = (UserItem) object1;
                    UserItem item2 = (UserItem) object2;
                    cmp = item1.lastStoredTime - item2.lastStoredTime;
                }
                return cmp;
            }
            
        });
    }
}
