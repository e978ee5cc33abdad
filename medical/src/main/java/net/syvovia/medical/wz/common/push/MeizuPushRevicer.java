/*
 * Handles callbacks from the Meizu push SDK. When registration reports a push id, it is kept in
 * meizuToken and uploaded to the server on a worker thread, together with the signed-in job and a
 * device id stored in preferences; the server's reply is posted to MyHandler. An arriving
 * notification is parsed as an XmppMsg. For type-0 messages, the refresh callback of whichever
 * screen is resumed is triggered, and that screen is found by reflecting on ActivityThread. A
 * click on a system notification sets the isLoginWin preference. The static lastMessage carries
 * the previous message across calls so a following "SILENCE" message can be recognised.
 */
package net.syvovia.medical.wz.common.push;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.meizu.cloud.pushsdk.MzPushMessageReceiver;
import com.meizu.cloud.pushsdk.handler.MzPushMessage;
import com.meizu.cloud.pushsdk.notification.PushNotificationBuilder;
import com.meizu.cloud.pushsdk.platform.message.PushSwitchStatus;
import com.meizu.cloud.pushsdk.platform.message.RegisterStatus;
import com.meizu.cloud.pushsdk.platform.message.SubAliasStatus;
import com.meizu.cloud.pushsdk.platform.message.SubTagsStatus;
import com.meizu.cloud.pushsdk.platform.message.UnRegisterStatus;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.UUID;

import net.syvovia.medical.wz.activity.service.PushNotificationService;
import net.syvovia.medical.wz.bean.other.SendMessage;
import net.syvovia.medical.wz.common.util.JsonStringUtil;
import net.syvovia.medical.wz.http.HttpJob;
import net.syvovia.medical.wz.http.HttpUtil;
import net.syvovia.medical.wz.xmpp.AndroidToken;
import net.syvovia.medical.wz.xmpp.XmppMsg;

public class MeizuPushRevicer extends MzPushMessageReceiver {
    /**
     * Built with the no-argument Handler constructor, so it is bound to the Looper of the thread
     * that constructs this receiver; replies posted from the upload thread are handled on that
     * thread.
     */
    MyHandler myHandler = new MyHandler();

    /**
     * Holds the push id from the latest successful registration callback; it stays null until
     * onRegisterStatus runs, and because it is static it is shared process-wide.
     */
    public static String meizuToken;

    @Override
    @Deprecated
    public void onRegister(Context context, String s) {
        //旧版注册回调，只记录返回的pushid
        Log.v("魅族token11",s);
    }

    @Override
    public void onMessage(Context context, String s) {
        Log.v("魅族收到信息1",s);
    }

    @Override
    public void onUnRegister(Context context, boolean b) {

    }

    @Override
    public void onPushStatus(Context context, PushSwitchStatus pushSwitchStatus) {

    }

    @Override
    public void onRegisterStatus(Context context, RegisterStatus registerStatus) {
        // The push id is both cached and sent to the server, where AndroidToken carries it as its
        // url.
        String token = registerStatus.getPushId();
        Log.v("魅族token",token);
        meizuToken = token;
        registerDeviceToken(token, context);
    }

    @Override
    public void onUnRegisterStatus(Context context, UnRegisterStatus unRegisterStatus) {

    }

    @Override
    public void onSubTagsStatus(Context context, SubTagsStatus subTagsStatus) {

    }

    private void registerDeviceToken(String token, Context context) {
        // The "NamePwd" preferences file holds both the saved login contact ("contact_save") and
        // the generated "deviceId".
        SharedPreferences sp = context.getSharedPreferences("NamePwd", Context.MODE_PRIVATE);
        // The signed-in job, read back from what LoginActivity saved when the process has none yet;
        // with nobody signed in there is nothing to upload.
        if (PushNotificationService.job == null) {
            PushNotificationService.job = JsonStringUtil.jobFromJsonString(sp.getString("contact_save", null));
            if (PushNotificationService.job == null) return;
        }
        String deviceToken;
        // The "NULL" default marks a first run. A random UUID is then created and saved, so later
        // registrations reuse the same device id.
        deviceToken = sp.getString("deviceId", "NULL");
        if (deviceToken.equals("NULL")) {
            deviceToken = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("deviceId", deviceToken);
            editor.apply();
        }
        // The job, XMPP host, XMPP port, the literal "lianxin" and the device id build the token;
        // the push id and pusher code 3 are set before it is serialised to JSON.
        AndroidToken token1 = new AndroidToken(PushNotificationService.job, HttpUtil.XMPPURL, HttpUtil.XMPPPORT, "lianxin", deviceToken);
        token1.setUrl(token);
        token1.setOtherPusher(3);
        deviceToken = JsonStringUtil.toJsonString(token1);
        // deviceToken is reassigned above, so it is not effectively final. A final copy is needed
        // for the anonymous Runnable to capture it.
        final String jsonString = deviceToken;
        new Thread(new Runnable() {
            @Override
            public void run() {
                SendMessage sendMessage = new SendMessage();
                Message message = new Message();
                // HttpJob.update performs network I/O, which is why it runs on a new thread
                // instead of the broadcast thread. Its result string is tagged category 1 so the
                // handler knows which request it answers.
                String result = HttpJob.update(PushNotificationService.job, 2, jsonString);
                sendMessage.setJsonString(result);
                sendMessage.setCategory(1);
                message.obj = sendMessage;
                myHandler.sendMessage(message);
            }
        }).start();
    }

    /**
     * Static nested handler, so it keeps no reference to the receiver instance. It switches on the
     * category set by the sender: 1 is the token upload from registerDeviceToken. The null checks
     * keep the string switch from throwing NullPointerException when a request returns null.
     */
    static class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            SendMessage sendMessage = (SendMessage) msg.obj;
            String result = sendMessage.getJsonString();
            switch (sendMessage.getCategory()) {
                case 1:
                    if (result != null) {
                        switch (result) {
                            case "SUCCESS":
                                break;
                            case "ERROR":
                                break;

                        }
                    }
                    break;
                case 2:
                    if (result != null) {
                        switch (result) {
                            case "SUCCESS":
                                break;
                            case "ERROR_ADMINCHANGE":
                                break;
                            case "ERROR_PWD":
                                break;

                        }
                    }
                    break;
            }
        }

    }

    @Override
    public void onSubAliasStatus(Context context, SubAliasStatus subAliasStatus) {

    }

    @Override
    public void onNotificationArrived(Context context, MzPushMessage mzPushMessage) {
        //应用处理通知的到达事件
        Log.v("魅族收到信息2",mzPushMessage.getSelfDefineContentString());
        // The self-defined content is expected to be the JSON of an XmppMsg; recevicePush returns
        // early if it cannot be parsed.
        recevicePush(context,mzPushMessage.getSelfDefineContentString());
    }

    @Override
    public void onNotificationClicked(Context context, MzPushMessage mzPushMessage) {
        //应用处理通知栏点击事件
        Log.v("通知栏消息点击回调","点击了通知栏");

        Log.v("通知栏消息点击回调","点击了通知栏");

        // Parses the same JSON payload as an arrival; unparsable content is ignored.
        String messageContent = mzPushMessage.getSelfDefineContentString();
        XmppMsg msg = JsonStringUtil.xmppMessageFromJsonString(messageContent);
        if (msg == null) {
            return;
        }
        boolean ifSilence = false;
        // A message counts as silent when the previous routed message came from the system
        // (send_id -1) and this one's alert is "SILENCE". lastMessage is only updated in
        // recevicePush, not here.
        if (lastMessage != null && lastMessage.getSend_id() == -1 && msg.getAlert().equals("SILENCE")) {
            ifSilence = true;
        }
        // Only system messages (send_id -1) of type 1 set the flag, and only if they are not a
        // silent follow-up. The value is stored as the string "true", not as a boolean.
        if (msg.getSend_id() == -1 && msg.getType() == 1) {
            if (!ifSilence) {
                SharedPreferences sp = context.getSharedPreferences("NamePwd", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("isLoginWin","true");
                editor.apply();
            }
        }
    }

    @Override
    public void onNotificationDeleted(Context context, MzPushMessage mzPushMessage) {
    }

    @Override
    public void onUpdateNotificationBuilder(PushNotificationBuilder pushNotificationBuilder) {

    }

    /**
     * Static so the previous message survives across receiver instances for the life of the
     * process; recevicePush is its only writer.
     */
    private static XmppMsg lastMessage;

    /**
     * Routes a pushed message to whichever screen is in front so that screen refreshes itself,
     * then records the message for the next silence check.
     */
    public void recevicePush(Context context,String mess){

        // Resolved first so the branch tests below compare plain strings; a failed lookup yields
        // "" or "null", which match no branch.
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
        // Only type 0 triggers a refresh. The else-if chain refreshes at most one screen. Each
        // branch needs the resumed activity's simple name, its foreground flag in
        // PushNotificationService, and a non-null callback. Chat branches still refresh on a
        // silent message only when the open conversation's id equals send_id. For example, a
        // silent message with send_id 42 refreshes a chat whose id is 42 but not one whose id is
        // 7.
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
        // Recorded after routing and for every parsed type, so the next message's silence check
        // compares against this one.
        lastMessage = msg;
    }

    /**********************
     * 获取正在运行的activity
     ***********************/
    @TargetApi(23)
    private String getRunningActivityName(){
        // Reads the hidden ActivityThread.mActivities map through reflection and returns the
        // simple class name of the first record whose paused field is false. For example,
        // "a.b.UserChatActivity" becomes "UserChatActivity". If every record is paused it returns
        // "". Any reflection failure returns the literal string "null". When several records are
        // unpaused, the map's iteration order decides which is chosen.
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
}
