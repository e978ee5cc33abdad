/*
 * Holds shared-preference key names, here only the device ID.
 */
package net.syvovia.medical.wz.common.util;

public class SpKeys {

    /**
     * 设备ID
     */
    public static final String deviceId = "deviceId";

}
