/*
 * Stand-in for com.huawei.hms.support.api.push.HuaweiPush of the Huawei HMS SDK (not served
 * anywhere): the entry point holding the push API object.
 */
package com.huawei.hms.support.api.push;

public class HuaweiPush {

    public static final HuaweiPushApi HuaweiPushApi = new HuaweiPushApi();
}
