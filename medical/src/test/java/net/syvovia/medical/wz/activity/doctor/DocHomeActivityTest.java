/*
 * Tests the doctor home screen: its unread badges, its foreground flags and the screen each cell
 * opens. Messages are seeded on the stub BackendServer before signing in, then the badges are
 * checked per cell, the activity is paused to check that PushNotificationService's flags are
 * cleared, and each cell is clicked to check the intent it starts.
 */
package net.syvovia.medical.wz.activity.doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import net.syvovia.medical.wz.Medical;
import net.syvovia.medical.wz.activity.SetActivity;
import net.syvovia.medical.wz.activity.service.PushNotificationService;
import net.syvovia.medical.wz.bean.Job;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stub.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class DocHomeActivityTest {

    @Test
    public void badgesCountAndEachRowOpensItsScreen() throws Exception {
        BackendServer server = Medical.server();
        int doctor = server.jobId("doctor1"), colleague = server.jobId("doctor2");
        // One patient message, two colleague messages and one group message are expected to give
        // badges of 1 on 咨询管理, 2 on 医脉, 1 on 会诊 and none on 签约.
        server.addMessage(server.jobId("patient"), doctor, "医生您好", null);
        server.addMessage(colleague, doctor, "明天查房", null);
        server.addMessage(colleague, doctor, "带上病历", null);
        server.addGroupMessage(colleague, server.addGroup("会诊", true, doctor, colleague), "请看片子", null);
        Intent intent = Medical.signIn("doctor1", "123456");
        ActivityController<DocHomeActivity> controller =
                Robolectric.buildActivity(DocHomeActivity.class, intent).setup();
        final DocHomeActivity home = controller.get();
        // Setting the activity up marks it as foreground, and pausing clears the flag and the
        // registered home interface.
        assertTrue(PushNotificationService.isDocHomeForeground);
        Medical.waitFor("the badges", () -> "2".equals(Medical.badge(home, "医脉")));
        assertEquals("1", Medical.badge(home, "会诊"));
        assertEquals("1", Medical.badge(home, "咨询管理"));
        assertNull(Medical.badge(home, "签约"));
        controller.pause();
        assertFalse(PushNotificationService.isDocHomeForeground);
        assertNull(PushNotificationService.docHomeInterface);

        // cells and screens are parallel arrays: the cell at index i must open screens[i] with the
        // signed-in doctor's job in the intent.
        String[] cells = {"医脉", "会诊", "咨询管理", "签约", "设置"};
        Class<?>[] screens = {DocConnectionActivity.class, DocConsulationActivity.class,
                Doc2UserMessageMainActivity.class, DocSignActivity.class, SetActivity.class};
        for (int i = 0; i < cells.length; i++) {
            @SuppressWarnings("unchecked")
            Intent next = Medical.clickOpens(home, cells[i], (Class<? extends android.app.Activity>) screens[i]);
            assertEquals(doctor, ((Job) next.getSerializableExtra("job")).getId());
        }
    }
}
