package net.syvovia.medical.wz.activity.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.Date;
import java.util.List;

import net.syvovia.medical.wz.Medical;
import net.syvovia.medical.wz.activity.R;
import net.syvovia.medical.wz.activity.service.PushNotificationService;
import net.syvovia.medical.wz.bean.Job;
import net.syvovia.medical.wz.bean.Msg;
import net.syvovia.medical.wz.bean.coredata.CdDraftMsg;
import net.syvovia.medical.wz.common.dao.DaoCdDraftMessage;
import net.syvovia.medical.wz.common.dao.DaoCdJobJson;
import net.syvovia.medical.wz.common.util.CommonUtil;
import net.syvovia.medical.wz.common.util.JsonStringUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.backend.BackendServer;

/** The patient's message list: loaded from the backend, a row opens the chat. */
@RunWith(RobolectricTestRunner.class)
public class UserMessageMainActivityTest {

    /** The message list opened from the patient's home screen. */
    static Activity messageList() throws Exception {
        Activity home = Robolectric.buildActivity(UserHomeActivity.class, Medical.signIn("patient", "123456")).setup().get();
        Medical.tap(home, "健康咨询");
        return Robolectric.buildActivity(UserMessageMainActivity.class, Medical.next()).setup().get();
    }

    @Test
    public void aRowOpensTheChatAndIsMarkedRead() throws Exception {
        BackendServer server = Medical.server();
        int patient = server.jobId("patient");
        server.addMessage(server.jobId("doctor1"), patient, "请按时服药", null);
        Activity list = messageList();
        Medical.waitFor("the message row", () -> Medical.rows(list, R.id.rc_msglist) == 1);
        Medical.clickRow((RecyclerView) list.findViewById(R.id.rc_msglist), 0);
        Intent chat = Medical.next();
        assertEquals(UserChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("张医生", ((Job) chat.getSerializableExtra("jobReceived")).getName());
        // The list's own cache of new messages now holds the row as read.
        List<Msg> cached = JsonStringUtil.msgsFromJsonString(
                DaoCdJobJson.getCdJobJson(CommonUtil.scene_main_user, patient, 0, 0, 1).getJsonString());
        assertEquals(1, cached.get(0).getReceived());
    }

    /** A row whose last message the patient sent opens the chat with the doctor, not with herself. */
    @Test
    public void aRowThePatientWroteLastOpensTheDoctorsChat() throws Exception {
        BackendServer server = Medical.server();
        int doctor1 = server.jobId("doctor1");
        server.addMessage(server.jobId("patient"), doctor1, "我还在头晕", null);
        Activity list = messageList();
        Medical.waitFor("the message row", () -> Medical.rows(list, R.id.rc_msglist) == 1);
        Medical.clickRow((RecyclerView) list.findViewById(R.id.rc_msglist), 0);
        assertEquals(doctor1, ((Job) Medical.next().getSerializableExtra("jobReceived")).getId());
    }

    @Test
    public void aPushRefreshesTheListInFront() throws Exception {
        BackendServer server = Medical.server();
        server.addMessage(server.jobId("doctor1"), server.jobId("patient"), "请按时服药", null);
        Activity list = messageList();
        // The first round's rows are drawn before the push starts the next round.
        Medical.waitFor("the first round", () -> Medical.rows(list, R.id.rc_msglist) == 1);
        server.addMessage(server.jobId("doctor2"), server.jobId("patient"), "明天复诊", null);
        assertTrue(PushNotificationService.isUserMessageMainForeground);
        PushNotificationService.userMessageMainInterface.callBackRefresh(true);
        Medical.waitFor("the pushed row", () -> Medical.rows(list, R.id.rc_msglist) == 2);
        assertEquals(null, Medical.dialogText());
    }

    /** Waits, without running the screen's queue, until the backend has answered the action n times in all. */
    private static void answered(BackendServer server, String action, int n) throws Exception {
        while (server.log().stream().filter(l -> l.contains(" " + action + " ")).count() < n) Thread.sleep(20);
        Thread.sleep(300);
    }

    /** Two pushes start two rounds at once; each round draws its lists, and the conversation shows once. */
    @Test
    public void twoRoundsAtOnceListTheConversationOnce() throws Exception {
        BackendServer server = Medical.server();
        server.addMessage(server.jobId("doctor1"), server.jobId("patient"), "请按时服药", null);
        Activity list = messageList();
        Medical.waitFor("the first round", () -> Medical.rows(list, R.id.rc_msglist) == 1);
        PushNotificationService.userMessageMainInterface.callBackRefresh(true);
        PushNotificationService.userMessageMainInterface.callBackRefresh(true);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // Both rounds' new messages come in before either round's history.
        answered(server, "MsgIndexNewJson", 3);
        shadowOf(Looper.getMainLooper()).idle();
        answered(server, "MsgIndexJson", 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, Medical.rows(list, R.id.rc_msglist));
    }

    private static CdDraftMsg draft(int from, int to, String content, int sent, int isDraft, long time) {
        CdDraftMsg d = new CdDraftMsg();
        d.setTime(new Date(time));
        d.setJobSend_id(from);
        d.setJobReceived_id(to);
        d.setContent(content);
        d.setAttachment(0);
        d.setUrl("");
        d.setGroupChat(0);
        d.setSent(sent);
        d.setDraft(isDraft);
        d.setScene(CommonUtil.scene_chat_user2doc);
        return d;
    }

    private static String row(Activity list, int position) {
        View row = Medical.row((RecyclerView) list.findViewById(R.id.rc_msglist), position);
        return Medical.text(row, R.id.tvUsername) + " " + Medical.text(row, R.id.tvContent);
    }

    @Test
    public void newFirstThenHistoryWithDraftsAndFailedSendsNewestFirst() throws Exception {
        BackendServer server = Medical.server();
        // A patient of its own: the app keeps each user's local store open for the process.
        int patient = server.addPatient("patient9", "123456", "孙患者", "13900000009");
        int doctor1 = server.jobId("doctor1");
        int doctor2 = server.jobId("doctor2"), doctor3 = server.jobId("doctor3");
        server.addMessage(patient, doctor2, "术后注意什么", null);
        server.addMessage(patient, doctor3, "孩子发烧", null);
        server.addMessage(doctor1, patient, "请按时服药", null);
        Activity home = Robolectric.buildActivity(UserHomeActivity.class, Medical.signIn("patient9", "123456")).setup().get();
        long now = System.currentTimeMillis();
        // Text typed for doctor2 and kept on leaving; a send to doctor1's colleague that failed
        // in a chat the server does not know.
        DaoCdDraftMessage.saveOrUpdateDraft(draft(patient, doctor2, "还想问", 5, 1, now + 60000));
        DaoCdDraftMessage.saveOrUpdate(draft(patient, 99, "在吗", 3, 0, now + 120000));
        home.getSharedPreferences("NamePwd", 0).edit().putString("99_contact", "赵医生").apply();
        Medical.tap(home, "健康咨询");
        Activity list = Robolectric.buildActivity(UserMessageMainActivity.class, Medical.next()).setup().get();
        Medical.waitFor("the rows", () -> Medical.rows(list, R.id.rc_msglist) == 4);
        assertEquals("张医生 请按时服药", row(list, 0));
        assertEquals("赵医生 [发送失败] 在吗", row(list, 1));
        assertEquals("李医生 [草稿] 还想问", row(list, 2));
        assertEquals("王医生 孩子发烧", row(list, 3));
    }
}
