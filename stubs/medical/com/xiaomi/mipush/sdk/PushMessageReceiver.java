/*
 * Stand-in for com.xiaomi.mipush.sdk.PushMessageReceiver of the Xiaomi push SDK (not served
 * anywhere). No push service runs here: whoever sends this receiver one of the intents below
 * (a test, or adb) plays the part of the SDK. onReceive turns the intent into the SDK's message
 * object and hands it to the overridable callback:
 *  - ACTION_RECEIVE_MESSAGE with int "message_type" (MESSAGE_TYPE_*) and the MiPushMessage extras
 *    "content", "topic", "alias";
 *  - ACTION_COMMAND_RESULT with the MiPushCommandMessage extras "command", "command_arguments",
 *    "result_code", "reason". A "register" result goes to onReceiveRegisterResult and then, like
 *    every command, to onCommandResult.
 */
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushMessageReceiver extends BroadcastReceiver {

    public static final String ACTION_RECEIVE_MESSAGE = "com.xiaomi.mipush.RECEIVE_MESSAGE";
    public static final String ACTION_COMMAND_RESULT = "com.xiaomi.mipush.COMMAND_RESULT";

    public static final String KEY_MESSAGE_TYPE = "message_type";
    public static final int MESSAGE_TYPE_PASS_THROUGH = 1;
    public static final int MESSAGE_TYPE_NOTIFICATION_ARRIVED = 2;
    public static final int MESSAGE_TYPE_NOTIFICATION_CLICKED = 3;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ACTION_RECEIVE_MESSAGE.equals(action)) {
            MiPushMessage message = MiPushMessage.fromIntent(intent);
            switch (intent.getIntExtra(KEY_MESSAGE_TYPE, MESSAGE_TYPE_PASS_THROUGH)) {
                case MESSAGE_TYPE_NOTIFICATION_ARRIVED:
                    onNotificationMessageArrived(context, message);
                    break;
                case MESSAGE_TYPE_NOTIFICATION_CLICKED:
                    onNotificationMessageClicked(context, message);
                    break;
                default:
                    onReceivePassThroughMessage(context, message);
                    break;
            }
        } else if (ACTION_COMMAND_RESULT.equals(action)) {
            MiPushCommandMessage message = MiPushCommandMessage.fromIntent(intent);
            if (MiPushClient.COMMAND_REGISTER.equals(message.getCommand())) {
                onReceiveRegisterResult(context, message);
            }
            onCommandResult(context, message);
        }
    }

    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
    }

    public void onCommandResult(Context context, MiPushCommandMessage message) {
    }

    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
    }
}
