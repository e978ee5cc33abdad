/*
 * Stand-in for com.huawei.hms.support.api.push.HuaweiPushApi of the Huawei HMS SDK (not served
 * anywhere), reached as HuaweiPush.HuaweiPushApi. No push service runs here: there is no token
 * to delete (no network).
 */
package com.huawei.hms.support.api.push;

import com.huawei.hms.api.HuaweiApiClient;

public class HuaweiPushApi {

    /**
     * Unregisters token; no push service holds it here.
     */
    public void deleteToken(HuaweiApiClient client, String token) {
    }
}
