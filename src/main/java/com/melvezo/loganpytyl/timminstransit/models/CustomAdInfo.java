/*
 * Holds an ad's image and action strings, set only by the two-argument constructor; the empty
 * constructor leaves both null.
 */
package com.melvezo.loganpytyl.timminstransit.models;

public class CustomAdInfo {
    private String adImage;
    private String adAction;

    public CustomAdInfo () {

    }

    public CustomAdInfo(String adImage, String adAction) {
        this.adImage = adImage;
        this.adAction = adAction;
    }

    public String getAdImage() {
        return adImage;
    }

    public String getAdAction() {
        return adAction;
    }
}
