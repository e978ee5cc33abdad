/*
 * Stand-in for com.xiaomi.mipush.sdk.MiPushClient of the Xiaomi push SDK (not served anywhere).
 * No push service runs here: pausing only keeps a flag (no network), and clearing the
 * notifications cancels the ones this app shows.
 */
package com.xiaomi.mipush.sdk;

import android.app.NotificationManager;
import android.content.Context;

public class MiPushClient {

    public static final String COMMAND_REGISTER = "register";

    private static volatile boolean pushPaused;

    /**
     * Stops delivery for this app (the category is not used by the stand-in).
     */
    public static void pausePush(Context context, String category) {
        pushPaused = true;
    }

    /**
     * Whether pausePush has been called (stand-in only, for tests).
     */
    public static boolean isPushPaused() {
        return pushPaused;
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
