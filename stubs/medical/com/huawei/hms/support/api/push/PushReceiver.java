/*
 * Stand-in for com.huawei.hms.support.api.push.PushReceiver of the Huawei HMS SDK (not served
 * anywhere). No push service runs here: whoever sends this receiver one of the intents below
 * (a test, or adb) plays the part of the SDK. onReceive hands the intent to the callbacks, with
 * the intent's extras as the callbacks' extras:
 *  - ACTION_TOKEN, extra "device_token" (String): onToken;
 *  - ACTION_PUSH_MSG, extra "msg_data" (byte[], or a String taken as UTF-8): onPushMsg;
 *  - ACTION_EVENT, extra "event_type" (an Event name): onEvent;
 *  - ACTION_PUSH_STATE, extra "push_state" (boolean): onPushState.
 */
package com.huawei.hms.support.api.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.nio.charset.Charset;

public class PushReceiver extends BroadcastReceiver {

    public static final String ACTION_TOKEN = "com.huawei.android.push.intent.REGISTRATION";
    public static final String ACTION_PUSH_MSG = "com.huawei.android.push.intent.RECEIVE";
    public static final String ACTION_EVENT = "com.huawei.intent.action.PUSH";
    public static final String ACTION_PUSH_STATE = "com.huawei.intent.action.PUSH_STATE";

    public static final String EXTRA_TOKEN = "device_token";
    public static final String EXTRA_MSG_DATA = "msg_data";
    public static final String EXTRA_EVENT_TYPE = "event_type";
    public static final String EXTRA_PUSH_STATE = "push_state";

    public enum Event {
        NOTIFICATION_OPENED,
        NOTIFICATION_CLICK_BTN
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
        if (ACTION_TOKEN.equals(action)) {
            onToken(context, intent.getStringExtra(EXTRA_TOKEN), extras);
        } else if (ACTION_PUSH_MSG.equals(action)) {
            byte[] data = intent.getByteArrayExtra(EXTRA_MSG_DATA);
            if (data == null) {
                String text = intent.getStringExtra(EXTRA_MSG_DATA);
                data = text == null ? new byte[0] : text.getBytes(Charset.forName("UTF-8"));
            }
            onPushMsg(context, data, extras);
        } else if (ACTION_EVENT.equals(action)) {
            String type = intent.getStringExtra(EXTRA_EVENT_TYPE);
            if (type != null) {
                onEvent(context, Event.valueOf(type), extras);
            }
        } else if (ACTION_PUSH_STATE.equals(action)) {
            onPushState(context, intent.getBooleanExtra(EXTRA_PUSH_STATE, false));
        }
    }

    public void onToken(Context context, String token, Bundle extras) {
    }

    /**
     * Returns whether the message was handled.
     */
    public boolean onPushMsg(Context context, byte[] msg, Bundle bundle) {
        return false;
    }

    public void onEvent(Context context, Event event, Bundle extras) {
    }

    public void onPushState(Context context, boolean pushState) {
    }
}
