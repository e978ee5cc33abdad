/*
 * Receives callbacks from the HMS push client and routes them into the app. A new token is kept in
 * huaweiToken, uploaded to the server on a worker thread with the signed-in job and a persisted
 * device id, and broadcast under ACTION_UPDATEUI; the push connection state is broadcast under the
 * same action with a different type. Pass-through messages are parsed into XmppMsg, may set the
 * isLoginWin preference, and then refresh whichever screen registered in PushNotificationService
 * matches the activity found in the foreground by reflection. The static lastMessage carries the
 * previous message between calls so that a following SILENCE alert can be recognised.
 */
package net.syvovia.medical.wz.common.push;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.huawei.hms.support.api.push.PushReceiver;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.UUID;

import net.syvovia.medical.wz.activity.service.PushNotificationService;
import net.syvovia.medical.wz.bean.other.SendMessage;
import net.syvovia.medical.wz.common.util.JsonStringUtil;
import net.syvovia.medical.wz.http.HttpJob;
import net.syvovia.medical.wz.xmpp.AndroidToken;
import net.syvovia.medical.wz.xmpp.XmppMsg;

/**
 * 接收和处理华为Push推送服务端推送的消息或自定义消息。
 *
 */
public class HuaweiPushRevicer extends PushReceiver {
    public static final String TAG = "HuaweiPushRevicer";

    /**
     * Shared action for both UI broadcasts; listeners tell them apart by the int extra "type", 1
     * for a token and 2 for the connection state.
     */
    public static final String ACTION_UPDATEUI = "action.updateUI";
    /**
     * Static so the previous message survives across receiver instances; it is read by the silence
     * check and overwritten at the end of recevicePush.
     */
    private static XmppMsg lastMessage;//上条透传消息
    /**
     * The no-argument Handler binds to the looper of the thread that constructs this receiver, so
     * the upload result posted from the worker thread is handled there.
     */
    MyHandler myHandler = new MyHandler();

    /**
     * Last token delivered to onToken, kept statically for the rest of the process.
     */
    public static String huaweiToken;

    /**
     * 重写此方法，获取到在线推送Token
     *
     * @param context 应用上下文
     * @param token   在线推送token
     * @param extras  扩展数据
     */
    @Override
    public void onToken(Context context, String token, Bundle extras) {
        String belongId = extras.getString("belongId");
        Log.i(TAG, "belongId为:" + belongId);
        Log.i(TAG, "Token为:" + token);
        huaweiToken=token;
        // Upload happens before the broadcast, but the upload itself runs on its own thread, so
        // listeners may get the token before the server call finishes.
        registerDeviceToken(token, context);

        //广播token
        Intent intent = new Intent();
        intent.setAction(ACTION_UPDATEUI);
        intent.putExtra("type", 1);
        intent.putExtra("token", token);
        context.sendBroadcast(intent);
    }

    /**
     * Returns without uploading when no job can be restored; otherwise the upload result arrives
     * later in MyHandler as category 1.
     */
    private void registerDeviceToken(String token, Context context) {
        SharedPreferences user = context.getSharedPreferences("NamePwd", Context.MODE_PRIVATE);
        // The signed-in job, read back from what LoginActivity saved when the process has none yet;
        // with nobody signed in there is nothing to upload.
        if (PushNotificationService.job == null) {
            PushNotificationService.job = JsonStringUtil.jobFromJsonString(user.getString("contact_save", null));
            if (PushNotificationService.job == null) return;
        }
        // "NULL" is the sentinel for a missing id; a random UUID is generated once and saved, so
        // later tokens reuse the same device id.
        String deviceId = user.getString("deviceId", "NULL");
        if (deviceId.equals("NULL")) {
            UUID uuid = UUID.randomUUID();
            deviceId = uuid.toString();
            SharedPreferences.Editor editor = user.edit();
            editor.putString("deviceId", deviceId);
            editor.apply();
        }
        final AndroidToken androidToken = new AndroidToken(PushNotificationService.job, null, 0, null, deviceId);
        androidToken.setUrl(token);
        androidToken.setOtherPusher(2);
        final String deviceToken = JsonStringUtil.toJsonString(androidToken);
        // HttpJob.update is called off the calling thread, and its reply is wrapped in a
        // SendMessage and handed back through myHandler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                SendMessage sendMessage = new SendMessage();
                Message msg = new Message();
                // The job is read again inside the thread, so it uses whatever
                // PushNotificationService.job holds when the thread runs, not when the token
                // arrived.
                sendMessage.setJsonString(HttpJob.update(PushNotificationService.job, 2, deviceToken));
                sendMessage.setCategory(1);
                msg.obj = sendMessage;
                myHandler.sendMessage(msg);
            }
        }).start();
    }

    /**
     * 重写此方法，以自定义形式，保存和处理业务服务器推送来的自定义消息。
     * 注：不建议在此方法进行UI线程操作。
     *
     * @param context 应用上下文
     * @param msg     消息内容
     * @param bundle  扩展数据
     */
    @Override
    public boolean onPushMsg(Context context, byte[] msg, Bundle bundle) {
        try {
            String content = new String(msg, "UTF-8");
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("myscheme://push.example/push_detail?title=" + "1111111111" + "&" + "content" + "222222222"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Log.e("PushDemoActivity", "action是:" + intent.toUri(Intent.URI_INTENT_SCHEME));
            Log.i(TAG, "收到PUSH透传消息,消息内容为:" + content);
            XmppMsg message = JsonStringUtil.xmppMessageFromJsonString(content);
            if (message == null) {
                return false;
            }
            // Silence needs the previous message to have send_id -1 and the current alert to be
            // exactly "SILENCE"; lastMessage is still the previous one here because recevicePush
            // overwrites it only afterwards.
            boolean silence = false;
            if (lastMessage != null && lastMessage.getSend_id() == -1 && message.getAlert().equals("SILENCE")) {
                silence = true;
            }
            // Only a non-silent message with send_id -1 and type 1 writes isLoginWin = "true"; a
            // SILENCE alert following such a message skips the write.
            if (message.getSend_id() == -1 && message.getType() == 1 && !silence) {
                SharedPreferences user = context.getSharedPreferences("NamePwd", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = user.edit();
                editor.putString("isLoginWin", "true");
                editor.apply();
            }
            // The raw JSON is passed on and parsed a second time inside recevicePush.
            recevicePush(context, content);

        } catch (Exception tx) {
            tx.printStackTrace();
        }
        // Any parse or encoding failure is swallowed by the catch, and false is returned on every
        // path.
        return false;
    }

    /**
     * 重写此方法，根据不同的event类型自定义不同的处理逻辑。
     *
     * @param context 应用上下文
     * @param event   事件类型
     * @param extras  扩展数据
     */
    @Override
    public void onEvent(Context context, Event event, Bundle extras) {
        // Only opened or button-clicked notifications carry a notification to dismiss; a
        // pushNotifyId of 0, also the default when absent, cancels nothing.
        if (Event.NOTIFICATION_OPENED.equals(event) || Event.NOTIFICATION_CLICK_BTN.equals(event)) {
            int notifyId = extras.getInt("pushNotifyId", 0);
            Log.i(TAG, "收到通知栏消息点击事件,notifyId:" + notifyId);
            if (0 != notifyId) {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    notificationManager.cancel(notifyId);
                }
            }
        }
        // Runs for every event type, not only the click events above, before the base class
        // handling.
        SharedPreferences user = context.getSharedPreferences("NamePwd", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = user.edit();
        editor.putString("isLoginWin", "true");
        editor.apply();
        super.onEvent(context, event, extras);
    }

    /**
     * 重写此方法，获取Push通道的连接状态。
     *
     * @param context   应用上下文
     * @param pushState 连接状态
     */
    @Override
    public void onPushState(Context context, boolean pushState) {
        Log.i("TAG", "Push连接状态为:" + pushState);

        //广播Push连接状态
        Intent intent = new Intent();
        intent.setAction(ACTION_UPDATEUI);
        intent.putExtra("type", 2);
        intent.putExtra("pushState", pushState);
        context.sendBroadcast(intent);
    }

    /**
     * 收到透传消息后的处理方法
     *
     * @param context  上下文
     * @param xmppJson 收到的消息体的json字符串
     */
    public void recevicePush(Context context, String xmppJson) {

        //通过反射获取前台Activity的类名
        String shortClassName = getRunningActivityName();
        XmppMsg message = JsonStringUtil.xmppMessageFromJsonString(xmppJson);
        if (message == null) {
            return;
        }
        Log.d("pushService", "收到信息" + message.getAlert());
        boolean silence = false;
        // Same rule as in onPushMsg, checked against the message before this one.
        if (lastMessage != null && lastMessage.getSend_id() == -1 && message.getAlert().equals("SILENCE")) {
            silence = true;
        }
        // Only type 0 messages refresh screens; each branch needs the matching foreground activity
        // name, its foreground flag and a non-null callback. Chat screens also accept a silent
        // message when their open job or group id equals the sender: with a SILENCE alert from
        // send_id 42, UserChatActivity open on id 42 refreshes, but open on id 7 it does not.
        if (message.getType() == 0) {
            if (shortClassName.equals("Doc2UserMessageMainActivity") && PushNotificationService.isDoc2UserMessageMainForeground && PushNotificationService.doc2UserMessageMainInterface != null) {
                PushNotificationService.doc2UserMessageMainInterface.callBackRefreshMessage(true);
            } else if (shortClassName.equals("Doc2UserChatActivity") && PushNotificationService.isDoc2UserChatForeground && PushNotificationService.doc2UserJobReceived != null && (!silence || PushNotificationService.doc2UserJobReceived.getId() == message.getSend_id()) && PushNotificationService.doc2UserChatInterface != null) {
                PushNotificationService.doc2UserChatInterface.callBackRefresh(true);
            } else if (shortClassName.equals("UserMessageMainActivity") && PushNotificationService.isUserMessageMainForeground && !silence && PushNotificationService.userMessageMainInterface != null) {
                PushNotificationService.userMessageMainInterface.callBackRefresh(true);
            } else if (shortClassName.equals("UserChatActivity") && PushNotificationService.isUserChatForeground && PushNotificationService.userJobReceived != null && (!silence || PushNotificationService.userJobReceived.getId() == message.getSend_id()) && PushNotificationService.userChatInterface != null) {
                PushNotificationService.userChatInterface.callBackRefresh(true);
            } else if (shortClassName.equals("DocConnectionActivity") && PushNotificationService.isConnectionMessageMainForeground && PushNotificationService.docConnectionMessageMainInterface != null) {
                PushNotificationService.docConnectionMessageMainInterface.callBackRefreshMessage(true);
            } else if (shortClassName.equals("Doc2DocChatActivity") && PushNotificationService.isDoc2DocChatForeground && PushNotificationService.doc2DocJobReceived != null && (!silence || PushNotificationService.doc2DocJobReceived.getId() == message.getSend_id()) && PushNotificationService.doc2DocChatInterface != null) {
                PushNotificationService.doc2DocChatInterface.callBackRefresh(true);
            } else if (shortClassName.equals("Doc2DocGroupChatActivity") && PushNotificationService.isDoc2DocGroupChatForeground && PushNotificationService.doc2DocGroup != null && (!silence || PushNotificationService.doc2DocGroup.getId() == message.getSend_id()) && PushNotificationService.doc2DocGroupChatInterface != null) {
                PushNotificationService.doc2DocGroupChatInterface.callBackRefresh(true);
            } else if (shortClassName.equals("DocConsulationActivity") && PushNotificationService.isConsulationMessageMainForeground && PushNotificationService.docConsulationMessageMainInterface != null) {
                PushNotificationService.docConsulationMessageMainInterface.callBackRefreshMessage(true);
            } else if (shortClassName.equals("DocConsulationChatActivity") && PushNotificationService.isDocConsulationChatForeground && PushNotificationService.docConsulationGroup != null && (!silence || PushNotificationService.docConsulationGroup.getId() == message.getSend_id()) && PushNotificationService.docConsulationChatInterface != null) {
                PushNotificationService.docConsulationChatInterface.callBackRefresh(true);
            } else if (shortClassName.equals("UserHomeActivity") && PushNotificationService.isUserHomeForeground && !silence && PushNotificationService.userHomeInterface != null) {
                PushNotificationService.userHomeInterface.callBackRefresh(true);
            } else if (shortClassName.equals("DocHomeActivity") && PushNotificationService.isDocHomeForeground && !silence && PushNotificationService.docHomeInterface != null) {
                PushNotificationService.docHomeInterface.callBackRefresh(true);
            }

        }
        // Stored for every parsed message whatever its type, so the next message's silence check
        // always compares against the latest one.
        lastMessage = message;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private String getRunningActivityName() {
        String contextString = "null";
        try {
            Class activityThread = Class.forName("android.app.ActivityThread");
            Method currentActivityThread = activityThread.getMethod("currentActivityThread");
            Object activityThreadObject = currentActivityThread.invoke(null);
            Field activitiesField = activityThread.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);
            Map activities = (Map) activitiesField.get(activityThreadObject);
            // Map iteration order decides which one wins if several records are unpaused at once.
            for (Object activityRecord : activities.values()) {
                Class activityRecordClass = activityRecord.getClass();
                Field pausedField = activityRecordClass.getDeclaredField("paused");
                pausedField.setAccessible(true);
                if (!pausedField.getBoolean(activityRecord)) {
                    Field activityField = activityRecordClass.getDeclaredField("activity");
                    activityField.setAccessible(true);
                    Activity activity = (Activity) activityField.get(activityRecord);
                    contextString = activity.getComponentName().getClassName();
                    // Keeps the text after the last dot, so "a.b.UserChatActivity" becomes
                    // "UserChatActivity"; a name without a dot is kept whole because lastIndexOf
                    // returns -1.
                    contextString = contextString.substring(contextString.lastIndexOf(".") + 1);
                    return contextString;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return contextString;
        }
        return "";
    }

    //Json接受提交工作的线程提供Handler
    static class MyHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // msg.obj is always a SendMessage here, and its category tells which request produced
            // the reply.
            SendMessage sendMessage = (SendMessage) msg.obj;
            String json = sendMessage.getJsonString();

            switch (sendMessage.getCategory()) {
                // Category 1 is what registerDeviceToken posts, carrying the server reply to the
                // token upload.
                case 1:
                    if (json != null) {
                        switch (json) {
                            case "SUCCESS":
                                break;
                            case "ERROR":
                                break;
                        }
                    }
                    break;
                case 2:
                    if (json != null) {
                        switch (json) {
                            case "SUCCESS":
                                break;
                            case "ERROR_PWD"://密码错误
                                break;
                            case "ERROR_ADMINCHANGE"://更换了登录医生
                                break;
                            default:
                                break;
                        }
                        break;
                    }
            }
        }
    }

}
