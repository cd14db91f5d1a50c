/*
 * Loads the native library "megjb" as the application starts, then initialises the MiCommplatform
 * SDK once, in offline mode, with an app id and key so that later login and payment calls can use
 * it.
 */
package com.jalmero.tcsqmzb.mi;

import android.app.Application;

import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppType;

public class MyApplication extends Application{
    @Override
    public void onCreate() {
        super.onCreate();
        System.loadLibrary("megjb");
        MiAppInfo appInfo = new MiAppInfo();
        appInfo.setAppId("YOUR_MI_APP_ID");
        appInfo.setAppKey("YOUR_MI_APP_KEY");
        appInfo.setAppType(MiAppType.offline);
        MiCommplatform.Init(this, appInfo);
    }
}
