// Stand-in for the AppLovin SDK configuration handed to the initialisation listener (an ad
// service, not rebuilt here); it carries nothing.
package com.applovin.sdk;

public class AppLovinSdkConfiguration {
}
