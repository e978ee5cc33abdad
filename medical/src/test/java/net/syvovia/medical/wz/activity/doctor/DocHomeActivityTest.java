package net.syvovia.medical.wz.activity.doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import net.syvovia.medical.wz.Medical;
import net.syvovia.medical.wz.activity.R;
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
        server.addMessage(server.jobId("patient"), doctor, "医生您好", null);
        server.addMessage(colleague, doctor, "明天查房", null);
        server.addMessage(colleague, doctor, "带上病历", null);
        server.addGroupMessage(colleague, server.addGroup("会诊", true, doctor, colleague), "请看片子", null);
        Intent intent = Medical.signIn("doctor1", "123456");
        ActivityController<DocHomeActivity> controller =
                Robolectric.buildActivity(DocHomeActivity.class, intent).setup();
        final DocHomeActivity home = controller.get();
        assertTrue(PushNotificationService.isDocHomeForeground);
        Medical.waitFor("the badges", () -> "2".equals(Medical.text(home, R.id.tv_connection_badge)));
        assertEquals("1", Medical.text(home, R.id.tv_consulation_badge));
        assertEquals("1", Medical.text(home, R.id.tv_doc2user_badge));
        assertEquals(View.GONE, home.findViewById(R.id.tv_sign_badge).getVisibility());
        controller.pause();
        assertFalse(PushNotificationService.isDocHomeForeground);
        assertNull(PushNotificationService.docHomeInterface);

        int[] rows = {R.id.ll_connection, R.id.ll_consulation, R.id.ll_doc2user, R.id.ll_sign, R.id.ll_set};
        Class<?>[] screens = {DocConnectionActivity.class, DocConsulationActivity.class,
                Doc2UserMessageMainActivity.class, DocSignActivity.class, SetActivity.class};
        for (int i = 0; i < rows.length; i++) {
            @SuppressWarnings("unchecked")
            Intent next = Medical.clickOpens(home, rows[i], (Class<? extends android.app.Activity>) screens[i]);
            assertEquals(doctor, ((Job) next.getSerializableExtra("job")).getId());
        }
    }
}
