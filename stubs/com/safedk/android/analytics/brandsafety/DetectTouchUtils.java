// Stand-in for SafeDK's DetectTouchUtils (an ad-monitoring SDK, not available here): touches are
// not reported anywhere.
package com.safedk.android.analytics.brandsafety;

import android.view.MotionEvent;

public class DetectTouchUtils {
    public static void activityOnTouch(String sdkPackage, MotionEvent event) {
    }
}
