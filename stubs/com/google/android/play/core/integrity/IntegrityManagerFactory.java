// Stand-in for Google Play Integrity's IntegrityManagerFactory (the served client needs the
// device's Play Store behind it, absent here): creates the stand-in StandardIntegrityManager.
package com.google.android.play.core.integrity;

import android.content.Context;

public class IntegrityManagerFactory {
    public static StandardIntegrityManager createStandard(Context context) {
        return new StandardIntegrityManager(context.getPackageName());
    }
}
