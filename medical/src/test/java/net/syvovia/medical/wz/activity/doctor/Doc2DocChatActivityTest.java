/*
 * Checks a one-to-one chat between two doctors. A message seeded from doctor2 shows when doctor1
 * opens the conversation from the connections screen, and a typed message is sent and shown. Text
 * left unsent when backing out shows as a draft in the recent-chats row. The connections screen is
 * shared through DocConnectionActivityTest and closed after each test.
 */
package net.syvovia.medical.wz.activity.doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import net.syvovia.medical.wz.Medical;
import net.syvovia.medical.wz.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class Doc2DocChatActivityTest {

    @After
    public void close() {
        DocConnectionActivityTest.closeConnections();
    }

    @Test
    public void chatSendsTextAndKeepsTheDraftForTheRecentChats() throws Exception {
        BackendServer server = Medical.server();
        // Seeds a message from doctor2 to doctor1 so the recent chats have a first row to open.
        server.addMessage(server.jobId("doctor2"), server.jobId("doctor1"), "明天会诊吗", null);
        DocConnectionActivity connections = DocConnectionActivityTest.openConnections("doctor1");
        Medical.row((RecyclerView) connections.findViewById(R.id.msgList), 0).performClick();
        final Doc2DocChatActivity chat = Robolectric.buildActivity(Doc2DocChatActivity.class, Medical.next()).setup().get();
        final RecyclerView list = chat.findViewById(R.id.lvMessagesDia);
        Medical.waitFor("the conversation", () -> Medical.shows(list, "明天会诊吗"));

        ((EditText) chat.findViewById(R.id.etSend)).setText("好的，下午三点");
        chat.findViewById(R.id.btSend).performClick();
        // The send is complete once the progress bar has left and the server's log holds the send
        // request.
        Medical.waitFor("the sent message", () -> chat.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE
                && server.log().toString().contains("MsgTalkSendJson"));
        assertTrue(Medical.shows(list, "好的，下午三点"));

        ((EditText) chat.findViewById(R.id.etSend)).setText("病历稍后发你");
        // Back goes in as a key event so the chat's own onKeyDown runs. That handler keeps the
        // unsent text and starts the connections screen.
        chat.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Intent back = Medical.next();
        assertEquals(DocConnectionActivity.class.getName(), back.getComponent().getClassName());
        DocConnectionActivityTest.closeConnections();
        // The earlier connections screen is closed first, and the new controller is stored in the
        // shared field so that the @After close tears it down.
        DocConnectionActivityTest.open = Robolectric.buildActivity(DocConnectionActivity.class, back).setup();
        final DocConnectionActivity again = DocConnectionActivityTest.open.get();
        Medical.waitFor("the recent chats", () -> again.findViewById(R.id.ll_load).getVisibility() == View.GONE
                && again.findViewById(R.id.msgList) != null);
        View row = Medical.row((RecyclerView) again.findViewById(R.id.msgList), 0);
        // The first row shows the draft prefix followed by the unsent text.
        assertEquals("[草稿] 病历稍后发你", Medical.text(row, R.id.tvContent));
    }
}
