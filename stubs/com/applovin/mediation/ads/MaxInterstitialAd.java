// Stand-in for AppLovin MAX's MaxInterstitialAd (ads service, not rebuilt): no ad network is
// reached here, so loading never makes an ad ready; showing one reports it displayed and hidden.
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;

public class MaxInterstitialAd {
    private MaxAdListener listener;

    public MaxInterstitialAd(String adUnitId, Activity activity) {
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
    }

    public boolean isReady() {
        return false;
    }

    public void showAd() {
        MaxAd ad = new MaxAd() {
        };
        listener.onAdDisplayed(ad);
        listener.onAdHidden(ad);
    }
}
