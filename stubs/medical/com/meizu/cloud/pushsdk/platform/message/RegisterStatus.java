/*
 * Stand-in for com.meizu.cloud.pushsdk.platform.message.RegisterStatus of the Meizu push SDK (not
 * served anywhere). The result of a registration: the push id (token) given to this device.
 */
package com.meizu.cloud.pushsdk.platform.message;

public class RegisterStatus {

    private String pushId;

    public RegisterStatus(String pushId) {
        this.pushId = pushId;
    }

    public String getPushId() {
        return pushId;
    }
}
