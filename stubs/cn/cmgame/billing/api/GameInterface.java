// Stand-in for the China Mobile billing SDK (not rebuilt here): billing answers 2 (failed) unless a test's own
// call sets result to 1 (paid); exit shows a plain confirm/cancel dialog.
package cn.cmgame.billing.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

public class GameInterface {
    public static int result = 2;
    public static String billingIndex;

    public interface IPayCallback {
        void onResult(int resultCode, String billingIndex, Object arg);
    }

    public interface ILoginCallback {
        void onResult(int resultCode, String name, Object arg);
    }

    public interface GameExitCallback {
        void onConfirmExit();

        void onCancelExit();
    }

    public static void initializeApp(Activity activity, String appId, ILoginCallback callback) {
    }

    public static void doBilling(Context context, int type, String index, String orderId, IPayCallback callback) {
        billingIndex = index;
        callback.onResult(result, index, null);
    }

    public static void exit(Context context, final GameExitCallback callback) {
        new AlertDialog.Builder(context).setMessage("Exit?")
                .setPositiveButton("OK", (dialog, which) -> callback.onConfirmExit())
                .setNegativeButton("Cancel", (dialog, which) -> callback.onCancelExit())
                .show();
    }
}
