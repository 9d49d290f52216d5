// Stand-in for AppLovin MAX's MaxError (ads service, not rebuilt): an ad failure handed to MaxAdListener.
package com.applovin.mediation;

public interface MaxError {
}
