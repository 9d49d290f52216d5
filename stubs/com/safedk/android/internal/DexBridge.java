// Stand-in for SafeDK's DexBridge (an ad-monitoring SDK, not available here): its hook before the
// Application's onCreate has nothing to set up.
package com.safedk.android.internal;

import android.content.Context;

public class DexBridge {
    public static void appClassOnCreateBefore(Context application) {
    }
}
