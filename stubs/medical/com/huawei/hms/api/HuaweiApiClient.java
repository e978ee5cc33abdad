/*
 * Stand-in for com.huawei.hms.api.HuaweiApiClient of the Huawei HMS SDK (not served anywhere).
 * No HMS service runs here: the client only keeps its connection state as a flag (no network);
 * connect() marks it connected.
 */
package com.huawei.hms.api;

import android.content.Context;

public class HuaweiApiClient {

    private volatile boolean connected;

    /**
     * The context is where the SDK would bind its service; the stand-in binds nothing.
     */
    public HuaweiApiClient(Context context) {
    }

    public void connect() {
        connected = true;
    }

    public boolean isConnected() {
        return connected;
    }
}
