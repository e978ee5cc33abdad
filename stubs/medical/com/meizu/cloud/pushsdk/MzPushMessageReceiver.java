/*
 * Stand-in for com.meizu.cloud.pushsdk.MzPushMessageReceiver of the Meizu push SDK (not served
 * anywhere). No push service runs here: whoever sends this receiver one of the intents below
 * (a test, or adb) plays the part of the SDK. onReceive hands the intent to the callbacks:
 *  - ACTION_MESSAGE, extra "message": onMessage;
 *  - ACTION_REGISTER_FEEDBACK, extra "pushId": onRegister and onRegisterStatus;
 *  - ACTION_UNREGISTER_FEEDBACK, extra "isUnRegisterSuccess": onUnRegister and onUnRegisterStatus;
 *  - ACTION_PUSH_STATUS, extra "pushId": onPushStatus;
 *  - ACTION_SUB_TAGS / ACTION_SUB_ALIAS: onSubTagsStatus / onSubAliasStatus;
 *  - ACTION_NOTIFICATION, extra "event" ("arrived", "clicked" or "deleted") and the MzPushMessage
 *    extras "title", "content", "selfDefineContentString": onUpdateNotificationBuilder then
 *    onNotificationArrived, or onNotificationClicked, or onNotificationDeleted.
 */
package com.meizu.cloud.pushsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.meizu.cloud.pushsdk.handler.MzPushMessage;
import com.meizu.cloud.pushsdk.notification.PushNotificationBuilder;
import com.meizu.cloud.pushsdk.platform.message.PushSwitchStatus;
import com.meizu.cloud.pushsdk.platform.message.RegisterStatus;
import com.meizu.cloud.pushsdk.platform.message.SubAliasStatus;
import com.meizu.cloud.pushsdk.platform.message.SubTagsStatus;
import com.meizu.cloud.pushsdk.platform.message.UnRegisterStatus;

public abstract class MzPushMessageReceiver extends BroadcastReceiver {

    public static final String ACTION_MESSAGE = "com.meizu.flyme.push.intent.MESSAGE";
    public static final String ACTION_REGISTER_FEEDBACK = "com.meizu.flyme.push.intent.REGISTER.FEEDBACK";
    public static final String ACTION_UNREGISTER_FEEDBACK = "com.meizu.flyme.push.intent.UNREGISTER.FEEDBACK";
    public static final String ACTION_PUSH_STATUS = "com.meizu.flyme.push.intent.PUSH_STATUS";
    public static final String ACTION_SUB_TAGS = "com.meizu.flyme.push.intent.SUB_TAGS";
    public static final String ACTION_SUB_ALIAS = "com.meizu.flyme.push.intent.SUB_ALIAS";
    public static final String ACTION_NOTIFICATION = "com.meizu.flyme.push.intent.NOTIFICATION";

    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_PUSH_ID = "pushId";
    public static final String EXTRA_UNREGISTER_SUCCESS = "isUnRegisterSuccess";
    public static final String EXTRA_EVENT = "event";
    public static final String EVENT_ARRIVED = "arrived";
    public static final String EVENT_CLICKED = "clicked";
    public static final String EVENT_DELETED = "deleted";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ACTION_MESSAGE.equals(action)) {
            onMessage(context, intent.getStringExtra(EXTRA_MESSAGE));
        } else if (ACTION_REGISTER_FEEDBACK.equals(action)) {
            String pushId = intent.getStringExtra(EXTRA_PUSH_ID);
            onRegister(context, pushId);
            onRegisterStatus(context, new RegisterStatus(pushId));
        } else if (ACTION_UNREGISTER_FEEDBACK.equals(action)) {
            onUnRegister(context, intent.getBooleanExtra(EXTRA_UNREGISTER_SUCCESS, false));
            onUnRegisterStatus(context, new UnRegisterStatus());
        } else if (ACTION_PUSH_STATUS.equals(action)) {
            onPushStatus(context, new PushSwitchStatus());
        } else if (ACTION_SUB_TAGS.equals(action)) {
            onSubTagsStatus(context, new SubTagsStatus());
        } else if (ACTION_SUB_ALIAS.equals(action)) {
            onSubAliasStatus(context, new SubAliasStatus());
        } else if (ACTION_NOTIFICATION.equals(action)) {
            MzPushMessage message = MzPushMessage.fromIntent(intent);
            String event = intent.getStringExtra(EXTRA_EVENT);
            if (EVENT_CLICKED.equals(event)) {
                onNotificationClicked(context, message);
            } else if (EVENT_DELETED.equals(event)) {
                onNotificationDeleted(context, message);
            } else {
                onUpdateNotificationBuilder(new PushNotificationBuilder());
                onNotificationArrived(context, message);
            }
        }
    }

    @Deprecated
    public abstract void onRegister(Context context, String pushId);

    public abstract void onMessage(Context context, String message);

    public abstract void onUnRegister(Context context, boolean success);

    public abstract void onPushStatus(Context context, PushSwitchStatus pushSwitchStatus);

    public abstract void onRegisterStatus(Context context, RegisterStatus registerStatus);

    public abstract void onUnRegisterStatus(Context context, UnRegisterStatus unRegisterStatus);

    public abstract void onSubTagsStatus(Context context, SubTagsStatus subTagsStatus);

    public abstract void onSubAliasStatus(Context context, SubAliasStatus subAliasStatus);

    public void onNotificationArrived(Context context, MzPushMessage mzPushMessage) {
    }

    public void onNotificationClicked(Context context, MzPushMessage mzPushMessage) {
    }

    public void onNotificationDeleted(Context context, MzPushMessage mzPushMessage) {
    }

    public void onUpdateNotificationBuilder(PushNotificationBuilder pushNotificationBuilder) {
    }
}
