// Stand-in for the Xiaomi game center SDK's account info.
package com.xiaomi.gamecenter.sdk.entry;

public class MiAccountInfo {
    private long uid;

    public long getUid() {
        return uid;
    }
}
