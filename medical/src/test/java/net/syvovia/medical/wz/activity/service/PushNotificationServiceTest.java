/*
 * Robolectric tests of the push service that a sign-in starts. Each test signs in through the app,
 * builds the recorded service by hand, and waits until it has logged in to XMPP and uploaded its
 * device token. Messages and notices from the stub backend then drive the service. The tests check
 * whether an open chat refreshes, a notification is posted, the home screen's refresh callback
 * runs exactly once, or the service logs in again after the server drops its session. The service
 * controller is kept in a field so the @After step can destroy whatever a test left running.
 */
package net.syvovia.medical.wz.activity.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import net.syvovia.medical.wz.Medical;
import net.syvovia.medical.wz.activity.R;
import net.syvovia.medical.wz.activity.SetActivity;
import net.syvovia.medical.wz.activity.doctor.Doc2UserChatActivity;
import net.syvovia.medical.wz.activity.doctor.Doc2UserMessageMainActivity;
import net.syvovia.medical.wz.activity.doctor.DocHomeActivity;
import net.syvovia.medical.wz.xmpp.XmppUtil;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import stub.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationServiceTest {

    /**
     * Set by signIn. A test that destroys the service itself sets it back to null, so stopService
     * does not destroy it a second time.
     */
    private ServiceController<PushNotificationService> service;

    @After
    public void stopService() {
        // Tests that fail before signIn finishes leave the field null.
        if (service != null) service.destroy();
    }

    private static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Closes a screen as the phone does once it is left or finished. */
    private static void close(ActivityController<?> screen) {
        // Runs the lifecycle in device order, paused then stopped then destroyed, so the screen's
        // own teardown has run before the next screen is built from its recorded intent.
        screen.pause().stop().destroy();
    }

    /**
     * Signs in through the launcher screen and brings up the service that the sign-in started
     * (Robolectric only records a start), logged in to XMPP; returns the home screen's intent.
     */
    private Intent signIn(String username, String pwd) throws Exception {
        Medical.xmpp();
        BackendServer server = BackendServer.get();
        // Takes the count before signing in, so the wait below needs exactly one new upload and
        // not uploads that earlier sign-ins left in the backend log.
        long uploads = uploads(server);
        Intent home = Medical.signInAndClose(username, pwd);
        // Robolectric only records the start the sign-in made. The test builds the service from
        // that same intent and delivers one start command with flags 0 and start id 1.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(PushNotificationService.class.getName(), started.getComponent().getClassName());
        service = Robolectric.buildService(PushNotificationService.class, started).create().startCommand(0, 1);
        // The service fills in conn itself, so the check first waits for it to exist and then for
        // it to be authenticated.
        Medical.waitFor("the XMPP login", () -> service.get().conn != null && service.get().conn.isAuthenticated());
        Medical.waitFor("the device token upload", () -> uploads(server) == uploads + 1);
        return home;
    }

    /** Device tokens the backend took. */
    private static long uploads(BackendServer server) {
        // Counts only log lines for the token call that end in a 200 SUCCESS result, so failed
        // attempts are not counted as uploads.
        return server.log().stream().filter(l -> l.contains("PusherUpdateLogStatusJson") && l.endsWith("-> 200 SUCCESS")).count();
    }

    private ActivityController<DocHomeActivity> doctorSignsIn(String username) throws Exception {
        return Robolectric.buildActivity(DocHomeActivity.class, signIn(username, "123456")).setup();
    }

    private static void click(RecyclerView list, int row) {
        // Lays the list out at a fixed 1080 by 4000 pixels so that view holders are bound. The
        // height lets a row as far down as the settings list's row 10 be found.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static String notified() {
        // Id 101 is the notification the service posts in these tests. While none is posted this
        // returns null, which keeps the waits polling.
        Notification n = shadowOf(notifications()).getNotification(101);
        return n == null ? null : shadowOf(n).getContentText().toString();
    }

    @Test
    public void newMessageRefreshesTheOpenChatOrBecomesANotification() throws Exception {
        BackendServer server = Medical.server();
        int doctor = server.jobId("doctor1"), patient = server.jobId("patient");
        // Seeded before sign-in so the conversation list has exactly the one row the test waits
        // for.
        server.addMessage(patient, doctor, "医生您好", null);
        ActivityController<DocHomeActivity> home = doctorSignsIn("doctor1");

        Medical.tap(home.get(), "咨询管理");
        close(home);
        ActivityController<Doc2UserMessageMainActivity> list = Robolectric.buildActivity(Doc2UserMessageMainActivity.class, next()).setup();
        RecyclerView conversations = list.get().findViewById(R.id.rc_msglist);
        Medical.waitFor("the conversation list", () -> conversations.getAdapter() != null && conversations.getAdapter().getItemCount() == 1);
        click(conversations, 0);
        close(list);
        ActivityController<Doc2UserChatActivity> chat = Robolectric.buildActivity(Doc2UserChatActivity.class, next()).setup();
        RecyclerView messages = chat.get().findViewById(R.id.lvMessagesDia);
        Medical.waitFor("the chat", () -> messages.getAdapter() != null && messages.getAdapter().getItemCount() == 1);

        // With the chat open, the new message has to reach its list, taking the item count from 1
        // to 2.
        server.addMessage(patient, doctor, "我今天有点头晕", null);
        Medical.waitFor("the new message in the open chat", () -> messages.getAdapter().getItemCount() == 2);

        close(chat);
        // Once the chat is closed, the same kind of message has to become a notification whose
        // text is the sender's name, a colon and the message.
        server.addMessage(patient, doctor, "还需要吃药吗？", null);
        Medical.waitFor("the notification", () -> "陈患者: 还需要吃药吗？".equals(notified()));
        assertNotNull(notifications().getNotificationChannel("3"));
        // The notification's pending intent has to lead back to the home screen.
        Intent opens = shadowOf(shadowOf(notifications()).getNotification(101).contentIntent).getSavedIntent();
        assertEquals(DocHomeActivity.class.getName(), opens.getComponent().getClassName());

        home = Robolectric.buildActivity(DocHomeActivity.class, opens).setup();
        Medical.tap(home.get(), "设置");
        close(home);
        SetActivity settings = Robolectric.buildActivity(SetActivity.class, next()).setup().get();
        // Row 10 of the settings list, then the dialog's submit button, stop the service.
        // Robolectric only records that stop, which the next assertion reads.
        click(settings.findViewById(R.id.rc_set), 10);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_submit).performClick();
        assertEquals(PushNotificationService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        // The connection is kept before the controller is destroyed by hand, so the wait below can
        // watch it disconnect. The field is then set to null so @After does nothing more.
        AbstractXMPPConnection conn = service.get().conn;
        service.destroy();
        service = null;
        Medical.waitFor("the XMPP logout", () -> !conn.isConnected());
    }

    @Test
    public void aMutedMessageAfterASystemNoticeRefreshesNothing() throws Exception {
        BackendServer server = Medical.server();
        int doctor = server.jobId("doctor1"), patient = server.jobId("patient");
        ActivityController<DocHomeActivity> home = doctorSignsIn("doctor1");
        DocHomeInterface screen = PushNotificationService.docHomeInterface;
        AtomicInteger refreshes = new AtomicInteger();
        // Wraps the static callback so each refresh is counted while the real home screen still
        // receives it.
        PushNotificationService.docHomeInterface = r -> {
            refreshes.incrementAndGet();
            screen.callBackRefresh(r);
        };

        // A system notice, then a SILENCE notice for the patient, then one message. Only the
        // message should refresh the home screen.
        server.notice("doctor1", -1, "您的账号已在其它设备登录", 1);
        server.notice("doctor1", patient, "SILENCE", 0);
        server.addMessage(patient, doctor, "医生您好", null);
        Medical.waitFor("the home screen's refresh", () -> refreshes.get() > 0);
        // Gives a late second refresh a second to arrive and lets the main looper run it, so the
        // count of exactly 1 also rules out a delayed duplicate.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, refreshes.get());
        close(home);
    }

    @Test
    public void anExistingAccountWithAnotherPasswordIsResetThroughTheBackend() throws Exception {
        BackendServer server = Medical.server();
        Medical.xmpp();
        // nanoTime gives a username that earlier runs against the same XMPP server have not
        // registered.
        String username = "Patient" + System.nanoTime();
        server.addPatient(username, "123456", "赵患者", "13900000009");
        AbstractXMPPConnection conn = XmppUtil.initialConn();
        conn.connect();
        String account = ("ad5_" + username).toLowerCase();
        // The account is first registered with a different password. The second attempt reporting
        // ACCOUNTEXIST shows that sign-in will meet an existing account whose password does not
        // match.
        assertEquals("SUCCESS", XmppUtil.register(conn, account, "old-password", null));
        assertEquals("ACCOUNTEXIST", XmppUtil.register(conn, account, "123456", null));
        conn.disconnect();

        // The waits inside signIn for the XMPP login and the token upload are the checks of this
        // test.
        signIn(username, "123456");
    }

    /** The server ends doctor1's XMPP session; waits until the service has logged in again and listens. */
    private void dropAndLogInAgain(BackendServer server) throws Exception {
        // Kept so the first wait can see this session lose its authentication, which a newer
        // connection in the field would hide.
        AbstractXMPPConnection before = service.get().conn;
        server.dropXmpp("doctor1");
        Medical.waitFor("the drop", () -> !before.isAuthenticated());
        Medical.waitFor("the new XMPP login a second later", () -> {
            // Each poll moves the main looper's clock on by 100 ms so a login posted with a delay
            // comes due. service.get().conn is read on every poll, not taken from before.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return service.get().conn.isAuthenticated();
        });
        // The login sends the presence and the service then adds its message listener: a message
        // before both would find nobody to take it.
        Thread.sleep(500);
    }

    @Test
    public void aDroppedConnectionLogsInAgain() throws Exception {
        BackendServer server = Medical.server();
        signIn("Doctor1", "123456");

        dropAndLogInAgain(server);

        // After the new login, a message must still become a notification.
        server.addMessage(server.jobId("patient"), server.jobId("doctor1"), "医生您好", null);
        Medical.waitFor("the notification", () -> "陈患者: 医生您好".equals(notified()));
    }

    @Test
    public void aMessageAfterALoginAgainRefreshesOnce() throws Exception {
        BackendServer server = Medical.server();
        ActivityController<DocHomeActivity> home = doctorSignsIn("doctor1");
        dropAndLogInAgain(server);
        // The wrapper is installed only after the login again, so the count covers just the
        // message below. A count of 2 would mean the message reached the home screen twice.
        DocHomeInterface screen = PushNotificationService.docHomeInterface;
        AtomicInteger refreshes = new AtomicInteger();
        PushNotificationService.docHomeInterface = r -> {
            refreshes.incrementAndGet();
            screen.callBackRefresh(r);
        };

        server.addMessage(server.jobId("patient"), server.jobId("doctor1"), "医生您好", null);
        Medical.waitFor("the home screen's refresh", () -> refreshes.get() > 0);
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, refreshes.get());
        close(home);
    }
}
