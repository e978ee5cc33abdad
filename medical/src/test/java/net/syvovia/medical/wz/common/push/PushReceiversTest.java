/*
 * Feeds Xiaomi, Meizu and Huawei push broadcasts to the app's receivers and checks what follows
 * from each. A message that arrives on the doctor's home screen refreshes its badge from the
 * backend. A token registration is uploaded even when the sign-in exists only in the preferences.
 * A clicked notification opens the login screen. Each test sets the phone maker first, so the app
 * uses that vendor's push instead of its own XMPP service. Broadcasts go through the application,
 * and the main looper is idled so the receivers have run before the checks.
 */
package net.syvovia.medical.wz.common.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.huawei.hms.support.api.push.PushReceiver;
import com.meizu.cloud.pushsdk.MzPushMessageReceiver;
import com.meizu.cloud.pushsdk.handler.MzPushMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.syvovia.medical.wz.Medical;
import net.syvovia.medical.wz.activity.LoginActivity;
import net.syvovia.medical.wz.activity.doctor.DocHomeActivity;
import net.syvovia.medical.wz.activity.service.PushNotificationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import stub.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class PushReceiversTest {

    /** The XmppMsg body that the backend pushes for a stored message (the vendor SDK carries it as is). */
    private static String xmppMsg(int sendId, String alert, int type) {
        // The alert goes between quotes without escaping, so callers pass text with no double
        // quote or backslash. The time is formatted in US English to match the backend's format.
        return "{\"send_id\":" + sendId + ",\"alert\":\"" + alert + "\",\"type\":" + type + ",\"time\":\""
                + new SimpleDateFormat("MMM dd, yyyy h:mm:ss a", Locale.US).format(new Date()) + "\"}";
    }

    /** Hands an intent to the app's receivers as the vendor's push service would. */
    private static void push(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // Idling the main looper runs the receivers before this method returns.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static Intent xiaomi(int messageType, String content) {
        // A Xiaomi broadcast carries the message type and the payload as its content.
        return new Intent(PushMessageReceiver.ACTION_RECEIVE_MESSAGE)
                .putExtra(PushMessageReceiver.KEY_MESSAGE_TYPE, messageType)
                .putExtra(MiPushMessage.KEY_CONTENT, content);
    }

    /** Device tokens the backend took. */
    private static long uploads(BackendServer server) {
        // Only uploads the backend answered with 200 SUCCESS are counted, and the tests compare
        // the count before and after each push.
        return server.log().stream().filter(l -> l.contains("PusherUpdateLogStatusJson") && l.endsWith("-> 200 SUCCESS")).count();
    }

    @Test
    public void eachVendorsMessageRefreshesTheScreenInFront() throws Exception {
        // The manufacturer is set before sign-in so the app treats the phone as a Xiaomi device.
        ShadowBuild.setManufacturer("Xiaomi");
        BackendServer server = Medical.server();
        int doctor = server.jobId("doctor1"), patient = server.jobId("patient");
        server.addMessage(patient, doctor, "您好", null);
        DocHomeActivity home = Robolectric.buildActivity(DocHomeActivity.class, Medical.signInAndClose("doctor1", "123456")).setup().get();
        assertNull("no XMPP service on a phone with a vendor push", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        // The first round's badge is drawn before a push starts the next round.
        Medical.waitFor("the first badge", () -> "1".equals(Medical.badge(home, "咨询管理")));

        // Each push follows a new stored message, so every refresh finds one more unread message
        // and the badge goes 1, 2, 3, 4.
        server.addMessage(patient, doctor, "医生您好", null);
        push(xiaomi(PushMessageReceiver.MESSAGE_TYPE_NOTIFICATION_ARRIVED, xmppMsg(patient, "陈患者: 医生您好", 0)));
        Medical.waitFor("the badge after the Xiaomi push", () -> "2".equals(Medical.badge(home, "咨询管理")));

        server.addMessage(patient, doctor, "在吗", null);
        // A Meizu arrival event carries the same payload in its self-defined content.
        push(new Intent(MzPushMessageReceiver.ACTION_NOTIFICATION).putExtra(MzPushMessageReceiver.EXTRA_EVENT, MzPushMessageReceiver.EVENT_ARRIVED)
                .putExtra(MzPushMessage.EXTRA_SELF_DEFINE_CONTENT, xmppMsg(patient, "陈患者: 在吗", 0)));
        Medical.waitFor("the badge after the Meizu push", () -> "3".equals(Medical.badge(home, "咨询管理")));

        server.addMessage(patient, doctor, "谢谢", null);
        // The Huawei message broadcast carries the payload as its message data.
        push(new Intent(PushReceiver.ACTION_PUSH_MSG).putExtra(PushReceiver.EXTRA_MSG_DATA, xmppMsg(patient, "陈患者: 谢谢", 0)));
        Medical.waitFor("the badge after the Huawei push", () -> "4".equals(Medical.badge(home, "咨询管理")));
    }

    @Test
    public void tokensReachTheBackendAfterARestartAndAClickOpensTheApp() throws Exception {
        ShadowBuild.setManufacturer("Meizu");
        BackendServer server = Medical.server();
        Medical.signInAndClose("doctor1", "123456");
        PushNotificationService.job = null;   // a new process: the sign-in is only in the preferences
        // The upload count is read after sign-in, so any upload made during sign-in is not
        // counted.
        long before = uploads(server);

        // The Meizu registration feedback carries the push id that the app uploads.
        push(new Intent(MzPushMessageReceiver.ACTION_REGISTER_FEEDBACK).putExtra(MzPushMessageReceiver.EXTRA_PUSH_ID, "meizu-push-id"));
        Medical.waitFor("the Meizu token upload", () -> uploads(server) == before + 1);
        // The job is cleared again, so the Huawei token path also has to read the sign-in from the
        // preferences.
        PushNotificationService.job = null;
        push(new Intent(PushReceiver.ACTION_TOKEN).putExtra(PushReceiver.EXTRA_TOKEN, "huawei-token"));
        Medical.waitFor("the Huawei token upload", () -> uploads(server) == before + 2);

        Application app = RuntimeEnvironment.getApplication();
        // Clicking this type 1 payload opens the login screen from the application context, which
        // is why the intent needs FLAG_ACTIVITY_NEW_TASK.
        push(xiaomi(PushMessageReceiver.MESSAGE_TYPE_NOTIFICATION_CLICKED, xmppMsg(-1, "您的账号已在其它设备登录", 1)));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // The click also stores "true" under isLoginWin, as a string.
        assertEquals("true", app.getSharedPreferences("NamePwd", 0).getString("isLoginWin", null));
    }
}
