package net.syvovia.medical.wz.activity.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;

import net.syvovia.medical.wz.Medical;
import net.syvovia.medical.wz.activity.R;
import net.syvovia.medical.wz.bean.Msg;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.backend.BackendServer;

/** Chat with a doctor, opened from the patient's message list. */
@RunWith(RobolectricTestRunner.class)
public class UserChatActivityTest {

    /** The chat with doctor1, who wrote first, opened from the message list's row. */
    static UserChatActivity chat(BackendServer server) throws Exception {
        server.addMessage(server.jobId("doctor1"), server.jobId("patient"), "您好", null);
        android.app.Activity list = UserMessageMainActivityTest.messageList();
        Medical.waitFor("the message row", () -> Medical.rows(list, R.id.rc_msglist) == 1);
        Medical.clickRow((RecyclerView) list.findViewById(R.id.rc_msglist), 0);
        UserChatActivity chat = Robolectric.buildActivity(UserChatActivity.class, Medical.next()).setup().get();
        Medical.waitFor("the conversation", () -> chat.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE
                && Medical.rows(chat, R.id.lvMessagesDia) >= 1);
        return chat;
    }

    private static Msg last(UserChatActivity chat) {
        return chat.messagesDia.get(chat.messagesDia.size() - 1);
    }

    @Test
    public void loadAndSendTextWithAnEmoji() throws Exception {
        BackendServer server = Medical.server();
        UserChatActivity chat = chat(server);
        assertEquals("您好", chat.messagesDia.get(0).getContent());

        chat.etSendMessage.setText("谢谢");
        chat.btEmoji.performClick();
        Medical.waitFor("the emoji panel", () -> chat.llEmoji.getVisibility() == View.VISIBLE);
        GridView emoji = chat.inflated_emoji.findViewById(R.id.gv_emoji);
        emoji.performItemClick(null, 0, 0);
        String typed = chat.etSendMessage.getText().toString();
        assertTrue(typed, typed.length() > 2);
        chat.btSend.performClick();
        Medical.waitFor("the sent message", () -> chat.messagesDia.size() == 2 && last(chat).getReceived() != 2);
        assertEquals(typed, last(chat).getContent());
        assertTrue(server.log().toString(), server.log().toString().contains("MsgChatSendJson"));
    }
}
