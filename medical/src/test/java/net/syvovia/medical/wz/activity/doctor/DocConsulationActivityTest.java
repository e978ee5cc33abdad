package net.syvovia.medical.wz.activity.doctor;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import net.syvovia.medical.wz.Medical;
import net.syvovia.medical.wz.activity.R;
import net.syvovia.medical.wz.bean.Group;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class DocConsulationActivityTest {

    /** Job 1: the consultation list shows each consultation's last message; a row opens its chat. */
    @Test
    public void listOpensTheConsultationChat() throws Exception {
        BackendServer server = Medical.server();
        int d1 = server.jobId("doctor1"), d2 = server.jobId("doctor2");
        int g = server.addGroup("胸痛会诊", true, d1, d2);
        server.addGroupMessage(d2, g, "请看心电图", null);

        DocConsulationActivity list = Screens.open(DocConsulationActivity.class,
                Screens.fromHome("doctor1", R.id.ll_consulation));
        Screens.waitForText(list, "胸痛会诊");
        RecyclerView rows = list.findViewById(R.id.msgList);
        Screens.texts(list);
        rows.getChildAt(0).performClick();

        Intent chat = Screens.nextOf(DocConsulationChatActivity.class);
        assertEquals(g, ((Group) chat.getSerializableExtra("group")).getId());
        DocConsulationChatActivity screen = Screens.open(DocConsulationChatActivity.class, chat);
        Screens.waitForText(screen, "请看心电图");
    }
}
