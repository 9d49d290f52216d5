package com.teltezo.wepointz.utilities;

import com.teltezo.wepointz.models.AdCounter;

import java.util.ArrayList;
import java.util.List;

/**
 * Values shared across screens for the life of the process.
 */
public class GlobalVariables {
    // Whether the e-wallet payouts are open for this user (userMembership/<userId>/isGCashAvailable).
    public static int isGCashAvailable;
    // The ad networks in rotation order, filled at login from variables/firstAd..thirdAd.
    public static List<AdCounter> adCounterList = new ArrayList<>();
    // Device clock minus server clock, in milliseconds, from the last getTime call.
    public static long timeDiff;
    // Base URL of the HTTP functions (getTime); runs and tests point it at a local server.
    public static String functionsBaseUrl = "https://functions.example";
}
