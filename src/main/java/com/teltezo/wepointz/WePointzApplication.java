/*
 * Installs MultiDex in attachBaseContext and keeps a static reference to the application, which
 * getInstance returns. onCreate logs, calls DexBridge.appClassOnCreateBefore, then runs the static
 * method. That method performs the superclass onCreate through super$onCreate, stores the instance
 * and calls Adjoe.isAdjoeProcess.
 */
package com.teltezo.wepointz;

import android.content.Context;
import android.support.multidex.MultiDex;

import androidx.multidex.MultiDexApplication;

import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;

import io.adjoe.sdk.Adjoe;

public class WePointzApplication extends MultiDexApplication {

    private static WePointzApplication wePointzApplication;

    public static void safedk_WePointzApplication_onCreate_5e9b18a5aa382926289c914bf3758b85(WePointzApplication application) {
        application.super$onCreate();

        wePointzApplication = application;

        // The returned value is not used.
        Adjoe.isAdjoeProcess();
    }

    /**
     * Returns null until onCreate has stored the instance.
     */
    public static synchronized WePointzApplication getInstance() {
        return wePointzApplication;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        Logger.d("SafeDK|SafeDK: App> Lcom/teltezo/wepointz/WePointzApplication;->onCreate()V");
        DexBridge.appClassOnCreateBefore(this);
        safedk_WePointzApplication_onCreate_5e9b18a5aa382926289c914bf3758b85(this);
    }

    private void super$onCreate() {
        super.onCreate();
    }
}
