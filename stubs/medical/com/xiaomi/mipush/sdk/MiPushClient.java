/*
 * Stand-in for com.xiaomi.mipush.sdk.MiPushClient of the Xiaomi push SDK (not served anywhere).
 * No push service runs here: pausing changes nothing (no network), and clearing the
 * notifications cancels the ones this app shows.
 */
package com.xiaomi.mipush.sdk;

import android.app.NotificationManager;
import android.content.Context;

public class MiPushClient {

    public static final String COMMAND_REGISTER = "register";

    /**
     * Stops delivery for this app; no push service delivers here.
     */
    public static void pausePush(Context context, String category) {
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
}
