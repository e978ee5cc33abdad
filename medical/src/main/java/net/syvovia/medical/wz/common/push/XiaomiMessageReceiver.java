/*
 * Handles callbacks from the Xiaomi push SDK. Pass-through, arrival, click and command callbacks
 * record the message's topic or alias and post an empty Message to XiaomiPushUtil's handler as a
 * signal. Arriving notifications go through recevicePush. It parses the content as an XmppMsg,
 * finds the resumed activity by reflecting on ActivityThread, and calls that screen's refresh
 * callback for type-0 messages. A click sets the isLoginWin preference for system messages and
 * then opens LoginActivity. Command results are turned into localised log lines.
 */
package net.syvovia.medical.wz.common.push;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.syvovia.medical.wz.R;
import net.syvovia.medical.wz.activity.LoginActivity;
import net.syvovia.medical.wz.activity.service.PushNotificationService;
import net.syvovia.medical.wz.common.util.JsonStringUtil;
import net.syvovia.medical.wz.xmpp.XmppMsg;

public class XiaomiMessageReceiver extends PushMessageReceiver {

    /**
     * Instance state written from incoming messages and from successful alias or topic commands.
     * In this class it is only read back to format command log strings.
     */
    private String mTopic;

    private String mAlias;

    public static String xiaomiToken;

    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {


        // The topic takes precedence over the alias, so at most one of the two fields is updated
        // per message.
        if (!TextUtils.isEmpty(message.getTopic())) {
            mTopic = message.getTopic();

        } else if (!TextUtils.isEmpty(message.getAlias())) {
            mAlias = message.getAlias();

        }

        // The message comes from the shared pool and carries no data; it only signals
        // XiaomiPushUtil's handler.
        Message msg =  Message.obtain();
        XiaomiPushUtil.getHandler().sendMessage(msg);
    }

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {

        // The content is expected to be the JSON of an XmppMsg; if it cannot be parsed, the method
        // returns before any state changes or navigation.
        String messageContent = message.getContent();
        XmppMsg msg = JsonStringUtil.xmppMessageFromJsonString(messageContent);
        if (msg == null) {
            return;
        }
        boolean ifSilence = false;
        // Silent means the previous routed message had send_id -1 and this one's alert is
        // "SILENCE". lastMessage is read here but only written in recevicePush.
        if (lastMessage != null && lastMessage.getSend_id() == -1 && msg.getAlert().equals("SILENCE")) {
            ifSilence = true;
        }
        // Only type-1 system messages (send_id -1) that are not a silent follow-up store "true"
        // under isLoginWin in the "NamePwd" preferences.
        if (msg.getSend_id() == -1 && msg.getType() == 1) {
            if (!ifSilence) {
                SharedPreferences sp = context.getSharedPreferences("NamePwd", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("isLoginWin","true");
                editor.apply();
            }
        }
        if (!TextUtils.isEmpty(message.getTopic())) {
            mTopic = message.getTopic();
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            mAlias = message.getAlias();
        }

        Message msg1 =  Message.obtain();
        try {
            XiaomiPushUtil.getHandler().sendMessage(msg1);

            // The receiver's context is not an Activity, so FLAG_ACTIVITY_NEW_TASK is required to
            // start one from it.
            Intent intent1 = new Intent(context, LoginActivity.class);
            intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent1);
        } catch(Exception e) {
            // The catch launches LoginActivity as well, so the login screen still opens if getting
            // the handler or posting to it throws.
            Intent intent1 = new Intent(context, LoginActivity.class);
            intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent1);
        }
    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {

        Log.v("com.example.medpush", "onNotificationMessageArrived is called. " + message.toString());
        // Routing runs before the topic or alias is recorded and reads only the content string.
        recevicePush(context, message.getContent());
        if (!TextUtils.isEmpty(message.getTopic())) {
            mTopic = message.getTopic();

        } else if (!TextUtils.isEmpty(message.getAlias())) {
            mAlias = message.getAlias();

        }

        Message msg =  Message.obtain();
        XiaomiPushUtil.getHandler().sendMessage(msg);
    }

    /**
     * Static so the previous message persists across receiver instances within the process.
     * recevicePush is its only writer, and the click handler reads it.
     */
    private static XmppMsg lastMessage;

    /**
     * Parses the pushed JSON and triggers at most one refresh callback for the screen currently in
     * front. It then stores the message for the next call's silence test.
     */
    public void recevicePush(Context context,String mess){

        //根据当前前台页面，通知对应界面刷新
        String appName =  getRunningActivityName();
        XmppMsg msg = JsonStringUtil.xmppMessageFromJsonString(mess);
        if (msg == null) {
            return;
        }
        Log.d("pushService","收到信息"+msg.getAlert());
        boolean ifSilence = false;
        if (lastMessage != null && lastMessage.getSend_id() == -1 && msg.getAlert().equals("SILENCE")) {
            ifSilence = true;
        }
        // Only type 0 is routed. Each branch requires the resumed activity's simple name, the
        // matching foreground flag and a non-null callback. During silence, chat branches refresh
        // only if the open conversation's id equals send_id; list and home screens that test
        // !ifSilence skip refreshing altogether.
        if (msg.getType() == 0) {
            if (appName.equals("Doc2UserMessageMainActivity") && PushNotificationService.isDoc2UserMessageMainForeground && PushNotificationService.doc2UserMessageMainInterface != null) {
                PushNotificationService.doc2UserMessageMainInterface.callBackRefreshMessage(true);
            } else if (appName.equals("Doc2UserChatActivity") && PushNotificationService.isDoc2UserChatForeground && PushNotificationService.doc2UserJobReceived != null && (!ifSilence || PushNotificationService.doc2UserJobReceived.getId() == msg.getSend_id()) && PushNotificationService.doc2UserChatInterface != null) {
                PushNotificationService.doc2UserChatInterface.callBackRefresh(true);
            } else if (appName.equals("UserMessageMainActivity") && PushNotificationService.isUserMessageMainForeground && !ifSilence && PushNotificationService.userMessageMainInterface != null) {
                PushNotificationService.userMessageMainInterface.callBackRefresh(true);
            } else if (appName.equals("UserChatActivity") && PushNotificationService.isUserChatForeground && PushNotificationService.userJobReceived != null && (!ifSilence || PushNotificationService.userJobReceived.getId() == msg.getSend_id()) && PushNotificationService.userChatInterface != null) {
                PushNotificationService.userChatInterface.callBackRefresh(true);
            } else if (appName.equals("DocConnectionActivity") && PushNotificationService.isConnectionMessageMainForeground && PushNotificationService.docConnectionMessageMainInterface != null) {
                PushNotificationService.docConnectionMessageMainInterface.callBackRefreshMessage(true);
            } else if (appName.equals("Doc2DocChatActivity") && PushNotificationService.isDoc2DocChatForeground && PushNotificationService.doc2DocJobReceived != null && (!ifSilence || PushNotificationService.doc2DocJobReceived.getId() == msg.getSend_id()) && PushNotificationService.doc2DocChatInterface != null) {
                PushNotificationService.doc2DocChatInterface.callBackRefresh(true);
            } else if (appName.equals("Doc2DocGroupChatActivity") && PushNotificationService.isDoc2DocGroupChatForeground && PushNotificationService.doc2DocGroup != null && (!ifSilence || PushNotificationService.doc2DocGroup.getId() == msg.getSend_id()) && PushNotificationService.doc2DocGroupChatInterface != null) {
                PushNotificationService.doc2DocGroupChatInterface.callBackRefresh(true);
            } else if (appName.equals("DocConsulationActivity") && PushNotificationService.isConsulationMessageMainForeground && PushNotificationService.docConsulationMessageMainInterface != null) {
                PushNotificationService.docConsulationMessageMainInterface.callBackRefreshMessage(true);
            } else if (appName.equals("DocConsulationChatActivity") && PushNotificationService.isDocConsulationChatForeground && PushNotificationService.docConsulationGroup != null && (!ifSilence || PushNotificationService.docConsulationGroup.getId() == msg.getSend_id()) && PushNotificationService.docConsulationChatInterface != null) {
                PushNotificationService.docConsulationChatInterface.callBackRefresh(true);
            } else if (appName.equals("UserHomeActivity") && PushNotificationService.isUserHomeForeground && !ifSilence && PushNotificationService.userHomeInterface != null) {
                PushNotificationService.userHomeInterface.callBackRefresh(true);
            } else if (appName.equals("DocHomeActivity") && PushNotificationService.isDocHomeForeground && !ifSilence && PushNotificationService.docHomeInterface != null) {
                PushNotificationService.docHomeInterface.callBackRefresh(true);
            }
        }
        // Stored for every parsed message, whatever its type, after routing has finished.
        lastMessage = msg;
    }
    /**********************
     * 获取正在运行的activity
     ***********************/
    @TargetApi(23)
    private String getRunningActivityName(){
        // Walks the hidden ActivityThread.mActivities map by reflection and returns the text after
        // the last dot of the first unpaused activity's class name. It returns "" when every
        // record is paused and the string "null" on any exception; neither value matches a routing
        // branch.
        try {
            Class activityThreadClass = Class.forName("android.app.ActivityThread");
            Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
            Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);
            Map activities = (Map) activitiesField.get(activityThread);
            for(Object activityRecord:activities.values()){
                Class activityRecordClass = activityRecord.getClass();
                Field pausedField = activityRecordClass.getDeclaredField("paused");
                pausedField.setAccessible(true);

                if(!pausedField.getBoolean(activityRecord)){
                    Field activityField = activityRecordClass.getDeclaredField("activity");
                    activityField.setAccessible(true);
                    Activity activity = (Activity) activityField.get(activityRecord);
                    String activityName =  activity.getComponentName().getClassName();
                    return activityName.substring(activityName.lastIndexOf(".")+1);
                }
            }
            return "";
        } catch (Exception e) {
            e.printStackTrace();
            return "null";
        }
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {

        Log.v("com.example.medpush", "onCommandResult is called. " + message.toString());
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        // These are the first and second command arguments, each null when the list is missing or
        // too short; only accept-time uses both, as the two values formatted into its success
        // text.
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0): null);
        String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1): null);
        String log;
        // A result code of 0 means success and selects the success string. Any other code formats
        // the SDK's reason into the matching failure string.
        if ("register".equals(command)) {
            if (message.getResultCode() == 0L) {
                log = context.getString(R.string.register_success);
            } else {
                log = context.getString(R.string.register_fail);
            }
        } else if ("set-alias".equals(command)) {
            if (message.getResultCode() == 0L) {
                // Successful alias and topic commands, including unset and unsubscribe, overwrite
                // mAlias or mTopic with the first argument before it is shown.
                mAlias = cmdArg1;
                log = context.getString(R.string.set_alias_success, mAlias);
            } else {
                log = context.getString(R.string.set_alias_fail, message.getReason());
            }
        } else if ("unset-alias".equals(command)) {
            if (message.getResultCode() == 0L) {
                mAlias = cmdArg1;
                log = context.getString(R.string.unset_alias_success, mAlias);
            } else {
                log = context.getString(R.string.unset_alias_fail, message.getReason());
            }
        } else if ("set-account".equals(command)) {
            if (message.getResultCode() == 0L) {
                log = context.getString(R.string.set_account_success, cmdArg1);
            } else {
                log = context.getString(R.string.set_account_fail, message.getReason());
            }
        } else if ("unset-account".equals(command)) {
            if (message.getResultCode() == 0L) {
                log = context.getString(R.string.unset_account_success, cmdArg1);
            } else {
                log = context.getString(R.string.unset_account_fail, message.getReason());
            }
        } else if ("subscribe-topic".equals(command)) {
            if (message.getResultCode() == 0L) {
                mTopic = cmdArg1;
                log = context.getString(R.string.subscribe_topic_success, mTopic);
            } else {
                log = context.getString(R.string.subscribe_topic_fail, message.getReason());
            }
        } else if ("unsubscibe-topic".equals(command)) {
            if (message.getResultCode() == 0L) {
                mTopic = cmdArg1;
                log = context.getString(R.string.unsubscribe_topic_success, mTopic);
            } else {
                log = context.getString(R.string.unsubscribe_topic_fail, message.getReason());
            }
        } else if ("accept-time".equals(command)) {
            if (message.getResultCode() == 0L) {
                log = context.getString(R.string.set_accept_time_success, cmdArg1, cmdArg2);
            } else {
                log = context.getString(R.string.set_accept_time_fail, message.getReason());
            }
        } else {
            // Commands not listed above log the SDK's reason text unchanged.
            log = message.getReason();
        }
        Log.v("com.example.medpush", log);

        Message msg =  Message.obtain();
        XiaomiPushUtil.getHandler().sendMessage(msg);
    }

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {

        Log.v("com.example.medpush", "onReceiveRegisterResult is called. " + message.toString());
        String command = message.getCommand();
        // Only a "register" command is mapped to the success or failure string; any other command
        // logs its reason.
        String log = "register".equals(command) ?
                (message.getResultCode() == 0L ? context.getString(R.string.register_success) : context.getString(R.string.register_fail)) : message.getReason();
        Log.v("com.example.medpush", log);

        Message msg =  Message.obtain();
        XiaomiPushUtil.getHandler().sendMessage(msg);
    }

    @SuppressLint("SimpleDateFormat")
    private static String getSimpleDate() {
        @SuppressLint("SimpleDateFormat") SimpleDateFormat format = new SimpleDateFormat("MM-dd hh:mm:ss");
        return format.format(new Date());
    }
}
