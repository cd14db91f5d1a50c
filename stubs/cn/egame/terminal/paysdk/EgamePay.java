// Stand-in for the China Telecom billing SDK (not rebuilt here): pay answers payFailed unless a test's own
// call sets paid.
package cn.egame.terminal.paysdk;

import android.app.Activity;
import android.content.Context;

import java.util.Map;

public class EgamePay {
    public static boolean paid;
    public static Map<String, String> params;

    public static void init(Context context) {
    }

    public static void pay(Activity activity, Map<String, String> payParams, EgamePayListener listener) {
        params = payParams;
        if (paid) {
            listener.paySuccess(payParams);
        } else {
            listener.payFailed(payParams, -1);
        }
    }
}
