/*
 * Holder for a mandatory notice's text, HTML, optional button, link and action.
 */
package com.belratix.dolphin.model;

public class MandatoryNotice {
    public String text;
    public String html;
    public boolean hasButton;
    public String url;
    public String action;
}
