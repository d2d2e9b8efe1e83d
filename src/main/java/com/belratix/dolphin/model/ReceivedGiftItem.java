/*
 * Plain data holder for a received gift item, its sender, its acceptance flag and its receive
 * time.
 */
package com.belratix.dolphin.model;

public class ReceivedGiftItem
{
    public int itemId;
    public String senderProfileId;
    public String senderName;
    public String giftId;
    public int senderAccountId;
    public  boolean hasAcceptedGift;
    public int receivedTime;       
}
