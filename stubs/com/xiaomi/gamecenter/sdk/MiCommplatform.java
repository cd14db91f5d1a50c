// Stand-in for the Xiaomi game center SDK (billing and sign-in, not rebuilt here): it keeps the app info;
// login answers "not logged in" and payment answers failed (-18004) unless a test's own call sets payCode.
package com.xiaomi.gamecenter.sdk;

import android.app.Activity;
import android.content.Context;

import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfoOffline;

public class MiCommplatform {
    private static final MiCommplatform INSTANCE = new MiCommplatform();
    public static MiAppInfo appInfo;
    public static int payCode = -18004;
    public static int logins;

    public static void Init(Context context, MiAppInfo info) {
        appInfo = info;
    }

    public static MiCommplatform getInstance() {
        return INSTANCE;
    }

    public void miLogin(Activity activity, OnLoginProcessListener listener) {
        logins++;
        listener.finishLoginProcess(-1, null);
    }

    public void miUniPayOffline(Activity activity, MiBuyInfoOffline info, OnPayProcessListener listener) {
        listener.finishPayProcess(payCode);
    }
}
