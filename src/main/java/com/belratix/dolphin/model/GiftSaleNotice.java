/*
 * Plain record pairing an item id with notice text, display points and expiry time.
 */
package com.belratix.dolphin.model;

public class GiftSaleNotice {
    public int itemId;
    public String notice;
    public String displayPts;
    public int expiredTime;
}
