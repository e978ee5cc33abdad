/*
 * Stand-in for com.meizu.cloud.pushsdk.notification.PushNotificationBuilder of the Meizu push SDK
 * (not served anywhere). MzPushMessageReceiver passes one to onUpdateNotificationBuilder before a
 * notification arrives; the app changes nothing on it, so it carries no settings.
 */
package com.meizu.cloud.pushsdk.notification;

public class PushNotificationBuilder {
}
