// Stand-in for an obfuscated third-party SDK called around billing (its native part is libmegjb):
// the called members only, doing nothing.
package org.ci;

import android.content.Context;

public class lqap {
    public static void dm(Context context) {
    }

    public static void cc() {
    }

    public static void dd(int resultCode, String billingIndex) {
    }
}
