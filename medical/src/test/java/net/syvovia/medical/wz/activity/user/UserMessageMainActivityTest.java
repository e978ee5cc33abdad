package net.syvovia.medical.wz.activity.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import java.util.List;

import net.syvovia.medical.wz.Medical;
import net.syvovia.medical.wz.activity.R;
import net.syvovia.medical.wz.activity.service.PushNotificationService;
import net.syvovia.medical.wz.bean.Job;
import net.syvovia.medical.wz.bean.Msg;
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
        home.findViewById(R.id.ll_message).performClick();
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

    @Test
    public void aPushRefreshesTheListInFront() throws Exception {
        BackendServer server = Medical.server();
        Activity list = messageList();
        Medical.waitFor("the first round", () -> server.log().toString().contains("MsgIndexJson"));
        server.addMessage(server.jobId("doctor2"), server.jobId("patient"), "明天复诊", null);
        assertTrue(PushNotificationService.isUserMessageMainForeground);
        PushNotificationService.userMessageMainInterface.callBackRefresh(true);
        Medical.waitFor("the pushed row", () -> Medical.rows(list, R.id.rc_msglist) == 1);
        assertEquals(null, Medical.dialogText());
    }
}
