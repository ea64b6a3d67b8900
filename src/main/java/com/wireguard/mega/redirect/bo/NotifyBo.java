/*
 * Plain data holder for a prompt: a message text, two flags saying whether a no option and a yes
 * option exist, a caption for each, and a URL string kept beside the yes option. Nothing here
 * checks that a caption or the URL is set when its flag is true.
 */
package com.wireguard.mega.redirect.bo;

public class NotifyBo {

    private String text;

    private boolean hasNo;

    private boolean hasYes;

    private String noCap;

    private String yesCap;

    private String urlYes;

    public NotifyBo() {
    }

    /**
     * Argument order is text, the two flags, then the no caption, yes caption and URL; the two
     * adjacent booleans and the three strings are easy to swap unnoticed.
     */
    public NotifyBo(String text, boolean hasNo, boolean hasYes, String noCap, String yesCap, String urlYes) {
        this.text = text;
        this.hasNo = hasNo;
        this.hasYes = hasYes;
        this.noCap = noCap;
        this.yesCap = yesCap;
        this.urlYes = urlYes;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean isHasNo() {
        return hasNo;
    }

    public void setHasNo(boolean hasNo) {
        this.hasNo = hasNo;
    }

    public boolean isHasYes() {
        return hasYes;
    }

    public void setHasYes(boolean hasYes) {
        this.hasYes = hasYes;
    }

    public String getNoCap() {
        return noCap;
    }

    public void setNoCap(String noCap) {
        this.noCap = noCap;
    }

    public String getYesCap() {
        return yesCap;
    }

    public void setYesCap(String yesCap) {
        this.yesCap = yesCap;
    }

    public String getUrlYes() {
        return urlYes;
    }

    public void setUrlYes(String urlYes) {
        this.urlYes = urlYes;
    }
}
