/*
 * Stand-in for com.meizu.cloud.pushsdk.platform.message.PushSwitchStatus of the Meizu push SDK (not served
 * anywhere). MzPushMessageReceiver passes one for a push switch change (onPushStatus); the app reads nothing from it,
 * so it carries no fields.
 */
package com.meizu.cloud.pushsdk.platform.message;

public class PushSwitchStatus {
}
