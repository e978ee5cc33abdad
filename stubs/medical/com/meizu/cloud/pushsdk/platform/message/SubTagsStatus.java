/*
 * Stand-in for com.meizu.cloud.pushsdk.platform.message.SubTagsStatus of the Meizu push SDK (not served
 * anywhere). MzPushMessageReceiver passes one for a tag subscription (onSubTagsStatus); the app reads nothing from it,
 * so it carries no fields.
 */
package com.meizu.cloud.pushsdk.platform.message;

public class SubTagsStatus {
}
