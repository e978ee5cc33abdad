/*
 * Checks group chat between doctors, opened from the first row of doctor1's address book on the
 * connections screen. The static controller holds the open chat so that close() can pause, stop
 * and destroy it after each test, together with the shared connections screen. One test sends the
 * first message into an empty group. The other checks that a member's message shows under the name
 * set for that member in the group.
 */
package net.syvovia.medical.wz.activity.doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import net.syvovia.medical.wz.Medical;
import net.syvovia.medical.wz.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stub.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class Doc2DocGroupChatActivityTest {

    /**
     * Set by openGroup() and cleared by close().
     */
    static ActivityController<Doc2DocGroupChatActivity> open;

    @After
    public void close() {
        DocConnectionActivityTest.closeConnections();
        // The chat is torn down through its lifecycle before the next test, and the field is set
        // to null so a later close() does nothing.
        if (open != null) open.pause().stop().destroy();
        open = null;
    }

    /** Opens the first group of doctor1's address book and waits for its members and messages. */
    static Doc2DocGroupChatActivity openGroup() throws Exception {
        // Storage and microphone were granted before, so the chat asks for nothing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        DocConnectionActivity connections = DocConnectionActivityTest.openConnections("doctor1");
        Medical.row(DocConnectionActivityTest.addressBook(connections), 0).performClick();
        open = Robolectric.buildActivity(Doc2DocGroupChatActivity.class, Medical.next()).setup();
        final Doc2DocGroupChatActivity chat = open.get();
        // The chat counts as ready only when groupJobs and messagesDia are filled and the progress
        // bar is gone. The test reads these fields directly.
        Medical.waitFor("the group's messages", () -> chat.groupJobs != null && chat.messagesDia != null
                && chat.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);
        return chat;
    }

    @Test
    public void firstMessageIntoAnEmptyGroupShows() throws Exception {
        BackendServer server = Medical.server();
        // A new group with doctor1 and doctor2 as members and no messages yet.
        server.addGroup("新建讨论组", false, server.jobId("doctor1"), server.jobId("doctor2"));
        final Doc2DocGroupChatActivity chat = openGroup();
        ((EditText) chat.findViewById(R.id.etSend)).setText("大家好");
        chat.findViewById(R.id.btSend).performClick();
        RecyclerView list = chat.findViewById(R.id.lvMessagesDia);
        // The message shows right after the click, before any reply. It is checked again after the
        // reply, which must not remove it.
        assertTrue(Medical.shows(list, "大家好"));
        Medical.waitFor("the answer", () -> server.log().toString().contains("MsgTalkGroupSendJson")
                && chat.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);
        assertTrue(Medical.shows(list, "大家好"));
    }

    @Test
    public void membersMessagesCarryTheirNameInTheGroup() throws Exception {
        BackendServer server = Medical.server();
        int d2 = server.jobId("doctor2");
        int group = server.addGroup("讨论组", false, server.jobId("doctor1"), d2);
        // doctor2's name within this group, which the bubble is expected to show.
        server.nameInGroup(group, d2, "外科李主任");
        server.addGroupMessage(d2, group, "检查报告已出", null);
        Doc2DocGroupChatActivity chat = openGroup();
        // Row 0 holds the seeded message from doctor2, so its sender's name is read from the
        // left-side name view.
        View bubble = Medical.row((RecyclerView) chat.findViewById(R.id.lvMessagesDia), 0);
        assertTrue(Medical.shows(bubble, "检查报告已出"));
        assertEquals("外科李主任", Medical.text(bubble, R.id.tv_name_left));
    }
}
