/*
 * Tests the doctor's consultation list against the stub backend. It is opened from the home
 * screen's 会诊 entry after a consultation group with a message is seeded. The tests follow a row
 * into the consultation chat and a menu item into the doctor search, and check a refresh through
 * PushNotificationService's static callback. They also check that opening an unread row flips its
 * received flag in the list's cached JSON.
 */
package net.syvovia.medical.wz.activity.doctor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import net.syvovia.medical.wz.Medical;
import net.syvovia.medical.wz.activity.R;
import net.syvovia.medical.wz.activity.service.PushNotificationService;
import net.syvovia.medical.wz.bean.Group;
import net.syvovia.medical.wz.bean.Msg;
import net.syvovia.medical.wz.bean.coredata.CdJobJson;
import net.syvovia.medical.wz.common.dao.DaoCdJobJson;
import net.syvovia.medical.wz.common.util.CommonUtil;
import net.syvovia.medical.wz.common.util.JsonStringUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class DocConsulationActivityTest {

    /** The consultation list shows each consultation's last message; a row opens its chat, a menu item the doctor search. */
    @Test
    public void listOpensTheConsultationChat() throws Exception {
        BackendServer server = Medical.server();
        int d1 = server.jobId("doctor1"), d2 = server.jobId("doctor2");
        // The true flag marks the group as a consultation; the group chat tests pass false.
        int g = server.addGroup("胸痛会诊", true, d1, d2);
        server.addGroupMessage(d2, g, "请看心电图", null);

        DocConsulationActivity list = Screens.open(DocConsulationActivity.class,
                Screens.fromHome("doctor1", "会诊"));
        Screens.waitForText(list, "胸痛会诊");
        ((RecyclerView) list.findViewById(R.id.msgList)).getChildAt(0).performClick();

        Intent chat = Screens.nextOf(DocConsulationChatActivity.class);
        // The chat intent carries the tapped consultation's Group.
        assertEquals(g, ((Group) chat.getSerializableExtra("group")).getId());
        DocConsulationChatActivity screen = Screens.open(DocConsulationChatActivity.class, chat);
        Screens.waitForText(screen, "请看心电图");

        // The list is still the activity the menu runs on, even after the chat was opened.
        shadowOf(list).clickMenuItem(R.id.searchDoc);
        Screens.open(DocSearchActivity.class, Screens.nextOf(DocSearchActivity.class));
    }

    /** A push while the list is in front reloads it with the consultation's new message. */
    @Test
    public void aPushRefreshesTheListInFront() throws Exception {
        BackendServer server = Medical.server();
        int d1 = server.jobId("doctor1"), d2 = server.jobId("doctor2");
        int g = server.addGroup("胸痛会诊", true, d1, d2);
        server.addGroupMessage(d2, g, "请看心电图", null);
        DocConsulationActivity list = Screens.open(DocConsulationActivity.class,
                Screens.fromHome("doctor1", "会诊"));
        Screens.waitForText(list, "请看心电图");
        server.addGroupMessage(d2, g, "血压偏高", null);
        // Invokes the list's registered callback as a push would, once the server holds the new
        // message.
        PushNotificationService.docConsulationMessageMainInterface.callBackRefreshMessage(true);
        Screens.waitForText(list, "血压偏高");
        assertEquals(null, Medical.dialogText());
    }

    /** Rule: opening an unread consultation marks it read in the list's cache (received 0 for a group). */
    @Test
    public void openingMarksTheConsultationRead() throws Exception {
        BackendServer server = Medical.server();
        int d1 = server.jobId("doctor1"), d2 = server.jobId("doctor2");
        int message = server.addGroupMessage(d2, server.addGroup("胸痛会诊", true, d1, d2), "请看心电图", null);

        final DocConsulationActivity list = Screens.open(DocConsulationActivity.class,
                Screens.fromHome("doctor1", "会诊"));
        // The cache is read only after the loading view hides, when the server's list has been
        // stored.
        Medical.waitFor("the server's list", () -> list.findViewById(R.id.ll_load).getVisibility() != View.VISIBLE);
        // The unread message has received 1 before the row is tapped; right after the tap, with no
        // wait, it is 0.
        assertEquals(1, cached(d1, message).getReceived());
        ((RecyclerView) list.findViewById(R.id.msgList)).getChildAt(0).performClick();
        assertEquals(0, cached(d1, message).getReceived());
    }

    /** The message of the list's cache (the new ones, step 1) with the id. */
    private static Msg cached(int jobId, int id) {
        // Reads the consultation list's cache for the job, with step 1 per the comment above; the
        // 0 arguments are passed as they stand.
        CdJobJson cache = DaoCdJobJson.getCdJobJson(CommonUtil.scene_main_doc_consulation, jobId, 0, 0, 1);
        for (Msg m : JsonStringUtil.msgsFromJsonString(cache.getJsonString())) {
            if (m.getId() == id) return m;
        }
        // A missing message fails here rather than as a wrong received value.
        throw new AssertionError("message " + id + " not cached");
    }
}
