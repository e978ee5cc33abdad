/*
 * Stand-in for com.meizu.cloud.pushsdk.platform.message.SubAliasStatus of the Meizu push SDK (not served
 * anywhere). MzPushMessageReceiver passes one for an alias subscription (onSubAliasStatus); the app reads nothing from it,
 * so it carries no fields.
 */
package com.meizu.cloud.pushsdk.platform.message;

public class SubAliasStatus {
}
