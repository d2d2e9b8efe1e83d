/*
 * Holder for an optional notice's text, header image, icon, button image and action.
 */
package com.belratix.dolphin.model;

public class OptionalNotice {
    public String text;
    public String headerImage;
    public String icon;
    public String buttonImage;
    public String action;
}
