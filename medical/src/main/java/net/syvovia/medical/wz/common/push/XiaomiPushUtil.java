package net.syvovia.medical.wz.common.push;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

/**
 * Holds the handler that XiaomiMessageReceiver pings after each push callback. It runs on the main
 * looper and records each ping in the log.
 */
public class XiaomiPushUtil {

    private static Handler handler;

    public static synchronized Handler getHandler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    Log.v("com.example.medpush", "Xiaomi push callback handled");
                }
            };
        }
        return handler;
    }
}
