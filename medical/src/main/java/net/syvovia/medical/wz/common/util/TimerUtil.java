/*
 * Formats a playback position in milliseconds as a clock string, dropping any part below one
 * second.
 */
package net.syvovia.medical.wz.common.util;

import java.util.Locale;

/**
 * 播放时间显示
 */
public class TimerUtil {

    /**
     * 毫秒转成 "mm:ss"，满一小时为 "h:mm:ss"。例如 65000 -> "01:05"
     */
    public static String stringForTime(int timeMs) {
        int totalSeconds = timeMs / 1000;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        // Hours are not wrapped, but minutes restart after each hour: 3725000 ms gives 3725 s, so
        // the result is "1:02:05".
        int hours = totalSeconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }
}
