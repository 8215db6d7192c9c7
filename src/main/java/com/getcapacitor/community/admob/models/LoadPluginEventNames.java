/*
 * Holds the four event names that one full-screen ad format reports its show lifecycle under,
 * fixed at construction, so one show callback can serve several formats.
 * RewardedAdShowCallbackTest shows that a null click name leaves clicks unsent.
 */
package com.getcapacitor.community.admob.models;

/**
 * The event names of one ad format. A null adClicked means clicks are not forwarded.
 */
public final class LoadPluginEventNames {

    private final String showed;
    private final String dismissed;
    private final String failedToShow;
    private final String adClicked;

    public LoadPluginEventNames(String showed, String dismissed, String failedToShow, String adClicked) {
        this.showed = showed;
        this.dismissed = dismissed;
        this.failedToShow = failedToShow;
        this.adClicked = adClicked;
    }

    public String getShowed() {
        return showed;
    }

    public String getDismissed() {
        return dismissed;
    }

    public String getFailedToShow() {
        return failedToShow;
    }

    public String getAdClicked() {
        return adClicked;
    }
}
