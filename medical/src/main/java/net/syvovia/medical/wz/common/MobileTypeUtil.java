package net.syvovia.medical.wz.common;

import android.os.Build;

/**
 * Which vendor push service the device has, by its manufacturer: 1 Xiaomi, 2 Huawei, 3 Meizu, and
 * 0 for any other device, which gets its notifications through PushNotificationService (XMPP).
 */
public class MobileTypeUtil {

    public static int getMobileType() {
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase();
        switch (manufacturer) {
            case "xiaomi":
                return 1;
            case "huawei":
                return 2;
            case "meizu":
                return 3;
            default:
                return 0;
        }
    }
}
