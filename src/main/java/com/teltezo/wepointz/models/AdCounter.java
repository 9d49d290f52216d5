package com.teltezo.wepointz.models;

/**
 * One ad network and its place in the ad rotation, read from variables/firstAd..thirdAd.
 */
public class AdCounter {
    private int position;
    private String adName;

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getAdName() {
        return adName;
    }

    public void setAdName(String adName) {
        this.adName = adName;
    }
}
