package com.belratix.dolphin.model;

/**
 * Plain data holder for a sale notice's fields.
 */
public class SaleNotice {
    /*
     dialogStyle: int,
     expiredTime: int,
     discount: int
     displayPts: string
     */
    
    public int dialogStyle;
    public int expiredTime;
    public int discount;
    public String displayPts;
}
