/*
 * Stand-in for com.huawei.hms.support.api.push.HuaweiPushApi of the Huawei HMS SDK (not served
 * anywhere), reached as HuaweiPush.HuaweiPushApi. No push service runs here: deleting a token only
 * records it (no network).
 */
package com.huawei.hms.support.api.push;

import com.huawei.hms.api.HuaweiApiClient;

public class HuaweiPushApi {

    private volatile String deletedToken;

    /**
     * Unregisters token. Like the SDK it needs a connected client and a token.
     */
    public void deleteToken(HuaweiApiClient client, String token) {
        if (client == null || !client.isConnected()) {
            throw new IllegalStateException("HuaweiApiClient is not connected");
        }
        if (token == null || token.isEmpty()) {
            throw new IllegalArgumentException("token is empty");
        }
        deletedToken = token;
    }

    /**
     * The last token passed to deleteToken, null before (stand-in only, for tests).
     */
    public String getDeletedToken() {
        return deletedToken;
    }
}
