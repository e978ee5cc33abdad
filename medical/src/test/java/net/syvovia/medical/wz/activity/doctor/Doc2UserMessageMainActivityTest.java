/*
 * Tests the doctor's patient-consultation list against the stub backend. Messages are seeded on
 * the server, and the list is opened through Screens from the home screen's 咨询管理 entry. One test
 * follows a patient's message into the doctor-patient chat and sends an answer. The other drives a
 * refresh through the static callback held by PushNotificationService.
 */
package net.syvovia.medical.wz.activity.doctor;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import net.syvovia.medical.wz.Medical;
import net.syvovia.medical.wz.activity.R;
import net.syvovia.medical.wz.activity.service.PushNotificationService;
import net.syvovia.medical.wz.bean.Job;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class Doc2UserMessageMainActivityTest {

    /** A patient's message is listed; its row opens the chat, where the doctor answers. */
    @Test
    public void answersAPatient() throws Exception {
        final BackendServer server = Medical.server();
        int patient = server.jobId("patient");
        // The patient writes to doctor1, so doctor1's list has one row with this text.
        server.addMessage(patient, server.jobId("doctor1"), "医生您好，我胸闷", null);

        Doc2UserMessageMainActivity list = Screens.open(Doc2UserMessageMainActivity.class,
                Screens.fromHome("doctor1", "咨询管理"));
        Screens.waitForText(list, "医生您好，我胸闷");
        RecyclerView rows = list.findViewById(R.id.rc_msglist);
        Screens.row(rows, "医生您好，我胸闷").performClick();
        Intent intent = Screens.nextOf(Doc2UserChatActivity.class);
        // The row's intent must carry the patient's job, not the doctor's own.
        assertEquals(patient, ((Job) intent.getSerializableExtra("doc2UserJobReceived")).getId());

        Doc2UserChatActivity chat = Screens.open(Doc2UserChatActivity.class, intent);
        Screens.waitForText(chat, "医生您好，我胸闷");
        ((EditText) chat.findViewById(R.id.etSend)).setText("请先做个心电图");
        chat.findViewById(R.id.btSend).performClick();
        // The send counts as done once the server log has a MsgChatSendJson line ending in
        // "bytes"; only then is the answer expected in the chat.
        Medical.waitFor("the answer on the server", () -> server.log().stream()
                .anyMatch(l -> l.contains("MsgChatSendJson") && l.endsWith("bytes")));
        Screens.waitForText(chat, "请先做个心电图");
    }

    /** A push while the list is in front reloads it with the patient's new message. */
    @Test
    public void aPushRefreshesTheListInFront() throws Exception {
        BackendServer server = Medical.server();
        int patient = server.jobId("patient"), doctor = server.jobId("doctor1");
        server.addMessage(patient, doctor, "医生您好", null);
        Doc2UserMessageMainActivity list = Screens.open(Doc2UserMessageMainActivity.class,
                Screens.fromHome("doctor1", "咨询管理"));
        Screens.waitForText(list, "医生您好");
        server.addMessage(patient, doctor, "我今天有点头晕", null);
        // Calls the list's registered refresh callback directly, as a push would, after the server
        // already holds the new message.
        PushNotificationService.doc2UserMessageMainInterface.callBackRefreshMessage(true);
        Screens.waitForText(list, "我今天有点头晕");
        // No dialog may appear, so the reload raised no error prompt.
        assertEquals(null, Medical.dialogText());
    }
}
