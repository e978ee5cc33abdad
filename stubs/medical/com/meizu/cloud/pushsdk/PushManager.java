/*
 * Stand-in for com.meizu.cloud.pushsdk.PushManager of the Meizu push SDK (not served anywhere).
 * No push service runs here: switching push changes nothing (no network), clearing the
 * notifications cancels the ones this app shows, and there is never a held-back notification
 * message to check for.
 */
package com.meizu.cloud.pushsdk;

import android.app.NotificationManager;
import android.content.Context;

public class PushManager {

    /**
     * Turns delivery for pushId on or off; no push service delivers here.
     */
    public static void switchPush(Context context, String appId, String appKey, String pushId, boolean switchOn) {
    }

    /**
     * Removes the app's notifications from the status bar.
     */
    public static void clearNotification(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancelAll();
        }
    }

    /**
     * The SDK delivers notification messages it held back; the stand-in holds none back, so
     * there is nothing to deliver.
     */
    public static void checkNotificationMessage(Context context) {
    }
}
