// Stand-in for AppLovin MAX's MaxAd (ads service, not rebuilt): an ad handed to MaxAdListener.
package com.applovin.mediation;

public interface MaxAd {
}
