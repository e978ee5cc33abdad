/*
 * Keeps an XMPP (Smack) connection logged in for the account saved in the "NamePwd" preferences,
 * and turns incoming chat messages into screen refreshes or system notifications. connectSer loads
 * the saved job and either pings the live connection or hands off to connectingXmpp, which builds
 * a new connection, registers or logs in, uploads a device token and attaches the message and
 * connection listeners. Close and error events post reconnectRunnable on myHandler after one
 * second, and that runnable reconnects and logs in on a new thread. Screens exchange state with
 * the service through the public static callback interfaces, foreground flags and Job/Group
 * fields. Every background step ends by posting a SendMessage to myHandler.
 */
package net.syvovia.medical.wz.activity.service;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;

import net.syvovia.medical.wz.activity.LoginActivity;
import net.syvovia.medical.wz.activity.R;
import net.syvovia.medical.wz.activity.doctor.DocHomeActivity;
import net.syvovia.medical.wz.activity.user.UserHomeActivity;
import net.syvovia.medical.wz.activity.user.UserMessageMainActivity;
import net.syvovia.medical.wz.bean.Group;
import net.syvovia.medical.wz.bean.Job;
import net.syvovia.medical.wz.bean.other.SendMessage;
import net.syvovia.medical.wz.common.util.CommonUtil;
import net.syvovia.medical.wz.common.util.JsonStringUtil;
import net.syvovia.medical.wz.http.HttpJob;
import net.syvovia.medical.wz.http.HttpUtil;
import net.syvovia.medical.wz.xmpp.AndroidToken;
import net.syvovia.medical.wz.xmpp.XmppMsg;
import net.syvovia.medical.wz.xmpp.XmppUtil;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.chat2.Chat;
import org.jivesoftware.smack.chat2.ChatManager;
import org.jivesoftware.smack.chat2.IncomingChatMessageListener;
import org.jivesoftware.smack.sasl.SASLErrorException;
import org.jivesoftware.smackx.ping.PingManager;
import org.jxmpp.jid.EntityBareJid;

public class PushNotificationService extends Service {

    /**
     * Created when the service object is constructed, so it uses that thread's looper, which for a
     * Service is the main thread; background threads post their SendMessage results through it.
     */
    MyHandler myHandler = new MyHandler(this);
    /**
     * Assigned in both onCreate and onStartCommand; the connection listeners read the field when
     * they post it, and onDestroy and connectingXmpp remove it by the same reference.
     */
    private Runnable reconnectRunnable;
    /**
     * Callback hooks that screens set for themselves; the incoming-message listener calls one only
     * when the matching foreground flag is also true and the hook is non-null.
     */
    public static UserMessageMainInterface userMessageMainInterface;
    public static DocHomeInterface docHomeInterface;
    public static UserHomeInterface userHomeInterface;
    public static Doc2UserMessageMainInterface doc2UserMessageMainInterface;
    public static UserChatInterface userChatInterface;

    /**
     * The previously parsed message, kept across connections; its send_id of -1 enables the
     * "SILENCE" check and its time drives the duplicate check before a notification.
     */
    private static XmppMsg lastMessage;

    /**
     * The consultation group whose id is compared with an incoming send_id when the consultation
     * chat screen is open during a silenced message.
     */
    public static Group docConsulationGroup;
    public static DocConsulationMessageMainInterface docConsulationMessageMainInterface;
    public static DocConsulationChatInterface docConsulationChatInterface;

    /**
     * Foreground flags that the screens toggle; a flag alone is not enough, because the listener
     * also compares the simple name of the running activity.
     */
    public static boolean isUserMessageMainForeground = false;
    public static boolean isDocConsulationChatForeground = false;
    public static boolean isDoc2DocChatForeground = false;
    public static boolean isDoc2UserMessageMainForeground = false;
    public static boolean isDoc2DocGroupChatForeground = false;
    public static boolean isDoc2UserChatForeground = false;
    public static boolean isUserChatForeground = false;
    public static boolean isDocHomeForeground = false;
    public static boolean isUserHomeForeground = false;
    public static boolean isConsulationMessageMainForeground = false;
    public static boolean isConnectionMessageMainForeground = false;

    /**
     * job is the logged-in account parsed from "contact_save" and shared with token registration
     * and notification intents; the other three hold the chat partner open on a screen, matched by
     * id against send_id.
     */
    public static Job doc2UserJobReceived, doc2DocJobReceived, job, userJobReceived;
    public static Group doc2DocGroup;
    public static Doc2DocChatInterface doc2DocChatInterface;
    public static DocConnectionMessageMainInterface docConnectionMessageMainInterface;
    /**
     * Claimed under the class lock and cleared in a finally block, so at most one connectingXmpp
     * thread builds a connection at a time across all instances.
     */
    private static volatile boolean isConnectingXmpp = false;
    /**
     * The current connection; connectingXmpp replaces it with a new object, and the ping path and
     * the reconnect runnable reuse it.
     */
    AbstractXMPPConnection conn;
    /**
     * The connection that already has the incoming-message listener, compared by identity so one
     * connection never gets two listeners.
     */
    private AbstractXMPPConnection listenedConn;
    /**
     * The connection that already has the ping-path connection listener, again compared by
     * identity.
     */
    private XMPPConnection pingListenedConn;
    public static Doc2UserChatInterface doc2UserChatInterface;
    public static Doc2DocGroupChatInterface doc2DocGroupChatInterface;

    /**
     * Lets a bound client reach this service instance directly.
     */
    public class MyBinder extends Binder {
        public PushNotificationService getService() {
            return PushNotificationService.this;
        }
    }

    // 唤醒锁
    private PowerManager.WakeLock wakeLock = null;

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is returned per bind; each one points back to this same service.
        return new MyBinder();
    }

    /**
     * 消息提醒
     *
     *
     */
    private Notification notifyUserThatLocationServiceStarted() {
        // Tapping the ongoing notification opens the login screen; FLAG_CANCEL_CURRENT drops any
        // earlier PendingIntent with request code 0 before creating this one.
        Intent intent = new Intent(this, LoginActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        Notification notification;
        // Both branches build the same notification without a channel; onStartCommand calls this
        // only below API 26, so the first branch is not reached from there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification = new Notification.Builder(this)
                    .setSmallIcon(R.mipmap.ic_app)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText("脸信正在运行")
                    .setContentIntent(contentIntent)
                    .setWhen(System.currentTimeMillis()).build();
        } else {
            notification = new Notification
                    .Builder(this)
                    .setSmallIcon(R.mipmap.ic_app)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText("脸信正在运行")
                    .setContentIntent(contentIntent)
                    .setWhen(System.currentTimeMillis())
                    .build();
        }
        return notification;
    }

    /**
     * 启动前台通知，连接xmpp服务器，并准备断线重连
     * @param intent
     * @param flags
     * @param startId
     * @return
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // The foreground notification with id 1 is posted only on versions before O; on O and
        // later the service runs without it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Notification notification = notifyUserThatLocationServiceStarted();
            startForeground(1, notification);
        }
        // onCreate has already called connectSer on the first start; if that attempt is still in
        // flight, the isConnectingXmpp claim keeps this call from building a second connection.
        connectSer();
        // Reuses the current conn object and logs in to the same account as connectingXmpp.
        // Empty credentials end the thread before the handler message.
        reconnectRunnable = new Runnable() {
            @Override
            public void run() {
                new Thread() {
                    public void run() {
                        try {
                            // connect runs before the credentials are read, so when they are empty
                            // the connection stays connected but not logged in, and no handler
                            // message is sent.
                            conn.connect();
                            SharedPreferences data = getSharedPreferences("NamePwd", Context.MODE_PRIVATE);
                            String username = data.getString("username", "");
                            String password = data.getString("password", "");
                            if (CommonUtil.empty(password) || CommonUtil.empty(username)) {
                                return;
                            }
                            // The XMPP user name is the saved name with an "ad5_" prefix,
                            // lower-cased, e.g. "Alice" becomes "ad5_alice", the same rule
                            // connectingXmpp uses. Device-token registration is not repeated here.
                            conn.login(("ad5_" + username).toLowerCase(), password);
                            addMessageListener(conn);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Reached both after a successful login and after any caught exception, so
                        // a category-3 message is posted on either outcome.
                        Message m = new Message();
                        SendMessage s = new SendMessage();
                        s.setCategory(3);
                        m.obj = s;
                        myHandler.sendMessage(m);
                    }
                }.start();
            }
        };
        // START_REDELIVER_INTENT makes the system restart the service after it is killed and
        // redeliver the last intent, which runs this setup again.
        return Service.START_REDELIVER_INTENT;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Starts the first connection attempt as soon as the service is created, before any start
        // command arrives.
        connectSer();
        // Same reconnect logic as in onStartCommand; the later assignment there replaces this one,
        // and both versions behave the same.
        reconnectRunnable = new Runnable() {
            @Override
            public void run() {
                new Thread() {
                    public void run() {
                        try {
                            conn.connect();
                            SharedPreferences data = getSharedPreferences("NamePwd", Context.MODE_PRIVATE);
                            String username = data.getString("username", "");
                            String password = data.getString("password", "");
                            if (CommonUtil.empty(password) || CommonUtil.empty(username)) {
                                return;
                            }
                            conn.login(("ad5_" + username).toLowerCase(), password);
                            addMessageListener(conn);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Message m = new Message();
                        SendMessage s = new SendMessage();
                        s.setCategory(3);
                        m.obj = s;
                        myHandler.sendMessage(m);
                    }
                }.start();
            }
        };
    }

    @Override
    public void onDestroy() {
        if (conn != null && conn.isConnected()) {
            // disconnect does network work, so it runs on its own thread. Removing callbacks after
            // it drops any reconnect that the close listeners have queued by then.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    conn.disconnect();
                    myHandler.removeCallbacks(reconnectRunnable);
                    Message m = new Message();
                    SendMessage s = new SendMessage();
                    s.setCategory(3);
                    m.obj = s;
                    myHandler.sendMessage(m);
                }
            }).start();
        }
        // The wake lock is released and cleared so a second onDestroy cannot release it twice.
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
        super.onDestroy();
    }

    private void connectSer() {
        // The job is loaded once per process, because the field is static; later calls skip
        // straight to the connection check.
        if (job == null) {
            SharedPreferences data = getSharedPreferences("NamePwd", Context.MODE_PRIVATE);
            String s1 = data.getString("contact_save", null);
            String username = data.getString("username", "");
            String password = data.getString("password", "");
            // Without both saved credentials nothing is attempted, and no handler message is sent.
            if (CommonUtil.empty(password) || CommonUtil.empty(username)) {
                return;
            }
            // A "contact_save" value that fails to parse leaves job null here without stopping;
            // connectingXmpp then tries the parse again and gives up if it still fails.
            if (s1 != null) {
                job = JsonStringUtil.jobFromJsonString(s1);
                Log.d("pushService3", "获得的contact_id ---------- " + s1);
            } else {
                Log.d("pushService3", "没有获得的contact_id ---------- " + s1);
            }
        }
        // A missing or disconnected connection is rebuilt from scratch; a connected one is first
        // checked with a ping in the else branch.
        if (conn == null || !conn.isConnected()) {
            connectingXmpp();
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean result = false;
                    try {
                        // pingMyServer blocks on a network round trip, so it runs off the main
                        // thread; an exception leaves result false.
                        result = PingManager
                                .getInstanceFor(conn).pingMyServer();
                    } catch (SmackException.NotConnectedException | InterruptedException e) {
                        e.printStackTrace();
                    }
                    // A failed ping starts connectingXmpp on its own thread, while this thread
                    // goes on to attach the listener to the connection it pinged.
                    if (!result) {
                        connectingXmpp();
                    }
                    // The first call that finds a given connection adds one listener to it, so
                    // later errors post the reconnect from it once.
                    if (pingListenedConn != conn) {
                        pingListenedConn = conn;
                    conn.addConnectionListener(new ConnectionListener() {
                        @Override
                        public void connected(XMPPConnection xmppConnection) {
                            Log.v("----------", "连接成功！");
                        }

                        @Override
                        public void authenticated(XMPPConnection xmppConnection, boolean b) {

                        }

                        @Override
                        public void connectionClosed() {
                            Log.v("----------", "连接断开！");
                        }

                        @Override
                        public void connectionClosedOnError(Exception e) {
                            Log.v("----------", "连接非正常断开！");
                            if (conn != null) {
                                // Only an error close posts a reconnect on this path; a normal
                                // close is only logged.
                                myHandler.postDelayed(reconnectRunnable, 1000);
                            }
                        }

                        @Override
                        public void reconnectingIn(int i) {

                        }

                        @Override
                        public void reconnectionSuccessful() {

                        }

                        @Override
                        public void reconnectionFailed(Exception e) {

                        }
                    });
                    }
                    // A category-3 message is posted whether the ping succeeded or not.
                    Message m = new Message();
                    SendMessage s = new SendMessage();
                    s.setCategory(3);
                    m.obj = s;
                    myHandler.sendMessage(m);
                }
            }).start();
        }
    }

    private void connectingXmpp() {
        new Thread(new Runnable() {
            @Override
            public void run() {

                // Here contact_save is parsed as the single job that LoginActivity saved. An
                // unparsable one ends the thread without connecting.
                if (job == null) {
                    // This repeats the job loading from connectSer because connectingXmpp can be
                    // reached from the ping thread after the job was cleared.
                    SharedPreferences data = getSharedPreferences("NamePwd", Context.MODE_PRIVATE);
                    String s1 = data.getString("contact_save", null);
                    String username = data.getString("username", "");
                    String password = data.getString("password", "");
                    if (CommonUtil.empty(password) || CommonUtil.empty(username)) {
                        // Empty credentials end the thread at once, skipping the category-3
                        // message at the end.
                        return;
                    }
                    if (s1 != null) {
                        job = JsonStringUtil.jobFromJsonString(s1);
                        if (job == null) {
                            return;
                        }
                        else {
                            Log.d("pushService2", "获得的contact_id ---------- " + s1);
                        }
                    } else {
                        Log.d("pushService2", "没有获得的contact_id ---------- " + s1);
                    }
                }
                if (job != null) {
                    // This static flag stops a second call from building another connection while
                    // one is being set up. It is cleared when the try block finishes.
                    boolean claimed;
                    // Reading and setting the flag together under the class lock means only the
                    // first of two racing threads sees claimed as true; the other skips straight
                    // to the final handler message.
                    synchronized (PushNotificationService.class) {
                        claimed = !isConnectingXmpp;
                        isConnectingXmpp = true;
                    }
                    if (claimed) {
                        // The old connection is disconnected and pending reconnects removed first,
                        // so that a close event on the old object cannot race the new one.
                        if (conn != null) {
                            conn.disconnect();
                            myHandler.removeCallbacks(reconnectRunnable);
                        }
                        conn = null;
                        // A new connection object is always created here, which is why
                        // addMessageListener's identity check lets the new connection get its own
                        // listener.
                        conn = XmppUtil.initialConn();
                        try {
                            // 连接xmpp服务器
                            conn.connect();
                            SharedPreferences data = getSharedPreferences("NamePwd", Context.MODE_PRIVATE);
                            String username = data.getString("username", "");
                            String password = data.getString("password", "");
                            if (CommonUtil.empty(password) || CommonUtil.empty(username)) {
                                // This return still runs the finally block, so the flag is
                                // cleared, but the connection listener and the final handler
                                // message are skipped.
                                return;
                            }

                            String xmppUsername = "ad5_" + username;
                            xmppUsername = xmppUsername.toLowerCase();
                            // 注册
                            String s = XmppUtil.register(conn, xmppUsername, password, job);
                            switch (s) {
                                case "ERROR":
                                    Log.v("ERROR", "XMPP服务器注册失败");
                                    break;
                                case "SUCCESS":
                                    // 登陆
                                    conn.login(xmppUsername, password);
                                    // Each successful login uploads the device token before the
                                    // message listener is attached.
                                    registerDeviceToken();
                                    addMessageListener(conn);
                                    break;
                                case "ACCOUNTEXIST":
                                    // 登陆
                                    try {
                                        conn.login(xmppUsername, password);
                                        registerDeviceToken();
                                        addMessageListener(conn);
                                    } catch (SASLErrorException e) {
                                        String msg = e.getMessage();
                                        // The status is the text after the last colon, trimmed;
                                        // e.g. "SASLError using PLAIN: not-authorized" gives
                                        // "not-authorized". With no colon, lastIndexOf gives -1,
                                        // so the whole message is used.
                                        String status = msg.substring(msg.lastIndexOf(":") + 1).trim();
                                        if (status.equals("not-authorized")) {
                                            SharedPreferences data2 = getSharedPreferences("NamePwd", Context.MODE_PRIVATE);
                                            // The token saved by registerDeviceToken is sent to
                                            // the HTTP server; with none saved, the literal "NULL"
                                            // goes instead.
                                            String deviceToken = data2.getString("deviceToken", "NULL");
                                            String queryXmppTokenResult = HttpJob.queryXmppToken(xmppUsername, password, deviceToken);
                                            // When the server accepts the token, the login is
                                            // retried on a brand-new connection; exceptions from
                                            // that retry fall through to the outer catch.
                                            if ("SUCCESS".equals(queryXmppTokenResult)) {
                                                conn.disconnect();
                                                conn = null;
                                                conn = XmppUtil.initialConn();
                                                if (conn != null) {
                                                    conn.connect();
                                                    conn.login(xmppUsername, password);
                                                    registerDeviceToken();
                                                    addMessageListener(conn);
                                                }
                                            }
                                        }
                                    } catch (SmackException.AlreadyLoggedInException e) {
                                        e.printStackTrace();
                                    }
                                    break;
                            }
                        } catch (SmackException | IOException | XMPPException | InterruptedException e) {
                            Log.v("ERROR", "XMPP掉线");
                            e.printStackTrace();
                        } finally {
                            // The claim is released on every exit from the try, including the
                            // early credential return and any caught exception.
                            isConnectingXmpp = false;
                        }
                        // Attached after the try whatever the login outcome. Both a normal close
                        // and an error close post the reconnect after 1000 ms, unlike the
                        // ping-path listener, which reacts only to errors.
                        conn.addConnectionListener(new ConnectionListener() {
                            @Override
                            public void connected(XMPPConnection xmppConnection) {
                                Log.v("----------", "连接成功！");
                            }

                            @Override
                            public void authenticated(XMPPConnection xmppConnection, boolean b) {

                            }

                            @Override
                            public void connectionClosed() {
                                Log.v("----------", "连接断开！");
                                if (conn != null) {
                                    myHandler.postDelayed(reconnectRunnable, 1000);
                                }
                            }

                            @Override
                            public void connectionClosedOnError(Exception e) {
                                Log.v("----------", "连接断开！");
                                if (conn != null) {
                                    myHandler.postDelayed(reconnectRunnable, 1000);
                                }
                            }

                            @Override
                            public void reconnectingIn(int i) {

                            }

                            @Override
                            public void reconnectionSuccessful() {

                            }

                            @Override
                            public void reconnectionFailed(Exception e) {

                            }
                        });
                    }
                }
                // Sent after a finished attempt and also when the claim was lost or no job was
                // loaded, so the handler receives category 3 either way.
                Message m = new Message();
                SendMessage s = new SendMessage();
                s.setCategory(3);
                m.obj = s;
                myHandler.sendMessage(m);
            }
        }).start();
    }

    /**
     * 添加回调接口，根据当前所处的activity不同有不同的反应，尽量避免有新的activity有消息的时候都要在后台给消息提醒
     *
     *
     */
    private void addMessageListener(AbstractXMPPConnection conn) {
        // A connection that already has the listener is skipped, so each message is handled once
        // per connection object.
        if (conn == listenedConn) return;
        listenedConn = conn;
        // 添加消息监听
        ChatManager.getInstanceFor(conn).addIncomingListener(new IncomingChatMessageListener() {
            @Override
            public void newIncomingMessage(EntityBareJid entityBareJid, org.jivesoftware.smack.packet.Message message, Chat chat) {
                // The running activity is looked up for each message, because the foreground flags
                // alone are not checked against the screen on top.
                String activityName = getRunningActivityName();
                // Bodies that do not parse as an XmppMsg are dropped without updating lastMessage.
                XmppMsg xmppMsg = JsonStringUtil.xmppMessageFromJsonString(message.getBody());
                if (xmppMsg == null) return;
                Log.d("pushService", "收到信息" + xmppMsg.getAlert());
                boolean isIgnoreNotice = false;
                // A message is silenced only when the previous one had send_id -1 and this one's
                // alert is exactly "SILENCE".
                if (lastMessage != null && lastMessage.getSend_id() == -1) {
                    String content = xmppMsg.getAlert();
                    if (content.equals("SILENCE")) {
                        isIgnoreNotice = true;
                    }
                }
                // Only type 0 messages are routed or notified; other types are still recorded as
                // lastMessage below.
                if (xmppMsg.getType() == 0) {
                    // doc2UserMessageMainActivity
                    if (activityName.equals("Doc2UserMessageMainActivity") && isDoc2UserMessageMainForeground && doc2UserMessageMainInterface != null) {
                        doc2UserMessageMainInterface.callBackRefreshMessage(true);
                    }
                    // doc2UserChat
                    else if (activityName.equals("Doc2UserChatActivity") && isDoc2UserChatForeground && doc2UserJobReceived != null && (!isIgnoreNotice || doc2UserJobReceived.getId() == xmppMsg.getSend_id()) && doc2UserChatInterface != null) {
                        doc2UserChatInterface.callBackRefresh(true);
                    }
                    // userMessageMainActivity
                    else if (activityName.equals("UserMessageMainActivity") && isUserMessageMainForeground && !isIgnoreNotice && userMessageMainInterface != null) {
                        userMessageMainInterface.callBackRefresh(true);
                    }
                    // userChat
                    else if (activityName.equals("UserChatActivity") && isUserChatForeground && userJobReceived != null && (!isIgnoreNotice || userJobReceived.getId() == xmppMsg.getSend_id()) && userChatInterface != null) {
                        userChatInterface.callBackRefresh(true);
                    }
                    // docConnectionMessageMainActivity
                    else if (activityName.equals("DocConnectionActivity") && isConnectionMessageMainForeground && docConnectionMessageMainInterface != null) {
                        docConnectionMessageMainInterface.callBackRefreshMessage(true);
                    }
                    // doc2DocChatActivity
                    else if (activityName.equals("Doc2DocChatActivity") && isDoc2DocChatForeground && doc2DocJobReceived != null && (!isIgnoreNotice || doc2DocJobReceived.getId() == xmppMsg.getSend_id()) && doc2DocChatInterface != null) {
                        doc2DocChatInterface.callBackRefresh(true);
                    }
                    // doc2DocGroupChatActivity
                    else if (activityName.equals("Doc2DocGroupChatActivity") && isDoc2DocGroupChatForeground && doc2DocGroup != null && (!isIgnoreNotice || doc2DocGroup.getId() == xmppMsg.getSend_id()) && doc2DocGroupChatInterface != null) {
                        doc2DocGroupChatInterface.callBackRefresh(true);
                    }
                    // docConsulationMessageMainActivity
                    else if (activityName.equals("DocConsulationActivity") && isConsulationMessageMainForeground && docConsulationMessageMainInterface != null) {
                        docConsulationMessageMainInterface.callBackRefreshMessage(true);
                    }
                    // docConsulationChatActivity
                    else if (activityName.equals("DocConsulationChatActivity") && isDocConsulationChatForeground && docConsulationGroup != null && (!isIgnoreNotice || docConsulationGroup.getId() == xmppMsg.getSend_id()) && docConsulationChatInterface != null) {
                        docConsulationChatInterface.callBackRefresh(true);
                    }
                    // userHomeActivity
                    else if (activityName.equals("UserHomeActivity") && isUserHomeForeground && !isIgnoreNotice && userHomeInterface != null) {
                        userHomeInterface.callBackRefresh(true);
                    }
                    // docHomeActivity
                    else if (activityName.equals("DocHomeActivity") && isDocHomeForeground && !isIgnoreNotice && docHomeInterface != null) {
                        docHomeInterface.callBackRefresh(true);
                    } else {
                        // The notification is skipped when silenced; otherwise it fires when
                        // send_id is not -1, or, for send_id -1, when a previous message exists
                        // and its time differs. A first message with send_id -1 therefore never
                        // notifies.
                        if (!isIgnoreNotice && (xmppMsg.getSend_id() != -1 || lastMessage != null && xmppMsg.getTime().getTime() != lastMessage.getTime().getTime())) {
                            sendNotification(xmppMsg.getAlert());
                        }
                    }
                }
                // Recorded after routing, so the silence and time checks always compare against
                // the message before this one.
                lastMessage = xmppMsg;
            }
        });
    }

    /**
     * 获取正在运行的activity名
     *
     *
     * @return String
     */
    @TargetApi(Build.VERSION_CODES.M)
    private String getRunningActivityName() {
        try {
            Class activityThreadClass;
            // Reads the framework's private activity map by reflection, because there is no public
            // call for the resumed activity of this process.
            activityThreadClass = Class.forName("android.app.ActivityThread");
            Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
            Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);

            // Map order decides which unpaused record is found first; only that one is returned.
            Collection activities = ((Map) activitiesField.get(activityThread)).values();
            for (Object activityRecord : activities) {
                Class activityRecordClass = activityRecord.getClass();
                Field pausedField = activityRecordClass.getDeclaredField("paused");
                pausedField.setAccessible(true);
                // The first record whose paused field is false is taken as the running screen.
                if (!pausedField.getBoolean(activityRecord)) {
                    Field activityField = activityRecordClass.getDeclaredField("activity");
                    activityField.setAccessible(true);
                    Activity activity = (Activity) activityField.get(activityRecord);
                    String name = activity.getComponentName().getClassName();
                    // Returns the simple class name; e.g.
                    // "net.syvovia.medical.wz.activity.user.UserChatActivity" gives
                    // "UserChatActivity", which the listener compares by equals.
                    String[] names = name.split("\\.");
                    return names[names.length - 1];
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Any reflection failure yields "ContactMainActivity", a name that none of the
            // listener's branches match, so the message goes to the notification fallback.
            return "ContactMainActivity";
        }
        // An empty string when every activity is paused or none exist; it also matches no branch.
        return "";
    }

    /**
     * 新消息提醒
     * 点击通知，打开主页
     *
     *
     * @param msg String
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void sendNotification(String msg) {
        // Channel "3" is created or updated on every call on O and later, and the builder names
        // the same id, so the notification lands on that channel.
        String CHANNEL_ID = "3";
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_app)
                .setContentTitle("新消息")
                .setContentText(msg)
                .setWhen(System.currentTimeMillis())
                .setDefaults(Notification.DEFAULT_ALL);
        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The default notification sound is set on the builder only when the first
        // NotificationManager lookup returns null.
        if (notificationManager == null) builder.setSound(notificationSound);
        if (notificationManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "新消息", NotificationManager.IMPORTANCE_DEFAULT));
        }
        // Doctors get DocHomeActivity with the job under "job"; everyone else gets
        // UserHomeActivity with it under "patientJob". With no job, UserHomeActivity opens without
        // extras.
        Intent intent = new Intent(this, UserHomeActivity.class);
        if (job != null) {
            Bundle bundle = new Bundle();
            if (job.isJobDoctor()) {
                bundle.putSerializable("job", job);
                intent = new Intent(this, DocHomeActivity.class);
            }
            if (!job.isJobDoctor()) {
                bundle.putSerializable("patientJob", job);
            }
            intent.putExtras(bundle);
        }
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        // Adds the back stack for the Intent (but not the Intent itself)
        stackBuilder.addParentStack(UserMessageMainActivity.class);
        // Adds the Intent that starts the Activity to the top of the stack
        stackBuilder.addNextIntent(intent);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extras
        // with those of the latest notification.
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        builder.setContentIntent(resultPendingIntent);
        NotificationManager mNm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification;
        if (mNm != null) {
            notification = builder.build();
            // The fixed id 101 makes each new message replace the previous notification instead of
            // stacking.
            mNm.notify(101, notification);
        }
    }

    /**
     * 向服务器注册token
     *
     *
     */
    private void registerDeviceToken() {
        // Both the job and its user must be present, since the token is built from the job.
        if (job == null) return;
        if (job.getUser() == null) return;
        SharedPreferences data = getSharedPreferences("NamePwd", Context.MODE_PRIVATE);
        String deviceId = data.getString("deviceId", "NULL");
        // 判断是否获得设备的deviceId，没有则生成一个
        if (deviceId.equals("NULL")) {
            UUID uuid = UUID.randomUUID();
            deviceId = uuid.toString();
            SharedPreferences.Editor editor = data.edit();
            editor.putString("deviceId", deviceId);
            editor.apply();
        }
        // The token bundles the job, the XMPP host and port, a fixed app name and the device id,
        // and is serialised to JSON.
        AndroidToken xmppToken = new AndroidToken(job, HttpUtil.XMPPURL, HttpUtil.XMPPPORT, "sampleapp", deviceId);
        String deviceToken = JsonStringUtil.toJsonString(xmppToken);
        // Saved before the upload so the not-authorized retry in connectingXmpp can send it even
        // if the upload has not finished.
        data.edit().putString("deviceToken", deviceToken).apply();
        new Thread(new Runnable() {
            @Override
            public void run() {
                SendMessage sm = new SendMessage();
                Message m = new Message();
                // The upload runs off the main thread, and its result string reaches the handler
                // as category 1.
                String result = HttpJob.update(job, 2, deviceToken);
                sm.setJsonString(result);
                sm.setCategory(1);
                m.obj = sm;
                myHandler.sendMessage(m);
            }
        }).start();
    }

    /**
     * Holds only a weak reference to the service, so queued messages do not keep a destroyed
     * service in memory.
     */
    static class MyHandler extends Handler {
        private final WeakReference<PushNotificationService> mActivity;

        MyHandler(PushNotificationService activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Every sender puts a SendMessage in obj; category 3 marks a finished connection step
            // and category 1 a token upload result.
            SendMessage s = (SendMessage) msg.obj;
            String json = s.getJsonString();
            // Each case, including the known result strings under categories 1 and 2, ends in a
            // break, so a message changes no state here.
            switch (s.getCategory()) {
                case 3:
                    break;
                case 2:
                    if (json != null) {
                        switch (json) {
                            case "ERROR": {
                                break;
                            }
                            case "SUCCESS": {
                                break;
                            }
                            case "ERROR_PWD": {
                                break;
                            }
                            case "ERROR_ADMINCHANGE": {
                                break;
                            }
                        }
                    }
                    break;
                //注册推送token
                case 1:
                    if (json != null) {
                        switch (json) {
                            case "ERROR": {
                                break;
                            }
                            case "SUCCESS": {
                                break;
                            }
                        }
                    }
                    break;
            }
        }
    }
}
