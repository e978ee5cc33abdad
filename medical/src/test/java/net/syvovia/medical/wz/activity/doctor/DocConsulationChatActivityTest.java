package net.syvovia.medical.wz.activity.doctor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import net.syvovia.medical.wz.Medical;
import net.syvovia.medical.wz.activity.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class DocConsulationChatActivityTest {

    /** Job 3: the chat names each member, sends a text to the consultation, its menu opens the settings. */
    @Test
    public void sendsATextAndOpensTheSettings() throws Exception {
        final BackendServer server = Medical.server();
        int d1 = server.jobId("doctor1"), d2 = server.jobId("doctor2");
        int g = server.addGroup("胸痛会诊", true, d1, d2);
        server.addGroupMessage(d2, g, "请看心电图", null);

        DocConsulationActivity list = Screens.open(DocConsulationActivity.class,
                Screens.fromHome("doctor1", R.id.ll_consulation));
        Screens.waitForText(list, "胸痛会诊");
        android.support.v7.widget.RecyclerView rows = list.findViewById(R.id.msgList);
        rows.getChildAt(0).performClick();
        DocConsulationChatActivity chat = Screens.open(DocConsulationChatActivity.class,
                Screens.nextOf(DocConsulationChatActivity.class));
        Screens.waitForText(chat, "请看心电图");
        assertTrue(Screens.texts(chat).contains("李医生"));

        ((EditText) chat.findViewById(R.id.etSend)).setText("明早九点会诊");
        chat.findViewById(R.id.btSend).performClick();
        Medical.waitFor("the sent text on the server", () -> server.log().stream()
                .anyMatch(l -> l.contains("MsgConsultSendJson") && l.endsWith("bytes")));
        Screens.waitForText(chat, "明早九点会诊");

        shadowOf(chat).clickMenuItem(R.id.add);
        Screens.open(DocConsulationSetActivity.class, Screens.nextOf(DocConsulationSetActivity.class));
    }
}
